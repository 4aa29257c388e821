/*
 * Edits the tags of one audio file. onCreate resolves the MediaStore id to a file path, fills the
 * nine text fields from the file's tag, and wires two online searches whose results land in lists
 * shown by RecyclerViews. Picking an artwork result or an auto-tagger hit fills the fields or,
 * through loadArtwork, sets isArtworkChanged so saveTags embeds the picked image. saveTags rereads
 * the file, writes or deletes every field, commits, copies the values into MediaStore and
 * broadcasts the change. fieldViews follows the order of FIELDS, and several methods address
 * fields by those fixed positions.
 */
package com.lanlano.nexmusicplayer;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanlano.nexmusicplayer.adapters.ArtworkSearchResultsRvAdapter;
import com.lanlano.nexmusicplayer.adapters.AutoTaggerResultsRvAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.AutoTaggerTrack;
import com.lanlano.nexmusicplayer.tasks.SearchArtworkTask;
import com.lanlano.nexmusicplayer.tasks.SearchTrackTask;
import com.lanlano.nexmusicplayer.utils.AppActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.TagOptionSingleton;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

import java.io.File;
import java.util.ArrayList;

/**
 * Tag editor for one track, given by the long extra "trackId". The fields are read from and
 * written to the file with jaudiotagger; artwork comes from the file, an artwork search, or an
 * auto-tagger result. Saving updates the MediaStore row and broadcasts "update.track". The player
 * service stays bound from onStart to onStop, so it is there to relay the update to the lists.
 */
public class ActivityEditTags extends AppActivity implements ServiceConnection {

    private static final String LOG_TAG = "ActivityEditTags";

    /**
     * The fields edited, in the same order as fieldViews and the view ids in onCreate; index 5 is
     * the track number and 6 the year, which saveTags and the auto-tagger listener address by
     * position.
     */
    private static final FieldKey[] FIELDS = {FieldKey.TITLE, FieldKey.ARTIST, FieldKey.ALBUM,
            FieldKey.ALBUM_ARTIST, FieldKey.COMPOSER, FieldKey.TRACK, FieldKey.YEAR, FieldKey.GENRE,
            FieldKey.COMMENT};

    /**
     * The MediaStore _ID of the track, or -1 when the intent has no "trackId"; the query in
     * onCreate then finds no row and the activity finishes.
     */
    private long trackId;
    /**
     * The audio file from the MediaStore DATA column; it stays null when onCreate finds no row.
     */
    private File file;

    private final EditText[] fieldViews = new EditText[FIELDS.length];
    private ImageView artwork;
    private Spinner artworkSearchType;

    /**
     * Backing lists of the two result adapters; showResults replaces their contents in place, so
     * each adapter keeps the same list object.
     */
    private final ArrayList<String> artworkUrls = new ArrayList<>();
    private final ArrayList<AutoTaggerTrack> autoTaggerTracks = new ArrayList<>();
    private ArtworkSearchResultsRvAdapter artworkAdapter;
    private AutoTaggerResultsRvAdapter autoTaggerAdapter;

    /**
     * Set only after a picked image has been written to the temp file, so saveTags replaces the
     * embedded artwork only then and otherwise leaves the file's artwork alone.
     */
    private boolean isArtworkChanged = false;

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE creates the service if needed; the connection callbacks below do
        // nothing with the binder.
        bindService(new Intent(this, NeXPlayerService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(this);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_tags);

        // Only the DATA column is fetched for the given id; a null or empty cursor leaves file
        // null.
        trackId = getIntent().getLongExtra("trackId", -1);
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, MediaStore.Audio.Media._ID + " = ?",
                new String[]{String.valueOf(trackId)}, null);
        if (cursor != null && cursor.moveToFirst()) {
            file = new File(cursor.getString(0));
        }
        // Closed in both cases, including a cursor with no rows.
        if (cursor != null) cursor.close();

