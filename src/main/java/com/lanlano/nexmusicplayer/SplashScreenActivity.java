/*
 * On a first launch this screen makes sure the permissions for the running Android version are
 * granted. After a fixed pause it queries the MediaStore for music rows and builds the library by
 * computing each track's color palette in a background task, with a progress bar showing how far
 * it has got. Control runs from onCreate through the permission request to init, then the loader,
 * onLoadFinished and LoadTracks, and ends in MainActivity. The is_first_time preference is cleared
 * only when that background pass finishes, so later launches skip straight to MainActivity. On
 * Android 11 and later a single write-access request for every scanned track comes before
 * MainActivity opens.
 */
package com.lanlano.nexmusicplayer;

import android.Manifest;
import android.app.LoaderManager;
import android.app.PendingIntent;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentSender;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.models.Track;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class SplashScreenActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private ProgressBar progressBar;
    private TextView progressPercentage, msg;
    private LinearLayout progressContainer;
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    private static final int PERMISSION_REQUEST_CODE = 100;

    /**
     * Before Android 10 write-storage access is also requested. From Android 13 the granular
     * media-read permissions replace the storage read.
     */
    private final String[] permissionsRequiredPre10 = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };
    private final String[] permissionsRequired10 = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };
    private final String[] permissionsRequired13 = new String[]{
            Manifest.permission.READ_MEDIA_AUDIO,
            Manifest.permission.READ_MEDIA_IMAGES,
            Manifest.permission.READ_MEDIA_VIDEO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECORD_AUDIO
    };

    /**
     * Counts only the permissions not yet granted, and only onCreate uses it, to choose between
     * init and a request.
     */
    private int requiredPermissions = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        editor = prefs.edit();
        // The flag is still true after a refused permission or an empty library, so the next
        // launch checks and scans again.
        if (isFirstTime()) {
            String[] permissionsRequired;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                permissionsRequired = permissionsRequired13;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                permissionsRequired = permissionsRequired10;
            } else {
                permissionsRequired = permissionsRequiredPre10;
            }
            // For example, if READ_PHONE_STATE and RECORD_AUDIO are missing, the count is 2 and
            // the whole set for this version is requested, so grantResults covers every entry.
            for (String perm : permissionsRequired) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    requiredPermissions++;
                }
            }
            Log.e("Permissions", requiredPermissions + " Required");
            if (requiredPermissions == 0) init();
            else ActivityCompat.requestPermissions(this, permissionsRequired, PERMISSION_REQUEST_CODE);
        } else goToMainActivity();
    }

    private boolean isFirstTime() {
        return prefs.getBoolean("is_first_time", true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This request code comes from the write request sent at the end of LoadTracks. A refusal
        // only shows a toast, because the library is already built and the first-run flag already
        // cleared.
        if (requestCode == NeX.AUDIO_FILE_EDIT_REQUEST_CODE) {
            if (resultCode != RESULT_OK) {
                Toast.makeText(this, "Access to files not granted", Toast.LENGTH_SHORT).show();
            }
            goToMainActivity();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            Log.e("Permissions", grantResults.length + " Results received");
            // An empty result array is what the system delivers when the permission dialog is
            // cancelled.
            if (grantResults.length > 0) {
                int results = 0;
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        results++;
                    }
                }
                Log.e("Permissions", results + " Results accepted");
                // A single denial ends the screen; for example, 4 granted of 5 gives results 4,
                // which differs from grantResults.length 5, so the activity finishes with
                // is_first_time still true.
                if (results == grantResults.length) {
                    init();
                } else {
                    Toast.makeText(this, "All permissions are required to use NeX", Toast.LENGTH_SHORT).show();
                    finish();
                }
            } else {
                Toast.makeText(this, "Can't use NeX without these permissions", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    private void init() {

        setContentView(R.layout.activity_splash_screen);
        // These flags let the splash layout draw behind the status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;

        // A stored value of 0 means unset, so the width is recorded once, from the orientation of
        // the first run, and never overwritten.
        if (prefs.getInt("screen_width", 0) == 0) {
            editor.putInt("screen_width", width);
            editor.apply();
        }

        progressContainer = findViewById(R.id.progressContainer);
        progressBar = findViewById(R.id.progress);
        progressPercentage = findViewById(R.id.progressPercentage);
        msg = findViewById(R.id.msg);

        // The 2500 ms delay keeps the splash visible before the MediaStore query starts on loader
        // id 0.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getLoaderManager().initLoader(0, null, SplashScreenActivity.this);
            }
        }, 2500);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // IS_MUSIC is non-zero for files the media scanner classed as music, which leaves out
        // ringtones, alarms and notification sounds.
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // A null projection returns every column, and the three columns read later are looked up
        // by name; getColumnIndexOrThrow throws if one is absent.
        return new CursorLoader(this, contentUri, null, selection, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ArrayList<Track> tracks = new ArrayList<>();
        if (cursor.getCount() > 0) {
            // Resetting to before the first row lets the while loop visit each row from the start,
            // even if the cursor was moved earlier.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                Track t = new Track();
                t.setId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));
                t.setPath(cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)));
                t.setAlbumId(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID)));
                tracks.add(t);
            }
        }
        cursor.close();
        // The loader is destroyed with its closed cursor, so that it never hands that cursor back
        // (on a return to this screen or when the phone is turned).
        getLoaderManager().destroyLoader(0);
        // With no music found, MainActivity opens at once, with no palette pass and no write
        // request.
        if (tracks.size() > 0) new LoadTracks(tracks).execute();
        else goToMainActivity();
    }

    private void goToMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Fills in each track's color palette off the main thread and reports the count of successes
     * to the progress views. It relies on the views found in init being set before it runs.
     */
    private class LoadTracks extends AsyncTask<String, Integer, Boolean> {

        final ArrayList<Track> tracks;
        DisplayImageOptions options;
        ImageLoader imageLoader;

        LoadTracks(ArrayList<Track> tracks) {
            this.tracks = tracks;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressContainer.setVisibility(View.VISIBLE);
            progressBar.setIndeterminate(false);
            // The bar's maximum is the track count, so its progress equals the number of tracks
            // processed successfully so far.
            progressBar.setMax(tracks.size());
            progressPercentage.setText("0%");
            msg.setTextSize(16f);
            msg.setText(R.string.loading_building_library);
            imageLoader = ImageLoader.getInstance();

            options = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();

            // The image loader is configured only once per process. The explicit configuration,
            // with a 2 MB LRU memory cache and an unlimited disk cache, is used only when the
            // cache directory does not exist yet; otherwise the library default applies.
            if (!imageLoader.isInited()) {
                File cacheDir = StorageUtils.getCacheDirectory(SplashScreenActivity.this);
                ImageLoaderConfiguration defaultConfig = ImageLoaderConfiguration.createDefault(SplashScreenActivity.this);
                ImageLoaderConfiguration config =
                        !cacheDir.exists() ? new ImageLoaderConfiguration.Builder(SplashScreenActivity.this)
                                .threadPriority(Thread.MAX_PRIORITY)
                                .denyCacheImageMultipleSizesInMemory()
                                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                                .memoryCacheSize(2 * 1024 * 1024)
                                .diskCacheExtraOptions(512, 512, null)
                                .diskCache(new UnlimitedDiskCache(cacheDir))
                                .diskCacheFileNameGenerator(new HashCodeFileNameGenerator())
                                .build()
                                :
                                defaultConfig;
                imageLoader.init(config);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            int count = 0;
            // Progress is published only on success, so a failed track leaves the bar short of its
            // maximum.
            for (Track t : tracks) {
                boolean success = NeX.updateTrackColorPalette(SplashScreenActivity.this, t);
                if (success) {
                    count++;
                    publishProgress(count);
                }
            }
            // Returns true only when every track succeeded, and onPostExecute only logs that
            // result.
            return count == tracks.size();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.e("Progress", values[0] + "/" + tracks.size());
            progressBar.setProgress(values[0]);
            // Integer division truncates: 7 of 30 tracks gives 700 / 30 = 23, shown as "23%".
            int percentage = (values[0] * 100) / tracks.size();
            progressPercentage.setText(String.format(Locale.getDefault(), "%s%%", percentage));
        }

        @Override
        protected void onPostExecute(Boolean isCompleted) {
            super.onPostExecute(isCompleted);
            msg.setText(R.string.completed);
            // The first-run flag is cleared whether or not every palette succeeded.
            editor.putBoolean("is_first_time", false);
            editor.apply();
            if (isCompleted) {
                Log.e("Progress", "Completed");
            } else {
                Log.e("Progress", "Not Completed");
            }
            ArrayList<Uri> uris = new ArrayList<>();
            for (Track t : tracks) {
                // Each URI is the track's MediaStore id appended to the external audio collection,
                // the form createWriteRequest accepts.
                Uri trackUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, String.valueOf(t.getId()));
                uris.add(trackUri);
            }

            // Ask once for write access to all library tracks
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                PendingIntent pi = MediaStore.createWriteRequest(getContentResolver(), uris);
                try {
                    // The user's answer comes back in onActivityResult under
                    // AUDIO_FILE_EDIT_REQUEST_CODE, which opens MainActivity whether access was
                    // granted or not.
                    startIntentSenderForResult(pi.getIntentSender(), NeX.AUDIO_FILE_EDIT_REQUEST_CODE, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }
            } else {
                // Below Android 11 no write request is made, so MainActivity opens straight away.
                goToMainActivity();
            }
        }
    }
}
