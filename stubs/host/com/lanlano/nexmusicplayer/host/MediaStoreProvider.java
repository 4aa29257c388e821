/*
 * Stand-in for the phone's media provider (MediaStore, authority "media"), which Robolectric
 * does not have. The host registers it with Robolectric.setupContentProvider(MediaStoreProvider.class,
 * "media") after calling useMusicFolder. On creation it copies the audio files of that folder into
 * the emulated external storage's Music folder (so the app can edit and delete them freely), reads
 * their tags and lengths with jaudiotagger into an in-memory SQLite database, and answers the
 * app's content://media/... calls from it: audio media, albums, artists, genres and their members,
 * playlists and their members, album art, and the write/delete requests of MediaStore. As on a
 * phone, writing to a track the app did not create needs the user's grant first.
 */
package com.lanlano.nexmusicplayer.host;

import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.app.RemoteAction;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MediaStoreProvider extends ContentProvider {

    /** Action of the Intent inside every PendingIntent this provider hands out for a grant. */
    public static final String ACTION_MEDIA_REQUEST = "com.lanlano.nexmusicplayer.host.MEDIA_REQUEST";
    /** Extra of that Intent: the request's id, which allow() reads back. */
    public static final String EXTRA_REQUEST_ID = "request_id";

    /** The call() methods of MediaStore.createWriteRequest and createDeleteRequest. */
    private static final String WRITE_REQUEST = "create_write_request";
    private static final String DELETE_REQUEST = "create_delete_request";

    private static final int AUDIO = 1;
    private static final int AUDIO_ID = 2;
    private static final int ALBUMS = 3;
    private static final int ARTISTS = 4;
    private static final int GENRES = 5;
    private static final int GENRE_MEMBERS = 6;
    private static final int PLAYLISTS = 7;
    private static final int PLAYLIST_ID = 8;
    private static final int PLAYLIST_MEMBERS = 9;
    private static final int ALBUM_ART = 10;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // The first path segment is a wildcard, so every volume name, such as internal or
        // external, reaches the same single library in this stub, whereas a phone keeps the
        // internal volume's system sounds apart from the external volume's tracks.
        MATCHER.addURI("media", "*/audio/media", AUDIO);
        MATCHER.addURI("media", "*/audio/media/#", AUDIO_ID);
        MATCHER.addURI("media", "*/audio/albums", ALBUMS);
        MATCHER.addURI("media", "*/audio/artists", ARTISTS);
        MATCHER.addURI("media", "*/audio/genres", GENRES);
        MATCHER.addURI("media", "*/audio/genres/#/members", GENRE_MEMBERS);
        MATCHER.addURI("media", "*/audio/playlists", PLAYLISTS);
        MATCHER.addURI("media", "*/audio/playlists/#", PLAYLIST_ID);
        MATCHER.addURI("media", "*/audio/playlists/#/members", PLAYLIST_MEMBERS);
        MATCHER.addURI("media", "*/audio/albumart/#", ALBUM_ART);
    }

    private static File musicFolder;
    private static MediaStoreProvider current;
    private static final Map<Integer, Request> requests = new HashMap<>();
    private static final Set<Long> granted = new HashSet<>();
    private static int nextRequestId;

    private SQLiteDatabase db;
    private final Map<String, Long> albumIds = new HashMap<>();
    private final Map<String, Long> artistIds = new HashMap<>();
    private final Map<String, Long> genreIds = new HashMap<>();
    /** Last-modified time of each indexed file when it was last read, to spot later writes. */
    private final Map<String, Long> scannedAt = new HashMap<>();
    /** Every URI a cursor was handed out for, so that its observers hear of changes. */
    private final Set<Uri> served = Collections.synchronizedSet(new HashSet<>());

    private static class Request {
        final String method;
        final List<Uri> uris;

        Request(String method, List<Uri> uris) {
            this.method = method;
            this.uris = uris;
        }
    }

    /** The folder whose audio files make up the library. Call before the provider is set up. */
    public static void useMusicFolder(File dir) {
        musicFolder = dir;
    }

    /** Length of an audio file in milliseconds, as the DURATION column gives it. */
    public static long durationOf(String path) {
        try {
            return millis(AudioFileIO.read(new File(path)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not a readable audio file: " + path, e);
        }
    }

    /**
     * The user tapped Allow on the request whose Intent this is: a write request grants write
     * access to its tracks, a delete request deletes them (rows and files).
     */
    public static void allow(Intent requestIntent) {
        Request request;
        synchronized (MediaStoreProvider.class) {
            request = requests.remove(requestIntent.getIntExtra(EXTRA_REQUEST_ID, -1));
            if (request.method.equals(WRITE_REQUEST)) {
                for (Uri uri : request.uris) {
                    granted.add(ContentUris.parseId(uri));
                }
                return;
            }
        }
        for (Uri uri : request.uris) {
            current.deleteAudio(ContentUris.parseId(uri));
        }
        current.changed(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
    }

    @Override
    public boolean onCreate() {
        synchronized (MediaStoreProvider.class) {
            current = this;
            requests.clear();
            granted.clear();
        }
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, "
                        + "_display_name TEXT, _size INTEGER, mime_type TEXT, title TEXT, title_key TEXT, "
                        + "artist TEXT, artist_id INTEGER, album TEXT, album_id INTEGER, album_artist TEXT, "
                        + "composer TEXT, genre TEXT, genre_id INTEGER, track INTEGER, year INTEGER, "
                        + "duration INTEGER, date_added INTEGER, date_modified INTEGER, is_music INTEGER, "
                        + "is_ringtone INTEGER, is_alarm INTEGER)");
                db.execSQL("CREATE VIEW audio_albums AS SELECT album_id AS _id, album_id, MIN(album) AS album, "
                        + "artist_id, artist, album_artist, COUNT(_id) AS numsongs, MIN(year) AS minyear, "
                        + "MAX(year) AS maxyear, NULL AS album_art FROM audio WHERE is_music = 1 GROUP BY album_id");
                db.execSQL("CREATE VIEW audio_artists AS SELECT artist_id AS _id, MIN(artist) AS artist, "
                        + "COUNT(DISTINCT album_id) AS number_of_albums, COUNT(_id) AS number_of_tracks "
                        + "FROM audio WHERE is_music = 1 GROUP BY artist_id");
                db.execSQL("CREATE VIEW audio_genres AS SELECT genre_id AS _id, MIN(genre) AS name FROM audio "
                        + "WHERE genre_id IS NOT NULL GROUP BY genre_id");
                db.execSQL("CREATE VIEW audio_genres_members AS SELECT *, _id AS audio_id FROM audio");
                db.execSQL("CREATE TABLE audio_playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, "
                        + "_data TEXT, date_added INTEGER, date_modified INTEGER)");
                db.execSQL("CREATE TABLE audio_playlists_map (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + "playlist_id INTEGER, audio_id INTEGER, play_order INTEGER)");
                db.execSQL("CREATE VIEW audio_playlists_members AS SELECT m._id AS _id, m.playlist_id, m.audio_id, "
                        + "m.play_order, a._data, a._display_name, a._size, a.mime_type, a.title, a.title_key, "
                        + "a.artist, a.artist_id, a.album, a.album_id, a.album_artist, a.composer, a.genre, "
                        + "a.genre_id, a.track, a.year, a.duration, a.date_added, a.date_modified, a.is_music, "
                        + "a.is_ringtone, a.is_alarm FROM audio_playlists_map m JOIN audio a ON a._id = m.audio_id");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();

        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
        try (Stream<Path> walk = Files.walk(musicFolder.toPath())) {
            for (Path source : walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                if (!isAudio(source.toFile())) {
                    continue;
                }
                File copy = music.toPath().resolve(musicFolder.toPath().relativize(source)).toFile();
                copy.getParentFile().mkdirs();
                Files.copy(source, copy.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                ContentValues values = read(copy);
                values.put(MediaStore.Audio.Media.DATE_ADDED, copy.lastModified() / 1000);
                // Every copied file is marked as music and never as ringtone or alarm in this
                // stub, whereas a phone's media scanner flags files found under folders such as
                // Ringtones or Alarms accordingly.
                values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
                values.put(MediaStore.Audio.Media.IS_RINGTONE, 0);
                values.put(MediaStore.Audio.Media.IS_ALARM, 0);
                db.insert("audio", null, values);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return true;
    }

    private static boolean isAudio(File file) {
        try {
            AudioFileIO.read(file);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** The columns a phone's media scanner derives from the file and its tags. */
    private ContentValues read(File file) {
        AudioFile audioFile;
        try {
            audioFile = AudioFileIO.read(file);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        Tag tag = audioFile.getTag();
        String name = file.getName();
        String title = text(tag, FieldKey.TITLE, name.substring(0, name.lastIndexOf('.')));
        String artist = text(tag, FieldKey.ARTIST, MediaStore.UNKNOWN_STRING);
        String album = text(tag, FieldKey.ALBUM, file.getParentFile().getName());
        String albumArtist = text(tag, FieldKey.ALBUM_ARTIST, null);
        String genre = text(tag, FieldKey.GENRE, null);
        Integer track = number(text(tag, FieldKey.TRACK, null));
        Integer disc = number(text(tag, FieldKey.DISC_NO, null));

        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Audio.Media.SIZE, file.length());
        try {
            values.put(MediaStore.Audio.Media.MIME_TYPE, Files.probeContentType(file.toPath()));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.TITLE_KEY, MediaStore.Audio.keyFor(title));
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ARTIST_ID, idFor(artistIds, artist));
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.ALBUM_ID, idFor(albumIds,
                album + "\n" + (albumArtist != null ? albumArtist : file.getParent())));
        values.put(MediaStore.Audio.Media.ALBUM_ARTIST, albumArtist);
        values.put(MediaStore.Audio.Media.COMPOSER, text(tag, FieldKey.COMPOSER, null));
        values.put(MediaStore.Audio.Media.GENRE, genre);
        values.put(MediaStore.Audio.Media.GENRE_ID, genre != null ? idFor(genreIds, genre) : null);
        values.put(MediaStore.Audio.Media.TRACK, track == null ? null : (disc == null ? 0 : disc * 1000) + track);
        values.put(MediaStore.Audio.Media.YEAR, number(text(tag, FieldKey.YEAR, null)));
        values.put(MediaStore.Audio.Media.DURATION, millis(audioFile));
        values.put(MediaStore.Audio.Media.DATE_MODIFIED, file.lastModified() / 1000);
        scannedAt.put(file.getAbsolutePath(), file.lastModified());
        return values;
    }

    private static long millis(AudioFile audioFile) {
        return Math.round(audioFile.getAudioHeader().getPreciseTrackLength() * 1000);
    }

    private static String text(Tag tag, FieldKey key, String missing) {
        String value = tag == null ? "" : tag.getFirst(key).trim();
        return value.isEmpty() ? missing : value;
    }

    /** The leading digits of a tag value ("3/12" gives 3, "2019-05-01" gives 2019), or null. */
    private static Integer number(String value) {
        if (value == null) {
            return null;
        }
        int end = 0;
        while (end < value.length() && Character.isDigit(value.charAt(end))) {
            end++;
        }
        return end == 0 ? null : Integer.valueOf(value.substring(0, end));
    }

    private static long idFor(Map<String, Long> ids, String key) {
        Long id = ids.get(key);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(key, id);
        }
        return id;
    }

    /**
     * What the phone notices on its own: a file written through its path is read again, and a
     * file deleted through its path loses its row.
     */
    private synchronized void sync() {
        Map<Long, String> paths = new HashMap<>();
        try (Cursor c = db.query("audio", new String[]{"_id", "_data"}, null, null, null, null, null)) {
            while (c.moveToNext()) {
                paths.put(c.getLong(0), c.getString(1));
            }
        }
        boolean changed = false;
        for (Map.Entry<Long, String> row : paths.entrySet()) {
            File file = new File(row.getValue());
            if (!file.exists()) {
                deleteAudio(row.getKey());
                changed = true;
            } else if (file.lastModified() != scannedAt.get(row.getValue())) {
                db.update("audio", read(file), "_id = ?", new String[]{String.valueOf(row.getKey())});
                changed = true;
            }
        }
        if (changed) {
            changed(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
        }
    }

    /** Deletes a track's row, file and playlist entries. */
    private synchronized void deleteAudio(long id) {
        String[] args = {String.valueOf(id)};
        try (Cursor c = db.query("audio", new String[]{"_data"}, "_id = ?", args, null, null, null)) {
            if (c.moveToFirst()) {
                new File(c.getString(0)).delete();
            }
        }
        db.delete("audio", "_id = ?", args);
        List<Long> playlists = ids("audio_playlists_map", "playlist_id", "audio_id = ?", args, null);
        db.delete("audio_playlists_map", "audio_id = ?", args);
        for (long playlistId : playlists) {
            renumber(playlistId);
        }
    }

    /** Gives a playlist's members play orders 1..n, keeping their order, as a phone's playlist file does. */
    private void renumber(long playlistId) {
        List<Long> members = ids("audio_playlists_map", "_id", "playlist_id = ?",
                new String[]{String.valueOf(playlistId)}, "play_order");
        for (int i = 0; i < members.size(); i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
            db.update("audio_playlists_map", values, "_id = ?", new String[]{String.valueOf(members.get(i))});
        }
    }

    private List<Long> ids(String table, String column, String selection, String[] selectionArgs, String orderBy) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = db.query(table, new String[]{column}, selection, selectionArgs, null, null, orderBy)) {
            while (c.moveToNext()) {
                ids.add(c.getLong(0));
            }
        }
        return ids;
    }

    /**
     * Tells the observers of the served URIs that a change at changedUri may concern: a
     * playlist change concerns the playlists, a track change everything. (A phone notifies the
     * parent URIs, which reaches every observer below them; Robolectric only reaches observers
     * at or above the notified URI.)
     */
    private void changed(Uri changedUri) {
        String part = changedUri.getPath().contains("/audio/playlists") ? "/audio/playlists" : "/audio/";
        List<Uri> uris;
        synchronized (served) {
            uris = new ArrayList<>(served);
        }
        for (Uri uri : uris) {
            if (uri.getPath().contains(part)) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
        }
    }

    private static String and(String where, String selection) {
        return selection == null || selection.isEmpty() ? where : where + " AND (" + selection + ")";
    }

    private static String[] with(String arg, String[] selectionArgs) {
        String[] args = new String[selectionArgs == null ? 1 : selectionArgs.length + 1];
        args[0] = arg;
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No read permission is checked here or in openFile, so any caller sees every row and can
        // read every file, whereas a phone returns other apps' tracks only to an app that holds
        // the audio read permission.
        sync();
        String table;
        switch (MATCHER.match(uri)) {
            case AUDIO:
                table = "audio";
                break;
            case AUDIO_ID:
                table = "audio";
                selection = and("_id = ?", selection);
                selectionArgs = with(uri.getLastPathSegment(), selectionArgs);
                break;
            case ALBUMS:
                table = "audio_albums";
                break;
            case ARTISTS:
                table = "audio_artists";
                break;
            case GENRES:
                table = "audio_genres";
                break;
            case GENRE_MEMBERS:
                table = "audio_genres_members";
                selection = and("genre_id = ?", selection);
                selectionArgs = with(uri.getPathSegments().get(3), selectionArgs);
                break;
            case PLAYLISTS:
                table = "audio_playlists";
                break;
            case PLAYLIST_ID:
                table = "audio_playlists";
                selection = and("_id = ?", selection);
                selectionArgs = with(uri.getLastPathSegment(), selectionArgs);
                break;
            case PLAYLIST_MEMBERS:
                table = "audio_playlists_members";
                selection = and("playlist_id = ?", selection);
                selectionArgs = with(uri.getPathSegments().get(3), selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown or unsupported URL: " + uri);
        }
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        served.add(uri);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Only single tracks and album art get a type in this stub, and collection URIs such as
        // .../audio/media give null, whereas a phone's media provider gives them a directory type
        // like vnd.android.cursor.dir/audio.
        switch (MATCHER.match(uri)) {
            case ALBUM_ART:
                return "image/jpeg";
            case AUDIO_ID:
                try (Cursor c = query(uri, new String[]{MediaStore.Audio.Media.MIME_TYPE}, null, null, null)) {
                    return c.moveToFirst() ? c.getString(0) : null;
                }
            default:
                return null;
        }
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        sync();
        long now = System.currentTimeMillis() / 1000;
        switch (MATCHER.match(uri)) {
            case PLAYLISTS: {
                ContentValues row = new ContentValues(values);
                File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                row.put(MediaStore.Audio.Playlists.DATA,
                        new File(music, values.getAsString(MediaStore.Audio.Playlists.NAME) + ".m3u").getAbsolutePath());
                row.put(MediaStore.Audio.Playlists.DATE_ADDED, now);
                row.put(MediaStore.Audio.Playlists.DATE_MODIFIED, now);
                long id = db.insert("audio_playlists", null, row);
                changed(uri);
                return ContentUris.withAppendedId(uri, id);
            }
            case PLAYLIST_MEMBERS: {
                // A phone puts the new member at PLAY_ORDER (1-based, clamped to the list) and
                // moves the later ones down; without PLAY_ORDER it goes last.
                String playlistId = uri.getPathSegments().get(3);
                int count = (int) DatabaseUtils.queryNumEntries(db, "audio_playlists_map", "playlist_id = ?",
                        new String[]{playlistId});
                Integer playOrder = values.getAsInteger(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                int position = playOrder == null ? count + 1 : Math.max(1, Math.min(playOrder, count + 1));
                db.execSQL("UPDATE audio_playlists_map SET play_order = play_order + 1 "
                        + "WHERE playlist_id = ? AND play_order >= ?", new Object[]{playlistId, position});
                ContentValues row = new ContentValues();
                row.put(MediaStore.Audio.Playlists.Members.PLAYLIST_ID, Long.parseLong(playlistId));
                row.put(MediaStore.Audio.Playlists.Members.AUDIO_ID,
                        values.getAsLong(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                row.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, position);
                long id = db.insert("audio_playlists_map", null, row);
                changed(uri);
                return ContentUris.withAppendedId(uri, id);
            }
            default:
                // Inserting into .../audio/media throws here, whereas a phone lets an app insert a
                // new audio row, which creates the file that the app then writes through openFile.
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        sync();
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                selection = and("_id = ?", selection);
                selectionArgs = with(uri.getLastPathSegment(), selectionArgs);
                // fall through
            case AUDIO:
                for (long id : ids("audio", "_id", selection, selectionArgs, null)) {
                    checkWrite(id);
                }
                count = db.update("audio", values, selection, selectionArgs);
                break;
            case PLAYLIST_ID:
                selection = and("_id = ?", selection);
                selectionArgs = with(uri.getLastPathSegment(), selectionArgs);
                // fall through
            case PLAYLISTS:
                count = db.update("audio_playlists", values, selection, selectionArgs);
                break;
            case PLAYLIST_MEMBERS:
                count = db.update("audio_playlists_map", values, and("playlist_id = ?", selection),
                        with(uri.getPathSegments().get(3), selectionArgs));
                break;
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        changed(uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        sync();
        int count;
        switch (MATCHER.match(uri)) {
            case AUDIO_ID:
                selection = and("_id = ?", selection);
                selectionArgs = with(uri.getLastPathSegment(), selectionArgs);
                // fall through
            case AUDIO: {
                List<Long> ids = ids("audio", "_id", selection, selectionArgs, null);
                for (long id : ids) {
                    checkWrite(id);
                }
                for (long id : ids) {
                    deleteAudio(id);
                }
                count = ids.size();
                break;
            }
            case PLAYLIST_ID:
                selection = and("_id = ?", selection);
                selectionArgs = with(uri.getLastPathSegment(), selectionArgs);
                // fall through
            case PLAYLISTS: {
                List<Long> ids = ids("audio_playlists", "_id", selection, selectionArgs, null);
                for (long id : ids) {
                    db.delete("audio_playlists_map", "playlist_id = ?", new String[]{String.valueOf(id)});
                    db.delete("audio_playlists", "_id = ?", new String[]{String.valueOf(id)});
                }
                count = ids.size();
                break;
            }
            case PLAYLIST_MEMBERS: {
                String playlistId = uri.getPathSegments().get(3);
                count = db.delete("audio_playlists_map", and("playlist_id = ?", selection), with(playlistId, selectionArgs));
                renumber(Long.parseLong(playlistId));
                break;
            }
            default:
                throw new UnsupportedOperationException("Invalid URI " + uri);
        }
        changed(uri);
        return count;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        sync();
        switch (MATCHER.match(uri)) {
            case AUDIO_ID: {
                long id = ContentUris.parseId(uri);
                String path;
                try (Cursor c = db.query("audio", new String[]{"_data"}, "_id = ?",
                        new String[]{String.valueOf(id)}, null, null, null)) {
                    if (!c.moveToFirst()) {
                        throw new FileNotFoundException("No item at " + uri);
                    }
                    path = c.getString(0);
                }
                if (mode.contains("w")) {
                    checkWrite(id);
                }
                return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
            }
            case ALBUM_ART:
                return ParcelFileDescriptor.open(albumArt(ContentUris.parseId(uri)), ParcelFileDescriptor.MODE_READ_ONLY);
            default:
                throw new FileNotFoundException("No files supported by provider at " + uri);
        }
    }

    /** The first embedded picture among the album's tracks, written to the cache dir. */
    private File albumArt(long albumId) throws FileNotFoundException {
        List<String> paths = new ArrayList<>();
        try (Cursor c = db.query("audio", new String[]{"_data"}, "album_id = ?",
                new String[]{String.valueOf(albumId)}, null, null, "track")) {
            while (c.moveToNext()) {
                paths.add(c.getString(0));
            }
        }
        for (String path : paths) {
            try {
                Tag tag = AudioFileIO.read(new File(path)).getTag();
                Artwork artwork = tag == null ? null : tag.getFirstArtwork();
                if (artwork != null) {
                    File art = new File(getContext().getCacheDir(), "albumart/" + albumId);
                    art.getParentFile().mkdirs();
                    Files.write(art.toPath(), artwork.getBinaryData());
                    return art;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        throw new FileNotFoundException("No album art for album " + albumId);
    }

    /** A phone refuses writes to another app's track until the user grants them. */
    private void checkWrite(long id) {
        synchronized (MediaStoreProvider.class) {
            if (granted.contains(id)) {
                return;
            }
        }
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
        List<Uri> uris = new ArrayList<>();
        uris.add(uri);
        PendingIntent pendingIntent = request(WRITE_REQUEST, uris);
        throw new RecoverableSecurityException(
                new SecurityException(getContext().getPackageName() + " has no access to " + uri),
                "Allow this app to modify this audio file?",
                new RemoteAction(Icon.createWithResource(getContext(), android.R.drawable.ic_menu_edit),
                        "Allow", "Allow", pendingIntent));
    }

    private PendingIntent request(String method, List<Uri> uris) {
        int id;
        synchronized (MediaStoreProvider.class) {
            id = ++nextRequestId;
            requests.put(id, new Request(method, uris));
        }
        Intent intent = new Intent(ACTION_MEDIA_REQUEST);
        intent.putExtra(EXTRA_REQUEST_ID, id);
        // Sending this PendingIntent shows no dialog in this stub, and the grant or deletion takes
        // effect only when the host calls allow with its Intent, whereas on a phone the system
        // asks the user and applies the answer itself.
        return PendingIntent.getActivity(getContext(), id, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * MediaStore.createWriteRequest and createDeleteRequest: the URIs come in the "clip_data"
     * extra, and the PendingIntent that asks the user goes back under "result".
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!method.equals(WRITE_REQUEST) && !method.equals(DELETE_REQUEST)) {
            return super.call(method, arg, extras);
        }
        ClipData clipData = extras.getParcelable("clip_data");
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clipData.getItemCount(); i++) {
            uris.add(clipData.getItemAt(i).getUri());
        }
        Bundle result = new Bundle();
        result.putParcelable("result", request(method, uris));
        return result;
    }
}