        // Without a file there is nothing to edit, and the return keeps the rest of onCreate from
        // reading tags or wiring views.
        if (file == null) {
            Toast.makeText(this, "Error: Track not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Same order as FIELDS, so fieldViews[i] shows FIELDS[i].
        int[] ids = {R.id.editTitle, R.id.editArtist, R.id.editAlbum, R.id.editAlbumArtist,
                R.id.editComposer, R.id.editTrackNo, R.id.editYear, R.id.editGenre, R.id.editComment};
        for (int i = 0; i < ids.length; i++) {
            fieldViews[i] = findViewById(ids[i]);
        }
        artwork = findViewById(R.id.artwork);
        artworkSearchType = findViewById(R.id.artworkSearchType);
        artworkSearchType.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[]{"Tracks", "Artists", "Albums"}));

        // The image loader has to be initialised before loadArtwork calls loadImage, and
        // jaudiotagger is switched to its Android mode before loadTags reads the file.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        TagOptionSingleton.getInstance().setAndroid(true);
        loadTags();

        RecyclerView artworkResults = findViewById(R.id.artworkResults);
        artworkResults.setLayoutManager(new GridLayoutManager(this, 3));
        artworkAdapter = new ArtworkSearchResultsRvAdapter(this, artworkUrls);
        artworkAdapter.setOnArtworkSelectedListener(new ArtworkSearchResultsRvAdapter.OnArtworkSelectedListener() {
            @Override
            public void onArtworkSelected(String artworkUrl) {
                loadArtwork(artworkUrl);
            }
        });
        artworkResults.setAdapter(artworkAdapter);

        RecyclerView autoTagResults = findViewById(R.id.autoTagResults);
        autoTagResults.setLayoutManager(new LinearLayoutManager(this));
        autoTaggerAdapter = new AutoTaggerResultsRvAdapter(this, autoTaggerTracks);
        autoTaggerAdapter.setOnTrackSelectedListener(new AutoTaggerResultsRvAdapter.OnTrackSelectedListener() {
            @Override
            public void onTrackSelected(AutoTaggerTrack track) {
                // Only title, artist, album, album artist and track number are replaced; composer,
                // year, genre and comment keep what they held.
                fieldViews[0].setText(track.getTitle());
                fieldViews[1].setText(track.getArtist());
                fieldViews[2].setText(track.getAlbum());
                fieldViews[3].setText(track.getAlbumArtist());
                fieldViews[5].setText(String.valueOf(track.getTrackNo()));
                // With no URL the current image and isArtworkChanged stay as they were.
                if (track.getArtworkUrl() != null) loadArtwork(track.getArtworkUrl());
            }
        });
        autoTagResults.setAdapter(autoTaggerAdapter);

