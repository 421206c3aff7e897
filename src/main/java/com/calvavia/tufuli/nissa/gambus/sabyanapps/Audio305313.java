/*
 * Shows a playlist of audio tracks in a RecyclerView with a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives playback by binding to AudioService and sending it
 * action intents. When the track arrays are not expandable, the playlist is built at once on the
 * UI thread; otherwise Audio305313_PlaylistManager loads or expands it in the background and
 * PlaylistManagerReceiver picks up the broadcast result. Broadcasts from AudioService update the
 * control bar, and any AudioCacheService broadcast starts a PlaylistSyncTask that reconciles each
 * track's cache state. Bindings and receivers are set up in onStart and released in onStop, and
 * the shuffle and repeat modes are stored in shared preferences and read back through
 * getShuffleMode and getRepeatMode. A per-track context menu offers track information (loaded by
 * background tasks), setting a ringtone, notification or alarm sound after permission checks,
 * sharing, and cache actions.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio305313 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuCreator {
	private static boolean enabledByDefault = true;
	/**
	 * Static, so every instance of this activity shares one checker; isParentReachable asks it
	 * with the key "material".
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	/**
	 * The order of steps matters: the controls and the recycler view must exist before a playlist
	 * is built, because the static path calls refreshAdapter at once. Saved state must be restored
	 * before the playlist route is chosen, because it sets playlistExpandable, refreshNeeded and
	 * the track info flags that the route reads.
	 */
	@Override public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		boolean needGetTrackInfo = false;
		
		super.onCreate(savedInstanceState);

        // Fetched first because onStart registers all four receivers through this manager and
        // onStop unregisters them through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        /* Set up toolbar */
        setToolbarTitle(R.string.Audio305313_activity_title);

		/* Set up track navigation */

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// A layout without the music_controls stub gets no control bar; every findViewById below
		// then returns null and the null checks skip the listener wiring.
		if (stub != null) {
			// ViewStub allows us to inflate and add the music_controls layout
			// contents to the end of the parent view. We do it this way
			// so that it's possible to suppress the music controls for layouts
			// that don't want them.
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID lets the inflated root keep the id set in its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			// inflate() replaces the stub in the view tree, so R.id.music_controls afterwards
			// resolves to the inflated root, which onToolbarSwatchReady colours.
			if (stub.inflate() == null) {
				// Just in case it didn't work, make sure ViewStub isn't visible.
				stub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are kept in fields because updatePlayPauseButtons switches their
		// visibility on every state change; both, like the buttons below, send their clicks to
		// onClick, which dispatches on the view id.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		
		// Previous, next, shuffle and repeat are looked up only for wiring; the later colour and
		// indicator code finds them again by id each time.
		ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }

		ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

		ImageButton shuffleBtn = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleBtn != null) {
            shuffleBtn.setOnClickListener(this);
        }

		ImageButton repeatBtn = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatBtn != null) {
            repeatBtn.setOnClickListener(this);
        }

		// Unlike the buttons, this view is not null-checked here, and refreshAdapter, playTrackAt
		// and the receivers read it directly, so the layout from setContentView must contain
		// R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        /* Set our accent color */
		if (accentColor == -1) {
            // -1 marks the colour as unset. The field starts at -1, so a fresh instance always
            // takes the default here, and the value later serves as the key for
            // ActivityLabels.getLabel in share texts.
            accentColor = ActivityLabels.getDefault(this);
        }

        /* Figure out whether we need to restore the playlist. */
        if (savedInstanceState != null) {
			// Each key read here is written by onSaveInstanceState under exactly the same name, so
			// renaming a key on one side silently loses that value on restore.
			boolean showingTrackInfoDialog;

			/* Restore trackInfoDialog */
			showingTrackInfoDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
			// Setting this lets onPrepareDialog fill the track info dialog again when the
			// framework re-shows the managed dialog after recreation.
			showingTrackInfo = showingTrackInfoDialog;

			/* And grab the last bad html for the deep check for metadata */
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			/* Are we waiting for track info */
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pendingItem means a metadata fetch was in flight; needGetTrackInfo then
			// keeps the cached-list age limit below at 0.
			if (pendingItem != null){
				needGetTrackInfo = true;
			}
			
			/* Get Metadata for Tracking */
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// When the key is missing (the dialog was not showing when saved), the scroll offset
			// falls back to the top.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			/* Status text */
			statusText = savedInstanceState.getString("StatusText");
            // The saved title is pushed to the view at once so it survives recreation, before the
            // service binds and updatePlayerViews runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

			/* Restore refresh action state */
			progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

		/* Check if we have an auto-play track */
		intent = getIntent();
		if (intent != null) {
            // -1 means no track to auto-play. Values of 0 or more are consumed once, in
            // refreshAdapter or onServiceConnected, and not again when the screen is restored.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		// refreshAdapter and onServiceConnected play track 0 only while this flag is true.
		autoPlayPending = false;
		
		/* Now figure out what kind of playlist we will need.  Note that the expandable playlist
		 * operates asynchronously, so we will stop here and wait for a broadcast event from the
		 * playlist service. */
		if (!Audio305313_PlaylistManager.isLoadingOrExpanding(this)) {
			// Reached only when no load or expand job is running; otherwise the running job's
			// broadcast delivers the playlist to PlaylistManagerReceiver.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio305313_track_types, R.array.Audio305313_track_files);
			if (playlistExpandable) {
				/* Start the load immediately. */
				refreshNeeded = true;

                // Stays 0 while the track info dialog is showing or awaiting data; otherwise it
                // becomes 86,400,000 ms (24 × 60 × 60 × 1000), the same one-day value onRestart
                // passes as a literal.
                long maxAgeMillis = 0;
				/* Set age value for loading saved playlist.  This value is ignored if we are
				 * already on the "Track Info" dialog.  */
				if (!showingTrackInfo && !needGetTrackInfo) {
					/* Set minimum cached list duration to one day. */
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}

				// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
				// makes the receiver start expandPlaylist instead.
				startPlaylistLoad(maxAgeMillis);

			} else {
				/* Build a static playlist now.  This is fast and happens on the UI thread. */
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				// expandPlaylist sets the same path; both builders must agree so the static and
				// expanded lists describe the same source.
				expander.path = "Audio305313/playlist_784881_688754_305313";
				Playlist.PlaylistExpander expanderSpec = expander.withResources(
						this,
						R.array.Audio305313_track_files,
						R.array.Audio305313_track_titles,
						R.array.Audio305313_track_descriptions,
						R.array.Audio305313_track_types);
				// Shuffle and repeat come from preferences, so the list opens in the modes the
				// user last chose.
				expanderSpec.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expanderSpec.shuffleMode = getShuffleMode();
				expanderSpec.repeatMode = getRepeatMode();
				expanderSpec.ownerClassName = this.getClass().getName();
				// refreshAdapter runs straight away because the list is complete. Binding only
				// starts in onStart, so audioService is normally still null here and any auto-play
				// waits for onServiceConnected.
				playlist = expanderSpec.build();
				refreshAdapter();
			}
		} else {
			/* We're running a load or expand thread and it will broadcast PLAYLIST_LOADED or
			 * PLAYLIST_EXPANDED. */
			if (savedInstanceState == null) {
				// Only on a fresh start; on recreation these flags were already restored from the
				// bundle.
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio305313_track_types, R.array.Audio305313_track_files);
				refreshNeeded = playlistExpandable;
			}
			// The spinner is shown for an expand but not for a plain load from the saved file.
			if (Audio305313_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		
		/* Make sure our "music" stream follows our volume controls. */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		/* Begin loading ads */
		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		/* Use the WindowManager to discover display rotation */
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}

		// -1 tells applyToolbarColors to derive the foreground colour from the toolbar theme.
		applyToolbarColors(-1);
	}
	
	/**
	 * Cancels the metadata task so its result no longer drives dialogs on a dead activity, clears
	 * the pending item, and stops the blink timer that would otherwise keep toggling the time
	 * view.
	 */
	@Override
	protected void onDestroy() {
		// Cancel any running metadata task
		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}
	
	@Override
	protected void setContentView() {
		// The layout supplied here must hold the recycler view and may hold the music_controls
		// stub that onCreate inflates.
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Each binding and receiver is guarded by a flag or a null field, so a repeated onStart does
	 * not register twice; onStop mirrors every step and resets those guards.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		/* Get preferences */
		playerType = PodcastPreferences.getPlayerType(this);

		// Attach to the audio playback service
		if (!serviceBound && !bindRequested) {
			// Set before bindService so a second onStart before onServiceConnected does not bind
			// again; onStop unbinds when either this or serviceBound is true.
			bindRequested = true;
			Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound becomes true only inside cacheConnection.onServiceConnected, which also
		// configures the cache files and starts the first sync.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.broadcastFilter());
		}
		if (audioServiceReceiver == null) {
			// Lists the five actions AudioServiceReceiver handles; the local broadcast manager
			// delivers only broadcasts sent inside this process.
			IntentFilter filter = new IntentFilter ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.STATE_CHANGED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.POSITION_CHANGED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.TRACK_CHANGED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter ("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			// Matches the five results Audio305313_PlaylistManager can broadcast; the action
			// prefix is specific to this playlist, so other playlist screens do not receive them.
			IntentFilter filter = new IntentFilter ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The service is usually not bound yet, so this mostly shows the idle state ("no track",
		// times at 0:00) until onServiceConnected calls it again.
		updatePlayerViews();
	}


	/**
	 * Releases in onStop everything onStart acquired; the expandable playlist is saved first so
	 * later edits and the current index persist through the manager.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Skipped while a save or expand is running; an expand is started with
		// SAVE_AFTER_EXPANDING, so it writes the file itself.
		if (playlistExpandable && !Audio305313_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (syncTask != null) {
			syncTask.cancel(true);
			syncTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// Cleared so setTrackTitle and updatePlayerViews look the views up again on the next
		// start.
		titleView = null;
		seekBar = null;
		// Also clears progressRunning, so a spinner is not restarted for a job that is no longer
		// being watched.
		stopRefreshSpinner();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Runs on every pause, so the list scroll index, player state and current track index in the
	 * activity preferences are always fresh when refreshAdapter reads them back.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		/* Save our listview index and player state */
		savePlaybackState();
		// The flag is set to true only in onRetainCustomNonConfigurationInstance and is cleared on
		// each pause.
		retainingInstance = false;
	}
	
	/**
	 * Only expandable lists are reloaded on return. If the manager reports EXPANDED, a fresh
	 * expand starts; if it reports SAVED, the saved file is loaded with the one-day age limit; any
	 * other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.reset();
		
			/* Have we saved the current playlist? */
			PlaylistStatus playlistStatus = Audio305313_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				/* Do this now. */
				expandPlaylist();

			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// 86,400,000 ms is 24 × 60 × 60 × 1000, one day, the same limit onCreate uses.
				startPlaylistLoad(86400000);
			}
		}
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Writes the keys that onCreate reads back; adding a restored field needs a matching entry on
	 * both sides.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored only when non-null, so on restore getParcelable returns null and no pending fetch
		// is assumed.
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog view only while it is showing; otherwise
		// the key is not written and onCreate restores 0.
		if (showingTrackInfo && trackInfoView != null) {
			View sv = trackInfoView.findViewById(R.id.scrollview);
			if (sv != null) {
				trackInfoScrollY = sv.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressRunning);
		outState.putBoolean("NeedRefreshAction", refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Delegates to the static checker shared by all instances.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio305313_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Reloads ads into the same container onCreate filled.
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadInto(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Sends a LOAD request to the manager service; the reply arrives as a broadcast, not as a
	 * return value.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		/* Launch background load of this list */
		Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.action.LOAD", null, this, Audio305313_PlaylistManager.class);
		// The same file name savePlaylist and expandPlaylist use, so a load reads what they wrote.
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", TRACKLIST_FILENAME);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Starts nothing until setCurrentTime has looked up currentTimeView; the blink runnable then
	 * alternates that view between visible and invisible.
	 */
	private void startBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.start();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Called by the adapter when a row is tapped.
	 */
	@Override
	public void onTrackSelected(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
		if (position < 0) {
			return;
		}

		playTrackAt(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each menu item stores the track position as its item id and the action as its group id;
	 * onContextItemSelected reads both back from the chosen item.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, final int position) {
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
			// Track info is offered only when the row resolves to an item; the other entries
			// depend on the feature flags alone.
			menu.add(MENU_ITEM_GROUP_VIEW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Ringtone needs a phone radio; notification and alarm sounds do not.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MENU_ITEM_GROUP_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (notificationEnabled) {
			menu.add(MENU_ITEM_GROUP_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (alarmEnabled) {
			menu.add(MENU_ITEM_GROUP_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
        if (shareEnabled) {
            menu.add(MENU_ITEM_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
	}

	/**
	 * Dispatches on the group id that onCreateTrackContextMenu or the adapter assigned; the item
	 * id is the track position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		AudioItem audioItem;
		
		int position = item.getItemId();
		// Items built for a track carry a valid index (0 or more) as their id, so an id of -1
		// cannot be one of them and goes to the base class.
		if (position == -1) {
	        return super.onContextItemSelected(item);
	    }
	    switch (item.getGroupId()) {
          // The type passed on (1, 2 or 3) also serves as the permission request code;
          // setRingtoneOrSound and onRequestPermissionsResult translate 3 into 4, the value
          // setRingtoneFromItem and getRingtoneTypeName use for alarms.
          case MENU_ITEM_GROUP_SET_AS_RINGTONE:
            if (ringtoneEnabled) {
				// Without the system-settings permission, the request is stored and resumed from
				// onActivityResult once the user returns from the settings screen.
				if (canWriteSettings()) {
					setRingtoneOrSound(1, position);
				} else {
					requestWriteSettingsPermission(1, position);
				}
            }
	      break;
          case MENU_ITEM_GROUP_SET_AS_NOTIFICATION_SOUND:
            if (notificationEnabled) {
				if (canWriteSettings()) {
					setRingtoneOrSound(2, position);
				} else {
					requestWriteSettingsPermission(2, position);
				}
            }
		  break;
		  case MENU_ITEM_GROUP_SET_AS_ALARM_SOUND:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					setRingtoneOrSound(3, position);
				} else {
					requestWriteSettingsPermission(3, position);
				}
			}
		  break;

		  // Shares the text buildNowPlayingText makes for the chosen track, falling back to the
		  // label for accentColor when that text is empty.
		  case MENU_ITEM_GROUP_SHARE:
              if (shareEnabled) {
                      Intent shareIntent = null;
                      if (playlist != null) {
                              AudioItem sharedItem = playlist.getItem(position);
                              if (sharedItem != null) {
                                      String nowPlayingText = buildNowPlayingText(sharedItem);
                                      if (nowPlayingText.length() == 0) {
                                              nowPlayingText = getString(R.string.listening_to, ActivityLabels.getLabel(this, accentColor));
                                      }
                                      shareIntent = new Intent(Intent.ACTION_SEND);
                                      shareIntent.setType("text/plain");
                                      shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                              } else {
                                      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                              }
                      } else {
                              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                      }
                      if (shareIntent != null) {
                              startActivity(shareIntent);
                      }
              }

		  break;
		  // Asks the cache service to download the track and then fire a pending PLAY intent, so
		  // playback starts once the file is local; only cacheable, non-live items qualify.
		  case MENU_ITEM_GROUP_START_THIS_TRACK:
		  	// Handle downloading independent of cache service availability.
		  	// If missing, cache service will be started.
		  	if (playlist != null) {
		  		audioItem = playlist.getItem(position);
		  		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
					/* We'll ask the AudioService to start this track. */
					int reqCode = IdGenerator.next();

					final Playlist pl = playlist;
					final String title = audioItem.title;
					final Intent playIntent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.audio.action.PLAY", null, this, AudioService.class);
					playIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", position);
					playIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
					if (pl != null) {
						playIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_ID", pl.id);
					}
					playIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_MANAGER_PREFIX", Audio305313_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TITLE", title);
					}
					// Two separate IdGenerator request codes keep the two PendingIntent.getService
					// calls from matching each other, since with flags 0 a matching existing
					// PendingIntent would be returned.
					final Intent loadIntent = Audio305313_PlaylistManager.createLoadIntent(this, Audio305313.TRACKLIST_FILENAME);
					PendingIntent pendingListLoadIntent =
							PendingIntent.getService(this,
									IdGenerator.next(),
									loadIntent,
									0);
					playIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_LOAD_INTENT", pendingListLoadIntent);
					// Carries the full play intent, including the playlist id, manager prefix and
					// wrapped load intent, for the cache service to fire later.
					PendingIntent autoPlayIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
					if (autoPlayIntent != null) {
						// Enqueue download and auto-play of this track
						if (audioCacheService != null) {
							// A bound cache service is called directly; otherwise the same request
							// goes out as a DOWNLOAD intent, so it works before cacheConnection
							// connects.
							audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
						} else {
							// Start and enqueue the download with auto-play.
							intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", true);
							intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
					getEventName();
					getActivityTitleForAnalytics();
		  		}
		  	}
			break;

		  // Same two routes as above, but without auto-play.
		  case MENU_ITEM_GROUP_ENQUEUE_DOWNLOAD:
		  	// Handle enqueuing independent of cache service availability.
		  	// If missing, cache service will be started.
		  	if (playlist != null) {
		  		audioItem = playlist.getItem(position);
		  		if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
		  			if (audioCacheService != null) {
		  				audioCacheService.download(audioItem.uri);
		  			} else {
			  			// Start the service for download without auto-play.
						intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", false);
						startService(intent);
		  			}
		  		}
		  	}
			break;

		  // Needs the bound cache service; there is no intent fallback, so before cacheConnection
		  // connects this does nothing.
		  case MENU_ITEM_GROUP_CANCEL_CACHE:
		  	if (playlist != null && audioCacheService != null) {
		  		audioItem = playlist.getItem(position);
		  		if (audioItem != null) {
		  			audioCacheService.cancelDownload(audioItem.uri);
		  		}
		  	}
			break;

		  // Falls back to a DELETE intent when the cache service is not yet bound.
		  case MENU_ITEM_GROUP_DELETE_CACHED_COPY:
		  	if (playlist != null) {
		  		audioItem = playlist.getItem(position);
		  		if (audioItem != null) {
					if (audioCacheService != null) {
			  			audioCacheService.delete(audioItem.uri);
					} else {
						intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", audioItem.uri);
						startService(intent);
					}
		  		}
		  	}
			break;

		  // onPrepareDialog for DIALOG_GETTING_TRACK_INFO starts the metadata task from
		  // pendingItem, so pendingItem must be set before showDialog.
		  case MENU_ITEM_GROUP_VIEW_TRACK_INFO:
		  	if (playlist != null) {
		  		AudioItem item3 = playlist.getItem(position);
				if (item3 != null) {
					item3.type.isLive();
					pendingItem = item3;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
		  break;
		
	      // Play and resume share one path: playTrackAt sets the index and sends PLAY to the
	      // service.
	      case MENU_ITEM_GROUP_PLAY:
		  case MENU_ITEM_GROUP_RESUME:
		    playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		  break;

			// Acts only when this list is the service's list and the chosen row is its current
			// track; other rows do nothing.
			case MENU_ITEM_GROUP_PAUSE:
				// we only pause here when this playlist is the service's current one
				if (audioService != null && playlist != null && playlist.isSameListAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					// startIndex and play-when-ready are reset before the pause intent goes out,
					// as in the other control paths.
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			break;

			case MENU_ITEM_GROUP_STOP:
				// we only stop here when this playlist is the service's current one
				if (audioService != null && playlist != null && playlist.isSameListAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			break;

		    // For the service's current track, this seeks it to 0 and resets the cached position.
		    // For any other track, it resets only the cached position, and only while the cache
		    // service is bound. Either case redraws the rows.
		    case MENU_ITEM_GROUP_RESTART:
		    	// Stop the service (if it's the current one) and start at the beginning
			    boolean issueNotify = false;
				if (audioService != null && playlist != null) {
					// A different list, or a different row, falls through to the cache-only
					// branch.
					if (playlist.isSameListAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setPosition(playlist.getUri(position), 0);
						}
						issueNotify = true;
					} else if (audioCacheService != null) {
						// Records position 0 for the track's URI in the cache service.
						audioCacheService.setPosition(playlist.getUri(position), 0);
						issueNotify = true;
					}
					if (issueNotify) {
					    RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null) {
					    	adapter.notifyDataSetChanged();
					    }
					}
				}
		    break;

			default:
				return super.onContextItemSelected(item);
		}
	    return true;
	}

	/**
	 * A background of -1 keeps the existing bar colour; the foreground is always passed on, and -1
	 * there means "derive from theme".
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(foregroundColor);
	}

	/**
	 * Resolves activeColor and inactiveColor and tints the control bar with them. Play, pause,
	 * previous, next and the time and title texts get the active colour; shuffle and repeat start
	 * inactive until updateShuffleIndicator and updateRepeatIndicator tint them by mode.
	 */
	private void applyToolbarColors(int foregroundColor) {
		if (foregroundColor == -1) {
			// Derive the foreground color from the toolbar theme
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				foregroundColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = foregroundColor;
			}
		} else {
			activeColor = foregroundColor;
		}
		// Without a toolbar theme, inactive equals active. With one, the theme derives a dimmer
		// variant from the active colour.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}
		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(activeColor);
		}
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setTextColor(activeColor);
		}
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if (timeTotalView != null) {
			timeTotalView.setTextColor(activeColor);
		}
	}

	/**
	 * Drops the share item when sharing is off. The refresh item stays only for expandable lists
	 * (refreshNeeded), and is kept in refreshMenuItem so the spinner helpers can expand and
	 * collapse its action view.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        /* Inflate this activity's menu widgets */
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        // When refreshNeeded is false the refresh item is removed, and refreshMenuItem becomes
        // null, so startRefreshSpinner only defers.
        if (refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                /* Expanding, so show spinner */
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Checks the radio items that match the stored modes each time the menu opens. For example, a
	 * stored ALL_TRACKS checks repeat_mode_all, and any mode without its own case checks
	 * repeat_mode_off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu menu2 = shuffleItem.getSubMenu();
			if (menu2 != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				MenuItem item = menu2.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu menu3 = repeatItem.getSubMenu();
			if (menu3 != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Starts at the "off" item so modes without a case below still check something.
				int id = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
					break;
				}
				MenuItem item = menu3.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Returns true for items marked handled. The shuffle items change the mode but leave handled
	 * false, so they also reach the base class; the repeat items count as handled only when a
	 * playlist exists, otherwise they change nothing and pass on.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
	    case R.id.goto_current_track:
	    	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    	handled = true;
	    	break;
        // The scroll position and player state are saved before a fresh expand replaces the list.
        case R.id.refresh:
            /* Save current state and start a new load/expand cycle */
            savePlaybackState();
            expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
            break;

        // Passes a null toast message, so the menu change is silent, unlike the indicator button.
        case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
        break;

        case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
        break;

        // With no playlist, the repeat items neither change the mode nor count as handled.
        case R.id.repeat_mode_off:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.OFF, null);
			handled = true;
		}
        break;

        case R.id.repeat_mode_single:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			handled = true;
		}
        break;

        case R.id.repeat_mode_all:
		if (playlist != null) {
			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			handled = true;
		}
        break;

		// Prefers the service's now-playing text while it has a prepared track, otherwise the
		// playlist's current item. A remote item's URI is appended, and an empty result falls back
		// to the label for accentColor. For example, "Song A" playing from a remote URI becomes
		// the listening_to text for "Song A", a space, and the URI.
		case R.id.share:
			String nowPlayingText = "";
			if (audioService != null && audioService.isPrepared()) {
				String serviceText = audioService.getNowPlayingText();
				// The "no track" placeholder is not shared as a title.
				if (serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track))) {
					nowPlayingText = getString(R.string.listening_to, serviceText);
				}
				AudioItem currentItem = audioService.getCurrentItem();
				// Only remote items add their URI; local assets have no address worth sharing.
				if (currentItem != null && currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
			} else if (playlist != null) {
				// -1 means the list has no current track, so nothing is built from it.
				if (playlist.getCurrentIndex() != -1) {
					AudioItem currentItem = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentItem);
				}
			}
			if (nowPlayingText.length() == 0) {
				nowPlayingText = getString(R.string.listening_to, ActivityLabels.getLabel(this, accentColor));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
		break;

		case R.id.stop:
			// Stop the service
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;

        default:
        }
        
        if (!handled) {
        	// If we didn't handle the event, pass it on.
	        if (super.onOptionsItemSelected(item)) {
	            return true;
	        }
	        return false;
        }

		return true;
	}
	
	/**
	 * Managed dialogs are created once per id and reused, while onPrepareDialog refreshes their
	 * contents before each show; removeDialog forces a fresh creation next time.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
	    case DIALOG_TRACK_INFO:
	    	// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
	    	// scroll offset.
	    	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
	    	dialog = new android.support.v7.app.AlertDialog.Builder(this)
	    				.setCancelable(true)
	    				.setView(trackInfoView)
	    				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	    			@Override
	    			public void onClick(DialogInterface dialog, int which) {
	    				Audio305313.this.showingTrackInfo = false;
	    			}
	    		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
	    			@Override
	    			public void onCancel(DialogInterface dialog) {
	    				Audio305313.this.showingTrackInfo = false;
	    			}
	    		}).create();
			break;

	    // An indeterminate progress dialog shown while metadata loads; onPrepareDialog starts the
	    // fetch each time it is shown.
	    case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog pDialog = new ProgressDialog(this);
		    pDialog.setMessage(getString(R.string.getting_track_info));
		    pDialog.setIndeterminate(true);
		    pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
		    	@Override
		    	public void onCancel(DialogInterface dialog) {
		    		// Cancelling only has an effect while a task runs; it then drops the pending
		    		// item and removes the dialog so the next request builds a new one.
		    		if (metadataTask != null) {
		    			metadataTask.cancel(true);
		    			metadataTask = null;
		    			pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
		    		}
		    	}
		    });
		    dialog = pDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
      }
      return dialog;
	}

	/**
	 * For the info dialog, this fills the views from the trackInfo fields. For the progress
	 * dialog, it starts the metadata fetch for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Code to handle the track info dialog for dynamic data
		if (id == DIALOG_TRACK_INFO) {
			// Filled only while showingTrackInfo is set; the result handlers set it just before
			// showDialog.
			if (showingTrackInfo && trackInfoView != null) {
				/* Set this dialog's content */
				TextView tv;
				View v1, v2;
				tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					// An empty or missing title shows the "no title" string instead.
					String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title);
					tv.setText(title);
				}
				v1 = trackInfoView.findViewById(R.id.artist_heading);
				v2 = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, trackInfoShoutcast and description each control three views
				// (heading, divider line, text), which are shown together when the field has text
				// and hidden together otherwise.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				v1 = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v1 != null) {
						v1.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);
						// Have to post to execute because trackInfoView isn't rendered yet.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is posted because the dialog's views are not laid out yet,
						// and scrolling before layout would have no content to move.
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v1 != null) {
						v1.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
			}
			
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// The item's kind picks the loader. Live streams use the stream-statistics task; asset
			// files use an asset-descriptor task; other files use a stream tag reader. Every
			// result handler posts its UI work through handler.
			AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLive()) {
                    // hasNewHtml is false for a null URI or one equal to lastBadHtml; such streams
                    // skip the network fetch and go straight to an empty result.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackResultCallback(item));
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
					} else {
						showTrackInfoDialog(item, ItemResult.empty());
					}
				} else {
					pendingItem = item;
					TrackInfoLoadedListener listener = new TrackInfoLoadedListener(item);
					// Non-live items report through TrackInfoLoadedListener, whichever task reads
					// them.
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(listener);
						metadataTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder is prefixed when set: folder "music" and URI
							// "a.mp3" open the asset "music/a.mp3", while a null or empty folder
							// leaves the URI unchanged.
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							AssetFileDescriptor afd = getAssets().openFd(uri);
							assetTask.execute(new AssetFileDescriptor[]{afd});
						} catch (IOException e) {
							e.printStackTrace();
							// Show default track info, since we didn't get any result
							metadataTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new ShowDefaultTrackInfo(item));
							}
						}
					} else {
						// Non-asset, non-live files are read from their URI.
						StreamInfoTask streamTask = new StreamInfoTask(listener);
						metadataTask = streamTask;
						streamTask.execute(new String[]{item.uri});
					}
				}
			} else {
				// With no pending item, only the progress dialog is dismissed.
				if (handler != null) {
					handler.post(new ShowTrackInfoError());
				}
			}
		}
	}


    //////////////////////////
	// AudioServiceReceiver //
	//////////////////////////

	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Keeps the control bar in step with AudioService broadcasts.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another list's playback are dropped, so a different screen's
            // playback does not move this bar.
            if (!isPlayingThisPlaylist()) {
            	// not ready for monitored broadcast messages
            	return;
            }

            if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.STATE");
                intent.getIntExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
                // The state extra must hold the exact name of a PlaybackState constant; valueOf
                // throws for any other string, including null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState) {

          			// Stopped resets the seek bar and time to 0:00, shows play, blinks the time,
          			// and blanks the title unless it already shows the "no track" text.
          			case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						startBlink();
                        // Compared with the placeholder so a stopped state does not clear the "no
                        // track" text itself.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;

          			case Playing:
						updatePlayerViews();
						updatePlayPauseButtons(true);
						startBlink();
                        break;

          			// Paused stops the blinking so the time stays steady, and shows the play
          			// button.
          			case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.stop();
						}
                        break;

          			case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
						updatePlayPauseButtons(true);
						startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                }
                // Every state change redraws the rows so their per-track state marks follow
                // playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored until updatePlayerViews has found the seek bar; the extra is a position
                // in milliseconds, formatted by TimeFormatter for the time text.
                if (seekBar != null) {
					int timeMillis = intent.getIntExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(timeMillis);
					setCurrentTime(TimeFormatter.format(timeMillis));
				}

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the "no track" string. While the service is stopped, a
				// real status is replaced by an empty title, matching what the Stopped case shows.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.TRACK_CHANGED".equals(action)) {
				// do nothing

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.ERROR".equals(action)) {
				// Service errors replace the track title rather than showing a toast.
				String errorMessage = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		/**
		 * Every cache broadcast, whatever its action, starts a fresh sync and redraws the rows at
		 * once; the sync redraws again only if it changed anything.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
			startSync();
			if (recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}


	/////////////////////////////
	// PlaylistManagerReceiver //
	/////////////////////////////

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// && binds tighter than ||, so this is true when the service has no playlist, or
				// when its playlist is the same list as this activity's current one. It is
				// computed before playlist is replaced, so it compares against the old list, and
				// it is only true when audioService is non-null.
				boolean needResume = audioService != null && audioService.getPlaylist() == null ||
					(audioService != null && audioService.getPlaylist() != null &&
							 audioService.getPlaylist().isSameListAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the loaded playlist and load it into the player
                Playlist newlyLoadedPlaylist = Audio305313_PlaylistManager.getCurrentPlaylist();
                if (newlyLoadedPlaylist != null) {
                    // The loaded list takes the modes from preferences, not the modes saved in the
                    // file.
                    playlist = newlyLoadedPlaylist;
                    playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
                    refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// We need to do this so that edits to playlist are persisted
					savePlaylist();

					// Safe to dereference audioService here because needResume is true only when
					// it is non-null.
					if (needResume) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updatePlayerViews();

					// A paused service keeps the time display steady instead of blinking.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.stop();
						}
					}
                }
            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as for a loaded list, except there is no savePlaylist call (the
				// expand request asked the manager to save) and the refresh spinner is stopped.
				boolean needResume = audioService != null && audioService.getPlaylist() == null ||
						(audioService != null && audioService.getPlaylist() != null &&
								 audioService.getPlaylist().isSameListAs(playlist));
				// Get existing repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the expanded playlist and load it into the player
				Playlist newlyExpandedPlaylist = Audio305313_PlaylistManager.getCurrentPlaylist();
				if (newlyExpandedPlaylist != null) {
					playlist = newlyExpandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyPlaylistToService(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (needResume) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// Stop refresh progress
				stopRefreshSpinner();

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
               // No saved playlist could be loaded, so run an expand.
               expandPlaylist();

            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.broadcast.ERROR".equals(action)) {
            	// Only ERROR_EXPANDING needs handling, because only an expand shows the spinner;
            	// loading and saving errors are ignored.
            	String statusString = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.STATUS");
            	if (statusString != null) {
                	// The status extra must be an exact PlaylistStatus constant name; valueOf
                	// throws otherwise.
                	PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
		                case ERROR_LOADING:
		                case ERROR_SAVING:
		                	break;
		                case ERROR_EXPANDING:
							// Stop refresh progress. This will enable user to exit the activity.
							stopRefreshSpinner();
		                    break;
		                default:
		                	break;
					}
            	}
            }
		}
	}

	/** Hands a newly loaded playlist to the audio service, carrying over the service's current track. */
	private void applyPlaylistToService(Playlist newPlaylist) {
		// Both callers assign the new list to playlist before calling, so the matches check
		// compares the service's list with newPlaylist itself. When they differ and belong to the
		// same list, the service's current track is carried over by index.
		if (audioService != null && newPlaylist != null) {
			Playlist playerPlaylist = audioService.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.sync();
				// A service list that already matches is handed over without realigning the index.
				if (!playerPlaylist.matches(playlist)) {
					if (!playerPlaylist.isSameListAs(newPlaylist)) {
						// A service playing some other list keeps it, and the new list is not
						// handed over.
						return;
					}
					// Check index match
					int idx = playerPlaylist.getCurrentIndex();
					// The service list's own index is trusted only if it points at the service's
					// current item. Otherwise the new list is searched by item, then by URI. For
					// example, an index of -1 with a current item whose URI sits at row 3 of the
					// new list becomes 3. An index still -1 fails isValidIndex and leaves the new
					// list's index as it is.
					if (idx == -1 || !AudioItem.sameTrack(playerPlaylist.getItem(idx), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							idx = newPlaylist.indexOf(currentItem);
							if (idx == -1) {
								idx = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							idx = -1;
						}
					}
					if (newPlaylist.isValidIndex(idx)) {
						newPlaylist.setCurrentIndex(idx);
					}
				}
				// The service's playback state is copied so the rows draw the right state marks.
				newPlaylist.playerState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}


	/////////////////////////////
	// SetRingtoneReceiver //
	/////////////////////////////

	public class SetRingtoneReceiver extends BroadcastReceiver {

		/**
		 * Shows a toast for the outcome of a SetRingtoneService request.
		 */
		@Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // A missing type extra defaults to 1 (ringtone); getRingtoneTypeName throws for
                // any value other than 1, 2 or 4.
                showToast(getString(R.string.sound_set, getRingtoneTypeName(intent.getIntExtra(
                        "com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_TYPE", 1))));
            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR_MESSAGE"));
            }
		}
	}


	////////////////////////
	// Toolbar & Controls //
	////////////////////////

	@Override
	public void onClick(View v) {
		// Dispatches control-bar clicks on the view id. Play and pause go to the service; previous
		// and next go to the service only while it holds this list; shuffle and repeat only change
		// modes.
		Intent intent;
		
		if (v == null) {
			return;
		}

		int id = v.getId();
		if (id == R.id.play) {
			// Play hands this list to the service and asks for its current index; with no
			// playlist, it asks for index 0.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = 0;
				if (playlist != null) {
					trackIndex = 
							playlist.getCurrentIndex();
				}
				intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// If the service holds another list, only this list's cursor moves and the rows
			// redraw; nothing starts playing.
			if (isPlayingThisPlaylist()) {
				// Send PLAY_PREVIOUS request to service
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Step back to the previous track in this playlist
				playlist.previous();
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }
			} else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				// Send PLAY_NEXT request to service
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				// Step to the next item in this playlist
				playlist.next(Playlist.AdvanceMode.MANUAL);
			    RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }
			} else {
			    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
	    	Playlist.ShuffleMode newShuffleMode;
	    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    	// Toggles between the two shuffle modes, each with its own toast.
	    	if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
	    		newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
	        	setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_on));
	    	} else {
	    		newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    		setShuffleMode(newShuffleMode, getString(R.string.audio_shuffle_is_off));
	    	}
		} else if (id == R.id.indicator_repeat) {
			Playlist.RepeatMode newRepeatMode;
        	Playlist.RepeatMode repeatMode = getRepeatMode();
        	// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
        	switch (repeatMode) {
		        case OFF :
		        	newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
		        	setRepeatMode(newRepeatMode, getString(R.string.repeating_current_song));
		        	break;
		        case ONE_TRACK:
		        	newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
		        	setRepeatMode(newRepeatMode, getString(R.string.repeating_all_songs));
		        	break;
		        case ALL_TRACKS:
		        	newRepeatMode = Playlist.RepeatMode.OFF;
		        	setRepeatMode(newRepeatMode, getString(R.string.repeat_is_off));
		        	break;
			}
		}
	}


	/////////////////////
	// Private methods //
	/////////////////////

	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
		// Applies the mode to this activity's list and to the service's list, updates the
		// indicator, persists the mode name under PREF_PLAYLIST_MODE, and shows the optional
		// toast.
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			// Ensure we select a new sequence when returning to shuffle mode
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist pl = null;
		if (audioService != null) {
			pl = audioService.getPlaylist();
		}
		// When the service holds the same list object, the shuffle above already gives it the same
		// order, so hasSameOrder skips a second reshuffle; a different object is reshuffled only
		// if its order differs.
		if (pl != null) {
			pl.shuffleMode = shuffleMode;
			// Ensure we select a new sequence when returning to shuffle mode
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist == null || !pl.hasSameOrder(playlist)) {
					pl.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		// commit writes synchronously, so the next getShuffleMode already sees the new value.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the inactive tint, and SHUFFLE keeps the current icon
	 * in the active tint.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		int tintColor = inactiveColor;
		ImageButton iv = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (iv != null) {
			// A null mode would throw here, since switching on an enum dereferences it.
			switch (shuffleMode) {
				case SEQUENTIAL:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					break;

				case SHUFFLE:
					tintColor = activeColor;
					break;
				default :
					// Default to sequential mode (i.e. shuffle off)
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The service receives the mode through its setter, while this list's field is set directly;
	 * the mode name persists under PREF_REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}		
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * OFF shows the plain repeat icon inactive, ONE_TRACK shows the repeat-one icon active, and
	 * ALL_TRACKS shows the plain repeat icon active; the final setColorFilter decides the visible
	 * tint.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		int tintColor = inactiveColor;
		ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
		if (iv != null) {
			switch (repeatMode) {
		        case OFF:
		        	iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					break;

				case ONE_TRACK:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					tintColor = activeColor;
					break;
	        	case ALL_TRACKS:
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					tintColor = activeColor;
					break;
				default:
					// Default to OFF
					iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			iv.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A named preferences file, mode 0 (private), that holds the shuffle and repeat modes; the
	 * list index lives in the separate per-activity file from getPreferences.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREF_FILE_NAME, 0);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Before API 23 (M), the write-settings permission has no runtime grant, so it counts as held.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	/**
	 * Type and position are kept in fields because they must survive until onActivityResult.
	 * Cancel, the negative button and any other button reset both to -1, while OK opens the system
	 * write-settings screen for this package.
	 */
	private void requestWriteSettingsPermission(final int ringtoneType, final int position) {
        permissionRequestType = ringtoneType;
        permissionRequestValue = position;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int btnId) {
                      // Both dialog buttons share this listener, so the button id tells them
                      // apart.
                      switch (btnId) {
                          case DialogInterface.BUTTON_NEGATIVE:
							  permissionRequestType = -1;
							  permissionRequestValue = -1;
                        	  break;
                          case DialogInterface.BUTTON_POSITIVE:
							  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							  intent.setData(Uri.parse("package:com.calvavia.tufuli.nissa.gambus.sabyanapps"));
							  startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);

                              // Leave the request type set until we get a result
                        	  break;
                          default:
							  permissionRequestType = -1;
							  permissionRequestValue = -1;
                        	  break;
                      }
                  }
                },
                new DialogInterface.OnCancelListener() {
                	@Override
                	public void onCancel(DialogInterface dialog) {
		                permissionRequestType = -1;
		                permissionRequestValue = -1;
                	}
                });
	}

	/**
	 * Passes one listener to both buttons; callers switch on the button id.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Needs the external-storage write permission before handing the track to SetRingtoneService.
	 * Without it, the request code is the type itself (1, 2 or 3), so onRequestPermissionsResult
	 * knows what to resume. With it, type 3 maps to the alarm value 4.
	 */
	private void setRingtoneOrSound(final int ringtoneType, final int position) {
        permissionRequestType = ringtoneType;
        permissionRequestValue = position;

		// When a rationale is due, the system request is sent only after the user presses OK in
		// the explanation dialog.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
	                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

				showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                        	@Override
                        	public void onClick(DialogInterface dialog, int btnId) {
                        		switch (btnId) {
                        			case DialogInterface.BUTTON_NEGATIVE:
		                        		permissionRequestType = -1;
		                        		permissionRequestValue = -1;
                        				break;
                        			case DialogInterface.BUTTON_POSITIVE:
                        				ActivityCompat.requestPermissions(Audio305313.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestType);
                        				// Leave the request type set until we get a result
                        				break;
                        			default:
		                        		permissionRequestType = -1;
		                        		permissionRequestValue = -1;
                        				break;
                        		}
                        	}
                        },
                        new DialogInterface.OnCancelListener() {
                        	@Override
                        	public void onCancel(DialogInterface dialog) {
                        		permissionRequestType = -1;
                        		permissionRequestValue = -1;
                        	}
                        });

	        } else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
				// Leave the request type set until we get a result
			}
		} else {
			// Menu types 1 and 2 pass through unchanged; type 3 becomes 4.
			switch (ringtoneType) {
				case 1:
					this.setRingtoneFromItem(position, 1);
					break;
				case 2:
					this.setRingtoneFromItem(position, 2);
					break;
				case 3:
					this.setRingtoneFromItem(position, 4);
					break;
			}
			/* Clear deferred request settings */
			permissionRequestType = -1;
			permissionRequestValue = -1;
		}
	}

	/**
	 * Request codes 1 to 3 are the types setRingtoneOrSound used; the position comes from the
	 * field stored before the request. An empty grant array means the request was cancelled.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1:
			    // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	this.setRingtoneFromItem(permissionRequestValue, 1);
				}
				break;
			
			case 2:
			    // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	this.setRingtoneFromItem(permissionRequestValue, 2);
				}
				break;
			
			case 3:
			    // If request is cancelled, the result arrays are empty.
		        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
		        	this.setRingtoneFromItem(permissionRequestValue, 4);
				}
				break;			
			
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Whether setting succeeds or fails, this is the end. Reset deferred settings
		permissionRequestType = -1;
		// Reset for every request code, granted or not, so a stale position is never reused.
		permissionRequestValue = -1;
	}
	
	/**
	 * On return from the write-settings screen, the permission is checked again and the stored
	 * request is retried, which may then chain into the storage permission request; all results
	 * still reach the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == WRITE_SETTINGS_REQUEST_CODE) {
			if (canWriteSettings()) {
				// Both fields must still hold a request; a -1 in either means the request was
				// abandoned.
				if (permissionRequestType != -1 && permissionRequestValue != -1) {
					setRingtoneOrSound(permissionRequestType, permissionRequestValue);
				}
			} else {
				permissionRequestType = -1;
				permissionRequestValue = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 1, 2 and 4 are the values android.media.RingtoneManager uses for TYPE_RINGTONE,
	 * TYPE_NOTIFICATION and TYPE_ALARM; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
		case 1:
			resId = R.string.ringtone;
			break;
		case 2:
			resId = R.string.notification_sound;
		    break;
		case 4:
			resId = R.string.alarm_sound;
		    break;
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * Checks, in order, that external storage is mounted, that the position resolves to an item,
	 * that the item is not live, and, for ringtones, that the device has telephony. It then starts
	 * SetRingtoneService, whose reply comes back to SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(int position, int ringtoneType) {
		String externalStorageState = Environment.getExternalStorageState();
		// Each failure shows a toast naming the sound type, so the type must be 1, 2 or 4 here.
		if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem item = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
			if (item != null) {
				// A live stream has no file to install as a sound.
				if (item.type.isLive()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}
				// Notification and alarm sounds are allowed without a phone radio; only type 1 is
				// refused.
				if (!hasTelephony() && ringtoneType == 1) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

				} else {
		        	// The service receives the item, the playlist folder for resolving asset
		        	// paths, and the type.
		        	Intent service = new Intent(this, SetRingtoneService.class);
		        	service.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.AUDIO_ITEM", item);
		        	service.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
	        	    service.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				    startService(service);
				}
			} else {
			    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
		    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Like setCurrentTime and setTrackTitle, this looks up its view only while the field is null,
	 * and does nothing when the layout has no such view.
	 */
	private void setTotalTime(String timeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeString);
		}
	}

	private void setCurrentTime(String timeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}
	
	/**
	 * statusText is updated even when the view is missing, so the saved and restored title is
	 * always the last one requested.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
	 * it; null or empty messages are ignored.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
	    	if (toast == null) {
	    		toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible. Pause shows only when the caller reports playback
	 * and the service holds this list; for example, true with another list playing still shows
	 * play.
	 */
	private void updatePlayPauseButtons(boolean showForCurrentTrack) {
		boolean isPlaying = showForCurrentTrack && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The seek bar is looked up on every call, and without one nothing else updates. Without a
	 * service holding this list, the bar shows the idle state; otherwise it shows the service's
	 * duration, position and title.
	 */
	private void updatePlayerViews() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// The idle state: disabled seek bar, both times at 0:00, the "no track" title, and a
		// blinking time view.
		if (audioService == null || !isPlayingThisPlaylist()) {
			// Disable the seek bar when no track is playing
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			startBlink();
		    RecyclerView.Adapter adapter = recyclerView.getAdapter();
		    if (adapter != null) {
		    	adapter.notifyDataSetChanged();
		    }
		    
		} else {
			// Enable the seek bar when tracks are playing
			seekBar.setEnabled(true);

			// The seek bar range is the duration in milliseconds, the same unit the position
			// broadcasts use.
			if (audioService.isPrepared()) {
				seekBar.setMax(audioService.getDuration());
				// Only override statusText while service has a track
				if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					// The service title replaces the status only when the view is not yet looked
					// up, the status is empty, or it still shows the placeholder, so newer
					// broadcast text is not overwritten.
					setTrackTitle(audioService.getNowPlayingText());
				}
				String timeText;
				int position;
				position = audioService.getPosition();
				// -1 marks an unknown position or duration, and both show as 0:00.
				if (position != -1) {
					seekBar.setProgress(position);
					timeText = TimeFormatter.format(position);
				} else {
					seekBar.setProgress(0);
					timeText = "0:00";
				}
				setCurrentTime(timeText);
				
				int duration = audioService.getDuration();
				if (duration != -1) {
					timeText = TimeFormatter.format(duration);
				} else {
					timeText = "0:00";
				}
				setTotalTime(timeText);

				// Starts the one-second ticker that keeps the bar moving between POSITION_CHANGED
				// broadcasts.
				if (audioService.isPlaying()) {
					// Update the seek bar
					seekBar.postDelayed(progressTicker, 1000);
				}
			} else {
				seekBar.setProgress(0);
			}
			
			// Connect updater to services
			seekBar.setOnSeekBarChangeListener(
					new SeekBar.OnSeekBarChangeListener() {
					// Only user drags seek the service; changes made in code (fromTouch false) are
					// ignored.
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
						// While the service holds another list, dragging moves only the displayed
						// time.
						if (fromTouch && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
					@Override
					public void onStartTrackingTouch(SeekBar sb) {
					}
					@Override
					public void onStopTrackingTouch(SeekBar sb) {
					}
				}	
			);
			
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Reschedules itself every 1000 ms while the service is playing, and stops when playback stops
	 * or when the service or seek bar is gone (onStop clears seekBar).
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			// Guards against running after onStop cleared seekBar.
			if (audioService == null || seekBar == null) {
				/* Nothing to update */
				return;
			}

			String timeText;
			int position = audioService.getPosition();
			if (position != -1) {
				seekBar.setProgress(position);
				timeText = TimeFormatter.format(position);
			} else {
				seekBar.setProgress(position);
				timeText = "0:00";
			}
			setCurrentTime(timeText);
			
			// If the track is playing, update slider position every second
			if (audioService.isPlaying()) {
				// Update the seek bar
				seekBar.postDelayed(progressTicker, 1000);
			}
		}
	};

	/** Builds the now playing string by concatenating the item's title with its
	 * album, artist and year if they are available.  If there is no title, it
	 * instead defaults to the item's URI.
	 * 
	 * @return The now playing string.
	 */
	private String buildNowPlayingText(AudioItem currentItem) {
    	// Stays empty for a null item, which still yields the listening_to text wrapped around an
    	// empty string.
    	String nowPlayingText = "";
    	if (currentItem != null) {
    		String title = currentItem.title;
    		if (title != null && title.length() > 0) {
				String album = currentItem.album;
				String artist = currentItem.artist;
				String year = currentItem.year;

				final boolean haveAlbum = (album != null && album.length() > 0);
				final boolean haveArtist = (artist != null && artist.length() > 0);
				final boolean haveYear = (year != null && year.length() > 0);

				// Appends whichever of album, artist and year exist in parentheses; for example,
				// title "Song", album "LP", no artist and year "1999" give "Song (LP, 1999)".
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", " + artist;
						}
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", " + year;
						}
					} else if (haveYear) {
						title += year;
					}
					title += ")";
				}
				nowPlayingText = title;
				// Remote items add a space and their URI after the title.
				if (currentItem.isRemote()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += currentItem.uri;
				}
    		} else {
    			// Without a title, only the URI is used, and album, artist and year are not shown.
    			String uri = currentItem.uri;
    			if (uri != null && uri.length() > 0) {
    				nowPlayingText = currentItem.uri;
    			}
    		}
    	}
		// The result is always wrapped in the listening_to string, even when the text is empty.
		return getString(R.string.listening_to, nowPlayingText);
	}
	
	
    /////////////////////////////////
    // Track Info Dialog Task
    /////////////////////////////////

    volatile String lastBadHtml;
 	/**
 	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
 	 */
 	private boolean retainingInstance;
    /**
     * True while the track info dialog is up; set by the result handlers, cleared by OK or cancel,
     * and saved with the instance state.
     */
    boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the dialog's scroll view; reset to 0 whenever new information is
	 * shown, and restored only across recreation.
	 */
	int trackInfoScrollY;
	private View trackInfoView;
	private int rotation = -1;

	/**
	 * The dialog's contents, filled by the result handlers and saved across recreation; an empty
	 * or null field hides its section.
	 */
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	/**
	 * The item whose information is being fetched; set before the progress dialog is shown, and
	 * cleared when a result arrives or the fetch is cancelled.
	 */
	AudioItem pendingItem;
	/**
	 * -1 in either field means no deferred ringtone request; otherwise they hold the type and the
	 * track position until a permission result arrives.
	 */
	private int permissionRequestType = -1;
	private int permissionRequestValue = -1;
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Non-null only while a fetch runs; the cancel listener and onDestroy cancel it through this
	 * field.
	 */
	TrackInfoTask metadataTask;

	/**
	 * False for a null URL and for the URL stored in lastBadHtml; any other URL counts as new.
	 */
	private boolean hasNewHtml(String newUrl) {
		return newUrl != null && !newUrl.equals(lastBadHtml);
	}

	/**
	 * Clears the two fields that mark a fetch in progress.
	 */
	void finishTrackInfoRequest() {
		metadataTask = null;
		pendingItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the fetch state on the calling thread, then posts the dialog update to handler, which
	 * belongs to the main thread, so task callbacks from any thread can use it.
	 */
	void showTrackInfoDialog(final AudioItem item, final ItemResult result) {
		metadataTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(
				new Runnable() {
					@Override
		            public void run() {
			            removeDialog(DIALOG_GETTING_TRACK_INFO);
			            String trackStr;
			            String shoutStr;
						// The result is compared by reference with ItemResult.empty(); anything
						// else is treated as real statistics.
						if (result != null && result != ItemResult.empty()) {
							String sep = System.getProperty("line.separator");
				            // With a song title, the track shows the item title, a blank line and
				            // the song title, using the platform line separator.
				            trackStr = (result.getSongTitle().length() > 0) ?
				            		item.title + sep + sep + result.getSongTitle() :
				            		item.title;
				        	// A non-zero status reads as online, followed by current and unique,
				        	// peak and maximum listener counts and the bitrate, one per line.
				        	shoutStr = 
				        			((result.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep +
				        			getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + sep +
				        			getString(R.string.metadata_peak_listeners, result.peakListeners) + sep +
				        			getString(R.string.metadata_max_listeners, result.maxListeners) + sep +
				        			getString(R.string.metadata_bitrate, result.bitrate);
				            
						}  else {
				            trackStr = item.title;
				            shoutStr = "";
					 	}

						Audio305313.this.trackInfoTitle = trackStr;
		            	Audio305313.this.trackInfoShoutcast = shoutStr;
		            	Audio305313.this.trackInfoArtist = "";
		            	Audio305313.this.trackInfoAlbum = "";
		            	Audio305313.this.trackInfoYear = "";
		            	Audio305313.this.trackInfoDescription = item.description;
		            	Audio305313.this.trackInfoScrollY = 0;
		            	Audio305313.this.showingTrackInfo = true;
		            	showDialog(DIALOG_TRACK_INFO);
                        Audio305313.this.hasNewHtml(item.uri);
					}
				}
			);
		}
	}

	/**
	 * Holds the item so the stream-statistics result can be shown with the playlist entry's title
	 * and description.
	 */
	class TrackResultCallback implements Callbacks.CallbackListener {
	    AudioItem item;

		public TrackResultCallback(AudioItem item) {
			this.item = item;
		}

		@Override
		public void onResult(final ItemResult result) {
			showTrackInfoDialog(item, result);
		}
	}

	/**
	 * Holds the item so the loaded tags can be shown with its description, or replaced by its own
	 * fields when no tags were read.
	 */
	class TrackInfoLoadedListener implements TrackInfoListener {
		private AudioItem item;

		TrackInfoLoadedListener(AudioItem item) {
			this.item = item;
		}

		/**
		 * Clears the fetch state at once, then posts the UI work because the task may report from
		 * a background thread.
		 */
		@Override
		public void onTrackInfo(final TrackInfo info) {
			metadataTask = null;
			pendingItem = null;
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						// Prefer the loaded tags, fall back to the playlist entry
						TrackInfo source = (info != null) ? info : item;
						// AudioItem is assignable to TrackInfo, so a null info falls back to the
						// playlist entry's own fields.
						Audio305313.this.trackInfoTitle = source.title;
						Audio305313.this.trackInfoShoutcast = "";
						Audio305313.this.trackInfoArtist = source.artist;
						Audio305313.this.trackInfoAlbum = source.album;
						Audio305313.this.trackInfoYear = source.year;
						Audio305313.this.trackInfoDescription = item.description;
						Audio305313.this.trackInfoScrollY = 0;
						Audio305313.this.showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
					}
				});
			}
		}
	}


	///////////////////////////////
	// ShowDefaultTrackInfo
	///////////////////////////////

	class ShowDefaultTrackInfo implements Runnable {
        AudioItem item;

		ShowDefaultTrackInfo(AudioItem item) {
            this.item = item;
		}

        /**
         * Shows the playlist entry's own fields when the file's metadata could not be read.
         */
        @Override
		public void run() {
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			Audio305313.this.trackInfoTitle = item.title;
            Audio305313.this.trackInfoShoutcast = "";
            Audio305313.this.trackInfoArtist = item.artist;
            Audio305313.this.trackInfoAlbum = item.album;
            Audio305313.this.trackInfoYear = item.year;
            Audio305313.this.trackInfoDescription = item.description;
			Audio305313.this.trackInfoScrollY = 0;
			Audio305313.this.showingTrackInfo = true;
			Audio305313.this.showDialog(DIALOG_TRACK_INFO);
		}
	}

	///////////////////////////////
	// ShowTrackInfoError
	///////////////////////////////

	class ShowTrackInfoError implements Runnable {

        ShowTrackInfoError() {
		}

        /**
         * Only dismisses the progress dialog; no info dialog follows.
         */
        @Override
		public void run() {
			Audio305313.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
		}
	}

	/** Brings the cache marks of the list up to date off the main thread; a running sync is replaced. */
	private void startSync() {
		// A running sync is cancelled and replaced, because an AsyncTask can run only once and
		// only the latest pass should redraw.
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		// The task reads the activity's fields through this reference from its background thread.
		syncTask = new PlaylistSyncTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	/**
	 * For each track with a cache entry: an entry on external storage is unpinned when its file is
	 * missing; a DOWNLOADED entry is pinned when its file exists and reset to NONE when it does
	 * not; a QUEUED entry is downloaded again when downloads can resume; a PLAYING or STREAMING
	 * entry that is not the current track becomes STOPPED. The current track then gets PLAYING,
	 * STREAMING or PAUSED. Without an audio service, only the file checks run.
	 */
	final class PlaylistSyncTask extends AsyncTask {
		Audio305313 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			// Set whenever a cache entry changes, so onPostExecute redraws only when needed.
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean cacheEnabled = CachePolicy.isStorageWritable();
				boolean autoQueueEnabled = CachePolicy.canResumeDownloads();
				if (activity.audioService != null) {
					boolean isPlayingThisPlaylist = activity.playlist.isSameListAs(activity.audioService.getPlaylist());
					// When the service holds another list, an empty item stands in, so no row
					// counts as current.
					AudioItem currentItem = (isPlayingThisPlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					// The loop also stops as soon as the task is cancelled.
					for (int x = 0, max = activity.playlist.size(); x < max
                                                                && !this.isCancelled(); ++x) {
						AudioItem item = activity.playlist.getItem(x);
						if (item != null) {
							String uri = item.uri;
	                	    boolean isCurrentItem = item.isSameTrack(currentItem);
					        if (activity.audioCacheService.hasCacheItem(uri)) {
					        	CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
					    	    // A file counts as cached only if storage is writable, the entry
					    	    // names a file, and that file exists, so unwritable storage treats
					    	    // every file as missing.
					    	    if (cacheItem.onExternalStorage) {
					            	boolean isFileCached = cacheEnabled &&
					            	                       activity.audioCacheService != null &&
					            	                       cacheItem.fileName != null &&
					            	                       cacheItem.fileName.length() > 0 &&
					            	                       new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
					    	    	if (!isFileCached) {
							        	activity.audioCacheService.setPinned(uri, false);
							        	changed = true;
					    	    	}
					    	    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
					            	// A DOWNLOADED entry is pinned when its file exists and reset
					            	// to NONE when it does not; both outcomes count as a change.
					            	boolean isFileCached = cacheEnabled &&
		            	                       activity.audioCacheService != null &&
		            	                       cacheItem.fileName != null &&
		            	                       cacheItem.fileName.length() > 0 &&
		            	                       new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
					        		if (isFileCached) {
							        	activity.audioCacheService.setPinned(uri, true);
					        		} else {
							        	activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
					        		}
					        		changed = true;
					        	}
					        	
					    	    CacheItem.CacheState cacheState = cacheItem.state;
					            // QUEUED entries are downloaded again only when CachePolicy allows
					            // downloads to resume, and only for cacheable, non-live items.
					            if (autoQueueEnabled && cacheState == CacheItem.CacheState.QUEUED) {
					            	if (item.isCacheable() && !item.type.isLive()) {
						        		activity.audioCacheService.download(item.uri);
					            	}
					    	    } else if (cacheState == CacheItem.CacheState.PLAYING ||
					    			        cacheState == CacheItem.CacheState.STREAMING) {
					    	    	// If not playing this item, change state to STOPPED.
					    	    	if (!isPlayingThisPlaylist || !isCurrentItem) {
					        			// A track that is no longer current cannot still be
					        			// playing, so its mark is cleared.
					        			activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
						        		changed = true;
					    	    	}
					    	    }
					    	}
					    	// Runs whether or not the track has a cache entry, so the current
					    	// track always gets a playback mark.
					    	if (isPlayingThisPlaylist && isCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
					    	}
						}
					}
				} else {
					// Without an audio service, playback marks are left alone and only the file
					// checks run.
					for (int x = 0, max = activity.playlist.size(); x < max
                                                                && !this.isCancelled(); ++x) {
						AudioItem item = activity.playlist.getItem(x);
						if (item != null) {
							String uri = item.uri;
					        if (activity.audioCacheService.hasCacheItem(uri)) {
					        	CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
					    	    if (cacheItem.onExternalStorage) {
					            	boolean isFileCached = cacheEnabled &&
					            	                       activity.audioCacheService != null &&
					            	                       cacheItem.fileName != null &&
					            	                       cacheItem.fileName.length() > 0 &&
					            	                       new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
			            	        // An entry on external storage whose file is present needs no
			            	        // change.
			            	        if(isFileCached) { 
					            	continue;
			            	        }
			            	        activity.audioCacheService.setPinned(uri, false);
			            	        changed = true;

					    	    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
			            	        boolean isFileCached = cacheEnabled &&
			            	                       activity.audioCacheService != null &&
			            	                       cacheItem.fileName != null &&
			            	                       cacheItem.fileName.length() > 0 &&
			            	                       new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
		            	        	if (isFileCached) {
			            	        	activity.audioCacheService.setPinned(uri, true);
		            	        	} else {
					        			activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
		            	        	}
		            	        	changed = true;
					        	}
					        }
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService cacheService = activity.audioCacheService;
				}
			}
			return changed;
		}

		/**
		 * Runs on the main thread, so touching the adapter here is allowed.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled pass is ignored, since its replacement will redraw.
			if (!this.isCancelled() && changed && activity.recyclerView != null) {
			    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
			    if (adapter != null) {
			    	adapter.notifyDataSetChanged();
			    }
			}
		}
	}


	////////////////////////////////////////////////
	// Audio Service, Playlist Manager & Controls //
	////////////////////////////////////////////////

	private boolean bindRequested = false;
	/**
	 * Its adapter is a PlaylistAdapter that shows this activity's playlist; the click and menu
	 * callbacks come back to this activity.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
    /**
     * The list on screen. The manager receivers replace it, and onServiceConnected swaps in the
     * service's instance when both are the same list.
     */
    private Playlist playlist;
	private Audio305313.PlaylistSyncTask syncTask;
    private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
    /**
     * True only for expandable lists; keeps the refresh menu item in place.
     */
    private boolean refreshNeeded;
	/**
	 * A spinner request that is waiting for the refresh menu item to exist.
	 */
	private boolean progressRunning;
	/**
	 * Null when the menu is not built or the list is not expandable.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Decides whether the list is saved in onStop and reloaded in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * Looked up again by updatePlayerViews and cleared in onStop; the position receiver and the
	 * ticker skip their work while it is null.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
    private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The default tint used until applyToolbarColors resolves a colour from the theme or the
	 * toolbar swatch.
	 */
	private int activeColor = 0xDFFFFFFF;
	/**
	 * Fields initialise in textual order, so this starts with the same value as activeColor.
	 */
	private int inactiveColor = activeColor;
	private int toolbarColor;
	private String statusText;
	/**
	 * -1 means unset; onCreate replaces it with the ActivityLabels default.
	 */
	int accentColor = -1;
	/**
	 * Created lazily by showToast and reused for every message.
	 */
	private Toast toast = null;
	/**
	 * Created with the activity on the main thread, so runnables posted from task callbacks run on
	 * the UI thread.
	 */
	private final Handler handler = new Handler();

	// UI state
	private AudioService audioService;
	/**
	 * True between onServiceConnected and onStop or onServiceDisconnected; audioService itself is
	 * cleared only in onDestroy.
	 */
	private boolean serviceBound = false;
	/**
	 * The track index from the launching intent; values of 0 or more are played once and then
	 * reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Requests auto-play of track 0 when true; refreshAdapter and onServiceConnected clear it.
	 */
	private boolean autoPlayPending;

	/**
	 * Expands the refresh item's action view when it exists; otherwise sets progressRunning so
	 * onCreateOptionsMenu starts it later.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressRunning = false;
		} else {
			progressRunning = true;  // deferred until the menu item exists
		}
	}

	/**
	 * Collapses the view if present and always clears the deferred request.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressRunning = false;
	}

	/**
	 * Builds a list with the same path and modes as the static build and hands it to the manager
	 * before sending EXPAND. PLAYLIST_EXPANDED then delivers the result through
	 * getCurrentPlaylist, and SAVE_AFTER_EXPANDING makes the manager save it.
	 */
	private void expandPlaylist() {
		// Launch background refresh of this list
    	Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio305313_PlaylistManager.class);

		// Create common expander parameters
		Playlist.PlaylistExpander expanderSpec = new Playlist.PlaylistExpander(this);
		expanderSpec.path = "Audio305313/playlist_784881_688754_305313";
		expanderSpec.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expanderSpec.shuffleMode = getShuffleMode();
		expanderSpec.repeatMode = getRepeatMode();
		expanderSpec.ownerClassName = this.getClass().getName();
		// Built before the expand runs so the manager has a list with this activity's path, modes
		// and owner class.
		Playlist newPlaylist = expanderSpec.build();

		// Store it for retrieval by receiver
		Audio305313_PlaylistManager.setCurrentPlaylist(newPlaylist);
		// Launch expander for this playlist, using resource IDs
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio305313_track_files);
		// Resource ids, not strings, are passed, so the manager reads the track arrays itself.
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio305313_track_titles);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio305313_track_descriptions);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio305313_track_types);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", TRACKLIST_FILENAME);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// The spinner starts after the request is sent; the expanded or error broadcast stops it.
		startService(intent);
		
		// Start refresh spinner to keep user updated
		startRefreshSpinner();
	}

	/**
	 * Creates the adapter once and later only swaps its list. It restores the list scroll index
	 * saved by savePlaybackState (default 0), then handles auto-play if the service is already
	 * bound.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

	    // The adapter is built with this activity as its context, selection listener and menu
	    // creator.
	    if (recyclerView.getAdapter() == null) {
	    	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio305313));
		} else {
		    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		    if (adapter != null) {
			    adapter.setPlaylist(playlist);
	    	}
	    }
	    // Use activity's preferences since this is per activity state for restoring the list index
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    if (prefs != null) {
	    	// Read from the per-activity preferences file, where savePlaybackState writes it.
	    	int listIndex = prefs.getInt(PREF_KEY_LISTVIEW_INDEX, 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(listIndex);
			}
		}
	    if (playlist != null && audioService != null) {
		    // An explicit track plays only when the service is stopped, or paused on another list;
		    // for example, a service paused on this same list keeps its position. The request is
		    // then consumed either way.
		    if (autoPlayTrack >= 0) {
				boolean needsResume = playlist.isSameListAs(audioService.getPlaylist());
			    if (audioService.isStopped() ||
			    		(audioService.isPaused() && !needsResume)) {
			    	playTrackAt(autoPlayTrack);
			    }
		    	autoPlayTrack = -1;
		    } else if (autoPlayPending) {
				// Same rule as above, for the first track.
				boolean needsResume = playlist.isSameListAs(audioService.getPlaylist());
			    if (audioService.isStopped() ||
			    		(audioService.isPaused() && !needsResume)) {
			    	playTrackAt(0);
			    }
			}
			// Cleared once both list and service exist, whether or not anything played.
			autoPlayPending = false;
	    }
	}

	/**
	 * Hands this list to the manager, then sends SAVE, so the manager writes this list to
	 * TRACKLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.action.SAVE", null, Audio305313.this, Audio305313_PlaylistManager.class);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", TRACKLIST_FILENAME);
		// Must come before startService, since the manager saves its current list.
		Audio305313_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Sets the list's current index, hands the list to the service, and sends PLAY for the
	 * position. The item is taken from the adapter, so without an adapter or a bound service
	 * nothing is sent.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		Intent intent;
		// Casts without a check; the adapter must be the PlaylistAdapter that refreshAdapter
		// installs.
		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(position) : null;
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);
			intent = 
					new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", position);
			startService(intent);
			// Forces setTrackTitle to look the view up again.
			titleView = null;
			// When not yet bound, the play intent itself is used to bind, and onServiceConnected
			// refreshes the views; otherwise they refresh now.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerViews();
			}
		}
	}

	/**
	 * True whenever the service holds this list, even while paused or stopped; it does not test
	 * whether audio is playing.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameListAs(audioService.getPlaylist());
	}

	/**
	 * Reads the stored mode name, defaulting to SEQUENTIAL when none is stored.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws if the stored text is not a constant name.
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		// Reached only when getPrefs returns null, because otherwise valueOf returns a constant or
		// throws; the playlist, then the service, then SEQUENTIAL serve as fallbacks.
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;

			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();

			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Same pattern as getShuffleMode: the stored name with OFF as default, and the same fallback
	 * chain only when preferences are null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;

			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();

			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Writes the first fully visible row, plus the list's player state and current index, to the
	 * per-activity preferences.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int prefsListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1), for example for an empty list, is stored as 0.
			if (prefsListIndex == RecyclerView.NO_POSITION) {
				prefsListIndex = 0;
			}
	
			// Use activity's preferences since this is per activity state for restoring the list index
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_KEY_LISTVIEW_INDEX, prefsListIndex);
					if (playlist != null) {
						// The state is stored by enum name.
						editor.putString(PREF_KEY_PLAYER_STATE, playlist.playerState.name());
						editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Binding callback for AudioService. It shows the service state, shares a playlist with the
	 * service, then runs any pending auto-play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder holds the service through serviceRef; get() may return null, and the
			// checks below allow for that.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			updatePlayerViews();
			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.stop();
				}
			}
			// If this is the same playlist as the service's, grab its other parameters too
			if (playlist != null && audioService != null) {
				Playlist pl = audioService.getPlaylist();
				// A service with another non-empty list keeps it; this activity then shows its own
				// list without taking over playback.
				if (pl != null && pl.size() != 0) {
					// On the same list, the service's instance is adopted so the screen shows its
					// current index and order.
					if (playlist.isSameListAs(pl)) {
						playlist = pl;
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
					    if (adapter != null) {
						    PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
						    playlistAdapter.setPlaylist(pl);
					    }
					}
				} else {
					// A service with no list, or an empty one, is given this activity's list.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				}
				// Auto-play a specific track if this was selected
			    if (autoPlayTrack >= 0) {
					// A deep-link track wins over the generic auto-play; both flags are cleared
					// after either runs.
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
			    	autoPlayPending = false;
			    	
			    // If this playlist is to be auto-played, request its auto-play now.
			    } else if (autoPlayPending) {
				    playTrackAt(0);
			    	autoPlayPending = false;
			    }
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag is cleared; audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * Binding callback for AudioCacheService; the cache files must be set before the first sync
	 * reads cache entries.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;
			// The shared map file and this list's own table file are both given before startSync.
			audioCacheService.setSharedCacheFile(CACHE_MAP_FILE);
			audioCacheService.setCacheFile(TABLE_SAVE_FILENAME);
			// Reconciles the cache marks as soon as the service is available.
			startSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			pendingService = null;
		}
	};

	/**
	 * The runnable toggles the time view on each tick; the tick timing lives in BlinkTimer.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Runs in UI thread
			if (Audio305313.this.currentTimeView != null) {
				if (blinkVisible) {
					Audio305313.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Audio305313.this.currentTimeView.setVisibility(View.INVISIBLE);					
				}
				// Flip the visibility mode for next callback
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Starts false, so the first tick makes the view visible.
	 */
	private boolean blinkVisible = false;


	////////////////////////////////////////////////////////
	// Constants, Context Menu & Other Bits
	////////////////////////////////////////////////////////

	private boolean ringtoneEnabled = true;
	/**
	 * These flags gate the menu entries, and each is checked both when the menu is built and when
	 * an item is chosen.
	 */
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
	
	/**
	 * The file the manager loads from, saves to, and writes after an expand.
	 */
	private static final String TRACKLIST_FILENAME = "Audio305313_playlist.json";
	/**
	 * This list's own cache table, passed to setCacheFile.
	 */
	private static final String TABLE_SAVE_FILENAME = "Audio305313_cache.dat";

	/**
	 * Passed to setSharedCacheFile; the name carries no playlist prefix.
	 */
	private static final String CACHE_MAP_FILE = "audio_cache.dat";

	/**
	 * Names the preferences file that holds the shuffle and repeat modes.
	 */
	private static final String PREF_FILE_NAME = "com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioActivity";
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These keys live in the per-activity file from getPreferences, not in PREF_FILE_NAME.
	 */
	private static final String PREF_KEY_LISTVIEW_INDEX = "listIndex";
	private static final String PREF_KEY_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	private CacheServiceRef pendingService;

    /* Context menu groups */
    protected static final int MENU_ITEM_GROUP_SET_AS_RINGTONE = 1;
    /**
     * The group ids of the context menu, which onContextItemSelected switches on; the first three
     * values equal the ringtone types passed to setRingtoneOrSound.
     */
    protected static final int MENU_ITEM_GROUP_SET_AS_NOTIFICATION_SOUND = 2;
    protected static final int MENU_ITEM_GROUP_SET_AS_ALARM_SOUND = 3;
    protected static final int MENU_ITEM_GROUP_SHARE = 4;
    protected static final int MENU_ITEM_GROUP_VIEW_TRACK_INFO = 6;
    protected static final int MENU_ITEM_GROUP_START_THIS_TRACK = 11;
    protected static final int MENU_ITEM_GROUP_ENQUEUE_DOWNLOAD = 12;
    protected static final int MENU_ITEM_GROUP_CANCEL_CACHE = 13;
    protected static final int MENU_ITEM_GROUP_PLAY = 14;
    protected static final int MENU_ITEM_GROUP_RESUME = 15;
    protected static final int MENU_ITEM_GROUP_PAUSE = 16;
    protected static final int MENU_ITEM_GROUP_STOP = 17;
    protected static final int MENU_ITEM_GROUP_RESTART = 18;
    protected static final int MENU_ITEM_GROUP_DELETE_CACHED_COPY = 19;

	/**
	 * Managed dialog ids for onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Matched in onActivityResult after the write-settings screen returns.
	 */
	private static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * A device whose phone type is PHONE_TYPE_NONE, such as a tablet without a radio, reports no
     * telephony.
     */
    private boolean hasTelephony() {
          final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
          // A missing TelephonyManager counts as having telephony.
          boolean hasTelephony = (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
          return hasTelephony;
    }
}
