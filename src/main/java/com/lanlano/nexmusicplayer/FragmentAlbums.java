/*
 * Shows the device's albums as a two-column grid or a list. The list is first taken from a JSON
 * copy kept in shared preferences and then refreshed from a MediaStore query. That query runs
 * through a CursorLoader with id 1, and ProcessAlbumsTask turns its cursor into Album objects for
 * AlbumsRecyclerViewAdapter; the loader is destroyed after each load so the next one uses fresh
 * sort arguments. While started, the fragment binds to NeXPlayerService to hand the adapter the
 * service and to colour the fast-scroll bar from the current track. Broadcasts about deleted or
 * edited tracks trigger a quiet reload, and onStop stores the list and scroll position for the
 * next start.
 */
package com.lanlano.nexmusicplayer;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.lanlano.nexmusicplayer.adapters.AlbumsRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Album;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.tasks.ProcessAlbumsTask;

import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Serves as the loader callbacks for the album query, as the connection to the player service, and
 * as the listener passed to its own broadcast receiver.
 */
public class FragmentAlbums extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ServiceConnection
        , NeXActionBroadcastReceiver.NeXPlayerActionListener {




    /**
     * Set only by the one-argument constructor; the no-argument constructor leaves it null.
     */
    public MainActivity hostActivity;

    private final static String LOG_TAG = "Albums Fragment";

    private NeXActionBroadcastReceiver neXActionBroadcastReceiver;

    /**
     * Set in onAttach, which runs before onCreate reads preferences through it.
     */
    private Context context;

    private View view;

    private FastScrollRecyclerView rv;
    private LinearLayout emptyView, progressView;
    private RecyclerView.LayoutManager layoutManager;

    private NeXPlayerService.MyBinder binder;
    private NeXPlayerService neXPlayerService;
    /**
     * Guards the use of neXPlayerService in updateUI and onChangeTrack, and every unbindService
     * call, so the fragment does not unbind twice.
     */
    private boolean isServiceConnected = false;

    /**
     * Track whose colours theme the fast-scroll bar; onChangeTrack keeps the old value when handed
     * null.
     */
    private Track currentTrack;

    private AlbumsRecyclerViewAdapter adapter;




    private SharedPreferences prefs;
    /**
     * Shared by saveSortOptionSelection and onStop; the menu handlers replace it with a fresh
     * prefs.edit() before their own writes.
     */
    private SharedPreferences.Editor editor;

    private Cursor loaderCursor; //cursor来自媒体数据库的查询

    /**
     * Null when no JSON was ever saved; otherwise the last stored list until a finished load
     * replaces it.
     */
    private ArrayList<Album> albums; //专辑数组

    /**
     * Read by onCreateLoader to decide whether to swap the list for the progress view while the
     * query runs.
     */
    private boolean showLoading = false;







    public FragmentAlbums() { }//默认构造方法

    public FragmentAlbums(MainActivity activity) {
        hostActivity = activity;
    } //secondary constructor 二级构造方法

    @Override
    public void onAttach(Context ctx) {
        context = ctx;
        super.onAttach(ctx);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this instance, and with it the album list and adapter, across configuration
        // changes.
        setRetainInstance(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        editor = prefs.edit();

        // Registered on the application context, since the retained instance outlives the activity
        // it was created with; onDestroy unregisters it there.
        neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
        NeX.registerNeXActionBroadcastReceiver(context.getApplicationContext(), neXActionBroadcastReceiver);

        //将存储的专辑列表恢复
        Gson gson = new Gson();
        Type arrListType = new TypeToken<ArrayList<Album>>(){}.getType();
        // Gson returns null for a null string, so a first run leaves albums null, which later
        // makes loadAlbums show the spinner.
        albums = gson.fromJson( prefs.getString("sAlbums", null), arrListType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // “加载专辑文件夹”视图
        view = inflater.inflate(R.layout.fragment_albums, container, false);
        progressView = view.findViewById(R.id.progressView);
        emptyView = view.findViewById(R.id.emptyView);

        rv = view.findViewById(R.id.rv);

        //获取排列方式
        String view_as = prefs.getString("view_albums_as", "grid");

        // Any stored value other than "grid" gives a single-column list.
        if (view_as.equals("grid")) {
            layoutManager = new GridLayoutManager(context, 2);
        } else {
            layoutManager = new LinearLayoutManager(context);
        }

        rv.setLayoutManager(layoutManager);
        rv.setHasFixedSize(true);

        // Keeps up to 50 off-screen item views ready so scrolling back does not rebind them.
        rv.setItemViewCacheSize(50);
        rv.setDrawingCacheEnabled(true);
        rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);



        //采用recyclerView显示专辑数据
        if (albums != null && albums.size() > 0) {
            if (view_as.equals("grid")) {
                // The adapter's last argument is 1 for grid items and 0 for list items, here and
                // wherever else the adapter is built.
                adapter = new AlbumsRecyclerViewAdapter(albums, context, this, 1);
            } else {
                adapter = new AlbumsRecyclerViewAdapter(albums, context, this, 0);
            }
            rv.setAdapter(adapter);
            updateUI();

            rv.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.GONE);
        }

        //采用onLoaderFinished来更新数据，如果没有数据
        //需要先初始化loader，激活loader回调
        loadAlbums(albums == null);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Without this the sort and view-mode menu would never be inflated for this fragment.
        setHasOptionsMenu(true);

        super.onActivityCreated(savedInstanceState);
    }

    //启动的时候绑定服务
    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(context, NeXPlayerService.class);
        // Binding completes asynchronously in onServiceConnected; onStop undoes it.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }



    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Log.e(LOG_TAG, "CursorLoader Created");
        //在后台加载专辑文件
        if (showLoading) {
            // Only loads started with showLoading true hide the list; quiet reloads leave the
            // current albums visible.
            rv.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
        }

        Uri uri = null;
        String selection = null;
        String[] selectionArgs = null;
        String sortBy = null;
        String sortOrder = "ASC";


        // Only id 1 is handled; any other id returns null.
        switch (id) {
            case 1:
                uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
                // Column names of the MediaStore albums table; "sort_by_name" matches no branch
                // below and so keeps "album".
                sortBy = "album";
                if (args != null) {
                    String sort_option = args.getString("sort_option");
                    String sort_order = args.getString("sort_order");
                    if (sort_option != null) {
                        if (sort_option.equals("sort_by_artist")) {
                            sortBy = "artist";
                        }
                        if (sort_option.equals("sort_by_no_of_tracks")) {
                            sortBy = "numsongs";
                        }
                        if (sort_option.equals("sort_by_year")) {
                            sortBy = "minyear";
                        }
                    }
                    if (sort_order != null) {
                        sortOrder = sort_order;
                    }
                }
                // Example: sort_option "sort_by_year" with sort_order "DESC" gives the order
                // clause "minyear DESC"; the defaults give "album ASC". A null projection asks for
                // every column.
                return new CursorLoader(context, uri, null, selection, selectionArgs, sortBy + " " + sortOrder);
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

        Log.e(LOG_TAG, "CursorLoader - Finished Loading");

        //获取从初始化loader中传来的cursor
        loaderCursor = cursor;
        // Albums are built off the cursor by ProcessAlbumsTask; everything in onComplete runs once
        // that task hands back the list, and a null list, or one that arrives after the screen was
        // left (no activity), leaves the current adapter and views untouched.
        final ProcessAlbumsTask processAlbumsTask = new ProcessAlbumsTask(getActivity(), loaderCursor, new ProcessAlbumsTask.OnCompleteListener() {
            @Override
            public void onComplete(ArrayList<Album> albums) {
                if (albums != null && getActivity() != null) {
                    FragmentAlbums.this.albums = albums;

                    // An existing adapter is reused whatever the mode, so the grid/list choice
                    // only matters when one must be created.
                    String view_as = prefs.getString("view_albums_as", "grid");
                    if (view_as.equals("grid")) {
                        if (adapter != null) {
                            adapter.setAlbums(FragmentAlbums.this.albums);
                        } else {
                            adapter = new AlbumsRecyclerViewAdapter(FragmentAlbums.this.albums, context, FragmentAlbums.this, 1);
                            rv.setAdapter(adapter);
                        }
                    } else {
                        if (adapter != null) {
                            adapter.setAlbums(FragmentAlbums.this.albums);
                        } else {
                            adapter = new AlbumsRecyclerViewAdapter(FragmentAlbums.this.albums, context, FragmentAlbums.this, 0);
                            rv.setAdapter(adapter);
                        }
                    }
                    updateUI();
                    // An empty result shows the empty view instead of the list.
                    if (FragmentAlbums.this.albums.size() > 0) {
                        rv.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        progressView.setVisibility(View.GONE);
                    } else {
                        rv.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        progressView.setVisibility(View.GONE);
                    }
                    // LoaderManager.initLoader reuses an existing loader and ignores new
                    // arguments, so loader 1 is destroyed here to let the next loadAlbums call
                    // start a fresh query with the current sort settings.
                    Loader<Cursor> l = getActivity().getLoaderManager().getLoader(1);
                    if (l != null) {
                        getActivity().getLoaderManager().destroyLoader(1);
                    }
                }
            }
        });

        processAlbumsTask.execute();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_albums, menu);

        // The default matches the one loadAlbums sends, so the checked item agrees with the actual
        // query order.
        String sortOption = prefs.getString("albums_sort_option", "sort_by_name");

        if (sortOption.equals("sort_by_name")) {
            menu.findItem(R.id.action_sort_by_name).setChecked(true);
        }
        if (sortOption.equals("sort_by_artist")) {
            menu.findItem(R.id.action_sort_by_album_artist).setChecked(true);
        }
        if (sortOption.equals("sort_by_no_of_tracks")) {
            menu.findItem(R.id.action_sort_by_no_of_tracks).setChecked(true);
        }
        if (sortOption.equals("sort_by_year")) {
            menu.findItem(R.id.action_sort_by_album_year).setChecked(true);
        }

        // Any stored order other than "sort_order_reverse", including the empty default, leaves
        // the reverse item unchecked.
        menu.findItem(R.id.action_sort_by_order).setChecked(prefs.getString("albums_sort_order", "").equals("sort_order_reverse"));


        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();


        // Switching layout builds a new adapter over the current list and saves the choice;
        // picking the mode already in use does nothing.
        if (id == R.id.action_view_as_list) {
            //保存选择项目
            if (prefs.getString("view_albums_as", "grid").equals("grid")) {
                layoutManager = new LinearLayoutManager(context);
                rv.setLayoutManager(layoutManager);
                adapter = new AlbumsRecyclerViewAdapter(albums, context, this, 0);
                rv.setAdapter(adapter);

                editor = prefs.edit();
                editor.putString("view_albums_as", "list");
                editor.apply();
            }
        }

        if (id == R.id.action_view_as_grid) {
            if (prefs.getString("view_albums_as", "grid").equals("list")) {
                layoutManager = new GridLayoutManager(context, 2);
                rv.setLayoutManager(layoutManager);
                adapter = new AlbumsRecyclerViewAdapter(albums, context, this, 1);
                rv.setAdapter(adapter);

                editor = prefs.edit();
                editor.putString("view_albums_as", "grid");
                editor.apply();
            }
        }




        // Items in the albums group act as a checkable set, so the chosen sort item becomes the
        // checked one.
        if (item.getGroupId() == R.id.albums) {
            item.setChecked(true);
        }

        if (id == R.id.action_sort_by_name) {
            saveSortOptionSelection("sort_by_name");
        }
        if (id == R.id.action_sort_by_album_artist) {
            saveSortOptionSelection("sort_by_artist");
        }
        if (id == R.id.action_sort_by_no_of_tracks) {
            saveSortOptionSelection("sort_by_no_of_tracks");
        }
        if (id == R.id.action_sort_by_album_year) {
            saveSortOptionSelection("sort_by_year");
        }
        if (id == R.id.action_sort_by_order) {
            editor = prefs.edit();
            // Toggles both the check mark and the stored order; for example an unchecked item
            // stores "sort_order_reverse", which loadAlbums then sends as "DESC".
            if (item.isChecked()) {
                item.setChecked(false);
                editor.putString("albums_sort_order", "");
            } else {
                editor.putString("albums_sort_order", "sort_order_reverse");
                item.setChecked(true);
            }
            editor.apply();
            loadAlbums(true);
        }



        // The superclass result is returned even for items handled above.
        return super.onOptionsItemSelected(item);
    }

    // 保存点击过的内容，更新专辑内容
    private void saveSortOptionSelection(String sortOption) {
        // apply() updates the in-memory preferences at once, so loadAlbums below already reads the
        // new option.
        editor.putString("albums_sort_option", sortOption);
        editor.apply();
        loadAlbums(true);
    }

    private void loadAlbums(boolean showLoading) {
        // Stored in the field because onCreateLoader, not this method, decides whether to show the
        // spinner.
        this.showLoading = showLoading;
        //用来传递参数的bundle
        Bundle bundle = new Bundle();
        bundle.putString("sort_option", prefs.getString("albums_sort_option", "sort_by_name"));
        // Only "sort_order_reverse" maps to "DESC"; every other value, including the empty
        // default, gives "ASC".
        bundle.putString("sort_order", prefs.getString("albums_sort_order", "").equals("sort_order_reverse") ? "DESC": "ASC");
        // Needs the fragment attached, since it goes through getActivity(). Any previous loader 1
        // is destroyed after its load completes, so these arguments reach onCreateLoader.
        getActivity().getLoaderManager().initLoader(1, bundle, FragmentAlbums.this);
    }


    //初始化完成之后再新建数据，并且为了和配置相适应，进行必要的数据更新
    private void updateUI() {
        if (adapter != null) {
            // The service is only touched once bound; before that the adapter keeps whatever
            // service it had.
            if (isServiceConnected) {
                adapter.setNeXPlayerService(neXPlayerService);
                if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                    // Any failure reading the playlist entry is printed and leaves the theme
                    // unchanged.
                    try {
                        currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
                        setTheme(currentTrack);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            //获取滚动位置之后，并且重置rv的垂直滚动位置
            int position = prefs.getInt("lastAlbumScrollPosition",0);
            // Restores the first fully visible item saved by onStop.
            if (rv.getLayoutManager() != null)
                rv.getLayoutManager().scrollToPosition(position);
        } else {
            // With no adapter yet, a load with the spinner is the only way to fill the list.
            loadAlbums(true);
        }

    }


    //停止的时候解绑，并且保存数据
    @Override
    public void onStop() {
        super.onStop();

        // Stays 0 when the RecyclerView has no layout manager.
        int lastAlbumPosition = 0;
        String view_as = prefs.getString("view_albums_as", "grid");
        // The cast follows the stored mode, which the menu handlers keep in step with the layout
        // manager they install.
        if (view_as.equals("grid")) {
            if (rv.getLayoutManager() != null)
                lastAlbumPosition = ((GridLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        } else {
            if (rv.getLayoutManager() != null)
                lastAlbumPosition = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }

        //将专辑添加到一个gson中，并且作为参数保存
        Gson gson = new Gson();
        // Saved so the next onCreate can show albums before the query finishes.
        String albumsAsString = gson.toJson(albums);
        editor.putString("sAlbums", albumsAsString);
        editor.putInt("lastAlbumScrollPosition", lastAlbumPosition);
        // commit() writes synchronously, so the list and position are stored before the fragment
        // goes on.
        editor.commit();

        // Unbinding here pairs with the bind in onStart.
        if (isServiceConnected) {
            context.unbindService(this);
            isServiceConnected = false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the results of the single and multiple file delete access requests; NeX performs
        // the deletion once access is granted, otherwise a toast reports the refusal.
        switch (requestCode) {
            case NeX.AUDIO_FILE_DELETE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        NeX.deleteTrackWithoutAccessCheck(getActivity());
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, "Access to file not granted", Toast.LENGTH_SHORT).show();
                }
                break;
            case NeX.AUDIO_FILE_MULTI_DELETE_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    NeX.deleteTracksWithoutAccessCheck(getActivity());
                } else {
                    Toast.makeText(context, "Access to files not granted", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onChangeTrack(Track currentTrack, int from) {
        if (currentTrack != null) {
            this.currentTrack = currentTrack;
        }
        // A user's selection resyncs with the service (binding first if needed); others only
        // recolour using the track already held.
        if (from == NeXPlayerService.FROM_USER_SELECTION) {
            if (isServiceConnected) {
                if (adapter != null)
                    adapter.setNeXPlayerService(neXPlayerService);

                if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
                    // As in updateUI, a stale list or position leaves the theme unchanged.
                    try {
                        this.currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
                        setTheme(this.currentTrack);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                //连接服务
                Intent intent = new Intent(context, NeXPlayerService.class);
                context.bindService(intent, this, Context.BIND_AUTO_CREATE);
            }

        } else{
            // Not a user selection: only the track already held is used, with no service lookup.
            setTheme(this.currentTrack);
        }

    }

    /**
     * Progress and play-state events do not affect the album list, so these handlers are empty.
     */
    @Override
    public void onUpdateTrackProgress(int progress) {

    }

    @Override
    public void onPlayTrack() {

    }

    @Override
    public void onPauseTrack() {

    }

    @Override
    public void onStopTrack() {

    }

    @Override
    public void onTrackDeleted(Track track) {
        // Reloads quietly; the current list stays visible until ProcessAlbumsTask hands back the
        // new one.
        loadAlbums(false);
    }

    @Override
    public void onMultipleTracksDeleted(ArrayList<Track> tracks) {
        loadAlbums(false);
    }

    @Override
    public void onTrackInfoUpdated(Track track) {
        loadAlbums(false);
    }

    @Override
    public void onDestroyPlayer() {
        // Drops the binding when the player goes away, so the service is not held by this
        // fragment.
        if (isServiceConnected) {
            context.unbindService(this);
            isServiceConnected = false;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (neXActionBroadcastReceiver != null) {
            context.getApplicationContext().unregisterReceiver(neXActionBroadcastReceiver);
            neXActionBroadcastReceiver = null;
        }

        // Clears the service and adapter references once the fragment is destroyed.
        neXPlayerService = null;
        rv.setAdapter(null);
        adapter = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The cast requires that NeXPlayerService returns its MyBinder from onBind.
        binder = (NeXPlayerService.MyBinder) service;
        neXPlayerService = binder.getService();
        isServiceConnected = true;
        // Now that the service is known, the adapter gets it and the theme follows the current
        // track.
        updateUI();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only clears the flag; neXPlayerService keeps its last reference until onDestroy.
        isServiceConnected = false;

    }

    private void setTheme(Track track) {
        // A track whose first theme colour equals the app accent colour is shown in white instead.
        int themeColor1 = track.getThemeColor1() == ContextCompat.getColor(context, R.color.colorAccent) ?
                ContextCompat.getColor(context, R.color.white) : track.getThemeColor1();
        // Example: a themeColor1 of 0x00FF0000 gives a thumb of 0xFFFF0000 and an inactive thumb
        // of 0x64FF0000, since alpha 100 is 0x64.
        int thumbColor = ColorUtils.setAlphaComponent(themeColor1, 255);
        int thumbInactiveColor = ColorUtils.setAlphaComponent(themeColor1, 100);
        int popupBgColor = ColorUtils.setAlphaComponent(track.getThemeColor3(), 100);

        rv.setThumbColor(thumbColor);
        rv.setThumbInactiveColor(thumbInactiveColor);
        rv.setPopupBgColor(popupBgColor);
    }
}