        Button btnSearchArtwork = findViewById(R.id.btnSearchArtwork);
        btnSearchArtwork.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The spinner position is compared with SearchArtworkTask's type constants, so the
                // spinner entries must stay in the order of those constants.
                int type = artworkSearchType.getSelectedItemPosition();
                // Tracks are searched by title and artist, artists by artist, albums by album.
                String query = type == SearchArtworkTask.TYPE_SEARCH_TRACKS ? text(0) + " " + text(1)
                        : type == SearchArtworkTask.TYPE_SEARCH_ARTISTS ? text(1) : text(2);
                // trim drops the joining space when a field is empty: an empty title and artist
                // "X" gives the query "X".
                new SearchArtworkTask(ActivityEditTags.this, type, query.trim(), 18, new SearchArtworkTask.OnCompleteListener() {
                    @Override
                    public void onComplete(ArrayList<String> urls) {
                        showResults(artworkUrls, urls, artworkAdapter);
                    }
                }).execute();
            }
        });

        Button btnAutoTag = findViewById(R.id.btnAutoTag);
        btnAutoTag.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Searches by title and artist; with both fields empty the query is the empty
                // string.
                new SearchTrackTask(ActivityEditTags.this, (text(0) + " " + text(1)).trim(), new SearchTrackTask.OnCompleteListener() {
                    @Override
                    public void onComplete(ArrayList<AutoTaggerTrack> tracks) {
                        showResults(autoTaggerTracks, tracks, autoTaggerAdapter);
                    }
                }).execute();
            }
        });

        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveTags();
            }
        });
    }

    /**
     * The value is trimmed, so a field of only spaces counts as empty in saveTags.
     */
    private String text(int field) {
        return fieldViews[field].getText().toString().trim();
    }

    /**
     * The shown list is cleared first, so old results vanish even when the search fails (null) or
     * finds nothing; notifyDataSetChanged runs in all three cases.
     */
    private <T> void showResults(ArrayList<T> shown, ArrayList<T> results, RecyclerView.Adapter<?> adapter) {
        shown.clear();
        if (results == null) {
            Toast.makeText(this, "Search failed", Toast.LENGTH_SHORT).show();
        } else if (results.isEmpty()) {
            Toast.makeText(this, "No results", Toast.LENGTH_SHORT).show();
        } else {
            shown.addAll(results);
        }
        adapter.notifyDataSetChanged();
    }

    private void loadTags() {
        try {
            // Any exception from reading the file or its tag is caught below; fields set before
            // the failure keep their values.
            AudioFile audioFile = AudioFileIO.read(file);
            // An MP3 with only an ID3v1 tag shows that tag (getTagOrCreateAndSetDefault would
            // give a new, empty ID3v2 tag); saving writes its values into an ID3v2 tag.
            Tag tag = audioFile.getTag() != null ? audioFile.getTag() : audioFile.getTagOrCreateAndSetDefault();
            for (int i = 0; i < FIELDS.length; i++) {
                // getFirst gives the first value of each field.
                fieldViews[i].setText(tag.getFirst(FIELDS[i]));
            }
            Artwork art = tag.getFirstArtwork();
            if (art != null) {
                byte[] data = art.getBinaryData();
                // If the embedded bytes can't be decoded, decodeByteArray returns null and the
                // view is cleared.
                artwork.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            Toast.makeText(this, "Error: Can't read tags", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the image at the URL and keeps it as the artwork to save.
     */
    private void loadArtwork(String url) {
        // Loading is asynchronous and only a successful load changes the view, the temp file and
        // the flag, so a failed download leaves the previous artwork in place.
        ImageLoader.getInstance().loadImage(url, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                artwork.setImageBitmap(loadedImage);
                // The temp file must hold the last picked image before the flag is set, since
                // saveTags reads it back from there.
                NeX.saveTempArtwork(ActivityEditTags.this, loadedImage);
                isArtworkChanged = true;
            }
        });
    }

    private void saveTags() {
        try {
            AudioFile audioFile = AudioFileIO.read(file);
            // The file is read afresh here rather than reusing the tag from loadTags.
            Tag tag = audioFile.getTagOrCreateAndSetDefault();
            // Empty fields are deleted rather than written as empty strings.
            for (int i = 0; i < FIELDS.length; i++) {
                if (text(i).isEmpty()) tag.deleteField(FIELDS[i]);
                else tag.setField(FIELDS[i], text(i));
            }
            if (isArtworkChanged) {
                // The artwork picked last was written here by NeX.saveTempArtwork.
                File artworkFile = new File(getExternalFilesDir("temp_files"), "temp_artwork.png");
                // The old artwork is removed first so the file ends up with just the picked image.
                tag.deleteArtworkField();
                tag.setField(ArtworkFactory.createArtworkFromFile(artworkFile));
            }
            // commit writes the tag to the file; if any step up to here throws, the MediaStore
            // update and broadcast below do not happen.
            audioFile.commit();

            // MediaStore gets seven of the values; the track number and the comment are written
            // only to the file.
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Media.TITLE, text(0));
            values.put(MediaStore.Audio.Media.ARTIST, text(1));
            values.put(MediaStore.Audio.Media.ALBUM, text(2));
            values.put(MediaStore.Audio.Media.ALBUM_ARTIST, text(3));
            values.put(MediaStore.Audio.Media.COMPOSER, text(4));
            values.put(MediaStore.Audio.Media.YEAR, text(6));
            values.put(MediaStore.Audio.Media.GENRE, text(7));
            getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                    MediaStore.Audio.Media._ID + " = ?", new String[]{String.valueOf(trackId)});

            Intent updateBroadcast = new Intent("update.track");
            // Receivers get the track id under "id" to know which track changed.
            updateBroadcast.putExtra("id", trackId);
            sendBroadcast(updateBroadcast);

            Toast.makeText(this, "Tags saved", Toast.LENGTH_SHORT).show();
            // The activity closes only after a full save; on an exception it stays open with the
            // edits.
            finish();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.toString());
            Toast.makeText(this, "Error: Can't save tags", Toast.LENGTH_SHORT).show();
        }
    }
}
