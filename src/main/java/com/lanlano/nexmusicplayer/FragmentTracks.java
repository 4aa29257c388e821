/*
 * Shows the device's music tracks in a fast-scroll list and lets the user play, queue, share, add
 * to a playlist or delete them, one by one or through a multi-select action mode. Tracks come from
 * a MediaStore query run by a CursorLoader and are turned into Track objects by ProcessTracksTask.
 * The list is cached as JSON in the default shared preferences, so the next creation shows the
 * last list before the query finishes. The fragment binds to NeXPlayerService from onStart until
 * onStop and gives the service to the adapter. Player and deletion events arrive through a
 * broadcast receiver registered in onCreate and removed in onDestroy. The sort field and direction
 * are kept in preferences, and changing either reruns the query and builds a new adapter.
 */
package com.lanlano.nexmusicplayer;

import android.app.Activity;
import android.app.LoaderManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Loader;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;
import com.lanlano.nexmusicplayer.adapters.TracksRecyclerViewAdapter;
import com.lanlano.nexmusicplayer.core.NeX;
import com.lanlano.nexmusicplayer.core.NeXPlayerService;
import com.lanlano.nexmusicplayer.models.Track;
import com.lanlano.nexmusicplayer.receivers.NeXActionBroadcastReceiver;
import com.lanlano.nexmusicplayer.tasks.ProcessTracksTask;
import com.lanlano.nexmusicplayer.utils.PreCachingLayoutManager;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.ModalMultiSelectorCallback;
import com.lanlano.nexmusicplayer.utils.recyclerview.multiselect.MultiSelector;

import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Serves as the callbacks for loader id 0, as the connection used to bind NeXPlayerService, and as
 * the listener the broadcast receiver calls for player, track and deletion events.
 */
