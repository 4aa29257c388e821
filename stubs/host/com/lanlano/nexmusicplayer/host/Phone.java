// Stand-in for the phone that hosts the app (system services, media library, user): see the class comment.
package com.lanlano.nexmusicplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.IBinder;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.graphics.Rect;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.lanlano.nexmusicplayer.MainActivity;
import com.lanlano.nexmusicplayer.R;

import com.lanlano.nexmusicplayer.SplashScreenActivity;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the phone that hosts the app under Robolectric: it grants the runtime permissions,
 * serves the media library (MediaStoreProvider) from a folder of audio files, gives
 * Robolectric's MediaPlayer each file's length, starts the Spotify stand-in, and then plays the
 * system's part as the app runs: it opens each activity the app starts (and goes back to the one
 * below when one finishes), creates, starts and binds NeXPlayerService when the app asks for it,
 * and answers MediaStore write and delete requests as a user who taps Allow.
 */
public final class Phone {

    public final Application app;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Map<Activity, ShadowActivity.IntentSenderRequest> answered = new IdentityHashMap<>();

    /** The service while it is started; the phone keeps a binding to it for that time. */
    private NeXPlayerService startedService;
    private final ServiceConnection phoneConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            startedService = ((NeXPlayerService.MyBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            startedService = null;
        }
    };
    private int startId = 0;

    private Phone(File music) {
        app = RuntimeEnvironment.getApplication();
        // Bound services are created and bound for real, as the system does.
        System.setProperty("robolectric.bindRealServices", "true");
        // AsyncTasks run where they are started, so that each step of the app completes in turn.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowPhoneContext.startRequests.clear();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.POST_NOTIFICATIONS);
        MediaStoreProvider.useMusicFolder(music);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // The player plays each track of the library for its real length.
        try (Cursor tracks = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Media.DATA}, null, null, null)) {
            while (tracks.moveToNext()) {
                String path = tracks.getString(0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                        new ShadowMediaPlayer.MediaInfo((int) MediaStoreProvider.durationOf(path), 0));
            }
        }
        try {
            SpotifyStandIn.start();
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A phone whose music is the folder named by -Dnex.music, stubs/music by default. */
    public static Phone boot() {
        return new Phone(new File(System.getProperty("nex.music", "stubs/music")));
    }

    /** Taps the app's launcher icon; settle() then follows the app. */
    public Activity launch() {
        open(new Intent(app, SplashScreenActivity.class));
        idle();
        return top();
    }

    /** Taps the launcher icon and waits through the splash screen for the library. */
    public MainActivity open() {
        launch();
        return (MainActivity) pass(Duration.ofSeconds(3));
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Activity> T top(Class<T> type) {
        return (T) top();
    }

    /** The service, created by binding to it as the app does. */
    public NeXPlayerService service() {
        if (startedService == null) {
            app.bindService(new Intent(app, NeXPlayerService.class), phoneConnection, Context.BIND_AUTO_CREATE);
            idle();
        }
        return startedService;
    }

    /** Runs what is due on the main thread and lets background work (image loading) land. */
    public void idle() {
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 5; i++) {
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the given time pass on the phone's clock (playback, progress updates). */
    public Activity pass(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        return settle();
    }

    /** Presses Back: the top activity handles it, and a finished activity is closed. */
    public Activity back() {
        top().onBackPressed();
        return settle();
    }

    /**
     * Plays the system's part until nothing more happens: started services, started activities,
     * finished activities and write requests.
     */
    public Activity settle() {
        // Gives up after 50 rounds even when the app keeps starting services or activities;
        // Android places no such limit on an app.
        for (int round = 0; round < 50; round++) {
            idle();
            if (!handleServices() && !handleRequests() && !handleActivities()) break;
        }
        return top();
    }

    private boolean handleServices() {
        boolean acted = false;
        Intent intent;
        while ((intent = ShadowPhoneContext.startRequests.poll()) != null) {
            service();
            // Flags are always 0 here, so the app never sees START_FLAG_REDELIVERY or
            // START_FLAG_RETRY, which Android passes when it restarts a killed service.
            startedService.onStartCommand(intent, 0, ++startId);
            acted = true;
        }
        // A service that stopped itself is no longer kept by the phone.
        if (startedService != null && shadowOf(startedService).isStoppedBySelf()) {
            app.unbindService(phoneConnection);
            startedService = null;
            acted = true;
        }
        return acted;
    }

    /**
     * Answers the newest MediaStore request of each open activity as the user tapping Allow. An
     * activity that is finishing gets no answer, as on a phone.
     */
    private boolean handleRequests() {
        for (ActivityController<? extends Activity> controller : new ArrayList<>(stack)) {
            Activity activity = controller.get();
            ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
            if (request != null && !activity.isFinishing() && answered.get(activity) != request) {
                answered.put(activity, request);
                MediaStoreProvider.allow(shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent());
                // The result is always RESULT_OK with no data; on a real phone the user may deny,
                // and the app then gets RESULT_CANCELED.
                shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
                return true;
            }
        }
        return false;
    }

    private boolean handleActivities() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        if (intent != null) {
            // Only the app's own screens open; other apps' intents (share, mail, web) are passed over.
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName()))
                open(intent);
            return true;
        }
        if (!stack.isEmpty() && top().isFinishing()) {
            ActivityController<? extends Activity> finished = stack.remove(stack.size() - 1);
            finished.pause();
            // As on Android, the activity below is resumed before the finished one is stopped and
            // destroyed.
            if (!stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
            finished.stop().destroy();
            return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
            if (below != null) below.pause();
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            stack.add(controller);
            controller.setup();
            if (below != null) {
                if (below.get().isFinishing()) {
                    stack.remove(below);
                    below.stop().destroy();
                } else {
                    below.stop();
                }
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Taps the view and lets the app act on it. */
    public Activity tap(View view) {
        view.performClick();
        return settle();
    }

    /** Taps the row at the adapter position of the list. */
    public Activity tapRow(RecyclerView list, int position) {
        return tap(clickable(list.findViewHolderForAdapterPosition(position).itemView));
    }

    /** The view of a row that takes its taps: the row itself or its first clickable part. */
    public View clickable(View view) {
        if (view.hasOnClickListeners()) return view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View part = clickable(group.getChildAt(i));
                if (part != null) return part;
            }
        }
        return null;
    }

    /** The list that is on screen under the given view. */
    public RecyclerView shownList(View view) {
        if (view instanceof RecyclerView && view.isShown() && view.getGlobalVisibleRect(new Rect()))
            return (RecyclerView) view;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                RecyclerView list = shownList(group.getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    /** Picks an item of the drawer of the top activity (MainActivity). */
    public Activity navigate(int itemId) {
        NavigationView nav = top().findViewById(R.id.navView);
        nav.getMenu().performIdentifierAction(itemId, 0);
        return settle();
    }

    /** Picks an item of the options menu or action bar of the top activity. */
    public Activity menu(int itemId) {
        shadowOf(top()).clickMenuItem(itemId);
        return settle();
    }

    /** Picks an item of the popup menu that is open (a row's "more" menu). */
    public Activity choose(int itemId) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        return settle();
    }

    /** Taps a button of the dialog that is open. */
    public Activity answer(int whichButton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(whichButton).performClick();
        return settle();
    }

    /** Draws the top activity, or the dialog over it, into target/screens/NAME.png. */
    public File screenshot(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView()
                : top().getWindow().getDecorView();
        int w = view.getWidth() > 0 ? view.getWidth() : 320;
        int h = view.getHeight() > 0 ? view.getHeight() : 470;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File png = new File(dir, name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
        return png;
    }
}
