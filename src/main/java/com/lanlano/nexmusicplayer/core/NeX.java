/*
 * Gathers the player's static helpers around one shared store, the default SharedPreferences,
 * which keeps per-track colors ("<id>_c1" to "_c3"), the last track, pending deletions, the
 * editable track id and an API access token between calls. MediaStore queries turn cursor rows
 * into Track, Album and Artist models and attach the stored colors, which updateTrackColorPalette
 * computes from album art. Queue helpers change the passed NeXPlayerService's public fields
 * directly, or start the service with intent extras when it is not running. Deletions and tag
 * edits run in two steps: the target is written to preferences, write access is probed or
 * requested through a system consent screen, and deleteTrackWithoutAccessCheck,
 * deleteTracksWithoutAccessCheck or openTagEditor read the same keys back. Dialogs for details,
 * playlists and ringtones are inflated from layouts and tint their labels from the cover's
 * palette.
 */
package com.lanlano.nexmusicplayer.core;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.palette.graphics.Palette;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.lanlano.nexmusicplayer.ActivityAlbum;
import com.lanlano.nexmusicplayer.ActivityArtist;
import com.lanlano.nexmusicplayer.ActivityEditTags;
import com.lanlano.nexmusicplayer.R;
import com.lanlano.nexmusicplayer.adapters.AddToPlaylistItemRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.adapters.AlbumTracksRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.adapters.ArtistTracksRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.adapters.QueueRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.adapters.QueueRecyclerViewAdapter1;
import com.lanlano.nexmusicplayer.adapters.SearchRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.adapters.TracksRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.models.Album;
import com.lanlano.nexmusicplayer.models.Artist;
import com.lanlano.nexmusicplayer.models.Genre;
import com.lanlano.nexmusicplayer.models.Playlist;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.BlurUtils.BlurBuilder;
import com.lanlano.nexmusicplayer.utils.FileUtils;
import com.lanlano.nexmusicplayer.utils.visualizer.VisualizerView;
import com.lanlano.nexmusicplayer.utils.visualizer.renderer.BarGraphRenderer;
import com.lanlano.nexmusicplayer.utils.visualizer.renderer.Renderer;
import com.wrapper.spotify.Api;
import com.wrapper.spotify.methods.authentication.ClientCredentialsGrantRequest;
import com.wrapper.spotify.models.ClientCredentials;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.audio.mp3.MP3File;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.id3.ID3v1Tag;
import org.jaudiotagger.tag.id3.ID3v24Tag;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * Holds no instance state: every member is static and the nested tasks are static classes, so all
 * state touched here lives in preferences, MediaStore, files or the service object passed in.
 */
public class NeX {
    /**
     * Request codes handed to startIntentSenderForResult by the multi-delete, single-delete and
     * edit flows below; each flow uses its own value so a result handler can tell them apart.
     */
    public static final int AUDIO_FILE_MULTI_DELETE_REQUEST_CODE = 556;
    public static final int SD_CARD_ACCESS_REQUEST_CODE = 555;
    public static final int AUDIO_FILE_DELETE_REQUEST_CODE = 557;
    public static final int AUDIO_FILE_EDIT_REQUEST_CODE = 558;

    public static final int IMAGE_PICK_REQUEST_CODE = 687;

    /**
     * Preference keys for GetAccessToken: the token string, and its expiry stored as an absolute
     * time in epoch milliseconds rather than as a duration.
     */
    public static final String SPOTIFY_ACCESS_TOKEN = "spotify_access_token";
    public static final String SPOTIFY_ACCESS_TOKEN_EXPIRY = "spotify_access_token_expiry";

    public static final String LOG_TAG = "NeXPlayer";

    /**
     * Action strings matched by the single filter in registerNeXActionBroadcastReceiver; because
     * one filter takes all nine, a receiver has to branch on Intent.getAction to tell them apart.
     */
    public static final String ACTION_CHANGE_TRACK = "change_track";
    public static final String ACTION_CLEAN_UP = "cleanup";
    public static final String ACTION_PLAY = "play";
    public static final String ACTION_PAUSE = "pause";
    public static final String ACTION_STOP = "stop";
    public static final String ACTION_TRACK_DELETED = "track.deleted";
    public static final String ACTION_MULTIPLE_TRACKS_DELETED = "tracks.multiple.deleted";
    public static final String ACTION_TRACK_INFO_UPDATED = "track.info.updated";
    public static final String ACTION_UPDATE_TRACK_PROGRESS = "track.progress.update";

    // Notification Actions
    public static final String NOTIFY_PLAY = "notify.play";
    public static final String NOTIFY_DELETE = "notify.delete";
    public static final String NOTIFY_PAUSE = "notify.pause";
    public static final String NOTIFY_NEXT = "notify.next";
    public static final String NOTIFY_PREVIOUS = "notify.previous";
    public static final String NOTIFY_STOP = "notify.stop";
    /**
     * NOTIFY_TRACK_DELETED and NOTIFY_MULTIPLE_TRACK_DELETE are the broadcasts sent by the two
     * WithoutAccessCheck delete methods; neither is in the filter that
     * registerNeXActionBroadcastReceiver builds.
     */
    public static final String NOTIFY_TRACK_DELETED = "notify.track.deleted";
    public static final String NOTIFY_MULTIPLE_TRACK_DELETE = "notify.multitrack.delete";
    public static final String NOTIFY_TRACK_INFO_UPDATED = "update.track";

    /**
     * Both are relative names passed to getExternalFilesDir, so they resolve inside the app's own
     * external files area; artist images are written there as image_<artistId>.png.
     */
    public static final String DATA_FILES_DIR = "Files";
    public static final String ARTIST_IMAGE_FILES_DIR ="Files/ArtistImages";
    /**
     * The temp artwork always uses one fixed file name, so each save replaces the previous image
     * instead of adding another file.
     */
    private static final String TEMP_FILES_DIR = "temp_files";
    private static final String TEMP_ARTWORK_FILENAME = "temp_artwork.png";

    /**
     * Builds one filter holding every ACTION_ constant and registers the given receiver with it;
     * the caller keeps that receiver instance so it can unregister the same object later.
     */
    public static void registerNeXActionBroadcastReceiver(Context context, NeXActionBroadcastReceiver receiver) {
        IntentFilter actionFilter = new IntentFilter();
        actionFilter.addAction(NeX.ACTION_CHANGE_TRACK);
        actionFilter.addAction(NeX.ACTION_CLEAN_UP);
        actionFilter.addAction(NeX.ACTION_PLAY);
        actionFilter.addAction(NeX.ACTION_PAUSE);
        actionFilter.addAction(NeX.ACTION_STOP);
        actionFilter.addAction(NeX.ACTION_TRACK_DELETED);
        actionFilter.addAction(NeX.ACTION_MULTIPLE_TRACKS_DELETED);
        actionFilter.addAction(NeX.ACTION_TRACK_INFO_UPDATED);
        actionFilter.addAction(NeX.ACTION_UPDATE_TRACK_PROGRESS);

        // With no Handler argument, onReceive is delivered on the main thread.
        context.registerReceiver(receiver, actionFilter);
    }


