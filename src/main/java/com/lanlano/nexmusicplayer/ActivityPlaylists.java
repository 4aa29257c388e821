/*
 * Shows the device's MediaStore playlists in a list with a mini player for the track held by a
 * bound playback service, and lets the user create, multi-select and delete playlists. onCreate
 * only registers the broadcast receiver; onStart starts loader 0 and binds to NeXPlayerService,
 * and the layout itself is built by init() on the first onServiceConnected, so isActivityCreated
 * guards every callback that touches views. The loader result is turned into Playlist objects and
 * a PlaylistsRecyclerViewAdapter, and whichever of the load or the first bind finishes last
 * attaches that adapter to the list. Broadcast callbacks from NeXActionBroadcastReceiver and reads
 * of the service's public fields keep the mini player's title, art, progress and play/pause icon
 * in step with playback, while updateUI hands the service reference on to the adapter.
 */
package com.lanlano.nexmusicplayer;

import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.utils.L;
import com.lanlano.nexmusicplayer.adapters.PlaylistsRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Playlist;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.utils.BlurUtils.BlurBuilder;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityPlaylists extends AppCompatActivity
		implements ServiceConnection,
		LoaderManager.LoaderCallbacks<Cursor>,
		NeXActionBroadcastReceiver.NeXPlayerActionListener
{
	private RecyclerView rv;
	private ActionBar ab;
	private Toolbar toolbar;
	private RecyclerView.LayoutManager layoutManager;
	/**
	 * Track shown in the mini player, taken from the service's PLAY_LIST at PLAYLIST_POSITION or
	 * from a track-change broadcast; updateUI reads it without a null check whenever the service
	 * is running or has saved details.
	 */
	private Track currentTrack = null;
	/**
	 * Built by onLoadFinished in cursor order; the action mode maps selected positions back into
	 * this list.
	 */
	private ArrayList<Playlist> playlists;
	/**
	 * True between onServiceConnected and the next unbind or disconnect; every control listener
	 * checks it before touching neXPlayerService.
	 */
	private boolean isServiceConnected = false;
	/**
	 * Stays false from onCreate until init() has found every view, so guarded callbacks see either
	 * no layout or a complete one.
	 */
	private boolean isActivityCreated = false;
	/**
	 * Read from the default preferences key "shuffle" on each start, false when the key is absent.
	 */
	private boolean isShuffled = false;
	private SharedPreferences prefs;
	private ImageView currentTrackAlbumArt, playerBG;
	private RelativeLayout currentTrackViewContainer;
	private TextView currentTrackTitle;
	private TextView currentTrackArtist;
	private ImageView btnPrevious;
	private FloatingActionButton btnPlayPause;
	private ImageView btnNext;
	private SeekBar currentTrackProgressBar;
	private NeXActionBroadcastReceiver neXActionBroadcastReceiver;
	private PlaylistsRecyclerViewAdapter adapter;
	/**
	 * Shared by the adapter and multiSelectorCallback; field initializers run in textual order, so
	 * this is set before the callback below is built around it.
	 */
	private final MultiSelector multiSelector = new MultiSelector();
	private NeXPlayerService neXPlayerService;
	private NeXPlayerService.MyBinder binder;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reset so that the first onServiceConnected runs init() and builds the layout.
		this.isActivityCreated = false;
		this.neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
		// The receiver delivers playback events to this activity's NeXPlayerActionListener
		// methods; onDestroy unregisters it.
		NeX.registerNeXActionBroadcastReceiver(this, this.neXActionBroadcastReceiver);
	}

	private void init()
	{
		// The layout is set only here, on the first bind, so every view field is null until this
		// runs.
		this.setContentView(R.layout.activity_playlists);

		this.toolbar = this.findViewById(R.id.toolbar);
		this.setSupportActionBar(this.toolbar);
		this.ab = this.getSupportActionBar();
		if (this.ab != null)
		{
			this.ab.setDisplayShowHomeEnabled(true);
			this.ab.setDisplayHomeAsUpEnabled(true);
		}

		this.rv = this.findViewById(R.id.rv);
		this.playerBG = this.findViewById(R.id.playerBG);
		this.currentTrackViewContainer = this.findViewById(R.id.bottomView);
		this.currentTrackAlbumArt = this.findViewById(R.id.currentTrackAlbumArt);
		this.currentTrackTitle = this.findViewById(R.id.currentTrackTitle);
		this.currentTrackArtist = this.findViewById(R.id.currentTrackArtist);
		this.btnPrevious = this.findViewById(R.id.btnPrevious);
		this.btnPlayPause = this.findViewById(R.id.btnPlayPause);
		this.btnNext = this.findViewById(R.id.btnNext);
		this.currentTrackProgressBar = this.findViewById(R.id.currentTrackProgressBar);

		this.layoutManager = new LinearLayoutManager(this);
		this.rv.setLayoutManager(this.layoutManager);
		// A list loaded before this first bind is shown now, and gets the service.
		this.rv.setAdapter(this.adapter);
		if (this.adapter != null)
			this.adapter.setNeXPlayerService(this.neXPlayerService);
		this.currentTrackTitle.setSelected(true);
		this.currentTrackArtist.setSelected(true);

		// The image loader is set up before initTrack, which calls loadImageSync on it.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		L.writeLogs(false);

		// initTrack needs neXPlayerService, which onServiceConnected assigns before calling
		// init().
		this.initTrack();
		this.setListeners();

		// Set last, after listeners exist, so playback callbacks that check this flag can rely on
		// every view field.
		this.isActivityCreated = true;
	}
	private void initTrack()
	{
		try
		{
			// Any exception raised while reading the current track, its progress or its art lands
			// in the catch below and hides the mini player.
			this.currentTrack = this.neXPlayerService.PLAY_LIST.get(this.neXPlayerService.PLAYLIST_POSITION);

			// The seek bar uses the track duration as its maximum, so progress values are in the
			// same units as getDuration() and TRACK_PLAY_POSITION.
			this.currentTrackProgressBar.setMax((int) this.currentTrack.getDuration());
			this.currentTrackProgressBar.setProgress(this.neXPlayerService.TRACK_PLAY_POSITION);

			Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
			Uri trackArt = ContentUris.withAppendedId(sArtworkUri, this.currentTrack.getAlbumId());

			// This is a synchronous load on the calling thread. A null result falls through to the
			// bundled drawable, so albumArt is never null when it is blurred.
			Bitmap albumArt = ImageLoader.getInstance().loadImageSync(trackArt.toString());
			Bitmap background;

			if(albumArt != null)
				background = BlurBuilder.blur(this, albumArt);
			else
			{
				albumArt = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
				background = BlurBuilder.blur(this, albumArt);
			}

			this.currentTrackAlbumArt.setImageBitmap(albumArt);
			this.playerBG.setImageBitmap(background);

			this.currentTrackTitle.setText(this.currentTrack.getTitle());
			this.currentTrackArtist.setText(this.currentTrack.getArtist());
			this.setTheme(this.currentTrack);

			if(!this.neXPlayerService.isTrackPaused)
				this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
			else
				this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
		}
		catch (final Exception e)
		{
			// The mini player is hidden rather than shown half filled; updateUI makes it visible
			// again once a track is available.
			this.currentTrackViewContainer.setVisibility(View.GONE);
		}
	}
	/**
	 * Both the seek bar's track and thumb are tinted with the track's second theme colour, and the
	 * play button's background with its third.
	 */
	private void setTheme(final Track currentTrack)
	{
		this.currentTrackProgressBar.getProgressDrawable().setColorFilter(currentTrack.getThemeColor2(), PorterDuff.Mode.SRC_IN);
		this.currentTrackProgressBar.getThumb().setColorFilter(currentTrack.getThemeColor2(), PorterDuff.Mode.SRC_IN);
		this.btnPlayPause.setBackgroundTintList(ColorStateList.valueOf(currentTrack.getThemeColor3()));
	}
	private void setListeners()
	{
		// Tapping the mini player's art opens the full player screen.
		this.currentTrackAlbumArt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent player = new Intent(v.getContext(), ActivityPlayer.class);
				ActivityPlaylists.this.startActivity(player);
			}
		});
		this.btnPlayPause.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Three cases: running and paused resumes, running and playing pauses, and stopped
				// with saved details restarts the service; with neither, or while unbound, the tap
				// does nothing.
				if (ActivityPlaylists.this.isServiceConnected)
				{
					if (ActivityPlaylists.this.neXPlayerService.isServiceRunning)
					{
						if (ActivityPlaylists.this.neXPlayerService.isTrackPaused)
						{
							ActivityPlaylists.this.neXPlayerService.playCurrentTrack();
							ActivityPlaylists.this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.btn_pause));
						}
						else
						{
							ActivityPlaylists.this.neXPlayerService.pauseCurrentTrack();
							ActivityPlaylists.this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(v.getContext(), R.drawable.btn_play));
						}
					}
					else if (ActivityPlaylists.this.neXPlayerService.isSavedTrackDetailsLoaded)
					{
						final Intent intent = new Intent(ActivityPlaylists.this, NeXPlayerService.class);
						// The "playSaved" extra asks the service to resume the saved track instead
						// of starting from nothing.
						intent.putExtra("playSaved", 1);

						// From API 26 a service started from here must be started as a foreground
						// service.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
							ActivityPlaylists.this.startForegroundService(intent);
						else
							ActivityPlaylists.this.startService(intent);
					}
				}
			}
		});
		this.btnPrevious.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Previous and next are allowed in the same two service states as play/pause.
				if (ActivityPlaylists.this.isServiceConnected && (ActivityPlaylists.this.neXPlayerService.isServiceRunning || ActivityPlaylists.this.neXPlayerService.isSavedTrackDetailsLoaded))
					ActivityPlaylists.this.neXPlayerService.previousTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
			}
		});
		this.btnNext.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (ActivityPlaylists.this.isServiceConnected && (ActivityPlaylists.this.neXPlayerService.isServiceRunning || ActivityPlaylists.this.neXPlayerService.isSavedTrackDetailsLoaded))
					ActivityPlaylists.this.neXPlayerService.nextTrack(NeXPlayerService.FROM_MUSIC_CONTROLLER);
			}
		});
		this.currentTrackProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
				// Removing the pending update task stops the service from moving the thumb while
				// the user drags it.
				if (ActivityPlaylists.this.isServiceConnected && (ActivityPlaylists.this.neXPlayerService.isServiceRunning || ActivityPlaylists.this.neXPlayerService.isSavedTrackDetailsLoaded))
					if (ActivityPlaylists.this.neXPlayerService.ProgressBarHandler != null)
						ActivityPlaylists.this.neXPlayerService.ProgressBarHandler.removeCallbacks(ActivityPlaylists.this.neXPlayerService.ProgressBarUpdateTask);
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
				if (ActivityPlaylists.this.isServiceConnected && (ActivityPlaylists.this.neXPlayerService.isServiceRunning || ActivityPlaylists.this.neXPlayerService.isSavedTrackDetailsLoaded))
				{
					if (ActivityPlaylists.this.neXPlayerService.ProgressBarHandler != null)
					{
						ActivityPlaylists.this.neXPlayerService.ProgressBarHandler.removeCallbacks(ActivityPlaylists.this.neXPlayerService.ProgressBarUpdateTask);

						// The dragged position is sent to the player and stored in
						// TRACK_PLAY_POSITION so both agree before updates resume; e.g. dropping
						// the thumb at 60000 on a 120000 maximum seeks to 60000.
						final int playPosition = seekBar.getProgress();
						ActivityPlaylists.this.neXPlayerService.NeXPlayer.seekTo(playPosition);
						ActivityPlaylists.this.neXPlayerService.TRACK_PLAY_POSITION = playPosition;

						// Posting the task again restarts the periodic progress updates from the
						// new position.
						ActivityPlaylists.this.neXPlayerService.ProgressBarHandler.post(ActivityPlaylists.this.neXPlayerService.ProgressBarUpdateTask);
					}
				}
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
	{
		// Only loader id 0 is known: all rows of the external playlists table sorted by name
		// ascending; any other id yields null.
		switch (id)
		{
			case 0:
				final Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
				return new CursorLoader(this, uri, null, null, null, "name ASC");
		}

		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
	{
		switch (loader.getId())
		{
			case 0:
				// A fresh list is built on each delivery, so reloading never duplicates entries.
				this.playlists = new ArrayList<>();
				if (cursor.getCount() > 0)
				{
					cursor.moveToPosition(-1);
					while (cursor.moveToNext())
					{
						final Playlist playlist = new Playlist();
						final long playlistID = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
						// Members of this playlist are queried in play order, so their count is
						// the playlist's track count and the first row is its first track.
						final Cursor trackStats = this.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistID), null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
						final int trackCount = trackStats.getCount();

						if (trackCount > 0)
						{
							trackStats.moveToFirst();

							// The first member's audio id is looked up in the media table only to
							// get its album id, which the adapter uses as the playlist's art.
							final long audioId = trackStats.getLong(trackStats.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
							final Cursor trackCursor = this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media._ID + " = " + audioId, null, null);
							trackCursor.moveToFirst();

							final long artId = trackCursor.getLong(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
							playlist.setArtId(artId);

							trackCursor.close();
						}
						else
							playlist.setArtId(-1L);

						trackStats.close();

						// Retrieve attributes of the playlist.
						final String playlistName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
						// DATE_ADDED is in seconds since the epoch, and Date reads milliseconds.
						final Date dateCreated = new Date(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATE_ADDED)) * 1000);

						// Set the attributes of the playlist
						playlist.setId(playlistID);
						playlist.setName(playlistName);
						playlist.setTracksCount(trackCount);
						playlist.setDateCreated(dateCreated);

						this.playlists.add(playlist);
					}
				}
				// The cursor is closed here by hand once it has been copied into Playlist objects,
				// and its loader is destroyed, so that the closed cursor is never delivered again.
				cursor.close();
				this.getLoaderManager().destroyLoader(0);
				// The adapter shares this.playlists, the multiSelector and the action-mode
				// callback with this activity.
				this.adapter = new PlaylistsRecyclerViewAdapter(this.playlists, this, this.multiSelector, this.multiSelectorCallback);
				// Before the first bind there are no views yet; init() then shows this adapter.
				if (this.isActivityCreated)
					this.rv.setAdapter(this.adapter);
				// updateUI passes the service to the new adapter, if bound, and refreshes the mini
				// player.
				this.updateUI();
				break;

			default:
				break;
		}
	}

	@Override
	protected void onStart()
	{
		// Because onLoadFinished destroys loader 0, getLoader(0) is normally null here and
		// initLoader runs, so the playlists are queried again on each start.
		super.onStart();

        /*
        Initialize the loader.
         */
		if (this.getLoaderManager().getLoader(0) != null)
			this.getLoaderManager().restartLoader(0, null, this);
		else
			this.getLoaderManager().initLoader(0, null, this);

        /*
        Fetch the SharedPreferences and the Shuffle setting.
         */
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.isShuffled = this.prefs.getBoolean("shuffle", false);

        /*
        Bind to the Service.
        Service Flag:
            BIND_AUTO_CREATE - create the Service if it isn't running
         */
		final Intent neXServiceIntent = new Intent(this, NeXPlayerService.class);
		// The binding completes asynchronously in onServiceConnected, which builds or refreshes
		// the screen.
		this.bindService(neXServiceIntent, this, BIND_AUTO_CREATE);
	}
	@Override
	protected void onStop()
	{
		// Unbinding on stop means the service is rebound on the next onStart; the flag keeps a
		// second unbind from being attempted.
		super.onStop();
        /*
        Unbind from the Service.
         */
		if (this.isServiceConnected)
		{
			this.unbindService(this);
			this.isServiceConnected = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		this.getMenuInflater().inflate(R.menu.menu_playlists, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Each handled item still returns the result of super.onOptionsItemSelected.
		final int id = item.getItemId();
		switch (id)
		{
			case android.R.id.home:
				this.finish();
				break;

			case R.id.action_search:
				final Intent search = new Intent(this, ActivitySearch.class);
				this.startActivity(search);
				break;

			case R.id.actionNewPlaylist:
				this.createPlaylist();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	/**
	 * Drives the contextual action bar for multi-selection: it hides the toolbar while active,
	 * toggles select-all, and deletes selected playlists after confirmation.
	 */
	private final ModalMultiSelectorCallback multiSelectorCallback = new ModalMultiSelectorCallback(this.multiSelector)
	{
		// Kept on the callback object, so the select-all state carries over from one action mode
		// to the next until toggled.
		boolean isAllSelected = false;

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu)
		{
			super.onCreateActionMode(actionMode, menu);
			ActivityPlaylists.this.getMenuInflater().inflate(R.menu.menu_multiselect_other, menu);
			return true;
		}
		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu)
		{
			// The toolbar is hidden while the action mode is shown and restored in
			// onDestroyActionMode.
			ActivityPlaylists.this.toolbar.setVisibility(View.INVISIBLE);
			return super.onPrepareActionMode(actionMode, menu);
		}

		@SuppressWarnings({"unchecked", "ConstantConditions", "SuspiciousMethodCalls"})
		@Override
		public boolean onActionItemClicked(final ActionMode actionMode, final MenuItem item)
		{
			switch (item.getItemId())
			{
				case R.id.actionSelectToggle:
					// Each tap flips between clearing every selection and selecting every item of
					// the adapter, swapping the icon to match.
					if (this.isAllSelected)
					{
						ActivityPlaylists.this.multiSelector.clearSelections();
						this.isAllSelected = false;

						item.setIcon(ContextCompat.getDrawable(ActivityPlaylists.this.getBaseContext(), R.drawable.ab_deselect_all));
					}
					else
					{
						ActivityPlaylists.this.multiSelector.selectAll(adapter);
						this.isAllSelected = true;

						item.setIcon(ContextCompat.getDrawable(ActivityPlaylists.this.getBaseContext(), R.drawable.ab_select_all));
					}
					return true;
				default:
					// Any other item first requires at least one selection, otherwise only a toast
					// is shown.
					final List<Integer> indexes = ActivityPlaylists.this.multiSelector.getSelectedPositions();

					if(indexes.size() > 0)
					{
						// The chosen playlists are copied into their own list before
						// actionMode.finish(), so the dialog acts on this copy whatever ending the
						// mode does to the selector.
						final ArrayList<Playlist> selectedPlaylists = new ArrayList<>();

						// Each selected position maps to the playlist one index lower, e.g.
						// position 3 reads playlists.get(2).
						for(final int index : indexes)
							selectedPlaylists.add(ActivityPlaylists.this.playlists.get(index - 1));

						switch (item.getItemId())
						{
							case R.id.actionDelete:
								final AlertDialog.Builder alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(ActivityPlaylists.this, R.style.MyAlertDialog3));
								alertDialog
										.setTitle("Delete")
										.setMessage("Are you sure you want to delete the selected playlists?")
										.setPositiveButton("Yes", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialogInterface, int i)
											{
												// The playlists are deleted first, then the same
												// objects are removed from the adapter's list and
												// the list is redrawn.
												NeX.deletePlaylists(ActivityPlaylists.this, selectedPlaylists);

												for(final Playlist playlist : selectedPlaylists)
													ActivityPlaylists.this.adapter.playlists.remove(playlist);

												ActivityPlaylists.this.adapter.notifyDataSetChanged();
												Toast.makeText(ActivityPlaylists.this, "Playlists Deleted", Toast.LENGTH_SHORT).show();
											}
										})
										.setNegativeButton("No", new DialogInterface.OnClickListener()
										{
											@Override
											public void onClick(DialogInterface dialogInterface, int i)
											{
												dialogInterface.dismiss();
											}
										});

								alertDialog
										.create()
										.show();
								break;
						}

						// The action mode ends as soon as the dialog is shown, before the user
						// answers it.
						if (actionMode != null)
							actionMode.finish();
					}
					else
						Toast.makeText(ActivityPlaylists.this, "No Playlists Selected", Toast.LENGTH_SHORT).show();
					break;
			}

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode)
		{
			super.onDestroyActionMode(actionMode);
			ActivityPlaylists.this.toolbar.setVisibility(View.VISIBLE);
		}

	};

    /*
    Neccessary Overrides for NeXPlayerActionListener Interface
    Resides in the NeXActionBroadcastReceiver [ NeXApp -> Receivers ]
     */
	@Override
	public void onChangeTrack(Track currentTrack, int from)
	{
		// A null track from the broadcast leaves the shown track unchanged.
		if (currentTrack != null)
			this.currentTrack = currentTrack;

		// While unbound, a track change triggers a new bind, and onServiceConnected then refreshes
		// the mini player.
		if (this.isServiceConnected)
			this.updateUI();
		else
		{
            /*
            Bind to the Service.
            Service Flag:
                BIND_AUTO_CREATE - create the Service if it isn't running
             */
			final Intent neXServiceIntent = new Intent(this, NeXPlayerService.class);
			this.bindService(neXServiceIntent, this, BIND_AUTO_CREATE);
		}
	}
	@Override
	public void onPlayTrack()
	{
		// Before init() the button does not exist, so play, pause and stop events are ignored
		// until the layout is built.
		if (this.isActivityCreated)
			this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
	}
	@Override
	public void onPauseTrack()
	{
		if (this.isActivityCreated)
			this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
	}
	@Override
	public void onStopTrack()
	{
		if (this.isActivityCreated)
			this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
	}

	@Override
	public void onUpdateTrackProgress(int location)
	{
		// Progress broadcasts can arrive before the layout exists, when the seek bar is still
		// null.
		if(this.currentTrackProgressBar != null)
			this.currentTrackProgressBar.setProgress(location);
	}

	@Override
	public void onTrackDeleted(Track deletedTrack)
	{
		/*
		 * Do Nothing.
		 */
	}
	@Override
	public void onMultipleTracksDeleted(ArrayList<Track> deletedTracks)
	{
		/*
		 * Do Nothing.
		 */
	}
	@Override
	public void onTrackInfoUpdated(Track track)
	{
		// Only an update for the track the service is playing changes the mini player. Before the
		// first bind there is neither a service nor a mini player.
		if(this.isActivityCreated && this.neXPlayerService.TRACK_ID == track.getId())
		{
			// The updated track replaces the shown one, so later redraws use the new title, artist
			// and colours.
			this.currentTrack = track;

			this.currentTrackTitle.setText(track.getTitle());
			this.currentTrackArtist.setText(track.getArtist());
			this.setTheme(track);
		}
	}

	@Override
	public void onDestroyPlayer()
	{
		// When the player is destroyed, the screen drops its binding and shows the play icon, but
		// only if the layout exists.
		if (this.isActivityCreated)
			this.cleanUp();
	}

	private void cleanUp()
	{
		this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));

        /*
        Unbind from the Service.
         */
		if (this.isServiceConnected)
		{
			this.unbindService(this);
			this.isServiceConnected = false;
		}

		// With the binding just released, updateUI only hands the service reference to the adapter
		// and logs that the service is not connected.
		this.updateUI();
	}

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {

    }
	@Override
	public void onDestroy()
	{
		super.onDestroy();

        /*
        Unregister NeXActionBroadcastReceiver & nullify the listener.
         */
		if (this.neXActionBroadcastReceiver != null)
		{
			// Pairs with the registration in onCreate.
			this.unregisterReceiver(this.neXActionBroadcastReceiver);
			this.neXActionBroadcastReceiver = null;
		}

		// A binding made by a track change while stopped is released here.
		if (this.isServiceConnected)
		{
			this.unbindService(this);
			this.isServiceConnected = false;
		}

		// A screen closed before its first bind has no views to clear.
		if (!this.isActivityCreated)
			return;

		this.currentTrackAlbumArt.setImageBitmap(null);
		this.playerBG.setImageBitmap(null);

		// Releases the service, the list adapter and the art bitmaps so none outlive the activity
		// through its views.
		this.neXPlayerService = null;
		this.rv.setAdapter(null);
		this.adapter = null;
	}

    /*
    Necessary Overrides for ServiceConnection
     */
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder)
	{
		Log.e("NeXPlayer", "Connected");
        /*
        Handle Service member assignments.
         */
		this.binder = (NeXPlayerService.MyBinder) iBinder;
		// The binder exposes the service object, whose public fields this activity reads and
		// writes directly.
		this.neXPlayerService = this.binder.getService();
		this.isServiceConnected = true;

        /*
        Service connected, but we need to prepare the UI.
        If the Activity hasn't been created yet, create it.
        If it has, just refresh the UI.
         */
		if (!this.isActivityCreated)
			this.init();
		else
		{
			// On later binds the layout already exists; the shown track is reloaded from the
			// service only when it is running or has saved details.
			if(this.neXPlayerService.isServiceRunning || this.neXPlayerService.isSavedTrackDetailsLoaded)
			{
				this.currentTrack = this.neXPlayerService.PLAY_LIST.get(this.neXPlayerService.PLAYLIST_POSITION);
				this.updateUI();
			}
		}
	}
	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
		// Only the flag is cleared; the service reference is left as is, and each listener checks
		// the flag first.
		this.isServiceConnected = false;
	}

	private void updateUI()
	{
		// The adapter gets the current service reference on every refresh, including before the
		// first bind, when it is still null.
		if (this.adapter != null)
			this.adapter.setNeXPlayerService(this.neXPlayerService);

		if (this.isServiceConnected)
		{
			if (this.neXPlayerService.isServiceRunning || this.neXPlayerService.isSavedTrackDetailsLoaded)
			{
				Log.e("NeXPlayer", "NeX Service is running");

				// The loader can be uninitialised here when updateUI runs before init(), e.g. from
				// onLoadFinished on a later start.
				if(!ImageLoader.getInstance().isInited())
					ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

				// If service is running, display the miniPlayerView
				Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
				// Same album-art URI scheme as initTrack, built from the current track's album id.
				Uri trackArt = ContentUris.withAppendedId(sArtworkUri, this.currentTrack.getAlbumId());

				// Album Art
				this.loadAlbumArt(trackArt);

				// Track Title
				this.currentTrackTitle.setText(this.currentTrack.getTitle());

				// Track Artist
				this.currentTrackArtist.setText(this.currentTrack.getArtist());

				// Track Progress
				this.currentTrackProgressBar.setMax((int) this.currentTrack.getDuration());

				// Minor Theming of the MiniPlayer
				this.setTheme(this.currentTrack);

				if(this.neXPlayerService.isServiceRunning || this.neXPlayerService.isSavedTrackDetailsLoaded)
				{
					// Setting Play/Pause button icons
					this.currentTrackViewContainer.setVisibility(View.VISIBLE);
					if (!this.neXPlayerService.isTrackPaused)
						this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_pause));
					else
						this.btnPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.btn_play));
				}
				else
					this.currentTrackViewContainer.setVisibility(View.GONE);
			}
			else
			{
				Log.e("NeXPlayer", "NeX Service not running");
			}
		}
		else
		{
			Log.e("NeXPlayer", "NeX Service not connected");
		}

	}
	private void loadAlbumArt(final Uri trackArt)
	{
		// Each pair is the start and end of a cross-fade: slot 0 holds what the view shows now,
		// slot 1 the newly loaded image.
		final Drawable[] albumArtBackgrounds = new Drawable[2];
		final Drawable[] albumArtBgBackgrounds = new Drawable[2];

		// The current drawables are captured before the asynchronous load, so the fade starts from
		// what was on screen when the load began.
		albumArtBackgrounds[0] = this.currentTrackAlbumArt.getDrawable();
		albumArtBgBackgrounds[0] = this.playerBG.getDrawable();

		ImageLoader.getInstance().loadImage(trackArt.toString(), new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view)
			{

			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason)
			{
				// On failure the bundled fallback image is loaded synchronously and blurred for
				// the background, as in initTrack.
				final Bitmap albumArt = ImageLoader.getInstance().loadImageSync("drawable://2131230863");
				final Bitmap background = BlurBuilder.blur(ActivityPlaylists.this, albumArt);

				ActivityPlaylists.this.setBackgroundsAndTheme(albumArt, background, albumArtBackgrounds, albumArtBgBackgrounds);
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap albumArt)
			{
				// The loaded art is blurred to make the full-screen background behind the mini
				// player.
				final Bitmap background = BlurBuilder.blur(ActivityPlaylists.this, albumArt);
				ActivityPlaylists.this.setBackgroundsAndTheme(albumArt, background, albumArtBackgrounds, albumArtBgBackgrounds);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view)
			{
				// A cancelled load is retried with the same URI by calling this method again.
				ActivityPlaylists.this.loadAlbumArt(Uri.parse(imageUri));
			}
		});

	}

	private void setBackgroundsAndTheme(final Bitmap albumArt, final Bitmap background, final Drawable[] albumArtBackgrounds, final Drawable[] bgBackgrounds)
	{
		// A view showing nothing yet fades in from black, since TransitionDrawable needs a
		// drawable in both layers.
		if(albumArtBackgrounds[0] == null)
			albumArtBackgrounds[0] = new ColorDrawable(Color.BLACK); // Placeholder

		if(bgBackgrounds[0] == null)
			bgBackgrounds[0] = new ColorDrawable(Color.BLACK); // Placeholder

		// A null blurred background is replaced by black, while the album art is always wrapped as
		// given.
		albumArtBackgrounds[1] = new BitmapDrawable(this.getResources(), albumArt);
		if(background != null)
			bgBackgrounds[1] = new BitmapDrawable(this.getResources(), background);
		else
			bgBackgrounds[1] = new ColorDrawable(Color.BLACK);

		try
		{
			final TransitionDrawable trAlbumArt = new TransitionDrawable(albumArtBackgrounds);
			final TransitionDrawable trBg = new TransitionDrawable(bgBackgrounds);

			// Both layers fade from old to new over 100 ms.
			trAlbumArt.startTransition(100);
			trBg.startTransition(100);

			this.currentTrackAlbumArt.setImageDrawable(trAlbumArt);
			this.playerBG.setImageDrawable(trBg);
		}
		catch(Exception e)
		{
			// If building or starting a transition throws, the new images are set directly without
			// a fade.
			e.printStackTrace();
			this.currentTrackAlbumArt.setImageBitmap(albumArt);
			this.playerBG.setImageBitmap(background);
		}
	}

    /*
    Playlist management related methods
     */
	private void createPlaylist()
	{
		// Shows a dialog with a name field and its own create and cancel buttons, so the dialog
		// closes only by dismiss() or cancel.
		final View dialogLayout = View.inflate(this, R.layout.dialog_create_playlist, null);
		final EditText input = dialogLayout.findViewById(R.id.playlistName);
		final TextView cancel = dialogLayout.findViewById(R.id.cancel);
		final TextView create = dialogLayout.findViewById(R.id.create);

		final AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(ActivityPlaylists.this, R.style.MyAlertDialog3))
				.setView(dialogLayout)
				.create();
		dialog.show();

		create.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				final String playlistName = input.getText().toString();

				// An empty name is refused with a toast and the dialog stays open; the name is not
				// trimmed, so spaces alone count as a name.
				if (!playlistName.isEmpty())
				{
					// A false result is reported as a name that already exists.
					final boolean added = NeX.createPlaylist(ActivityPlaylists.this, playlistName);
					if(added)
					{
						// The new playlist's id is looked up by name; -1 means it could not be
						// found and is reported as a failure.
						final long playlistId = NeX.getPlaylistId(ActivityPlaylists.this.getContentResolver(), playlistName);
						if(playlistId != -1L)
						{
							dialog.dismiss();

							final Cursor playlistsCursor = NeX.getPlaylists(ActivityPlaylists.this.getContentResolver());
							final ArrayList<Playlist> list = ActivityPlaylists.this.adapter.getPlaylists();

							// The adapter's own list is cleared and refilled in place, so the
							// adapter keeps its reference and only needs notifyDataSetChanged.
							list.clear();
							playlistsCursor.moveToPosition(-1);
							while (playlistsCursor.moveToNext())
							{
								final Playlist playlist = new Playlist();
								final long _playlistID = playlistsCursor.getLong(playlistsCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists._ID));
								// Same per-playlist steps as onLoadFinished: member count, first
								// member's album id as art, or -1 for an empty playlist.
								final Cursor trackStats = ActivityPlaylists.this.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", _playlistID), null, null, null, MediaStore.Audio.Playlists.Members.PLAY_ORDER);
								final int trackCount = trackStats.getCount();

								if (trackCount > 0)
								{
									trackStats.moveToFirst();

									final long audioId = trackStats.getLong(trackStats.getColumnIndexOrThrow(MediaStore.Audio.Playlists.Members.AUDIO_ID));
									final Cursor trackCursor = ActivityPlaylists.this.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Audio.Media._ID + " = " + audioId, null, null);
									trackCursor.moveToFirst();

									final long artId = trackCursor.getLong(trackCursor.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID));
									playlist.setArtId(artId);

									trackCursor.close();
								}
								else
									playlist.setArtId(-1L);

								trackStats.close();

								// Retrieve attributes of the playlist.
								final String name = playlistsCursor.getString(playlistsCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.NAME));
								// DATE_ADDED seconds are multiplied by 1000 for Date, e.g. 1500
								// becomes 1500000 milliseconds.
								final Date dateCreated = new Date(playlistsCursor.getLong(playlistsCursor.getColumnIndexOrThrow(MediaStore.Audio.Playlists.DATE_ADDED)) * 1000);

								// Set the attributes of the playlist
								playlist.setId(_playlistID);
								playlist.setName(name);
								playlist.setTracksCount(trackCount);
								playlist.setDateCreated(dateCreated);

								list.add(playlist);
							}

							ActivityPlaylists.this.adapter.notifyDataSetChanged();
						}
						else
							Toast.makeText(ActivityPlaylists.this, "Failed to create playlist", Toast.LENGTH_SHORT).show();
					}
					else
						Toast.makeText(ActivityPlaylists.this, "A playlist with this name already exists.", Toast.LENGTH_SHORT).show();
				}
				else
					Toast.makeText(ActivityPlaylists.this, "Name cannot be empty", Toast.LENGTH_SHORT).show();
			}
		});

		cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Cancelling closes the dialog without creating anything.
				dialog.dismiss();
			}
		});
	}
}