public class FragmentTracks extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ServiceConnection,
								NeXActionBroadcastReceiver.NeXPlayerActionListener {

	private static final String LOG_TAG = "Tracks Fragment";
	private Context mainContext;
	public MainActivity hostActivity;
	/**
	 * Layout manager state is saved just before a deletion redraws the list and is restored right
	 * after, so the list keeps its scroll place.
	 */
	private Parcelable rvViewState;

	private View mainView;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefsEditor;
	private LinearLayoutManager layoutManager;
	private NeXPlayerService neXPlayerService;
	private NeXPlayerService.MyBinder binder;

	/**
	 * True only between onServiceConnected and the next unbind or disconnect; neXPlayerService
	 * keeps its last value after an unbind.
	 */
	private boolean isServiceConnected = false;

	private LinearLayout progressView, emptyView;
	private FastScrollRecyclerView rv;
	/**
	 * Restored from the "fTracks" cache in onCreate and replaced on each finished load; null when
	 * nothing was cached.
	 */
	private ArrayList<Track> tracks;
	private TracksRecyclerViewAdapter adapter;

	/**
	 * A single selector lives as long as the fragment and is given to each adapter built here, so
	 * a new adapter after a sort change uses the same selection object.
	 */
	private final MultiSelector multiSelector = new MultiSelector();
	/**
	 * Set while the contextual bar is open and null otherwise, so setUserVisibleHint can close it
	 * when the page is hidden.
	 */
	private ActionMode activeActionMode;
	private final ModalMultiSelectorCallback multiSelectorCallback = new ModalMultiSelectorCallback(multiSelector) {
		// Follows only the select-all toggle; picking rows one at a time does not change it.
		boolean isAllSelected = false;

		@Override
		public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
			super.onCreateActionMode(actionMode, menu);
			activeActionMode = actionMode;
			getActivity().getMenuInflater().inflate(R.menu.menu_multiselect, menu);

			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
			MainActivity host = (MainActivity) getActivity();
			// The host is cast to MainActivity; its toolbar is hidden while the action bar is
			// shown and made visible again in onDestroyActionMode.
			host.toolbar.setVisibility(View.INVISIBLE);
			return super.onPrepareActionMode(actionMode, menu);
		}

		@Override
		public boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {

			int id = item.getItemId();
			// Positions are read before the toggle branch, but that branch returns without using
			// them.
			final List<Integer> selectedItemPositions = multiSelector.getSelectedPositions();
			if(id == R.id.actionSelectToggle) {
				if(isAllSelected) {
					multiSelector.clearSelections();
					isAllSelected = false;
					item.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ab_deselect_all));
				} else {
					multiSelector.selectAll(adapter);
					isAllSelected = true;
					item.setIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ab_select_all));
				}
				return true;
			}
			// With no rows selected, no action runs and the mode stays open after the toast.
			if(selectedItemPositions.size() > 0) {
				final ArrayList<Track> selectedTracks = new ArrayList<>();

				for(Integer position : selectedItemPositions) {
					// Adapter row 0 is the header, so row positions are one ahead of list indices:
					// selected rows 1 and 3 give tracks.get(0) and tracks.get(2).
					selectedTracks.add(tracks.get(position-1));
				}
				if (id == R.id.actionPlay) {
					NeX.selectAndPlayTrackList(getActivity(), neXPlayerService, selectedTracks, false);
				}

				else if (id == R.id.actionAddToQueue) {
					NeX.addTrackListToQueue(getActivity(), neXPlayerService, selectedTracks);
				}

				else if (id == R.id.actionAdd) {
					NeX.addToPlaylistDialog(getActivity(), selectedTracks, "Selected");
				}

				else if (id == R.id.actionSend) {
					NeX.shareTracks(getActivity(), selectedTracks);
				}

				else if (id == R.id.actionDelete) {
					// Deletion waits for the user to press Yes; pressing No only closes the
					// dialog.
					AlertDialog.Builder confirmDeleteBuilder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.MyAlertDialog3));
					confirmDeleteBuilder.setTitle("Delete").setMessage("Are you sure you want to permanently delete the selected tracks?")
							.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									NeX.deleteTracks(FragmentTracks.this, neXPlayerService, selectedTracks, FragmentTracks.this, "selection");
								}
							}).setNegativeButton("No", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					AlertDialog confirmDelete = confirmDeleteBuilder.create();
					confirmDelete.show();
				}
				// The mode ends after any action on a selection; the delete dialog is already
				// showing, and selectedTracks is captured by its listener, so Yes still deletes
				// the right tracks.
				if(actionMode != null) {
					actionMode.finish();
				}
			} else {
				Toast.makeText(getActivity(), "No Tracks Selected", Toast.LENGTH_SHORT).show();
			}

			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode actionMode) {
			super.onDestroyActionMode(actionMode);
			MainActivity host = (MainActivity) getActivity();
			host.toolbar.setVisibility(View.VISIBLE);
			activeActionMode = null;
		}
	};

	/**
	 * Id of the last known current track, taken from the saved "track" preference in onCreate and
	 * refreshed in onPause; onServiceConnected compares it with the service's TRACK_ID.
	 */
	private long currentTrackId = 0;
	private NeXActionBroadcastReceiver neXActionBroadcastReceiver;
	public Track currentTrack;

	private Cursor mCursor;
	/**
	 * showLoading and changeOrder carry loadTracks' arguments across the asynchronous load:
	 * onCreateLoader reads the first and onLoadFinished reads the second.
	 */
	private boolean showLoading = false;
	private boolean changeOrder = false;

	/**
	 * The framework re-creates fragments through the public no-argument constructor, so a
	 * re-created instance has hostActivity left null.
	 */
	public FragmentTracks() {
	}

	public FragmentTracks(MainActivity hostActivity) {
		this.hostActivity = hostActivity;
	}

	@Override
	public void onAttach(Context context) {
		// The context is kept before onCreate, which needs it for preferences and for registering
		// the receiver.
		this.mainContext = context;
		super.onAttach(context);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance is retained across configuration changes, so the tracks, adapter and
		// multiSelector fields survive rotation. The broadcast receiver is registered only once
		// per instance, on the application context, which outlives the first activity.
		setRetainInstance(true);

		// One editor is kept and reused for every write in this fragment.
		prefs = PreferenceManager.getDefaultSharedPreferences(mainContext);
		prefsEditor = prefs.edit();

		neXActionBroadcastReceiver = new NeXActionBroadcastReceiver(this);
		NeX.registerNeXActionBroadcastReceiver(mainContext.getApplicationContext(), neXActionBroadcastReceiver);

		Gson gson = new Gson();
		Type trackListType = new TypeToken<ArrayList<Track>>(){}.getType();
		// Gson returns null when the "fTracks" key is absent, which makes onCreateView show the
		// loading view.
		tracks = gson.fromJson(prefs.getString("fTracks", null), trackListType);

		Type trackType = new TypeToken<Track>(){}.getType();
		// The saved current track seeds currentTrackId, so the first service connection can tell
		// whether the playing track changed.
		currentTrack = gson.fromJson(prefs.getString("track", null), trackType);
		if(currentTrack != null) {
			currentTrackId = currentTrack.getId();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mainView = inflater.inflate(R.layout.fragment_tracks, container, false);
		progressView = mainView.findViewById(R.id.progressView);
		emptyView = mainView.findViewById(R.id.emptyView);
		rv = mainView.findViewById(R.id.rv);
		layoutManager = new PreCachingLayoutManager(getActivity());
		rv.setLayoutManager(layoutManager);
		rv.setHasFixedSize(true);
		// Up to 50 off-screen rows are kept bound, so short scrolls do not rebind rows.
		rv.setItemViewCacheSize(50);
		rv.setDrawingCacheEnabled(true);
		rv.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
		// A non-empty cache is shown at once; an empty cached list creates no adapter until the
		// load finishes.
		if(tracks != null && tracks.size() > 0) {
			adapter = new TracksRecyclerViewAdapter(tracks, mainContext, this, multiSelector, multiSelectorCallback);
			adapter.setHasStableIds(true);
			rv.setAdapter(adapter);
			updateUI(false);
			rv.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			progressView.setVisibility(View.GONE);
		}
		// The progress view is shown only when there is no cache; changeOrder false lets the load
		// reuse the adapter made above.
		loadTracks(tracks == null, false);

		return mainView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Without this call the fragment's sort menu is not added to the toolbar.
		setHasOptionsMenu(true);
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisible)
	{
		super.setUserVisibleHint(isVisible);

		// Swiping to another page ends multi-select, so no selection stays hidden.
		if(!isVisible && activeActionMode!=null){
			activeActionMode.finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.e(LOG_TAG, "RESUMED");

		if(adapter != null) {
			Log.e(LOG_TAG, "Tracks Adapter not null");
			if(currentTrack != null) {
				Log.e(LOG_TAG, "Current not null");
				// The condition is true whenever currentTrackId is nonzero. It is false only when
				// no track id was recorded (0) and the current track's id is not 0.
				if (currentTrackId == currentTrack.getId() || currentTrackId != 0) {
					// Adds 1 for the header row: a track at list index 4 is redrawn at row 5.
					int position = adapter.getTrackPosition(currentTrack.getId()) + 1;
					adapter.notifyItemChanged(position);
				}
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.e(LOG_TAG, "STARTED");

		Intent intent = new Intent(mainContext, NeXPlayerService.class);
		// The binding result arrives in onServiceConnected; onStop releases it.
		mainContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
	}

	/**
	 * The list does not react to play, pause, stop or progress events; rows are redrawn from
	 * onChangeTrack.
	 */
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
	public void onUpdateTrackProgress(int progress) {

	}

	@Override
	public void onPause() {
		super.onPause();
		if(currentTrack != null) {
			// Recorded here so the next onResume and onServiceConnected can compare against the
			// track that was current when the fragment left the screen.
			currentTrackId = currentTrack.getId();
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		Log.e(LOG_TAG, "CursorLoader Created");
		// The progress view replaces the list only for loads that asked for it: the first load
		// without a cache, or a sort change.
		if(showLoading) {
			rv.setVisibility(View.GONE);
			emptyView.setVisibility(View.GONE);
			progressView.setVisibility(View.VISIBLE);
		}
		if(id == 0) {
			Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

			// Any sort option that is missing or not matched keeps the title order.
			String order = "title";
			String sortOrder = "ASC";
			if(bundle != null) {
				String sort = bundle.getString("sort_option");
				String sOrder = bundle.getString("sort_order");
				if(sort != null) {
					if (sort.equals("sort_by_artist"))
						order = "artist";
					if (sort.equals("sort_by_album"))
						order = "album";
					if (sort.equals("sort_by_duration"))
						order = "duration";
					if (sort.equals("sort_by_year"))
						order = "year";
					if (sort.equals("sort_by_date_added"))
						order = "date_added";
				}
				// The direction reaches the query as given; loadTracks passes only "ASC" or
				// "DESC". For example, sort_by_album with reverse order sorts by album, DESC.
				if(sOrder != null) {
					sortOrder = sOrder;
				}
			}

			Log.e(LOG_TAG, "CursorLoader - Returning 0");
			// Text columns sort ignoring case; duration, year and date added sort as numbers.
			return new CursorLoader(
					mainContext,
					uri,
					null,
					MediaStore.Audio.Media.IS_MUSIC + " != 0",
					null,
					NeX.trackSortTerm(order) + " " + sortOrder);
		}
		Log.e(LOG_TAG, "CursorLoader - Returning null");
		// Only loader id 0 is handled; any other id gets no loader.
		return null;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		Log.e(LOG_TAG, "CursorLoader - Finished Loading");

		mCursor = cursor;
		// The previous list and the new cursor are both passed to the task, and the result comes
		// back on the listener.
		new ProcessTracksTask(getActivity(), tracks, mCursor, new ProcessTracksTask.OnCompleteListener() {
			@Override
			public void onComplete(ArrayList<Track> resultantTracks) {
				// A result that arrives after the screen was left (no activity) is dropped.
				if (resultantTracks != null && getActivity() != null) {
					tracks = resultantTracks;

					String sort_by = prefs.getString("tracks_sort_option", "sort_by_title");
					if(sort_by.equals("sort_by_date_added")) {
						// The loader query sorts by date_added in the requested direction,
						// and the list is then reversed here, so with the default ASC order the
						// newest tracks come first. With the reverse option the two flips cancel
						// and the oldest tracks come first.
						Collections.reverse(tracks);
					}

					// The first fully visible row is saved with the new list, so updateUI can
					// scroll back to it.
					int pos = 0;
					if(rv.getLayoutManager() != null) {
						pos = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
					}

					Gson gson = new Gson();
					String tracksJson = gson.toJson(tracks);
					prefsEditor.putInt("lastScrollPosition", pos);
					prefsEditor.putString("fTracks", tracksJson);
					prefsEditor.apply();

					// A sort change gets a fresh adapter; otherwise the existing adapter takes the
					// new list, and a new one is built only if none exists yet.
					if (changeOrder) {
						adapter = new TracksRecyclerViewAdapter(tracks, mainContext, FragmentTracks.this, multiSelector, multiSelectorCallback);
						adapter.setHasStableIds(true);
						rv.setAdapter(adapter);
					} else {
						if (adapter != null) {
							adapter.setTracks(tracks, false);
						} else {
							adapter = new TracksRecyclerViewAdapter(tracks, mainContext, FragmentTracks.this, multiSelector, multiSelectorCallback);
							adapter.setHasStableIds(true);
							rv.setAdapter(adapter);
						}
					}

					updateUI(false);
					if (tracks.size() > 0) {
						rv.setVisibility(View.VISIBLE);
						emptyView.setVisibility(View.GONE);
						progressView.setVisibility(View.GONE);
					} else {
						rv.setVisibility(View.GONE);
						emptyView.setVisibility(View.VISIBLE);
						progressView.setVisibility(View.GONE);
					}

					// initLoader reuses an existing loader with the same id and ignores new
					// arguments, so loader 0 is destroyed here to let the next loadTracks run a
					// new query with the current sort bundle.
					Loader<Cursor> loader = getActivity().getLoaderManager().getLoader(0);
					if (loader != null) {
						getActivity().getLoaderManager().destroyLoader(0);
					}
				}
			}
		}).execute();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		menuInflater.inflate(R.menu.menu_fragment_tracks, menu);

		// The checked sort item is read back from preferences each time the menu is built; unknown
		// values leave every item unchecked.
		String sort = prefs.getString("tracks_sort_option", "sort_by_title");
		if(sort.equals("sort_by_title"))
			menu.findItem(R.id.action_sort_by_title).setChecked(true);
		if(sort.equals("sort_by_artist"))
			menu.findItem(R.id.action_sort_by_artist).setChecked(true);
		if(sort.equals("sort_by_album"))
			menu.findItem(R.id.action_sort_by_album).setChecked(true);
		if(sort.equals("sort_by_duration"))
			menu.findItem(R.id.action_sort_by_duration).setChecked(true);
		if(sort.equals("sort_by_year"))
			menu.findItem(R.id.action_sort_by_year).setChecked(true);
		if(sort.equals("sort_by_date_added"))
			menu.findItem(R.id.action_sort_by_date_added).setChecked(true);

		sort = prefs.getString("tracks_sort_order", "");
		if(sort.equals("sort_order_reverse"))
			menu.findItem(R.id.action_sort_by_order).setChecked(true);
		else
			menu.findItem(R.id.action_sort_by_order).setChecked(false);
		super.onCreateOptionsMenu(menu, menuInflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();
		// Items in the tracks group are checked when tapped; the order toggle below sets its own
		// check state.
		if(item.getGroupId() == R.id.tracks)
			item.setChecked(true);
		if(id == R.id.action_sort_by_title)
			saveSortOptionSelection("sort_by_title");
		if(id == R.id.action_sort_by_artist)
			saveSortOptionSelection("sort_by_artist");
		if(id == R.id.action_sort_by_album)
			saveSortOptionSelection("sort_by_album");
		if(id == R.id.action_sort_by_duration)
			saveSortOptionSelection("sort_by_duration");
		if(id == R.id.action_sort_by_year)
			saveSortOptionSelection("sort_by_year");
		if(id == R.id.action_sort_by_date_added)
			saveSortOptionSelection("sort_by_date_added");
		// The order toggle flips between "sort_order_reverse" and an empty string, and loadTracks
		// maps these to DESC and ASC.
		if(id == R.id.action_sort_by_order) {
			prefsEditor = prefs.edit();
			if (item.isChecked()) {
				item.setChecked(false);
				prefsEditor.putString("tracks_sort_order", "");
			} else {
				prefsEditor.putString("tracks_sort_order", "sort_order_reverse");
				item.setChecked(true);
			}
			prefsEditor.apply();
			loadTracks(true, true);
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Each sort choice is saved and then reloaded with the progress view and a new adapter.
	 */
	private void saveSortOptionSelection(String option) {
		prefsEditor.putString("tracks_sort_option", option);
		prefsEditor.apply();
		loadTracks(true, true);
	}

	private void loadTracks(boolean showLoading, boolean changeOrder) {
		this.showLoading = showLoading;
		this.changeOrder = changeOrder;
		Log.e(LOG_TAG, "Loading Tracks");
		Bundle bundle = new Bundle();
		bundle.putString("sort_option", prefs.getString("tracks_sort_option", "sort_by_title"));
		// Only the exact value "sort_order_reverse" gives DESC; any other stored value gives ASC.
		bundle.putString("sort_order", prefs.getString("tracks_sort_order", "").equals("sort_order_reverse") ? "DESC" : "ASC");
		getActivity().getLoaderManager().initLoader(0, bundle, this);
	}

	/**
	 * With a bound service, gives it to the adapter and, if the service is running or has loaded
	 * saved details, takes the track at PLAYLIST_POSITION as current and applies its theme. It
	 * then scrolls to the saved row. Without an adapter it starts a load that shows the progress
	 * view.
	 */
	private void updateUI(boolean updateAll) {
		if (adapter != null) {
			if (isServiceConnected) {
				adapter.setNeXPlayerService(neXPlayerService, updateAll);
				if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
					// An unset play list or a position outside it is only printed, leaving the old
					// current track.
					try {
						currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
						setTheme(currentTrack);
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			}
			int pos = prefs.getInt("lastScrollPosition", 0);
			if (rv.getLayoutManager() != null)
				rv.getLayoutManager().scrollToPosition(pos);
		} else {
			Log.e(LOG_TAG, "Adapter is null");
			loadTracks(true, false);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.e(LOG_TAG, "STOPPED");
		// The scroll position and list are saved on each stop so the next creation can restore
		// both.
		int pos = 0;
		if(rv.getLayoutManager() != null) {
			pos = ((LinearLayoutManager) rv.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
		}

		Gson gson = new Gson();
		String tracksJson = gson.toJson(tracks);

		prefsEditor.putInt("lastScrollPosition", pos);
		prefsEditor.putString("fTracks", tracksJson);
		// commit writes before returning, unlike apply, so the cache is on disk when the fragment
		// stops.
		prefsEditor.commit();

		if(isServiceConnected) {
			// Unbinding only while connected stops a second unbind after onDestroyPlayer has
			// already unbound.
			mainContext.unbindService(this);
			isServiceConnected = false;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Each request code from NeX runs its matching no-check delete when the result is OK; any
		// other result shows a toast.
		if(requestCode == NeX.AUDIO_FILE_DELETE_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				try {
					NeX.deleteTrackWithoutAccessCheck(getActivity());
				} catch(FileNotFoundException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(mainContext, "Access to file not granted", Toast.LENGTH_SHORT).show();
			}
		}
		if(requestCode == NeX.AUDIO_FILE_MULTI_DELETE_REQUEST_CODE) {
			if(resultCode == Activity.RESULT_OK) {
				NeX.deleteTracksWithoutAccessCheck(getActivity());
			} else {
				Toast.makeText(mainContext, "Access to files not granted", Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public void onChangeTrack(Track currentTrack, int from) {
		Log.e(LOG_TAG, "onChangeTrack");
		if(currentTrack != null) {
			this.currentTrack = currentTrack;
		}
		// For a user's selection the current track changed, so the whole list is refreshed
		// through the service. Any other value redraws only the rows for the new and previous
		// track ids. If the service is not bound yet, a bind is started and onServiceConnected
		// will refresh the list.
		if (from == NeXPlayerService.FROM_USER_SELECTION) {
			if (isServiceConnected) {
				if (adapter != null)
					adapter.setNeXPlayerService(neXPlayerService, true);

				if (neXPlayerService.isServiceRunning || neXPlayerService.isSavedTrackDetailsLoaded) {
					// As in updateUI, an unset list or position is only printed.
					try {
						this.currentTrack = neXPlayerService.PLAY_LIST.get(neXPlayerService.PLAYLIST_POSITION);
						setTheme(this.currentTrack);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else {
				Intent intent = new Intent(mainContext, NeXPlayerService.class);
				mainContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
			}
		} else {
			// Before the first connection there is no service to ask; onServiceConnected then
			// refreshes the rows.
			if (adapter != null && neXPlayerService != null) {
				// Position 0 is the list header
				for(int i = 1; i < adapter.getItemCount(); i++) {
					// A service from an earlier connection still gives the track ids.
					if(adapter.getItemId(i) == neXPlayerService.TRACK_ID || adapter.getItemId(i) == neXPlayerService.PREVIOUS_TRACK_ID) {
						adapter.notifyItemChanged(i);
					}
				}
			}
			setTheme(this.currentTrack);
		}
	}

	@Override
	public void onTrackDeleted(Track deletedTrack) {
		// State is saved before rows are removed and restored after the full redraw, so the list
		// does not jump to the top.
		rvViewState = rv.getLayoutManager().onSaveInstanceState();

		if(adapter != null) {
			Log.e(LOG_TAG, "Deleted " + deletedTrack.getTitle());
			adapter.removeTrack(deletedTrack);
			adapter.notifyDataSetChanged();
		}

		rv.getLayoutManager().onRestoreInstanceState(rvViewState);
		// The tracks field is written back so the cache follows the deletion.
		Gson gson = new Gson();
		String tracksJson = gson.toJson(tracks);
		prefsEditor.putString("fTracks", tracksJson).apply();
	}

	@Override
	public void onMultipleTracksDeleted(ArrayList<Track> deletedTracks) {
		// All removals are done first and the list is redrawn once, using the same
		// save-and-restore as a single deletion.
		rvViewState = rv.getLayoutManager().onSaveInstanceState();

		if(adapter != null) {
			for (Track deletedTrack : deletedTracks) {
				Log.e(LOG_TAG, "Deleted " + deletedTrack.getTitle());
				adapter.removeTrack(deletedTrack);
			}
			adapter.notifyDataSetChanged();
		}

		rv.getLayoutManager().onRestoreInstanceState(rvViewState);
		Gson gson = new Gson();
		String tracksJson = gson.toJson(tracks);
		prefsEditor.putString("fTracks", tracksJson).apply();
	}

	@Override
	public void onTrackInfoUpdated(Track updatedTrack) {
		Log.e(LOG_TAG, "Track Updated");
		// Iteration starts at 1 to skip the header row. Before the first load there are no rows.
		for(int i = 1; adapter != null && i < adapter.getItemCount(); i++) {
			// adapter.getItemId(i) is the Track ID of the track at each position
			if(adapter.getItemId(i) == updatedTrack.getId()) {
				adapter.updateTrack(i, updatedTrack);
				adapter.notifyItemChanged(i);
			}
		}
	}

	@Override
	public void onDestroyPlayer() {
		// Row 0 is skipped; every track row is redrawn, without the player state.
		for(int i = 1; adapter != null && i < adapter.getItemCount(); i++) {
			adapter.notifyItemChanged(i);
		}

		if(isServiceConnected) {
			mainContext.unbindService(this);
			isServiceConnected = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(neXActionBroadcastReceiver != null) {
			try {
				// The receiver is removed from the application context it was registered on; a
				// failure such as an unregistered receiver is only printed.
				mainContext.getApplicationContext().unregisterReceiver(neXActionBroadcastReceiver);
			} catch(Exception e) {
				e.printStackTrace();
			}
			neXActionBroadcastReceiver = null;
		}
		// The adapter is detached from the list before it is dropped, so the list keeps no
		// reference to it.
		neXPlayerService = null;
		rv.setAdapter(null);
		adapter = null;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		binder = (NeXPlayerService.MyBinder) service;
		neXPlayerService = binder.getService();
		isServiceConnected = true;

		// A different playing track needs the full update with the current track and theme; the
		// same track needs only the new service handed to the adapter.
		if(currentTrackId != neXPlayerService.TRACK_ID) {
			updateUI(true);
		} else {
			if(adapter != null) {
				adapter.setNeXPlayerService(neXPlayerService, true);
			}
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Log.e(LOG_TAG, "Service Disconnected");
		// The adapter gets a null service, so the rows no longer read from the lost service.
		isServiceConnected = false;
		if(adapter != null) {
			adapter.setNeXPlayerService(null, true);
		}
	}

	private void setTheme(Track track) {
		// A theme color equal to the accent color becomes white. The thumb is opaque (alpha 255)
		// while scrolling and at alpha 100 (about 39 percent) when idle. The popup background uses
		// theme color 3 at the same alpha.
		rv.setThumbColor(ColorUtils.setAlphaComponent(track.getThemeColor1() == ContextCompat.getColor(mainContext, R.color.colorAccent) ? ContextCompat.getColor(mainContext, R.color.white) : (track.getThemeColor1()), 255));
		rv.setThumbInactiveColor(ColorUtils.setAlphaComponent(track.getThemeColor1() == ContextCompat.getColor(mainContext, R.color.colorAccent) ? ContextCompat.getColor(mainContext, R.color.white) : (track.getThemeColor1()), 100));
		rv.setPopupBgColor(ColorUtils.setAlphaComponent(track.getThemeColor3(), 100));
	}

}