    /**
     * Multiplies by the display density and truncates: 10 dp at density 2.75 is 27.5, returned as
     * 27.
     */
    public static int dpToPx(Context context, int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density);
    }

    /**
     * Keeps the fraction, so small sizes such as 2.5 dp are not cut to whole pixels before the
     * visualizer paint uses them.
     */
    private static float fDpToPx(Context context, float dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return dp * density;
    }

    /**
     * Divides and truncates, so a round trip can lose a unit: 27 px at density 2.75 is 9.8,
     * returned as 9 rather than the original 10.
     */
    public static int pxToDp(Context context, int px) {
        float density = context.getResources().getDisplayMetrics().density;
        return  (int) (px / density);
    }

    /**
     * Reads the platform's status_bar_height dimension by name; when the identifier lookup returns
     * 0 the height is reported as 0.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if(resourceId > 0){
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Resolves actionBarSize from the context's theme and converts that dimension to pixels; a
     * theme without the attribute yields 0.
     */
    public static int getActionBarHeight(Context context) {
        int result = 0;
        TypedValue tv = new TypedValue();
        if(context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)){
            result = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return result;
    }

    /**
     * Gives the platform's configured navigation bar height, which says nothing about whether a
     * bar is currently on screen.
     */
    public static int getNavigationBarHeight(Context context) {
        int result = 0;
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        // A device with a permanent menu key reports 0 here even when the dimension resource
        // exists.
        if(resourceId > 0 && !hasMenuKey){
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Derives the bar size from the gap between usable and real screen size. Landscape example:
     * usable 2200x1080 against real 2340x1080 differs in x, so the result is 140x1080, a bar on
     * the side.
     */
    public static Point getNavigationBarSize(Context context) {
        Point appUsableSize = getAppUsableScreenSize(context);
        Point realScreenSize = getRealScreenSize(context);
        // Width is checked first: a side bar shrinks the usable width, so its size is the width
        // gap by the full usable height.
        if(appUsableSize.x < realScreenSize.x){
            return new Point(realScreenSize.x - appUsableSize.x, appUsableSize.y);
        }
        // A bottom bar shrinks the usable height instead: usable 1080x2200 against real 1080x2340
        // gives 1080x140.
        if(appUsableSize.y < realScreenSize.y){
            return new Point(appUsableSize.x, realScreenSize.y - appUsableSize.y);
        }
        // Equal sizes, such as with no visible bar, give a 0x0 point.
        return new Point();
    }

    /**
     * Display.getSize reports the area left to the app after system decorations, the smaller side
     * of the comparison in getNavigationBarSize.
     */
    private static Point getAppUsableScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Takes the full physical size: getRealSize fills the point first, then the hidden getRawWidth
     * and getRawHeight methods are tried by reflection and overwrite it when they exist.
     */
    private static Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        display.getRealSize(size);
        try {
            // The two reflective calls are separate, so if only getRawWidth succeeds, x holds the
            // raw width while y keeps the getRealSize value; any of the three caught exceptions
            // leaves the current values in place.
            size.x = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
            size.y = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
        } catch (IllegalAccessException ignored) {

        } catch (InvocationTargetException ignored) {

        } catch (NoSuchMethodException ignored) {
        }
        return size;
    }

    /**
     * The ORDER BY term of a track column, shared by the tracks list and the queue made from it so
     * that both keep one order: text sorts ignoring case, lengths, years and dates as numbers.
     */
    public static String trackSortTerm(String column) {
        // Example: "artist" becomes "LOWER(artist)", while any other name, such as "duration", is
        // returned exactly as given.
        return column.equals("title") || column.equals("artist") || column.equals("album") ? "LOWER(" + column + ")" : column;
    }

    /**
     * Formats a duration as text with two-digit minutes and seconds and an hour part only when
     * needed. Example: 3,725,000 ms gives hours 1, minutes 2, seconds 5, so "1:02:05"; 65,000 ms
     * gives "01:05".
     */
    public static String milliSecondsToTimer(long milliSeconds){
        String finalTimerString = "";
        String minutesString;
        String secondsString;

        // Convert total duration into time
        long hours = milliSeconds / (1000*60*60);
        // Each unit comes from the remainder of the larger one, so minutes and seconds stay within
        // 0..59; integer division drops leftover milliseconds, so 59,999 ms shows as "00:59".
        long minutes = milliSeconds % (1000*60*60) / (1000*60);
        long seconds = milliSeconds % (1000*60*60) % (1000*60) / 1000;
        // Add hours if there.
        if( hours > 0 ){
            // Hours get no padding and no upper bound: 36,000,000 ms gives "10:00:00".
            finalTimerString = hours + ":";
        }

        // prepending 0 to minutes if it is one digit
        if(minutes < 10){
            minutesString = "0" + minutes;
        }else{
            minutesString = "" + minutes;}

        // prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + minutesString + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Writes a bitmap into the temp files directory off the main thread; doInBackground returns 0
     * only when the directory can't be made, and onPostExecute logs that case on the main thread.
     */
    static class SaveTempArtworkTask extends AsyncTask<String, String, Integer> {
        final Context c;
        final Bitmap image;
        final String filename;
        FileOutputStream fos;

        SaveTempArtworkTask(Context context, Bitmap bitmap, String filename) {
            c = context;
            image = bitmap;
            this.filename = filename;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            File pictureFile = getOutputMediaFile(c, filename);
            if (pictureFile == null) {
                return 0;
            }
            try {
                // PNG is lossless, so the quality value 100 does not change the output; an
                // IOException here is logged and the task still returns 1.
                fos = new FileOutputStream(pictureFile);
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                Log.e(LOG_TAG, "Artwork Image Saved");
            } catch (FileNotFoundException e) {
                Log.d(LOG_TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d(LOG_TAG, "Error accessing file: " + e.getMessage());
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                Log.e(LOG_TAG, "Error creating media file, check storage permissions: ");
            }
        }

        /**
         * getExternalFilesDir may already create the directory; mkdirs is the fallback, and its
         * failure is the one path that makes the task return 0.
         */
        private static File getOutputMediaFile(Context context, String filename) {
            File mediaStorageDir = context.getExternalFilesDir(TEMP_FILES_DIR);
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }
            return new File(mediaStorageDir.getPath() + File.separator + filename);
        }
    }

    /**
     * Fire-and-forget: execute queues the task on AsyncTask's default serial executor, so saves
     * made one after another finish in call order, and the caller is not told when the file is
     * written.
     */
    public static void saveTempArtwork(Context context, Bitmap image) {
        new SaveTempArtworkTask(context, image, TEMP_ARTWORK_FILENAME).execute();

    }

    /**
     * Same write flow as SaveTempArtworkTask, but into ARTIST_IMAGE_FILES_DIR under the per-artist
     * file name chosen by saveArtistImage.
     */
    static class SaveArtistImageTask extends AsyncTask<String, String, Integer> {
        final Context c;
        final Bitmap image;
        final String filename;
        FileOutputStream fos;


        SaveArtistImageTask(Context context, Bitmap bitmap, String filename) {
            c = context;
            image = bitmap;
            this.filename = filename;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            File pictureFile = getOutputMediaFile(c, filename);
            if (pictureFile == null) {
                return 0;
            }
            try {
                fos = new FileOutputStream(pictureFile);
                image.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                Log.e(LOG_TAG, "Artist Image Saved");
            } catch (FileNotFoundException e) {
                Log.d(LOG_TAG, "File not found: " + e.getMessage());
            } catch (IOException e) {
                Log.d(LOG_TAG, "Error accessing file: " + e.getMessage());
            }
            return 1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                Log.e(LOG_TAG, "Error creating media file, check storage permissions: ");
            }
        }

        private static File getOutputMediaFile(Context context, String filename) {
            File mediaStorageDir = context.getExternalFilesDir(ARTIST_IMAGE_FILES_DIR);
            if (!mediaStorageDir.exists()) {
                if (!mediaStorageDir.mkdirs()) {
                    return null;
                }
            }
            return new File(mediaStorageDir.getPath() + File.separator + filename);
        }
    }

    /**
     * The name is derived from the artist id, e.g. id 42 gives image_42.png; isArtistImageOnSaved
     * builds the same name, so both must change together.
     */
    public static void saveArtistImage(Context context, Bitmap image, long artistId) {
        String filename = "image_" + artistId + ".png";
        new SaveArtistImageTask(context, image, filename).execute();

    }

    /**
     * Stores the whole Track as Gson JSON under the "track" key; apply writes to disk
     * asynchronously but updates the in-memory preferences at once, so a read right after sees the
     * new value.
     */
    public static void saveTrack(Context context, Track track) {
        Gson gson = new Gson();
        String jsonTrack = gson.toJson(track);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("track", jsonTrack).apply();
    }

    /**
     * Computes three theme colors for the track, sets them on the object and persists them under
     * "<id>_c1" to "<id>_c3", returning whether commit succeeded. Image loading and commit both
     * block, so the caller decides which thread pays for them.
     */
    public static boolean updateTrackColorPalette(Context context, Track track) {
        Bitmap b = null;
        // The embedded-picture check reads the audio file itself; only when it finds a picture is
        // the MediaStore album art loaded, otherwise the fallback colors are used without any
        // image work.
        if (hasAlbumArt(track.getPath())) {
            File cacheDir = StorageUtils.getCacheDirectory(context);
            ImageLoader imageLoader = ImageLoader.getInstance();
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            final ImageLoaderConfiguration config;
            // The tuned configuration, with a 2 MB LRU memory cache and an unlimited disk cache,
            // is chosen only when the cache directory does not exist yet; otherwise the library
            // default is used.
            if (!cacheDir.exists()) {
                config = new ImageLoaderConfiguration.Builder(context)
                        .threadPriority(Thread.MAX_PRIORITY)
                        .denyCacheImageMultipleSizesInMemory()
                        .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                        .memoryCacheSize(2 * 1024 * 1024)
                        .diskCacheExtraOptions(512, 512, null)
                        .diskCache(new UnlimitedDiskCache(cacheDir))
                        .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                        .build();
            } else {
                config = ImageLoaderConfiguration.createDefault(context);
            }

            // ImageLoader is a singleton that keeps the configuration from its first init; later
            // calls, including this one on every palette update, leave that configuration
            // unchanged.
            imageLoader.init(config);

            // The bitmap comes from MediaStore by album id, not from the file's embedded picture,
            // so it reflects the artwork recorded for the album entry.
            Uri albumArtUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), track.getAlbumId());
            // loadImageSync returns null when the URI yields no image, which sends the method to
            // the fallback branch below.
            b = imageLoader.loadImageSync(albumArtUri.toString(), options);
        }
        // Color choice: a light vibrant swatch wins and sets all three; else a vibrant swatch
        // does; else accent and white fill c1 and c2 while c3 tries dark muted, then dark vibrant,
        // then visualizer_default. Example: art with only a dark muted swatch gives accent, white
        // and that swatch's RGB.
        int c1, c2, c3;
        if (b != null) {
            //Generate Colour Palette
            Palette palette = new Palette.Builder(b).generate();
            Palette.Swatch s1 = palette.getLightVibrantSwatch();
            Palette.Swatch s2 = palette.getVibrantSwatch();
            Palette.Swatch s3 = palette.getDarkVibrantSwatch();
            Palette.Swatch s4 = palette.getDarkMutedSwatch();

            if (s1 != null) {
                c1 = s1.getRgb();
                c2 = s1.getRgb();
                c3 = s1.getRgb();
            } else if (s2 != null) {
                c1 = s2.getRgb();
                c2 = s2.getRgb();
                c3 = s2.getRgb();
            } else {
                c1 = ContextCompat.getColor(context, R.color.colorAccent);
                c2 = ContextCompat.getColor(context, R.color.white);
                if (s4 != null) {
                    c3 = s4.getRgb();
                } else if (s3 != null) {
                    c3 = s3.getRgb();
                } else {
                    c3 = ContextCompat.getColor(context, R.color.visualizer_default);
                }
            }
        } else {
            // No bitmap: the same three defaults that every getTracksFor method uses when a track
            // has no stored colors.
            c1 = ContextCompat.getColor(context, R.color.colorAccent);
            c2 = ContextCompat.getColor(context, R.color.white);
            c3 = ContextCompat.getColor(context, R.color.visualizer_default);
        }

        track.setThemeColor1(c1);
        track.setThemeColor2(c2);
        track.setThemeColor3(c3);

        // Keys are the track id plus a suffix, e.g. id 1234 gives "1234_c1"; the getTracksFor
        // methods read these same keys, so renaming them here breaks the lookup there.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(track.getId() + "_c1", c1);
        editor.putInt(track.getId() + "_c2", c2);
        editor.putInt(track.getId() + "_c3", c3);
        // commit writes synchronously and returns false if the write failed, and that value is
        // what the caller receives.
        return editor.commit();
    }

    /**
     * WRITE_SETTINGS is a special permission from Android M on, checked with canWrite; earlier
     * versions grant it at install time, so true is returned.
     */
    private static boolean hasSystemWritePermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }
        return true;
    }

    /**
     * Any path not under the primary external storage root counts as SD card; with root
     * /storage/emulated/0, the path /storage/emulated/0/Music/a.mp3 returns false.
     */
    public static boolean isFromSdCard(String path) {
        return !path.startsWith(Environment.getExternalStorageDirectory().toString());
    }

    /**
     * True when the app holds any persisted URI permission at all; which tree or volume the grant
     * covers is not checked.
     */
    public static boolean hasSDCardAccessPermission(Context context) {
        return context.getContentResolver().getPersistedUriPermissions().size() > 0;
    }

    /**
     * Checks only that image_<id>.png exists in the artist image directory; the file's content is
     * not read.
     */
    public static boolean isArtistImageOnSaved(Context c, long id) {
        File mediaStorageDir = c.getExternalFilesDir(ARTIST_IMAGE_FILES_DIR);

        File mFile = new File(mediaStorageDir.getPath() + File.separator + "image_" + id + ".png");
        return mFile.exists();
    }

    /**
     * Decodes the MediaStore album art for the id straight from a file descriptor; any Exception,
     * and any Error such as running out of memory while decoding, leaves the result null.
     */
    public static Bitmap getAlbumArt(Context context, Long album_id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap albumArt = null;
        try {
            Uri selectedImage = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), album_id);
            final ParcelFileDescriptor pf = context.getContentResolver().openFileDescriptor(selectedImage, "r");
            if (pf != null) {
                albumArt = BitmapFactory.decodeFileDescriptor(pf.getFileDescriptor(), null, options);
            }
        } catch (Error e) {
        } catch (Exception e) {
        }
        return albumArt;
    }

    /**
     * Reads the ALBUM_ART column for one album id through a parameterized selection; it returns
     * that column's text, or null when the query gives no cursor.
     */
    public static String fetchAlbumArt(Context context, long albumId) {
        Cursor cursor = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                MediaStore.Audio.Albums._ID + "=?",
                new String[]{String.valueOf(albumId)},
                null);

        if (cursor != null) {
            String path;
            cursor.moveToFirst();
            path = cursor.getString(cursor.getColumnIndexOrThrow(
                    MediaStore.Audio.Albums.ALBUM_ART));
            cursor.close();
            return path;
        }
        return null;
    }

    /**
     * Opens the file with MediaMetadataRetriever only when it has bytes; File.length is 0 both for
     * empty and for missing files, so both log and return false.
     */
    public static boolean hasAlbumArt(String path) {
        MediaMetadataRetriever mm = new MediaMetadataRetriever();
        boolean hasAlbumArt = false;

        File file = new File(path);
        if (file.length() != 0) {
            try {
                mm.setDataSource(path);
                // getEmbeddedPicture returns null when the file carries no picture, which is the
                // false case; any exception while reading also yields false.
                byte[] rawArt = mm.getEmbeddedPicture();

                if (rawArt != null) {
                    hasAlbumArt = true;
                } else {
                    hasAlbumArt = false;
                }
                mm.release();
            } catch (Exception e) {
                hasAlbumArt = false;
            }
        } else {
            Log.e("MediaMetadataRetriever", "File has no data");
        }
        return hasAlbumArt;
    }

    public static Uri getAlbumArtURI(Long album_id) {
        Uri albumArtUri = null;
        try {
            Uri sArtworkUri = Uri
                    .parse("content://media/external/audio/albumart");

            albumArtUri = ContentUris.withAppendedId(sArtworkUri, album_id);
        } catch (Error e) {
        } catch (Exception e) {
        }
        return albumArtUri;
    }

    /**
     * Attaches a bar renderer in the given color to the view, linked to the service's own
     * visualizer and player. Nothing happens unless the service object exists and isServiceRunning
     * is true.
     */
    public static void setVisualizerWithColor (final NeXPlayerService s, final VisualizerView visualizerView, int color, final Visualizer visualizer) {
        if (s != null) {
            if (s.isServiceRunning) {
                // Clearing renderers before relinking keeps repeated calls, such as a color change
                // per track, from stacking several bar renderers on one view.
                if (visualizerView.isLinked()) {
                    visualizerView.clearRenderers();
                }
                visualizerView.link(s.visualizer, s.NeXPlayer);
                visualizerView.addRenderer(NeX.getBarVisualizerRender(s.getApplicationContext(), color));
                visualizerView.setVisibility(View.VISIBLE);
            }
        } else {
            Log.e("Player Service", "IsNull");
        }
    }

    /**
     * Builds the bar renderer with a 5.8 dp stroke kept as a float and 2.5 dp truncated to int for
     * the constructor's second argument. At density 3.0 that is 17.4 px and 7 px.
     */
    public static Renderer getBarVisualizerRender(Context context, int color) {
        Paint linePaint = new Paint();
        linePaint.setStrokeWidth(fDpToPx(context, 5.8f));
        linePaint.setAntiAlias(true);
        linePaint.setColor(color);

        return new BarGraphRenderer(context, (int) fDpToPx(context, 2.5f), linePaint, false);
    }

    /**
     * Scales each RGB channel by amount and keeps alpha. Example: red 200 with 0.8 gives 160; with
     * 1.5 it gives 300, clamped to 255, so amounts above 1 lighten instead.
     */
    public static int darkenColor(int color, float amount) {
        int a = Color.alpha(color);
        int r = Math.round(Color.red(color) * amount);
        int g = Math.round(Color.green(color) * amount);
        int b = Math.round(Color.blue(color) * amount);
        return Color.argb(a,
                Math.min(r,255),
                Math.min(g,255),
                Math.min(b,255));
    }

    /**
     * Builds a full Artist from the first matching row of the artists table, then loads its albums
     * and tracks with two more helper calls; returns null when no row matches.
     */
    public static Artist getArtist_ID(Context context, long id) {
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.ARTIST_ID + " = " + id;
        String sort_by  = "LOWER" + "(" + MediaStore.Audio.Media.ALBUM + ")" + " ASC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, selection, null, sort_by);

        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            Artist artist = new Artist();

            long artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
            String artistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
            // Each album runs its own track query inside getAlbumsForArtist_ID, so one artist
            // lookup costs one query per album plus these two.
            ArrayList<Album> albums = NeX.getAlbumsForArtist_ID(context, artistId);
            ArrayList<Track> tracks = NeX.getTracksForArtist_ID(context, artistId);

            artist.setName(artistName);
            artist.setAlbums(albums);
            artist.setTracks(tracks);
            artist.setId(artistId);

            return artist;
        }
        return null;
    }

    /**
     * Lists an artist's albums sorted by lower-cased album name, each with its tracks attached;
     * returns null, not an empty list, when the artist has none.
     */
    public static ArrayList<Album> getAlbumsForArtist_ID(Context context, long artistId) {
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.ARTIST_ID + " = " + artistId;
        String sort_by  = "LOWER" + "(" + MediaStore.Audio.Media.ALBUM + ")" + " ASC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, selection, null, sort_by);

        if (cursor.getCount() > 0) {
            ArrayList<Album> albums = new ArrayList<>();
            // moveToPosition(-1) puts the cursor before the first row so the loop's first
            // moveToNext lands on row 0.
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                Album a = new Album();
                long albumID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums._ID));
                String albumTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.ALBUM));
                String aArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
                // Tracks come from getTracksForAlbum_ID, which returns null for an album with no
                // music rows; that null is stored on the Album as it is.
                ArrayList<Track> tracks = NeX.getTracksForAlbum_ID(context, albumID);
                // LAST_YEAR holds the newest year among the album's songs, so an album spanning
                // several years shows its latest one.
                int year = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Albums.LAST_YEAR));

                a.setName(albumTitle);
                a.setArtist(aArtist);
                a.setTracks(tracks);
                a.setAlbumId(albumID);
                a.setYear(year);
                albums.add(a);
            }
            return albums;
        }
        return null;
    }

    /**
     * Loads an album's music rows ordered by the TRACK column and turns each into a Track with its
     * stored theme colors; returns null when the cursor is null or empty, so callers must check
     * before iterating.
     */
    public static ArrayList<Track> getTracksForAlbum(Context context, Album album) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // IS_MUSIC != 0 drops audio rows not flagged as music, leaving only the album's songs.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND " +
                MediaStore.Audio.Media.ALBUM_ID + " = " + album.getAlbumId();
        String sort_by  = MediaStore.Audio.Media.TRACK + " ASC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, selection, null, sort_by);

        int cursorCount = 0;
        if (cursor != null) {
            cursorCount = cursor.getCount();
        }
        if (cursorCount > 0) {
            ArrayList<Track> tracks = new ArrayList<Track>();
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                Track t = new Track();
                long trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                String trackNo = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                String trackTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                long artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                String trackArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String trackAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                long trackDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String trackPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                // Colors default to accent, white and visualizer_default, the values
                // updateTrackColorPalette falls back to, so a track never processed there looks
                // like one without art.
                int c1 = prefs.getInt(trackId + "_c1", ContextCompat.getColor(context, R.color.colorAccent));
                int c2 = prefs.getInt(trackId + "_c2", ContextCompat.getColor(context, R.color.white));
                int c3 = prefs.getInt(trackId + "_c3", ContextCompat.getColor(context, R.color.visualizer_default));

                t.setId(trackId);
                t.setAlbumId(albumId);
                t.setTrack_no_in_album(trackNo);
                t.setTitle(trackTitle);
                t.setAlbum(trackAlbum);
                t.setArtistId(artistId);
                t.setArtist(trackArtist);
                t.setDuration(trackDuration);
                t.setPath(trackPath);
                t.setThemeColor1(c1);
                t.setThemeColor2(c2);
                t.setThemeColor3(c3);

                tracks.add(t);
            }
            cursor.close();

            return tracks;
        } else {
            return null;
        }
    }

    /**
     * Same mapping as getTracksForAlbum but keyed by a raw album id; each Track's album id is set
     * from the parameter, not from a cursor column.
     */
    public static ArrayList<Track> getTracksForAlbum_ID(Context context, long id) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND " + MediaStore.Audio.Media.ALBUM_ID + " = " + id;
        String sort_by  = MediaStore.Audio.Media.TRACK + " ASC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, selection, null, sort_by);

        int cursorCount = 0;
        if (cursor != null) {
            cursorCount = cursor.getCount();
        }
        if (cursorCount > 0) {
            ArrayList<Track> tracks = new ArrayList<Track>();
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                Track t = new Track();
                long trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                String trackNo = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                String trackTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                long artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                String trackArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String trackAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                long trackDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String trackPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int c1 = prefs.getInt(trackId + "_c1", ContextCompat.getColor(context, R.color.colorAccent));
                int c2 = prefs.getInt(trackId + "_c2", ContextCompat.getColor(context, R.color.white));
                int c3 = prefs.getInt(trackId + "_c3", ContextCompat.getColor(context, R.color.visualizer_default));

                t.setId(trackId);
                t.setAlbumId(id);
                t.setTrack_no_in_album(trackNo);
                t.setTitle(trackTitle);
                t.setAlbum(trackAlbum);
                t.setArtistId(artistId);
                t.setArtist(trackArtist);
                t.setDuration(trackDuration);
                t.setPath(trackPath);
                t.setThemeColor1(c1);
                t.setThemeColor2(c2);
                t.setThemeColor3(c3);

                tracks.add(t);
            }
            cursor.close();

            return tracks;
        } else {
            return null;
        }
    }

    /**
     * Loads an artist's music rows sorted by album name, so tracks arrive grouped album by album;
     * the order of tracks inside one album is not set by this query.
     */
    public static ArrayList<Track> getTracksForArtist(Context context, Artist artist) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND " +
                MediaStore.Audio.Media.ARTIST_ID + " = " + artist.getId();
        String sort_by  = MediaStore.Audio.Media.ALBUM + " ASC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, selection, null, sort_by);

        int cursorCount = 0;
        if (cursor != null) {
            cursorCount = cursor.getCount();
        }
        if (cursorCount > 0) {
            ArrayList<Track> tracks = new ArrayList<Track>();
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                Track t = new Track();
                long trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                String trackNo = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                String trackTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String trackArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                long artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                String trackAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                long trackDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String trackPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int c1 = prefs.getInt(trackId + "_c1", ContextCompat.getColor(context, R.color.colorAccent));
                int c2 = prefs.getInt(trackId + "_c2", ContextCompat.getColor(context, R.color.white));
                int c3 = prefs.getInt(trackId + "_c3", ContextCompat.getColor(context, R.color.visualizer_default));

                t.setId(trackId);
                t.setAlbumId(albumId);
                t.setTrack_no_in_album(trackNo);
                t.setTitle(trackTitle);
                t.setAlbum(trackAlbum);
                t.setArtist(trackArtist);
                t.setArtistId(artistId);
                t.setDuration(trackDuration);
                t.setPath(trackPath);
                t.setThemeColor1(c1);
                t.setThemeColor2(c2);
                t.setThemeColor3(c3);

                tracks.add(t);
            }
            cursor.close();

            return tracks;
        } else {
            return null;
        }
    }

    /**
     * Same as getTracksForArtist but keyed by a raw id, which is also written as each Track's
     * artist id.
     */
    public static ArrayList<Track> getTracksForArtist_ID(Context context, long id) {
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0" + " AND " + MediaStore.Audio.Media.ARTIST_ID + " = " + id;
        String sort_by  = MediaStore.Audio.Media.ALBUM + " ASC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, selection, null, sort_by);

        int cursorCount = 0;
        if (cursor != null) {
            cursorCount = cursor.getCount();
        }
        if (cursorCount > 0) {
            ArrayList<Track> tracks = new ArrayList<Track>();
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                Track t = new Track();
                long trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                String trackNo = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                String trackTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String trackArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                String trackAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));

                long trackDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String trackPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int c1 = prefs.getInt(trackId + "_c1", ContextCompat.getColor(context, R.color.colorAccent));
                int c2 = prefs.getInt(trackId + "_c2", ContextCompat.getColor(context, R.color.white));
                int c3 = prefs.getInt(trackId + "_c3", ContextCompat.getColor(context, R.color.visualizer_default));

                t.setId(trackId);
                t.setAlbumId(albumId);
                t.setTrack_no_in_album(trackNo);
                t.setTitle(trackTitle);
                t.setAlbum(trackAlbum);
                t.setArtist(trackArtist);
                t.setArtistId(id);
                t.setDuration(trackDuration);
                t.setPath(trackPath);
                t.setThemeColor1(c1);
                t.setThemeColor2(c2);
                t.setThemeColor3(c3);

                tracks.add(t);
            }
            cursor.close();

            return tracks;
        } else {
            return null;
        }
    }

    /**
     * Reads a playlist's member rows in PLAY_ORDER; the members table carries the media columns as
     * well, so one query fills each Track. No track number is read, so that field stays unset.
     */
    public static ArrayList<Track> getTracksForPlaylist(Context context, Playlist playlist) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        int cursorCount = 0;
        if (cursor != null) {
            cursorCount = cursor.getCount();
        }
        if (cursorCount > 0) {
            ArrayList<Track> tracks = new ArrayList<Track>();
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                Track t = new Track();
                // AUDIO_ID is the track's media id, which the color keys and the queue compare
                // against; the member row's own _id would not match them.
                long trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                String trackTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String trackArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                long artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                String trackAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                long trackDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String trackPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
                long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int c1 = prefs.getInt(trackId + "_c1", ContextCompat.getColor(context, R.color.colorAccent));
                int c2 = prefs.getInt(trackId + "_c2", ContextCompat.getColor(context, R.color.white));
                int c3 = prefs.getInt(trackId + "_c3", ContextCompat.getColor(context, R.color.visualizer_default));

                t.setId(trackId);
                t.setTitle(trackTitle);
                t.setAlbum(trackAlbum);
                t.setArtist(trackArtist);
                t.setArtistId(artistId);
                t.setDuration(trackDuration);
                t.setPath(trackPath);
                t.setAlbumId(albumId);
                t.setThemeColor1(c1);
                t.setThemeColor2(c2);
                t.setThemeColor3(c3);

                tracks.add(t);
            }
            cursor.close();

            return tracks;
        } else {
            return null;
        }
    }

    /**
     * Loads the music members of one genre sorted by album name; the IS_MUSIC selection filters
     * out non-music rows that share the genre.
     */
    public static ArrayList<Track> getTracksForGenre(Context context, Genre genre) {
        Uri uri = MediaStore.Audio.Genres.Members.getContentUri("external", genre.getId());
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        String sort_by  = MediaStore.Audio.Media.ALBUM + " ASC";
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(uri, null, selection, null, sort_by);

        int cursorCount = 0;
        if (cursor != null) {
            cursorCount = cursor.getCount();
        }
        if (cursorCount > 0) {
            ArrayList<Track> tracks = new ArrayList<Track>();
            cursor.moveToPosition(-1);

            while (cursor.moveToNext()) {
                Track t = new Track();
                long trackId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                long albumId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
                String trackNo = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TRACK));
                String trackTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
                String trackArtist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));
                long artistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID));
                String trackAlbum = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM));
                long trackDuration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION));
                String trackPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                int c1 = prefs.getInt(trackId + "_c1", ContextCompat.getColor(context, R.color.colorAccent));
                int c2 = prefs.getInt(trackId + "_c2", ContextCompat.getColor(context, R.color.white));
                int c3 = prefs.getInt(trackId + "_c3", ContextCompat.getColor(context, R.color.visualizer_default));

                t.setId(trackId);
                t.setAlbumId(albumId);
                t.setTrack_no_in_album(trackNo);
                t.setTitle(trackTitle);
                t.setAlbum(trackAlbum);
                t.setArtist(trackArtist);
                t.setArtistId(artistId);
                t.setDuration(trackDuration);
                t.setPath(trackPath);
                t.setThemeColor1(c1);
                t.setThemeColor2(c2);
                t.setThemeColor3(c3);

                tracks.add(t);
            }
            cursor.close();

            return tracks;
        } else {
            return null;
        }
    }

    /**
     * Builds and shows the details dialog for one file: duration, codec and size come from
     * FFmpegMediaMetadataRetriever, header data and tags from jaudiotagger, colors from the album
     * art. Any exception before show, such as an unreadable file, is printed and no dialog
     * appears.
     */
    public static void openTrackDetailsDialog(final AppCompatActivity c, final Track track){
        try {
            String title = "";
            String artist = "";
            String album = "";
            String album_artist = "";
            String composer = "";
            String track_no = "";
            String year = "";
            String genre = "";
            String comment = "";

            String audioPath = track.getPath();

            // FFmpegMediaMetadataRetriever supplies duration, codec and file size, while the
            // jaudiotagger AudioFile read right after supplies tags and header fields, so the file
            // is opened by both libraries.
            FFmpegMediaMetadataRetriever mediaMmr = new FFmpegMediaMetadataRetriever();

            mediaMmr.setDataSource(audioPath);
            // AudioFileIO.read chooses a reader from the file's extension and throws for files it
            // can't parse, which ends the method in the outer catch.
            AudioFile f = AudioFileIO.read(new File(audioPath));
            AudioHeader audioHeader = f.getAudioHeader();

            // Final Artist details, audio info and Cover
            String audioLength = "";
            String audioExtras = "";


            // The duration comes back as millisecond text; when the key is missing, parseLong
            // receives null and throws, ending in the outer catch.
            String length = mediaMmr.extractMetadata("duration");

            // Example: "215000" gives minutes 3 and seconds 35, shown as "03:35".
            audioLength = milliSecondsToTimer(Long.parseLong(length));

            // Three tag paths: MP3 with ID3v2, MP3 with only ID3v1, and the generic Tag for other
            // formats. An MP3 with neither tag keeps every field as an empty string rather than
            // "-".
            if (f instanceof MP3File) {
                MP3File mp3File = (MP3File) f;
                if (mp3File.hasID3v2Tag()){
                    // getID3v2TagAsv24 presents v2.2 and v2.3 tags as v2.4, so the four-letter
                    // v2.4 frame ids below apply to all of them.
                    ID3v24Tag tagv24 = mp3File.getID3v2TagAsv24();

                    Log.e("Tag Type","V2");
                    // Every frame id and its value are written to the log at error level before
                    // any field is read.
                    for (Map.Entry<String, Object> entry : tagv24.frameMap.entrySet()) {
                        Log.e("Metadata", entry.getKey() + " = " + entry.getValue());
                    }
                    // Each field needs the frame present, a value other than the literal text
                    // "null", and non-blank text; otherwise "-" is shown.
                    if(tagv24.hasFrame("TIT2") && !tagv24.getFirst("TIT2").equals("null") && !tagv24.getFirst("TIT2").trim().isEmpty()) {
                        title = tagv24.getFirst("TIT2");
                    } else title = "-";

                    if(tagv24.hasFrame("TPE1") && !tagv24.getFirst("TPE1").equals("null") && !tagv24.getFirst("TPE1").trim().isEmpty()) {
                        artist = tagv24.getFirst("TPE1");
                    } else artist = "-";

                    if(tagv24.hasFrame("TALB") && !tagv24.getFirst("TALB").equals("null") && !tagv24.getFirst("TALB").trim().isEmpty()) {
                        album = tagv24.getFirst("TALB");
                    } else album = "-";

                    // Album artist is looked up by FieldKey rather than frame id, and it skips the
                    // literal "null" text check the other fields use.
                    if(tagv24.hasField(FieldKey.ALBUM_ARTIST) && !tagv24.getFirst(FieldKey.ALBUM_ARTIST).trim().isEmpty()) {
                        album_artist = tagv24.getFirst(FieldKey.ALBUM_ARTIST);
                    } else album_artist = "-";

                    if(tagv24.hasFrame("TCOM") && !tagv24.getFirst("TCOM").equals("null") && !tagv24.getFirst("TCOM").trim().isEmpty()) {
                        composer = tagv24.getFirst("TCOM");
                    } else composer = "-";

                    if(tagv24.hasFrame("TRCK") && !tagv24.getFirst("TRCK").equals("null") && !tagv24.getFirst("TRCK").trim().isEmpty()) {
                        track_no = tagv24.getFirst("TRCK");
                    } else track_no = "-";

                    // TDRC is the v2.4 recording time frame and can hold more than a year; its
                    // text is shown unchanged.
                    if(tagv24.hasFrame("TDRC") && !tagv24.getFirst("TDRC").equals("null") && !tagv24.getFirst("TDRC").trim().isEmpty()) {
                        year = tagv24.getFirst("TDRC");
                    } else year = "-";

                    if(tagv24.hasFrame("TCON") && !tagv24.getFirst("TCON").equals("null") && !tagv24.getFirst("TCON").trim().isEmpty()) {
                        genre = tagv24.getFirst("TCON");
                    } else genre = "-";

                    if(tagv24.hasFrame("COMM") && !tagv24.getFirst("COMM").equals("null") && !tagv24.getFirst("COMM").trim().isEmpty()) {
                        comment = tagv24.getFirst("COMM");
                    } else comment = "-";
                } else if (mp3File.hasID3v1Tag()) {
                    ID3v1Tag tagv1 = mp3File.getID3v1Tag();
                    Log.e("Tag Type","V1");

                    if(tagv1.hasField(FieldKey.TITLE) && !tagv1.getFirstTitle().trim().isEmpty()) {
                        title = tagv1.getFirstTitle();
                    } else title = "-";

                    if(tagv1.hasField(FieldKey.ARTIST) && !tagv1.getFirstArtist().trim().isEmpty()) {
                        artist = tagv1.getFirstArtist();
                    } else artist = "-";

                    if(tagv1.hasField(FieldKey.ALBUM) && !tagv1.getFirstAlbum().trim().isEmpty()) {
                        album = tagv1.getFirstAlbum();
                    } else album = "-";

                    if(tagv1.hasField(FieldKey.ALBUM_ARTIST) && !tagv1.getFirst(FieldKey.ALBUM_ARTIST).trim().isEmpty()) {
                        album_artist = tagv1.getFirst(FieldKey.ALBUM_ARTIST);
                    } else album_artist = "-";

                    if(tagv1.hasField(FieldKey.COMPOSER) && !tagv1.getFirst(FieldKey.COMPOSER).trim().isEmpty()) {
                        composer = tagv1.getFirst(FieldKey.COMPOSER);
                    } else composer = "-";

                    if(tagv1.hasField(FieldKey.TRACK) && !tagv1.getFirstTrack().trim().isEmpty()) {
                        track_no = tagv1.getFirstTrack();
                    } else track_no = "-";

                    if(tagv1.hasField(FieldKey.YEAR) && !tagv1.getFirstYear().trim().isEmpty()) {
                        year = tagv1.getFirstYear();
                    } else year = "-";

                    if(tagv1.hasField(FieldKey.GENRE) && !tagv1.getFirstGenre().trim().isEmpty()) {
                        genre = tagv1.getFirstGenre();
                    } else genre = "-";

                    if(tagv1.hasField(FieldKey.COMMENT) && !tagv1.getFirstComment().trim().isEmpty()) {
                        comment = tagv1.getFirstComment();
                    } else comment = "-";
                }
            } else {
                // Non-MP3 files use the format's generic Tag; when getTag returns null every field
                // stays an empty string.
                Tag tag = f.getTag();
                Log.e("Tag Type", "None");

                if (tag != null) {
                    if(tag.hasField(FieldKey.TITLE) && !tag.getFirst(FieldKey.TITLE).trim().isEmpty()) {
                        title = tag.getFirst(FieldKey.TITLE);
                    } else title = "-";

                    if(tag.hasField(FieldKey.ARTIST) && !tag.getFirst(FieldKey.ARTIST).trim().isEmpty()) {
                        artist = tag.getFirst(FieldKey.ARTIST);
                    } else artist = "-";

                    if(tag.hasField(FieldKey.ALBUM) && !tag.getFirst(FieldKey.ALBUM).trim().isEmpty()) {
                        album = tag.getFirst(FieldKey.ALBUM);
                    } else album = "-";

                    if(tag.hasField(FieldKey.ALBUM_ARTIST) && !tag.getFirst(FieldKey.ALBUM_ARTIST).trim().isEmpty()) {
                        album_artist = tag.getFirst(FieldKey.ALBUM_ARTIST);
                    } else album_artist = "-";

                    if(tag.hasField(FieldKey.COMPOSER) && !tag.getFirst(FieldKey.COMPOSER).trim().isEmpty()) {
                        composer = tag.getFirst(FieldKey.COMPOSER);
                    } else composer = "-";

                    if(tag.hasField(FieldKey.TRACK) && !tag.getFirst(FieldKey.TRACK).trim().isEmpty()) {
                        track_no = tag.getFirst(FieldKey.TRACK);
                    } else track_no = "-";

                    if(tag.hasField(FieldKey.YEAR) && !tag.getFirst(FieldKey.YEAR).trim().isEmpty()) {
                        year = tag.getFirst(FieldKey.YEAR);
                    } else year = "-";

                    if(tag.hasField(FieldKey.GENRE) && !tag.getFirst(FieldKey.GENRE).trim().isEmpty()) {
                        genre = tag.getFirst(FieldKey.GENRE);
                    } else genre = "-";

                    if(tag.hasField(FieldKey.COMMENT) && !tag.getFirst(FieldKey.COMMENT).trim().isEmpty()) {
                        comment = tag.getFirst(FieldKey.COMMENT);
                    } else comment = "-";
                }
            }

            // The extras line joins codec, sample rate, bit depth, channel mode, bitrate and size,
            // each with its unit. A missing audio_codec value makes toUpperCase throw, and no
            // dialog is shown.
            String codec = mediaMmr.extractMetadata("audio_codec").toUpperCase();
            String samplerate = audioHeader.getSampleRate()+" Hz";
            String bitdepth = audioHeader.getBitsPerSample()+" bit";
            String mode = audioHeader.getChannels();
            String bitrate = audioHeader.getBitRate()+" kbps";
            // Size uses decimal units: 1,500,000 bytes gives "1.50 MB", 2,048 gives "2.05 kB", and
            // 512 gives "512.0 bytes" because the value is a double. The default locale sets the
            // decimal mark.
            double size_bytes = Double.parseDouble(mediaMmr.extractMetadata("filesize"));

            String size = null;
            if(size_bytes>=1_000_000){
                size = String.format(Locale.getDefault(), "%.2f", size_bytes/1000000)+" MB";
            } else if (size_bytes>=1000) {
                size = String.format(Locale.getDefault(), "%.2f", size_bytes/1000)+" kB";
            } else size = size_bytes+" bytes";

            audioExtras = codec + ", " + samplerate + ", " + bitdepth + ", " + mode + ", " + bitrate + ", " + size;

            // Released once every value it supplies has been read; the UI steps below use only the
            // extracted strings.
            mediaMmr.release();

            View dialogView = View.inflate(c, R.layout.dialog_track_details, null);

            final ImageView bgImage = dialogView.findViewById(R.id.bgImage);
            ImageView coverImage = dialogView.findViewById(R.id.trackArt);
            TextView trackPath = dialogView.findViewById(R.id.trackPath);
            TextView trackTitle = dialogView.findViewById(R.id.trackTitle);
            TextView trackTitleLabel = dialogView.findViewById(R.id.trackTitleLabel);
            TextView trackArtist = dialogView.findViewById(R.id.trackArtist);
            TextView trackArtistLabel = dialogView.findViewById(R.id.trackArtistLabel);
            TextView trackAlbum = dialogView.findViewById(R.id.trackAlbum);
            TextView trackAlbumLabel = dialogView.findViewById(R.id.trackAlbumLabel);
            TextView trackAlbumArtist = dialogView.findViewById(R.id.trackAlbumArtist);
            TextView trackAlbumArtistLabel = dialogView.findViewById(R.id.trackAlbumArtistLabel);
            TextView trackLength = dialogView.findViewById(R.id.trackLength);
            TextView trackLengthLabel = dialogView.findViewById(R.id.trackLengthLabel);
            TextView trackComposer = dialogView.findViewById(R.id.trackComposer);
            TextView trackComposerLabel = dialogView.findViewById(R.id.trackComposerLabel);
            TextView trackNumber = dialogView.findViewById(R.id.trackNumber);
            TextView trackNumberLabel = dialogView.findViewById(R.id.trackNumberLabel);
            TextView trackYear = dialogView.findViewById(R.id.trackYear);
            TextView trackYearLabel = dialogView.findViewById(R.id.trackYearLabel);
            TextView trackGenre = dialogView.findViewById(R.id.trackGenre);
            TextView trackGenreLabel = dialogView.findViewById(R.id.trackGenreLabel);
            TextView trackComment = dialogView.findViewById(R.id.trackComment);
            TextView trackCommentLabel = dialogView.findViewById(R.id.trackCommentLabel);
            TextView trackExtras = dialogView.findViewById(R.id.trackExtras);
            TextView trackExtrasLabel = dialogView.findViewById(R.id.trackExtrasLabel);

            TextView done = dialogView.findViewById(R.id.done);
            TextView edit = dialogView.findViewById(R.id.edit);

            // The label views gathered here are tinted together by setDetailsDialogTheme with one
            // color from the cover's palette.
            ArrayList<TextView> labelsToColorize = new ArrayList<>();
            labelsToColorize.add(trackTitleLabel);
            labelsToColorize.add(trackArtistLabel);
            labelsToColorize.add(trackAlbumLabel);
            labelsToColorize.add(trackAlbumArtistLabel);
            labelsToColorize.add(trackLengthLabel);
            labelsToColorize.add(trackComposerLabel);
            labelsToColorize.add(trackNumberLabel);
            labelsToColorize.add(trackYearLabel);
            labelsToColorize.add(trackGenreLabel);
            labelsToColorize.add(trackCommentLabel);
            labelsToColorize.add(trackExtrasLabel);

            Uri albumArtUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), track.getAlbumId());

            // Uses the ImageLoader singleton as already configured; if it was never initialized,
            // loadImageSync throws and the outer catch suppresses the dialog.
            Bitmap coverBm = ImageLoader.getInstance().loadImageSync(albumArtUri.toString());
            Bitmap coverBgBm;
            if (coverBm != null) {
                // A bundled default cover replaces missing art, so blurring and palette generation
                // always receive a bitmap.
                coverBgBm = BlurBuilder.blur(c, coverBm);
            } else {
                coverBm = BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.default_album_art1);
                coverBgBm = BlurBuilder.blur(c, coverBm);
            }

            coverImage.setImageBitmap(coverBm);
            bgImage.setImageBitmap(coverBgBm);
            setDetailsDialogTheme(c, coverBm, labelsToColorize);

            trackPath.setText(audioPath);
            // setSelected(true) is what lets a marquee-ellipsized TextView scroll; it has an
            // effect only where the layout sets marquee.
            trackPath.setSelected(true);

            trackTitle.setText(title);

            trackArtist.setText(artist);

            trackAlbum.setText(album);

            trackAlbumArtist.setText(album_artist);

            trackLength.setText(audioLength);

            trackComposer.setText(composer);

            trackNumber.setText(track_no);
            trackNumber.setSelected(true);

            trackYear.setText(year);
            trackYear.setSelected(true);

            trackGenre.setText(genre);
            trackGenre.setSelected(true);

            trackComment.setText(comment);

            trackExtras.setText(audioExtras);


            // The themed wrapper applies the MyAlertDialog style to this dialog whatever the
            // activity's own theme is.
            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(c,
                            R.style.MyAlertDialog));

            dialogBuilder.setView(dialogView);

            AlertDialog dialog = dialogBuilder.create();

            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            // Edit first probes write access by opening the track for writing; when that succeeds,
            // the tag editor opens at once with the track id.
            edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        Uri trackUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                String.valueOf(track.getId()));

                        // Opening for write fails when the app lacks write access to the file
                        c.getContentResolver().openFileDescriptor(trackUri, "w");
                        Intent intent = new Intent(c, ActivityEditTags.class);
                        intent.putExtra("trackId", track.getId());
                        c.startActivity(intent);
                    } catch (SecurityException | FileNotFoundException ex) {
                        // On Android Q and later a RecoverableSecurityException carries a system
                        // consent screen; the track id is stored under "editable_track_id" first
                        // because openTagEditor reads that key to know which track to edit.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            if (ex instanceof RecoverableSecurityException) {
                                RecoverableSecurityException rse = (RecoverableSecurityException) ex;
                                IntentSender intentSender = rse.getUserAction().getActionIntent().getIntentSender();
                                try {
                                    PreferenceManager.getDefaultSharedPreferences(c).edit()
                                            .putLong("editable_track_id", track.getId())
                                            .apply();

                                    // The consent result returns to this activity with
                                    // AUDIO_FILE_EDIT_REQUEST_CODE.
                                    c.startIntentSenderForResult(intentSender, NeX.AUDIO_FILE_EDIT_REQUEST_CODE,
                                            null, 0, 0, 0, null);
                                } catch (IntentSender.SendIntentException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // Any other failure is rethrown unchecked; this runs inside the
                                // click handler, after the outer try has finished, so that catch
                                // does not receive it.
                                throw new RuntimeException(ex.getMessage(), ex);
                            }
                        } else {
                            throw new RuntimeException(ex.getMessage(), ex);
                        }
                    }
                    // Runs after both a direct editor launch and a consent launch, closing the
                    // details dialog either way.
                    dialog.dismiss();
                }
            });

            // show is reached only after every field and listener is set; if any earlier step
            // throws, no dialog appears.
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the tag editor for the id saved under "editable_track_id"; when the key is absent the
     * editor receives -1.
     */
    public static void openTagEditor(Activity a) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        long id = prefs.getLong("editable_track_id", -1);

        Intent intent = new Intent(a, ActivityEditTags.class);
        intent.putExtra("trackId", id);
        a.startActivity(intent);
    }

    /**
     * Collects album totals for a dialog: length sums MediaStore durations, size sums file sizes
     * read by FFmpegMediaMetadataRetriever, genre is the first non-empty one found. Any exception,
     * including a null track list from getTracksForAlbum, ends in the catch and no dialog appears.
     */
    public static void openAlbumDetailsDialog(Context c, Album album){
        String name, artist, year;

        name = album.getName();
        artist = album.getArtist();
        year = String.valueOf(album.getYear());

        try {
            ArrayList<Track> tracks = NeX.getTracksForAlbum(c, album);

            // One retriever is reused: each setDataSource points it at the next file, and it is
            // released once after the loop.
            FFmpegMediaMetadataRetriever fMmr = new FFmpegMediaMetadataRetriever();

            long duration = 0;
            double album_size = 0;
            String album_genre = "";

            for (Track t : tracks) {
                fMmr.setDataSource(t.getPath());
                duration = duration + t.getDuration();
                // filesize is parsed for every file; a missing value throws and the whole dialog
                // is skipped.
                album_size = album_size + Double.parseDouble(fMmr.extractMetadata("filesize"));
                // extractMetadata returns null when a file has no genre, so the null check lets a
                // later track supply it.
                if (album_genre == null || album_genre.isEmpty()) {
                    album_genre = fMmr.extractMetadata("genre");
                }
            }

            fMmr.release();

            String albumSizeText;
            // Same decimal size formatting as the track dialog: 12,400,000 bytes gives "12.40 MB".
            if (album_size >= 1_000_000) {
                albumSizeText = String.format(Locale.getDefault(), "%.2f", album_size / 1000000) + " MB";
            } else if (album_size >= 1000) {
                albumSizeText = String.format(Locale.getDefault(), "%.2f", album_size / 1000) + " kB";
            } else albumSizeText = album_size + " bytes";

            // The summed duration uses the timer format: 2,700,000 ms gives "45:00", and anything
            // over an hour gains an hour part.
            String albumLength = milliSecondsToTimer(duration);

            View dialogView = View.inflate(c, R.layout.dialog_album_details, null);

            final ImageView bgImage = dialogView.findViewById(R.id.bgImage);
            ImageView coverImage = dialogView.findViewById(R.id.albumArt);
            TextView albumTitle = dialogView.findViewById(R.id.albumTitle);
            TextView titleLabel = dialogView.findViewById(R.id.albumTitleLabel);
            TextView albumArtist = dialogView.findViewById(R.id.albumArtist);
            TextView artistLabel = dialogView.findViewById(R.id.albumArtistLabel);
            TextView albumYear = dialogView.findViewById(R.id.albumYear);
            TextView yearLabel = dialogView.findViewById(R.id.albumYearLabel);
            TextView albumLengthView = dialogView.findViewById(R.id.albumLength);
            TextView lengthLabel = dialogView.findViewById(R.id.albumLengthLabel);
            TextView albumGenreView = dialogView.findViewById(R.id.albumGenre);
            TextView genreLabel = dialogView.findViewById(R.id.albumGenreLabel);
            TextView albumSize = dialogView.findViewById(R.id.albumSize);
            TextView sizeLabel = dialogView.findViewById(R.id.albumSizeLabel);
            TextView done = dialogView.findViewById(R.id.done);

            ArrayList<TextView> labelsToColorize = new ArrayList<>();
            labelsToColorize.add(titleLabel);
            labelsToColorize.add(artistLabel);
            labelsToColorize.add(yearLabel);
            labelsToColorize.add(lengthLabel);
            labelsToColorize.add(genreLabel);
            labelsToColorize.add(sizeLabel);

            Uri albumArtUri = ContentUris.withAppendedId(
                    Uri.parse("content://media/external/audio/albumart"), album.getAlbumId());

            Bitmap coverBm = ImageLoader.getInstance().loadImageSync(albumArtUri.toString());
            Bitmap coverBgBm;

            if (coverBm != null) {
                coverBgBm = BlurBuilder.blur(c, coverBm);
            } else {
                coverBm = BitmapFactory.decodeResource(c.getResources(),
                        R.drawable.default_album_art1);
                coverBgBm = BlurBuilder.blur(c, coverBm);
            }

            coverImage.setImageBitmap(coverBm);
            bgImage.setImageBitmap(coverBgBm);
            setDetailsDialogTheme(c, coverBm, labelsToColorize);

            albumTitle.setText(name);
            albumArtist.setText(artist);
            albumYear.setText(year);
            albumLengthView.setText(albumLength);
            albumGenreView.setText(album_genre);
            albumSize.setText(albumSizeText);


            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                    new ContextThemeWrapper(c,
                            R.style.MyAlertDialog));

            dialogBuilder.setView(dialogView);

            AlertDialog dialog = dialogBuilder.create();

            done.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            dialog.show();

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks one label color: light vibrant swatch, else vibrant, else grey_blue; palette
     * generation runs synchronously on the calling thread.
     */
    private static void setDetailsDialogTheme(Context c, Bitmap coverArt, ArrayList<TextView> labels) {

        Palette p = Palette.from(coverArt).generate();
        Palette.Swatch s1 = p.getLightVibrantSwatch();
        Palette.Swatch s2 = p.getVibrantSwatch();

        int color;

        if (s1 != null) {
            color = s1.getRgb();
        } else if (s2 != null) {
            color = s2.getRgb();
        } else {
            color = ContextCompat.getColor(c, R.color.grey_blue);
        }

        for(int i = 0; i < labels.size(); i++){
            labels.get(i).setTextColor(color);
        }
    }



    /**
     * Starts playback of a track. With a running service it rebuilds the playlist according to
     * which adapter called, identified by className, then plays the track; otherwise it starts the
     * service with extras describing the same choice. A null service object does nothing.
     */
    public static void selectAndPlayTrack(final Context c, final NeXPlayerService s, Track track, boolean shuffle, String className) {
        if (s != null) {
            if (s.isServiceRunning) {
                s.TRACK_ID = track.getId();
                // Tracks list and search callers build the library playlist in the user's saved
                // track sort.
                if (className.equals(TracksRecyclerViewAdapter.class.getName()) ||
                        className.equals(SearchRecyclerViewAdapter.class.getName())) {
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
                    // Defaults are sort by title and an empty order, which maps to ASC below; only
                    // "sort_order_reverse" gives DESC.
                    String sortOption = prefs.getString("tracks_sort_option", "sort_by_title");
                    String sortOrder = prefs.getString("tracks_sort_order", "");

                    Bundle sortBundle = new Bundle();
                    sortBundle.putString("sort_option", sortOption);

                    if (sortOrder.equals("sort_order_reverse")) {
                        sortBundle.putString("sort_order", "DESC");
                    } else {
                        sortBundle.putString("sort_order", "ASC");
                    }

                    // -1 fills both the album and artist id slots here; the album and artist
                    // branches below each put the track's own id into one of them.
                    ArrayList<Track> list = s.createPlayList(shuffle, -1, -1, sortBundle);
                    s.setPlaylist(list);
                }

                if (className.equals(AlbumTracksRecyclerViewAdapter.class.getName())) {
                    ArrayList<Track> list = s.createPlayList(shuffle, track.getAlbumId(), -1, null);
                    s.setPlaylist(list);
                }

                if (className.equals(ArtistTracksRecyclerViewAdapter.class.getName())) {
                    ArrayList<Track> list = s.createPlayList(shuffle, -1, track.getArtistId(), null);
                    s.setPlaylist(list);
                }

                // Callers matching none of the branches above, such as the queue adapters, keep
                // the current playlist and only jump to the track.
                s.setNewTrackAndPlay(track.getId());

            } else {
                // Not running: the intent carries the track id, plus albumID or artistID for album
                // and artist callers and playSaved for queue callers; tracks list and search
                // callers send only the track id.
                Intent intent = new Intent(c, NeXPlayerService.class);
                intent.putExtra("trackID", track.getId());
                if (className.equals(AlbumTracksRecyclerViewAdapter.class.getName())) {
                    intent.putExtra("albumID", track.getAlbumId());
                }
                if (className.equals(ArtistTracksRecyclerViewAdapter.class.getName())) {
                    intent.putExtra("artistID", track.getArtistId());
                }
                if (className.equals(QueueRecyclerViewAdapter.class.getName())
                        || className.equals(QueueRecyclerViewAdapter1.class.getName())) {
                    intent.putExtra("playSaved", 1);
                }
                // From Android O a background start needs startForegroundService, and the started
                // service must then call startForeground within a few seconds.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    c.startForegroundService(intent);
                } else {
                    c.startService(intent);
                }
            }
        }
    }

    /**
     * Plays a list from its first entry. The list is copied first so shuffling never reorders the
     * caller's list; an empty list makes trackList.get(0) throw when the service is running.
     */
    public static void selectAndPlayTrackList(Context c, NeXPlayerService s, ArrayList<Track> tList, boolean shuffle) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();

        ArrayList<Track> trackList = new ArrayList<Track>(tList);

        if (shuffle) {
            Collections.shuffle(trackList);
        }

        if (s != null) {
            if (s.isServiceRunning) {
                // ALBUM_ID and ARTIST_ID are reset to -1 because the new playlist is a plain list,
                // not an album or artist one.
                s.ALBUM_ID = -1;
                s.ARTIST_ID = -1;
                s.setPlaylist(trackList);
                s.setNewTrackAndPlay(trackList.get(0).getId());
            } else {
                Intent intent = new Intent(c, NeXPlayerService.class);
                // Not running: the list travels as JSON under "tracklist", and commit writes it
                // synchronously before the service is started with the "list" flag.
                String tracklistJson = new Gson().toJson(trackList);
                editor.putString("tracklist", tracklistJson);
                editor.commit();

                intent.putExtra("list", true);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    c.startForegroundService(intent);
                } else {
                    c.startService(intent);
                }
            }
        }
    }

    /**
     * Like selectAndPlayTrackList but starts at trackID, which is not checked for membership in
     * the list; in the not-running path it travels as the "id" extra. A null service object is
     * only logged.
     */
    public static void selectAndPlayTrackListWithTrack(Context c, NeXPlayerService s, ArrayList<Track> tList, long trackID, boolean shuffle) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();

        ArrayList<Track> trackList = new ArrayList<>(tList);

        if (shuffle) {
            Collections.shuffle(trackList);
        }

        if (s != null) {
            if (s.isServiceRunning) {
                s.ALBUM_ID = -1;
                s.ARTIST_ID = -1;
                s.setPlaylist(trackList);
                s.setNewTrackAndPlay(trackID);
            } else {
                Log.e("NeX", "NeXPlayerService isn't running");
                Intent intent = new Intent(c, NeXPlayerService.class);
                String tracklistJson = new Gson().toJson(trackList);
                editor.putString("tracklist", tracklistJson);
                editor.commit();

                intent.putExtra("list", true);
                intent.putExtra("id", trackID);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    c.startForegroundService(intent);
                } else {
                    c.startService(intent);
                }
            }
        } else {
            Log.e("", "NeXPlayerService is Null");
        }
    }

    //Give warning when playing existing track
    public static void playTrackNext(Context c, NeXPlayerService s, Track track) {
        // Moves or inserts a track so it plays right after the current one, then saves the queue.
        // Example: queue A,B,C,D at position 0; choosing D swaps it with B, giving A,D,C,B.
        if (s != null) {
            // Allowed while the service runs, or once isSavedTrackDetailsLoaded is set even if it
            // does not.
            if (s.isServiceRunning || s.isSavedTrackDetailsLoaded) {
                // Compared by id with TRACK_ID; choosing the current track only shows a toast. An
                // empty PLAY_LIST skips the loop, so nothing is added while the save and toast
                // still happen.
                if (track.getId() != s.TRACK_ID) {
                    for (int i = 0; i < s.PLAY_LIST.size() ; i++) {
                        if (s.PLAY_LIST.get(i).getId() == track.getId()) {
                            // Moves the already queued track to the slot right after the current
                            // position. The track that was there takes its old slot. With the
                            // current track last, the queued track moves to the end, after it.
                            if (s.PLAYLIST_POSITION + 1 == s.PLAY_LIST.size()) {
                                s.PLAY_LIST.add(s.PLAY_LIST.remove(i));
                                // Example: A,B,C at position 2 with A chosen; removing A gives
                                // B,C, appending gives B,C,A, and the position drops to 1 so it
                                // still points at C.
                                s.PLAYLIST_POSITION--;
                            } else {
                                Collections.swap(s.PLAY_LIST, i, s.PLAYLIST_POSITION + 1);
                            }
                            break;
                        } else if (i == s.PLAY_LIST.size() - 1) {
                            // The track was not found anywhere in the queue, so it is appended and
                            // then swapped into the next slot. With two or fewer entries it stays
                            // at the end. The loop then reaches the entry swapped to the end and
                            // appends the track a second time; that second copy is dropped.
                            s.PLAY_LIST.add(track);
                            if (s.PLAY_LIST.size() > 2) {
                                // Trace for A,B,C at position 0 with new X: appended to A,B,C,X
                                // and swapped to A,X,C,B. The loop goes on to B at the end,
                                // appends X again, swaps X with itself, then drops the trailing
                                // copy, leaving A,X,C,B.
                                Collections.swap(s.PLAY_LIST, s.PLAY_LIST.indexOf(track), s.PLAYLIST_POSITION + 1);
                                if (s.PLAY_LIST.get(s.PLAY_LIST.size() - 1) == track
                                        && s.PLAY_LIST.indexOf(track) < s.PLAY_LIST.size() - 1) {
                                    s.PLAY_LIST.remove(s.PLAY_LIST.size() - 1);
                                }
                            }
                        }
                    }
                    // savePlayerParams runs after every queue change these helpers make.
                    s.savePlayerParams();
                    Toast.makeText(c, '"'+track.getTitle()+"\" is next in queue", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(c, "Track is currently active in queue", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    /**
     * Replaces the queue with the current track followed by the given list. The current track is
     * found by id; if no entry matches TRACK_ID, currentTrack stays null and null becomes entry 0.
     */
    public static void playTrackListNext(Context c, NeXPlayerService s, ArrayList<Track> list) {
        if (s != null) {
            if (s.isServiceRunning || s.isSavedTrackDetailsLoaded) {
                Track currentTrack = null;
                for (int i = 0; i < s.PLAY_LIST.size(); i++) {
                    if (s.PLAY_LIST.get(i).getId() == s.TRACK_ID) {
                        currentTrack = s.PLAY_LIST.get(i);
                        break;
                    }
                }
                // The queue becomes the current track followed by the given list. Everything
                // queued before is dropped, and the current track is now first.
                s.PLAY_LIST.clear();
                s.PLAY_LIST.add(currentTrack);
                s.PLAY_LIST.addAll(list);
                s.PLAYLIST_POSITION = 0;
                s.savePlayerParams();
                Toast.makeText(c, "List will play next", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Appends without a duplicate check, so a track already queued appears a second time.
     */
    public static void addTrackToQueue(Context c, NeXPlayerService s, Track track) {
        if (s != null) {
            if (s.isServiceRunning || s.isSavedTrackDetailsLoaded) {
                s.PLAY_LIST.add(track);
                s.savePlayerParams();
                Toast.makeText(c, '"'+track.getTitle()+"\" added to queue", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Appends the whole list in order, also without duplicate checks.
     */
    public static void addTrackListToQueue(Context c, NeXPlayerService s, ArrayList<Track> list) {
        if (s != null) {
            if (s.isServiceRunning || s.isSavedTrackDetailsLoaded) {
                s.PLAY_LIST.addAll(list);
                s.savePlayerParams();
                Toast.makeText(c, "List has been added to queue", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * ActivityAlbum receives only the album id, under the "id" extra.
     */
    public static void goToAlbum(Context c, Track track) {
        Intent intent = new Intent(c, ActivityAlbum.class);
        intent.putExtra("id", track.getAlbumId());
        c.startActivity(intent);
    }

    /**
     * ActivityArtist receives both the id and the name, the name taken from the track.
     */
    public static void goToArtist(Context c, Track track) {
        Intent intent = new Intent(c, ActivityArtist.class);
        intent.putExtra("id", track.getArtistId());
        intent.putExtra("name", track.getArtist());
        c.startActivity(intent);
    }

    /**
     * Shares through a FileProvider content URI; the authority string must match the provider
     * declared for the app, and a file outside its configured paths makes getUriForFile throw
     * IllegalArgumentException.
     */
    public static void shareTrack(Context c, String path) {
        Uri uri = FileProvider.getUriForFile(c, "com.lanlano.nexmusicplayer.fileprovider", new File(path));

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("audio/*");
        sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
        c.startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    /**
     * Builds one URI per track in list order and sends them together with ACTION_SEND_MULTIPLE.
     */
    public static void shareTracks(Context c, ArrayList<Track> list) {
        ArrayList<Uri> uriList = new ArrayList<>();

        for (Track t : list) {
            uriList.add(FileProvider.getUriForFile(c,
                    "com.lanlano.nexmusicplayer.fileprovider",
                    new File(t.getPath())));
        }

        Intent sharingIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sharingIntent.setType("audio/*");
        sharingIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        c.startActivity(Intent.createChooser(sharingIntent, "Share"));
    }

    /**
     * Two stages: without WRITE_SETTINGS the system settings page for this package opens and the
     * method ends, so the user must call it again after granting. With it, a confirm dialog flags
     * the media row and sets the default ringtone.
     */
    public static void setAsRingtone(final Context c, Track t) {
        final long id = t.getId();

        if (!hasSystemWritePermission(c)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + c.getPackageName()));
                c.startActivity(intent);
                Toast.makeText(c, "System setting permission is required to set tracks as ringtones.\n" +
                        "Find NeX and allow modification", Toast.LENGTH_SHORT).show();
            }
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(c,
                            R.style.MyAlertDialog3));

            builder.setTitle("Set as Ringtone")
                    .setMessage("Are you sure you want to set \"" + t.getTitle() +
                            "\" as your ringtone?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ContentResolver resolver = c.getContentResolver();
                            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);

                            try {
                                // The row is flagged both as ringtone and as alarm; a provider
                                // that rejects the update throws UnsupportedOperationException,
                                // which is logged and leaves the ringtone unchanged.
                                ContentValues values = new ContentValues(2);
                                values.put(MediaStore.Audio.Media.IS_RINGTONE, "1");
                                values.put(MediaStore.Audio.Media.IS_ALARM, "1");
                                resolver.update(uri, values, null, null);
                            } catch (UnsupportedOperationException ex) {
                                Log.e("NeXPlayer", "Couldn't set ringtone (id = " + id + ")");
                                // Returning early still closes the dialog, since AlertDialog
                                // dismisses itself after a button click.
                                return;
                            }
                            String[] cursorCols = new String[]{
                                    MediaStore.Audio.Media._ID,
                                    MediaStore.Audio.Media.DATA,
                                    MediaStore.Audio.Media.TITLE
                            };

                            String selection = MediaStore.Audio.Media._ID + "=" + id;
                            Cursor cursor = c.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    cursorCols, selection, null, null);

                            try {
                                // The default is set only when exactly one row has that id,
                                // confirming the media entry exists before it becomes the
                                // ringtone.
                                if (cursor != null && cursor.getCount() == 1) {
                                    cursor.moveToFirst();
                                    RingtoneManager.setActualDefaultRingtoneUri(c,
                                            RingtoneManager.TYPE_RINGTONE, uri);
                                    Toast.makeText(c, '"' +
                                            t.getTitle() + "\" set as ringtone", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    /**
     * Deletes one track from an activity. The track is stored as JSON under "deletable_track"
     * before anything else, because deleteTrackWithoutAccessCheck reads its target only from that
     * key.
     */
    public static void deleteTrack(AppCompatActivity c, NeXPlayerService s,
                                   Track track, NeXActionBroadcastReceiver.NeXPlayerActionListener a) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();

        String json = new Gson().toJson(track);

        editor.putString("deletable_track", json);
        // apply updates the in-memory preferences immediately, so the read in the next call sees
        // the track even before the disk write ends.
        editor.apply();

        try {
            deleteTrackWithoutAccessCheck(c);
        } catch (SecurityException | FileNotFoundException ex) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // On Android Q and later a RecoverableSecurityException carries a consent screen;
                // its result returns to this activity with AUDIO_FILE_DELETE_REQUEST_CODE while
                // the track waits under its key.
                if (ex instanceof RecoverableSecurityException) {
                    RecoverableSecurityException rse = (RecoverableSecurityException) ex;
                    IntentSender intentSender = rse.getUserAction().getActionIntent().getIntentSender();
                    try {
                        c.startIntentSenderForResult(intentSender, NeX.AUDIO_FILE_DELETE_REQUEST_CODE,
                                null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any other security or missing-file failure is rethrown unchecked to the
                    // caller.
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            } else {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Deletes several tracks from an activity. The selection and its action type are stored first,
     * because deleteTracksWithoutAccessCheck reads both keys.
     */
    public static void deleteTracks(AppCompatActivity a, NeXPlayerService s,
                                    ArrayList<Track> tracks, NeXActionBroadcastReceiver.NeXPlayerActionListener l, String action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(a);
        SharedPreferences.Editor editor = prefs.edit();

        ArrayList<Uri> uris = new ArrayList<>();

        for (Track t : tracks) {
            Uri trackUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(t.getId()));
            uris.add(trackUri);
        }

        editor.putString("multiple_deletable_tracks", new Gson().toJson(tracks));
        editor.putString("multiple_deletable_tracks_type", action);
        editor.apply();

        // From Android R, one createWriteRequest asks the user for write access to all URIs at
        // once and reports with AUDIO_FILE_MULTI_DELETE_REQUEST_CODE; older versions delete
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createWriteRequest(a.getContentResolver(), uris);
            try {
                a.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        NeX.AUDIO_FILE_MULTI_DELETE_REQUEST_CODE,
                        null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            deleteTracksWithoutAccessCheck(a);
        }
    }

    /**
     * Fragment variant of deleteTrack; starting the consent screen from the fragment routes its
     * result to the fragment's onActivityResult.
     */
    public static void deleteTrack(Fragment f, NeXPlayerService s,
                                   Track track, NeXActionBroadcastReceiver.NeXPlayerActionListener a) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(f.getContext());
        SharedPreferences.Editor editor = prefs.edit();

        String json = new Gson().toJson(track);

        editor.putString("deletable_track", json);
        editor.apply();

        try {
            deleteTrackWithoutAccessCheck(f.getActivity());
        } catch (SecurityException | FileNotFoundException ex) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (ex instanceof RecoverableSecurityException) {
                    RecoverableSecurityException rse = (RecoverableSecurityException) ex;
                    IntentSender intentSender = rse.getUserAction().getActionIntent().getIntentSender();
                    try {
                        f.startIntentSenderForResult(intentSender, NeX.AUDIO_FILE_DELETE_REQUEST_CODE,
                                null, 0, 0, 0, null);
                    } catch (IntentSender.SendIntentException e) {
                        e.printStackTrace();
                    }
                } else {
                    throw new RuntimeException(ex.getMessage(), ex);
                }
            } else {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * Fragment variant of deleteTracks; the write request's result goes to the fragment rather
     * than to the activity.
     */
    public static void deleteTracks(Fragment f, NeXPlayerService s,
                                    ArrayList<Track> tracks, NeXActionBroadcastReceiver.NeXPlayerActionListener l, String action) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(f.getContext());
        SharedPreferences.Editor editor = prefs.edit();

        ArrayList<Uri> uris = new ArrayList<>();

        for (Track t : tracks) {
            Uri trackUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(t.getId()));
            uris.add(trackUri);
        }

        editor.putString("multiple_deletable_tracks", new Gson().toJson(tracks));
        editor.putString("multiple_deletable_tracks_type", action);
        editor.apply();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PendingIntent pendingIntent = MediaStore.createWriteRequest(f.getActivity().getContentResolver(), uris);
            try {
                f.startIntentSenderForResult(pendingIntent.getIntentSender(),
                        NeX.AUDIO_FILE_MULTI_DELETE_REQUEST_CODE,
                        null, 0, 0, 0, null);
            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else {
            deleteTracksWithoutAccessCheck(f.getActivity());
        }
    }

    /**
     * Deletes the track stored under "deletable_track". A missing key gives null JSON, which Gson
     * turns into a null track and the "Track is null" toast.
     */
    public static void deleteTrackWithoutAccessCheck(Context c) throws FileNotFoundException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

        Gson gson = new Gson();
        String json = prefs.getString("deletable_track", null);
        Type type = new TypeToken<Track>() {}.getType();

        Track track = gson.fromJson(json, type);

        if (track != null) {
            Uri trackUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    String.valueOf(track.getId()));

            // Opening for write fails when the app lacks write access to the file
            c.getContentResolver().openFileDescriptor(trackUri, "w");

            // After the write probe passes, FileUtils removes the file; only when that reports
            // success is the MediaStore row deleted and NOTIFY_TRACK_DELETED broadcast with the
            // track.
            FileUtils fileUtils = new FileUtils(c);

            if (fileUtils.deleteFile(new File(track.getPath()))){
                Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        track.getId());
                c.getContentResolver().delete(deleteUri, null, null);

                Toast.makeText(c, "Track deleted", Toast.LENGTH_SHORT).show();

                Intent deleteBroadcast = new Intent(NeX.NOTIFY_TRACK_DELETED);
                deleteBroadcast.putExtra("track", track);
                c.sendBroadcast(deleteBroadcast);

            } else {
                Toast.makeText(c, "Error: Can't delete track", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(c, "Track is null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes the selection stored under "multiple_deletable_tracks" and reports by action type;
     * both keys must be present, otherwise "Tracks are null" is shown.
     */
    public static void deleteTracksWithoutAccessCheck(Context c) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();

        FileUtils fileUtils = new FileUtils(c);

        Gson gson = new Gson();
        String json = prefs.getString("multiple_deletable_tracks", null);
        Type type = new TypeToken<ArrayList<Track>>() {}.getType();

        ArrayList<Track> tracks = gson.fromJson(json, type);

        String action = prefs.getString("multiple_deletable_tracks_type", null);

        if (tracks != null && action != null) {
            int size = tracks.size();
            int deletedCount = 0;
            // The loop indexes a snapshot because failed tracks are removed from tracks inside it;
            // indexing the shrinking list itself would skip entries.
            ArrayList<Track> snapshot = new ArrayList<>(tracks);
            for (int i = 0; i < size; i ++) {
                Track t = snapshot.get(i);

                // Each success deletes the MediaStore row and adds to deletedCount; a failure
                // leaves its row in place.
                if (fileUtils.deleteFile(new File(t.getPath()))) {
                    Log.e(LOG_TAG, "Track Deleted: " + t.getPath());
                    Uri deleteUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                            t.getId());
                    c.getContentResolver().delete(deleteUri, null, null);
                    deletedCount++;
                } else {
                    tracks.remove(t);
                }
            }

            // Example: 5 stored and 3 deleted gives "Some tracks failed to delete" plus the
            // broadcast; 0 deleted, including an empty list, gives the failure toast and no
            // broadcast.
            if (deletedCount == 0) {
                Toast.makeText(c, "Failed to delete tracks", Toast.LENGTH_SHORT).show();
            } else {
                if (deletedCount == size) {
                    // Full success shows a message for the action values "album", "artist",
                    // "selection" or "genre"; any other value shows none but still broadcasts.
                    if (action.equals("album")) {
                        Toast.makeText(c, "Album deleted", Toast.LENGTH_SHORT).show();
                    }

                    if (action.equals("artist")) {
                        Toast.makeText(c, "Tracks deleted", Toast.LENGTH_SHORT).show();
                    }

                    if (action.equals("selection")) {
                        Toast.makeText(c, "Selected tracks deleted", Toast.LENGTH_SHORT).show();
                    }

                    if (action.equals("genre")) {
                        Toast.makeText(c, "Selected genre tracks deleted", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(c, "Some tracks failed to delete", Toast.LENGTH_SHORT).show();
                }

                Intent deleteBroadcast = new Intent(NeX.NOTIFY_MULTIPLE_TRACK_DELETE);
                c.sendBroadcast(deleteBroadcast);
            }
        } else {
            Toast.makeText(c, "Tracks are null", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lists all playlists by name with their member counts, one extra query per playlist, and lets
     * the user add the track to the checked ones or create a new playlist.
     */
    public static void addToPlaylistDialog(final Context c, final Track track) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        AddToPlaylistItemRecyclerViewAdapter adapter = null;
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = c.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null,
                MediaStore.Audio.Playlists.NAME + " ASC");

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Playlist p = new Playlist();

            long playlistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
            String playlistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));

            p.setId(playlistId);
            p.setName(playlistName);
            // The member count taken here later becomes the starting PLAY_ORDER when the track is
            // added.
            Cursor members = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                    null, null, null, null);
            p.setTracksCount(members.getCount());
            members.close();

            playlists.add(p);
        }

        View dialogView = View.inflate(c, R.layout.dialog_add_to_playlist, null);

        LinearLayout emptyView = dialogView.findViewById(R.id.emptyView);
        RecyclerView playlistRv = dialogView.findViewById(R.id.rv);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        TextView create = dialogView.findViewById(R.id.create);
        TextView add = dialogView.findViewById(R.id.add);

        playlistRv.setLayoutManager(new LinearLayoutManager(c));

        // With no playlists the add button is hidden, so its click handler, which needs the
        // adapter, can only run when an adapter exists.
        if (playlists.size() > 0) {
            adapter = new AddToPlaylistItemRecyclerViewAdapter(playlists, c);
            playlistRv.setAdapter(adapter);
            playlistRv.setVisibility(View.VISIBLE);
            add.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            add.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(c,
                        R.style.MyAlertDialog3));

        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        dialog.show();

        // Copied into a final local so the anonymous listener can capture it.
        final AddToPlaylistItemRecyclerViewAdapter finalAdapter = adapter;
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty checked list keeps the dialog open with a toast instead of adding
                // anything.
                ArrayList<Playlist> checkedList = finalAdapter.getCheckedPlaylists();
                if (checkedList.size() > 0) {
                    addToPlaylist(c, track, checkedList);
                    dialog.dismiss();
                } else {
                    Toast.makeText(c, "No playlist has been selected", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Create closes this dialog before opening the name prompt, so only one dialog is on
        // screen.
        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                createPlaylistAndAddDialog(c, track);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Multi-track version of the playlist picker; action must be "Album", "Artist" or "Selected"
     * for a toast to appear, and the names in those toasts come from the first track.
     */
    public static void addToPlaylistDialog(final Context c, final ArrayList<Track> tracks, final String action) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        AddToPlaylistItemRecyclerViewAdapter adapter = null;
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = c.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null,
                MediaStore.Audio.Playlists.NAME + " ASC");

        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            Playlist p = new Playlist();

            long playlistId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
            String playlistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));

            p.setId(playlistId);
            p.setName(playlistName);
            Cursor members = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId),
                    null, null, null, null);
            p.setTracksCount(members.getCount());
            members.close();

            playlists.add(p);
        }

        View dialogView = View.inflate(c, R.layout.dialog_add_to_playlist, null);

        LinearLayout emptyView = dialogView.findViewById(R.id.emptyView);
        RecyclerView playlistRv = dialogView.findViewById(R.id.rv);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        TextView create = dialogView.findViewById(R.id.create);
        TextView add = dialogView.findViewById(R.id.add);

        playlistRv.setLayoutManager(new LinearLayoutManager(c));

        if (playlists.size() > 0) {
            adapter = new AddToPlaylistItemRecyclerViewAdapter(playlists, c);
            playlistRv.setAdapter(adapter);
            playlistRv.setVisibility(View.VISIBLE);
            add.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            add.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(c,
                        R.style.MyAlertDialog3));

        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();

        dialog.show();

        final AddToPlaylistItemRecyclerViewAdapter finalAdapter = adapter;
        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<Playlist> checkedList = finalAdapter.getCheckedPlaylists();
                if (checkedList.size() > 0) {
                    // The multi-track addToPlaylist shows no toast itself; the toasts below report
                    // the result instead.
                    addToPlaylist(c.getContentResolver(), tracks, checkedList);
                    dialog.dismiss();
                    // Wording depends on how many playlists were checked: several give a generic
                    // target, one names that playlist.
                    if (checkedList.size() > 1) {
                        if (action.equals("Album")) {
                            Toast.makeText(c, '"' +
                                    tracks.get(0).getAlbum() + "\" has been added to the selected playlists", Toast.LENGTH_SHORT).show();
                        } else if (action.equals("Artist")) {
                            Toast.makeText(c, '"' +
                                    tracks.get(0).getArtist() + "\" tracks have been added to the selected playlists", Toast.LENGTH_SHORT).show();
                        } else if (action.equals("Selected")) {
                            Toast.makeText(c, "Selected tracks have been added to the selected playlists", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        if (action.equals("Album")) {
                            Toast.makeText(c, '"' +
                                    tracks.get(0).getAlbum() + "\" has been added to \"" + checkedList.get(0).getName() + '"', Toast.LENGTH_SHORT).show();
                        } else if (action.equals("Artist")) {
                            Toast.makeText(c, '"' +
                                    tracks.get(0).getArtist() + "\" tracks have been added to \"" + checkedList.get(0).getName() + '"', Toast.LENGTH_SHORT).show();
                        } else if (action.equals("Selected")) {
                            Toast.makeText(c, "Selected tracks have been added to \"" + checkedList.get(0).getName() + '"', Toast.LENGTH_SHORT).show();
                        }
                    }
                } else {
                    Toast.makeText(c, "No playlist has been selected", Toast.LENGTH_SHORT).show();
                }
            }
        });

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                createPlaylistAndAddDialog(c, tracks, action);
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Prompts for a name, creates the playlist, looks up its id and adds the track. The dialog
     * stays open after each error toast, since these custom buttons dismiss only on success.
     */
    private static void createPlaylistAndAddDialog(final Context c, final Track track) {
        View dialogView = View.inflate(c, R.layout.dialog_create_playlist, null);

        final EditText input = dialogView.findViewById(R.id.playlistName);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        TextView create = dialogView.findViewById(R.id.create);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(c,
                        R.style.MyAlertDialog3));

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.show();

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String playlistName = input.getText().toString();
                // Only the empty string is rejected; a name made of spaces passes and becomes a
                // playlist name.
                if (!playlistName.isEmpty()) {
                    // createPlaylist returns false only when the name already exists, which is the
                    // case the toast below reports.
                    boolean success = createPlaylist(c, playlistName);
                    if (success) {
                        // The id is fetched again by name because createPlaylist does not return
                        // it; -1 means the insert left no row with that name.
                        long id = getPlaylistId(c.getContentResolver(), playlistName);
                        if (id != -1) {
                            addToCreatedPlaylist(c, track, id, playlistName);
                            dialog.dismiss();
                        } else {
                            Toast.makeText(c, "Failed to create playlist", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(c, "A playlist with this name already exists.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(c, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Multi-track version of the create prompt; after adding, the toast follows the same "Album",
     * "Artist" and "Selected" action values.
     */
    private static void createPlaylistAndAddDialog(final Context c, final ArrayList<Track> tracks, final String action) {
        View dialogView = View.inflate(c, R.layout.dialog_create_playlist, null);

        final EditText input = dialogView.findViewById(R.id.playlistName);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        TextView create = dialogView.findViewById(R.id.create);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                new ContextThemeWrapper(c,
                        R.style.MyAlertDialog3));

        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        dialog.show();

        create.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String playlistName = input.getText().toString();
                if (!playlistName.isEmpty()) {
                    boolean success = createPlaylist(c, playlistName);
                    if (success) {
                        long id = getPlaylistId(c.getContentResolver(), playlistName);
                        if (id != -1) {
                            addToCreatedPlaylist(c.getContentResolver(), tracks, id);
                            dialog.dismiss();
                            if (action.equals("Album")) {
                                Toast.makeText(c, '"' +
                                        tracks.get(0).getAlbum() + "\" has been added to \"" + playlistName + '"', Toast.LENGTH_SHORT).show();
                            } else if (action.equals("Artist")) {
                                Toast.makeText(c, '"' +
                                        tracks.get(0).getArtist() + "\" tracks have been added to \"" + playlistName + '"', Toast.LENGTH_SHORT).show();
                            } else if (action.equals("Selected")) {
                                Toast.makeText(c, "Selected tracks have been added to \"" + playlistName + '"', Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(c, "Failed to create playlist", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(c, "A playlist with this name already exists.", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    Toast.makeText(c, "Name cannot be empty", Toast.LENGTH_SHORT).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Creates a playlist only when no playlist has exactly this name, matched through a
     * parameterized selection; an existing "Gym" makes a second "Gym" return false without
     * inserting.
     */
    public static boolean createPlaylist(Context c, String playlistName) {
        ContentResolver resolver = c.getContentResolver();
        long id = getPlaylistId(resolver, playlistName);

        if (id == -1) {
            //A playlist with this title doesn't exist, so create the new playlist
            final ContentValues values = new ContentValues(1);
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);

            return true;
        }
        return false;
    }
    //add to existing chosen playlists
    private static void addToPlaylist(Context c, Track track, ArrayList<Playlist> playlists) {
        // Adds the track to each checked playlist not already holding it, with PLAY_ORDER one past
        // the member count taken when the dialog was built: a playlist of 7 gets order 8.
        ContentResolver resolver = c.getContentResolver();

        if (playlists.size() > 0) {
            for (Playlist playlist : playlists) {
                if (!isTrackAlreadyInPlaylist(resolver, track.getId(), playlist.getId())) {
                    Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());
                    int beginningPlayOrder = playlist.getTracksCount();
                    ContentValues cv = new ContentValues();

                    //add track to playlist
                    cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, beginningPlayOrder + 1);
                    cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, track.getId());
                    resolver.insert(uri, cv);
                }
                // This toast runs once per checked playlist, including those that already held the
                // track.
                Toast.makeText(c, "\"" + track.getTitle() + "\" has been added to the selected playlists", Toast.LENGTH_SHORT).show();
            }
        } else {
            Playlist playlist = playlists.get(0);
            if (!isTrackAlreadyInPlaylist(resolver, track.getId(), playlist.getId())) {
                Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlists.get(0).getId());
                int beginningPlayOrder = playlist.getTracksCount();
                ContentValues cv = new ContentValues();

                //add track to playlist
                cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, beginningPlayOrder + 1);
                cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, track.getId());
                resolver.insert(uri, cv);

                Toast.makeText(c, "\"" + track.getTitle() +
                        "\" has been added to \"" + playlist.getName() + "\"", Toast.LENGTH_SHORT).show();

            } else {
                Toast.makeText(c, "Track already exists in playlist", Toast.LENGTH_SHORT).show();
            }
        }

    }
    //add tracks to existing selected playlists
    private static void addToPlaylist(ContentResolver resolver, ArrayList<Track> tracks, ArrayList<Playlist> playlists) {
        // Each playlist's new members get PLAY_ORDER count + index + 1; duplicates are skipped but
        // still use up their index. Example: 7 members and three tracks where the second is
        // already present gives orders 8 and 10.
        for (Playlist playlist : playlists) {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlist.getId());
            int beginningPlayOrder = playlist.getTracksCount();
            for (int i = 0; i < tracks.size(); i++) {
                Track t = tracks.get(i);
                if (!isTrackAlreadyInPlaylist(resolver, t.getId(), playlist.getId())) {
                    ContentValues cv = new ContentValues();

                    //add track to playlist
                    cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + beginningPlayOrder + 1);
                    cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, t.getId());
                    resolver.insert(uri, cv);
                }
            }
        }
    }
    //add to new created playlist
    private static void addToCreatedPlaylist(Context c, Track track, long id, String playlistName) {
        // Adds one track to a just-created playlist with PLAY_ORDER 1; a null members cursor is
        // taken to mean the playlist does not exist.
        ContentResolver resolver = c.getContentResolver();

        if (!isTrackAlreadyInPlaylist(resolver, track.getId(), id)) {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri( "external" , id);
            Cursor cursor = resolver.query(uri,  null , null , null , null);

            if (cursor != null)  {
                cursor.close();

                ContentValues cv = new ContentValues();

                //add track to playlist
                cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 1);
                cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, track.getId());
                resolver.insert(uri, cv);

                Toast.makeText(c, "\"" + track.getTitle() + "\" has been added to \"" + playlistName + "\"", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(c, "Playlist doesn't exist", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(c, "Track already exists in playlist", Toast.LENGTH_SHORT).show();
        }
    }
    //add tracks to new created playlist
    private static void addToCreatedPlaylist(ContentResolver resolver, ArrayList<Track> tracks, long id) {
        // Orders are index + 1 within the new list, so 1, 2, 3 for three tracks, with a gap
        // wherever a track was already present.
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri( "external" , id);
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.get(i);
            if (!isTrackAlreadyInPlaylist(resolver, t.getId(), id)) {
                ContentValues cv = new ContentValues();

                //add track to playlist
                cv.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, i + 1);
                cv.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, t.getId());
                resolver.insert(uri, cv);
            }
        }
    }

    /**
     * Returns the _id of the first playlist whose name equals the argument, or -1 when none
     * matches or the query gives no cursor; the result is also logged.
     */
    public static long getPlaylistId(ContentResolver resolver, String playlistName) {
        String[] PROJECTION = new String[] {
                MediaStore.Audio.Playlists._ID
        };

        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                PROJECTION,
                MediaStore.Audio.Playlists.NAME + "=?",
                new String[] {playlistName},
                null);
        long id = -1;
        if (cursor != null) {
            if (cursor.moveToNext()){
                id = cursor.getLong(0);
            }
            cursor.close();
        }
        Log.e("PlaylistID", String.valueOf(id));
        return id;
    }

    public static void deletePlaylist(ContentResolver resolver, long id) {
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, id);
        resolver.delete(uri, null, null);
    }

    /**
     * One delete call per playlist, in list order.
     */
    public static void deletePlaylists(Context c, ArrayList<Playlist> playlists) {
        for (Playlist playlist : playlists) {
            Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlist.getId());
            c.getContentResolver().delete(uri, null, null);
        }
    }

    /**
     * Renames playlist id to name. The same id already under that name: nothing to do. Another
     * playlist holding it: after confirmation that one is deleted, then this one is renamed.
     * Otherwise the rename runs at once. Example: renaming 12 to a name held by 30 deletes 30,
     * then renames 12.
     */
    public static void renamePlaylist(final Context c, final long id, final String name) {
        final ContentResolver resolver = c.getContentResolver();
        final long existing = getPlaylistId(resolver, name);

        if (existing == id) {
            return;
        } else if (existing != -1){
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(c,
                            R.style.MyAlertDialog3));

            builder.setTitle("Overwrite")
                    .setMessage("A playlist with this name already exists. Do you want to overwrite it?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Deletion comes before the update so the name is free when the rename
                            // is written.
                            deletePlaylist(resolver, existing);

                            ContentValues cv = new ContentValues(1);
                            cv.put(MediaStore.Audio.Playlists.NAME, name);
                            resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv,
                                    MediaStore.Audio.Playlists._ID + " = " + id, null);
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            ContentValues cv = new ContentValues(1);
            cv.put(MediaStore.Audio.Playlists.NAME, name);
            resolver.update(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, cv,
                    MediaStore.Audio.Playlists._ID + " = " + id, null);
        }
    }

    /**
     * True when any member row of the playlist has this audio id.
     */
    private static boolean isTrackAlreadyInPlaylist(ContentResolver resolver, long trackId, long playlistId) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        Cursor cursor = resolver.query(uri, null, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + trackId, null, null);

        return cursor.getCount() > 0;
    }

    /**
     * Deletes every member row with this audio id, so a track listed twice loses both entries.
     */
    public static void deletePlaylistTrack(Context c, long trackId, long playlistId) {
        ContentResolver resolver = c.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        String selection = MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + trackId;
        resolver.delete(uri, selection, null);
    }

    /**
     * One delete per track, each removing all member rows for that audio id.
     */
    public static void deletePlaylistTracks(Context c, ArrayList<Track> tracks, long playlistId) {
        ContentResolver resolver = c.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        for (Track track : tracks) {
            String selection = MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + track.getId();
            resolver.delete(uri, selection, null);
        }
    }

    /**
     * The members query only confirms that the provider returns a cursor; the delete then removes
     * every row with this audio id.
     */
    public static void removeFromPlaylist(ContentResolver resolver, int id, int playlistID) {
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistID);

        Cursor cursor = resolver.query(uri, null, null, null, null);
        if (cursor != null) {
            cursor.moveToFirst();
            cursor.close();
            resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = " + id, null);

        }
    }

    /**
     * Returns an open cursor over all playlists in the default sort order with ASC added; closing
     * it is the caller's job.
     */
    public static Cursor getPlaylists(ContentResolver resolver) {
        Uri qUri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;

        String sortOrder  = MediaStore.Audio.Playlists.DEFAULT_SORT_ORDER;
        sortOrder += " ASC";

        return resolver.query(qUri, null, null, null, sortOrder);
    }

    /**
     * Gets a client-credentials access token in the background and stores it with its expiry in
     * the default preferences; onPostExecute only logs the outcome.
     */
    public static class GetAccessToken extends AsyncTask<String, String, Boolean> {
        final Context context;
        final Api spotifyApi;
        final String TAG = "GetAccessToken";
        ClientCredentialsGrantRequest request;

        public GetAccessToken(Context context, Api api) {
            this.context = context;
            spotifyApi = api;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The request is built in onPreExecute on the main thread, before doInBackground needs
            // it.
            request = spotifyApi.clientCredentialsGrant().build();
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            try {
                // Execute the request
                ClientCredentials resultFuture = request.get();
                // request.get() above blocks this worker thread until the token service answers; a
                // null token or any exception leads to false.
                if (resultFuture.getAccessToken() != null) {
                    Log.e(TAG,"Successfully retrieved an access token!");
                    Log.e(TAG,"The access token expires in " + resultFuture.getExpiresIn() + " seconds");
                    // Save the access token so it can be used in subsequent calls to the API.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
                    SharedPreferences.Editor editor = prefs.edit();

                    editor.putString(SPOTIFY_ACCESS_TOKEN, resultFuture.getAccessToken());
                    // Expiry is stored as an absolute time: expiresIn 3600 seconds saved at time T
                    // gives T + 3,600,000 ms, so a reader can compare it directly with
                    // System.currentTimeMillis().
                    editor.putLong(SPOTIFY_ACCESS_TOKEN_EXPIRY, System.currentTimeMillis() + (resultFuture.getExpiresIn() * 1000));
                    // commit writes synchronously, which here happens on the background thread
                    // rather than the main one.
                    editor.commit();

                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            Log.e(TAG, "Cancelled");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // result is doInBackground's return value, delivered on the main thread.
            if (result) {
                Log.e(TAG, "Access token saved");
            } else {
                Log.e(TAG, "Failed to obtain access token");
            }
        }
    }

}
