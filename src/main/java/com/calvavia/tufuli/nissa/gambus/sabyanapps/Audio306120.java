/*
 * Runs a screen that lists an audio playlist and drives playback, caching and ringtone setting
 * through separate services. In onStart it binds to AudioService and AudioCacheService and
 * registers four local broadcast receivers, and onStop undoes all of it, so service references and
 * receivers are live only between those two calls. The playlist is built from resource arrays or
 * handed back by Audio306120_PlaylistManager, which loads, expands and saves it in the background
 * and reports through broadcasts, while the list object itself passes through that manager's
 * static current playlist. Control clicks, row selections and context-menu picks become intents to
 * AudioService, and its state broadcasts update the seek bar, timers, buttons and row marks.
 * Shuffle and repeat choices persist in shared preferences and are copied onto both the local and
 * the service's playlist.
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
import android.media.RingtoneManager;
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

/**
 * The activity keeps its own playlist field and compares it with the service's list through
 * isSameListAs; most control and receiver logic acts only when the two are the same list, so a
 * list started elsewhere is left alone. The nested receivers and CacheSyncTask are inner classes
 * that read the activity's fields directly rather than taking them as parameters.
 */
public class Audio306120 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackMenuCreator {
	/**
	 * Reacts to every broadcast matched by AudioCacheService.broadcastFilter() by starting a new
	 * cache sync and redrawing the list at once; the sync redraws again later only if it changed a
	 * cache mark.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			startCacheSync();
			if (recyclerView.getAdapter() != null) {
				recyclerView.getAdapter().notifyDataSetChanged();
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Broadcasts are dropped unless the service holds the same list as this screen, so
			// playback of another playlist never moves this screen's seek bar, title or buttons.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.STATE_CHANGED".equals(action)) {
				final String stateName = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.STATE");
				intent.getIntExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlaybackState constant; Enum.valueOf throws
				// IllegalArgumentException for any other string and NullPointerException when the
				// extra is missing.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					// A new track is starting, so the position display is reset to zero and the
					// pause button shown before any position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Paused starts the blinking of the current time; the other handled states
					// stop it through stopBlink, which also leaves the time visible.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkController != null) {
							blinkController.start();
						}
						break;

					// updateControls reads duration and position from the service and, while
					// playing, posts progressUpdater, so the bar moves without waiting for
					// position broadcasts.
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;

					case Stopped:
						// onStop sets seekBar to null, so a Stopped broadcast after a restart
						// looks the view up again before resetting it.
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						// The title is blanked only when it shows a track; the no_track text stays
						// as it is.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					default:
						break;
				}

				// Rows show per-track play state, so the whole list is redrawn after any state
				// change.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position is in the same units as the bar's maximum, which updateControls
					// sets from getDuration, and is formatted the same way for the time text.
					final int position = intent.getIntExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string; a non-empty text is still
				// replaced by an empty title when the service is stopped and the title currently
				// shows a track, matching what the Stopped case leaves.
				if ((text == null) || (text.length() == 0)) {
					text = getString(R.string.no_track);
				} else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.ERROR".equals(action)) {
				// Error messages replace the track title; a broadcast without a message changes
				// nothing.
				final String message = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Continues the work started by loadPlaylist, expandPlaylist and savePlaylist once
	 * Audio306120_PlaylistManager reports back. The loaded or expanded list is read from the
	 * manager's static current playlist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old playlist: the new list goes to the service only if the service
				// had none or was holding this screen's list.
				final boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameListAs(playlist));
				// Modes are read from preferences before the swap and written onto the new list,
				// so values stored in the saved file never override the user's current choice.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loaded_playlist = Audio306120_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					// A list that arrived by loading is written back through the manager here; the
					// expanded branch skips this because expandPlaylist already asks the manager
					// to save after expanding.
					savePlaylist();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					updateControls();
					if (audioService != null) {
						if (isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
							if (blinkController != null) {
								blinkController.start();
							}
						}
					}
				}

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays; the
				// PLAYLIST_EXPANDED broadcast finishes the job.
				expandPlaylist();

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				final boolean handToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameListAs(playlist));
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist loaded_playlist = Audio306120_PlaylistManager.getCurrentPlaylist();
				if (loaded_playlist != null) {
					playlist = loaded_playlist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					setupLoadedPlaylist(playlist);
					refreshPlaylistView();
					updateModeIndicators();
					if (handToService) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner stops even when the manager has no current playlist, so a finished
				// expansion cannot leave it running.
				stopRefreshAnimation();

			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusText = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must name a PlaylistStatus constant or valueOf throws. Only
					// an expansion error needs handling here, because only expansion starts the
					// spinner.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}

		// Carries the service's current track over to the loaded playlist and hands it to the service.
		private void setupLoadedPlaylist(final Playlist loadedPlaylist) {
			// Callers have already assigned loadedPlaylist to the playlist field, so the matches
			// test below compares the service's playlist with the loaded one.
			if ((audioService != null) && (loadedPlaylist != null)) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.sync();
					// When the service's list does not match this screen's, the service's current
					// track is carried over to the loaded list, but only if both hold the same
					// tracks; a different list in the service is left untouched and nothing is
					// handed over.
					if (!servicePlaylist.matches(playlist)) {
						if (!servicePlaylist.isSameListAs(loadedPlaylist)) {
							return;
						}
						// The service's own index is kept when it points at the item the service
						// reports as current. Otherwise that item is searched in the loaded list
						// by identity, then by uri, and -1 results when the service has no current
						// item.
						int index = servicePlaylist.getCurrentIndex();
						if ((index == -1) || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							final AudioItem currentItem = audioService.getCurrentItem();
							if (currentItem != null) {
								index = loadedPlaylist.indexOf(currentItem);
								if (index == -1) {
									index = loadedPlaylist.indexOfUri(currentItem.uri);
								}
							} else {
								index = -1;
							}
						}
						// An index of -1 or out of range leaves the loaded list's own current
						// index unchanged.
						if (loadedPlaylist.isValidIndex(index)) {
							loadedPlaylist.setCurrentIndex(index);
						}
					}
					// The loaded list takes the service's playback state so rows and saved state
					// match what the service is doing.
					loadedPlaylist.playerState = audioService.getState();
				}
				// Also reached when the service has no playlist at all, which gives it the loaded
				// list.
				audioService.setPlaylist(loadedPlaylist);
				audioService.startIndex = 0;
			}
		}
	}

	/**
	 * Turns SetRingtoneService results into toasts. The type extra defaults to 1,
	 * RingtoneManager.TYPE_RINGTONE, and getRingtoneTypeName throws for any value other than the
	 * ringtone, notification and alarm types.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
				showToast(getString(R.string.sound_set, getRingtoneTypeName(intent.getIntExtra(
						"com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_TYPE", 1))));
			} else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR".equals(action)) {
				showToast(intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR_MESSAGE"));
			}
		}
	}

	/** Brings the cache marks of the list up to date off the main thread; a running sync is replaced. */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			// cancel(true) may interrupt the old sync; it also checks isCancelled between items,
			// and AsyncTask then calls onCancelled instead of onPostExecute, so only the newest
			// sync redraws the list.
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// The activity reference is set before execute because doInBackground reads the playlist
		// and both services through it.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * Reconciles each track's cache record with the files on disk and with the service's playback,
	 * on a background thread that reads the activity's fields without locking. It returns Boolean
	 * true when any record was changed, which decides whether onPostExecute redraws.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio306120 activity;

		@Override
		protected final Object doInBackground(final Object[] params) {
			boolean something_changed = false;
			final Playlist playlist = activity.playlist;
			if (playlist != null) {
				final AudioCacheService cacheService = activity.cacheService;
				if (cacheService != null) {
					// Both policies are read once per run, so a change of storage state during the
					// loop is seen only by the next sync.
					final boolean cachingEnabled = CachePolicy.isStorageWritable();
					final boolean autoDownload = CachePolicy.canResumeDownloads();
					final AudioService audioService = activity.audioService;
					if (audioService != null) {
						// When the service holds another list, currentItem is AudioItem.empty(),
						// so itemIsCurrent is false for every row and any PLAYING or STREAMING
						// mark on a cached row is reset below.
						final boolean playlists_intersect = activity.playlist.isSameListAs(audioService.getPlaylist());
						final AudioItem currentItem = playlists_intersect ? audioService.getCurrentItem() : AudioItem.empty();
						final int n = activity.playlist.size();
						for (int i = 0; i < n; i++) {
							// Checked for each item so a sync replaced by startCacheSync stops
							// early.
							if (isCancelled()) {
								break;
							}
							final AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								final String uri = item.uri;
								final boolean itemIsCurrent = item.isSameTrack(currentItem);
								if (cacheService.hasCacheItem(uri)) { // Handle status changes only for items that are already in cache.
									final CacheItem cacheItem = cacheService.getCacheItem(uri);
									// A record for a file on external storage is unpinned when
									// caching is off, the file name is empty, or the file no
									// longer exists.
									if (cacheItem.onExternalStorage) {
										if (!cachingEnabled || (cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) || !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
											cacheService.setPinned(uri, false);
											something_changed = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cachingEnabled && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
											cacheService.setPinned(uri, true);
										} else {
											cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										something_changed = true;
									}

									final CacheItem.CacheState cacheItemStatus = cacheItem.state;
									// Queued tracks are restarted only when downloads may resume;
									// live streams and uncacheable tracks stay queued.
									if (autoDownload && (cacheItemStatus == CacheItem.CacheState.QUEUED)) {
										if (item.isCacheable() && !item.type.isLive()) {
											cacheService.download(item.uri);
										}

									} else if ((cacheItemStatus == CacheItem.CacheState.PLAYING) || (cacheItemStatus == CacheItem.CacheState.STREAMING)) {
										if (!playlists_intersect || !itemIsCurrent) {
											cacheService.setState(uri, CacheItem.CacheState.STOPPED);
											something_changed = true;
										}
									}
								}

								// This runs outside the hasCacheItem test, so the service's
								// current track gets a PLAYING, STREAMING or PAUSED mark even
								// before it has a cache record. A service that is neither playing
								// nor paused sets nothing here.
								if (playlists_intersect && itemIsCurrent) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											cacheService.setState(uri, CacheItem.CacheState.STREAMING);
										} else {
											cacheService.setState(uri, CacheItem.CacheState.PLAYING);
										}
										something_changed = true;
									} else if (audioService.isPaused()) {
										cacheService.setState(uri, CacheItem.CacheState.PAUSED);
										something_changed = true;
									}
								}
							}
						}

					} else {
						// Without a bound audio service only the file checks run; playback marks
						// are left as they are.
						final int n = activity.playlist.size();
						for (int i = 0; i < n; i++) {
							if (isCancelled()) {
								break;
							}
							final AudioItem item = activity.playlist.getItem(i);
							if (item != null) {
								final String uri = item.uri;
								if (cacheService.hasCacheItem(uri)) { // Handle status changes only for items that are already in cache.
									final CacheItem cacheItem = cacheService.getCacheItem(uri);
									if (cacheItem.onExternalStorage) {
										if (!cachingEnabled || (cacheService == null) || (cacheItem.fileName == null) || (cacheItem.fileName.length() == 0) || !new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
											cacheService.setPinned(uri, false);
											something_changed = true;
										}
									} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (cachingEnabled && (cacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) && new File(cacheService.getFilePath(cacheItem.fileName)).exists()) {
											cacheService.setPinned(uri, true);
										} else {
											cacheService.setState(uri, CacheItem.CacheState.NONE);
										}
										something_changed = true;
									}
								}
							}
						}
					}
				}
			}
			// The boolean is boxed into a Boolean, which onPostExecute casts back.
			return something_changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			// The list is redrawn only when the sync changed a record and was not cancelled.
			if (!isCancelled() && changed && (activity.recyclerView != null)) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean active = true;
	/**
	 * Static, so this checker lives as long as the process and is shared by every instance of this
	 * screen.
	 */
	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	private int controlsColor;
	/**
	 * -1 means no label colour chosen yet; onCreate replaces it with ActivityLabels.getDefault,
	 * and the share texts pass it to ActivityLabels.getLabel.
	 */
	int themeColor = -1;
	/**
	 * Last title passed to setTrackTitle. It is saved with the instance state and compared with
	 * the no_track string to tell whether a track title is showing.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True only from onServiceConnected until onStop or a disconnect; serviceBinding covers the
	 * time between bindService and the connection.
	 */
	private boolean serviceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheSyncTask;
	private AudioCacheServiceReceiver cacheReceiver;

	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the track info dialog shows. They are filled by setTrackInfo
	 * or by the tag callback in onPrepareDialog, read when dialog 2 is prepared, and saved and
	 * restored with the instance state so the dialog survives recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched; it is non-null only while a fetch is pending and is
	 * parcelled into the saved state so a restored screen can repeat it.
	 */
	AudioItem gettingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose metadata request came back empty; it is written from the
	 * result callback and read in onPrepareDialog, which skips a second request for the same uri.
	 */
	volatile String lastBadHtml;

	/**
	 * True when the track list needs expanding by Audio306120_PlaylistManager; onStop saves and
	 * onRestart reloads or re-expands only in that case.
	 */
	private boolean playlistIsExpandable;
	/**
	 * Asks for track 0 to play once both the service and the list are ready; onServiceConnected
	 * and refreshPlaylistView clear it after acting.
	 */
	private boolean autoPlayPending;
	/**
	 * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared in
	 * onPause.
	 */
	private boolean configChanging;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshItem;
	/**
	 * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
	 * can start it; it is saved across recreation.
	 */
	private boolean refreshSpinning;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the list is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is open; restored in onCreate, where it also makes the
	 * maximum age passed to loadPlaylist 0.
	 */
	boolean showingTrackInfo;

	/**
	 * This screen's list. It may be replaced by a loaded or expanded list, or by the service's own
	 * object in onServiceConnected, after which changes to one are changes to the other.
	 */
	private Playlist playlist;

	/**
	 * Lower-cases the literal, so the name is always "audio_event".
	 */
	private final static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio306120_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// resultCode is not consulted; whether write access was granted is read back through
		// canWriteSettings. When it now holds, the stored request code and track index continue
		// into the storage permission step, otherwise the pending request is dropped.
		if (requestCode == 50) { // WRITE_SETTINGS permission request
			if (canWriteSettings()) {
				if ((permissionRequestCode != -1) && (permissionTrackIndex != -1)) {
					checkStoragePermissionAndSet(permissionRequestCode, permissionTrackIndex);
				}
			} else {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}

		// super still runs for every request code so other results reach the base activity.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Each control is matched by view id and returns after its action; a view with any other id
	 * does nothing.
	 */
	@Override
	public void onClick(final View view) {
		if (view == null) {
			return;
		}

		final int viewId = view.getId();
		if (viewId == R.id.play) {
			if (audioService != null) {
				// The service gets this screen's list before the play intent, so pressing play
				// switches the service to this list, starting at its current index, or 0 when
				// there is no list.
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				// The intent targets the bound service's own class, so the command goes to the
				// running service through startService.
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
				getActivityTitleForAnalytics();
			}
			return;
		}

		if (viewId == R.id.pause) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (viewId == R.id.stop) {
			if (audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (viewId == R.id.prev) {
			// While the service holds this list it moves to the previous track itself; otherwise
			// only this list's current index moves and the rows are redrawn, with nothing played.
			if (isPlaylistPlaying()) {
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (viewId == R.id.next) {
			if (isPlaylistPlaying()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.next(Playlist.AdvanceMode.MANUAL);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return;
		}

		if (viewId == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE, reading the current mode from preferences.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			return;
		}

		if (viewId == R.id.indicator_repeat) {
			final Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}
			return;
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// Context menu items carry the track position as their item id and the action as their
		// group id, as added in onCreateTrackContextMenu; -1 means no track.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}

		final int group = item.getGroupId();
		switch (group) {
			case 1: // Ringtone
				// Setting a sound needs two grants in turn: write access to system settings, then
				// external storage permission. The group number, 1, 2 or 3, travels along as the
				// permission request code and is mapped to a RingtoneManager type at the end.
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(1, trackIndex);
					} else {
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				return true;

			case 2: // Notification Sound
				if (notificationEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				return true;

			case 3: // Alarm Sound
				if (alarmEnabled) {
					if (canWriteSettings()) {
						checkStoragePermissionAndSet(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				return true;

			case 4: // Share
				if (shareEnabled) {
					// Shares a plain text line naming the track; when nothing is built no activity
					// starts, the case falls through to break and the method still returns true.
					Intent sendIntent = null;
					int stringId;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null) {
							String byeText = getListeningText(audioItem);
							if (byeText.length() == 0) {
								byeText = getString(R.string.listening_to, ActivityLabels.getLabel(this, themeColor));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, byeText);
						} else {
							stringId = R.string.error_could_not_get_selected_item;
							Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
						}
					} else {
						stringId = R.string.error_no_playlist;
						Toast.makeText(this, stringId, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;

			case 6: // Track info
				if (playlist != null) {
					final AudioItem item_to_play = playlist.getItem(trackIndex);
					if (item_to_play != null) {
						item_to_play.type.isLive();
						// Only the item is stored here; showDialog(3) leads to onPrepareDialog,
						// which starts the fetch.
						gettingTrackInfoItem = item_to_play;
						showDialog(3); // Wait while we get track info.
					}
				}
				return true;

			case 11: // Queue
				if (playlist != null) {
					final AudioItem item_to_play = playlist.getItem(trackIndex);
					if ((item_to_play != null) && item_to_play.isCacheable() && !item_to_play.type.isLive()) {
						// Each PendingIntent gets a fresh request code from IdGenerator;
						// PendingIntent.getService returns an existing one when request code and
						// intent match, and extras do not count in that match, so a shared code
						// could reuse an older track's play intent.
						final int requestCode = IdGenerator.next();
						final Playlist _playlist = playlist;
						final String TITLE = item_to_play.title;
						// This PLAY intent is not run now: it is wrapped in a PendingIntent and
						// handed over with the download, and the fallback intent below marks it as
						// the AUTOPLAY intent. The playlist id, the manager's action prefix and a
						// pending LOAD intent for the saved file ride along as extras.
						final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.audio.action.PLAY", null, this, AudioService.class);
						intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
						if (_playlist != null) {
							intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_ID", _playlist.id);
						}
						intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_MANAGER_PREFIX", Audio306120_PlaylistManager.getActionPrefix());
						if ((TITLE != null) && !TITLE.isEmpty()) {
							intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TITLE", TITLE);
						}
						final Intent playlistLoadIntent = Audio306120_PlaylistManager.createLoadIntent(this, "Audio306120_playlist.json");
						intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
						final PendingIntent streamPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
						if (streamPendingIntent != null) {
							// With the cache service bound the download is requested directly;
							// otherwise an explicit DOWNLOAD intent starts the service with the
							// same uri and pending intent.
							if (cacheService != null) {
								cacheService.download(item_to_play.uri, false, true, streamPendingIntent);
							} else {
								final Intent download_intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								download_intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", item_to_play.uri);
								download_intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", true);
								download_intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY_INTENT", streamPendingIntent);
								startService(download_intent);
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

			case 12: // Download
				if (playlist != null) {
					final AudioItem item_to_play = playlist.getItem(trackIndex);
					// Live streams and uncacheable tracks are skipped; the switch still ends in
					// returning true.
					if ((item_to_play != null) && item_to_play.isCacheable() && !item_to_play.type.isLive()) {
						if (cacheService != null) {
							cacheService.download(item_to_play.uri);
						} else {
							final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", item_to_play.uri);
							intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", false);
							startService(intent);
						}
						return true;
					}
				}
				break;

			case 13: // Cancel download
				// Cancelling needs the bound cache service; there is no intent path for it here.
				if ((playlist != null) && (cacheService != null)) {
					final AudioItem item_to_cancel = playlist.getItem(trackIndex);
					if (item_to_cancel != null) {
						cacheService.cancelDownload(item_to_cancel.uri);
						return true;
					}
				}
				break;

			case 14:
			case 15: // Play (Selected item).
				playTrack(trackIndex);
				getEventName();
				getActivityTitleForAnalytics();
				return true;

			case 16: // Pause (Selected item).
				// Acts only when the service holds this list and the chosen row is its current
				// track, so pausing another row does nothing.
				if ((audioService != null) && (playlist != null) && playlist.isSameListAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 17: // Stop (Selected item).
				if ((audioService != null) && (playlist != null) && playlist.isSameListAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
					return true;
				}
				break;

			case 18: // Prioritize (Place in front of download queue)
				boolean found_action = false;
				if ((audioService != null) && (playlist != null)) {
					// For the service's current track, playback is held at the start first, then
					// its download gets priority 0, which the case label describes as the front of
					// the queue; any other track only gets the priority.
					if (playlist.isSameListAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							final String uri = playlist.getUri(trackIndex);
							cacheService.setPriority(uri, 0);
						}
						found_action = true;
					} else if (cacheService != null) {
						final String uri = playlist.getUri(trackIndex);
						cacheService.setPriority(uri, 0);
						found_action = true;
					}
					if (found_action) {
						// The redraw is what makes the changed priority show; the method returns
						// true whichever way the adapter check goes.
						final RecyclerView recycler = recyclerView;
						final RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;

			case 19: // Delete.
				if (playlist != null) {
					final AudioItem item_to_delete = playlist.getItem(trackIndex);
					if (item_to_delete != null) {
						// Deletes the cached copy through the bound service, or through an
						// explicit DELETE intent when it is not bound.
						if (cacheService != null) {
							cacheService.delete(item_to_delete.uri);
						} else {
							final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", item_to_delete.uri);
							startService(intent);
						}
						return true;
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every case that breaks out of the switch reports the item as handled, even when nothing
		// was done.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// LocalBroadcastManager delivers only inside this process, and every receiver registered
		// in onStart uses it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio306120_activity_title);

		// Inflate viewstub for optional bottom controls.
		final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		// The controls live in the stub's layout, so the button lookups below run only after
		// inflation; if inflation yields no view the stub is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated root has in its own layout rather than one taken from
			// the stub.
			stub.setInflatedId(View.NO_ID);
			final View view = stub.inflate();
			if (view == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		final ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		final ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setOnClickListener(this);
		}

		final ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setOnClickListener(this);
		}

		// Every later use of recyclerView assumes this layout holds R.id.recycler; setHasFixedSize
		// tells the view that adapter changes do not change its own size.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1) {
			themeColor = ActivityLabels.getDefault(this);
		}

		// init becomes true when track info is being restored, which changes the maximum age for
		// loading the saved playlist below.
		boolean init = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			init |= showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			init |= (gettingTrackInfoItem != null);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// The restored title is shown at once, before the service connects and
				// updateControls may change it.
				setTrackTitle(statusText);
			}
			// The saved spinner state goes back into refreshSpinning so onCreateOptionsMenu can
			// restart the spinner once the refresh item exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 means no track was requested. A value of 0 or more is played once the service
			// connects or the playlist view refreshes, and not again when the screen is restored.
			autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// There are three ways to start. If the manager is neither loading nor expanding and the
		// tracks need expanding, a saved file is loaded and its LOADED or NOT_LOADED broadcast
		// continues the work. If the tracks need no expanding, the playlist is built here from the
		// resource arrays. If the manager is still loading or expanding, only the flags are
		// restored and its broadcast continues the work.
		if (!Audio306120_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio306120_track_types, R.array.Audio306120_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				final long max_age = ((!showingTrackInfo && !init)) ? 86400000L : 0L; // Accept a saved playlist up to one day old unless track info is being restored.
				loadPlaylist(max_age);
			} else {
				// Tracks that need no expanding are built straight from the four resource arrays,
				// and the list view is filled at once without a manager round trip.
				final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio306120/playlist_784881_688754_306120";
				final Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
					R.array.Audio306120_track_files,
					R.array.Audio306120_track_titles,
					R.array.Audio306120_track_descriptions,
					R.array.Audio306120_track_types
				);
				resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.ownerClassName = getClass().getName();
				playlist = resourceExpander.build();
				refreshPlaylistView();
			}

		} else {
			// On a fresh start the flags are computed here; after recreation they come from the
			// bundle read above.
			if (savedInstanceState == null) {
				playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio306120_track_types, R.array.Audio306120_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if (Audio306120_PlaylistManager.isExpanding(this)) {
				// An expansion still running from before gets its spinner back.
				startRefreshAnimation();
			}
		}

		// Volume keys on this screen adjust the music stream rather than the ringer.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// lastRotation is recorded from the default display at creation.
			lastRotation = display.getRotation();
		}

		// -1 takes the colours from the toolbar theme; onToolbarSwatchReady calls it again with a
		// palette colour.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Dialog 2 shows track info and dialog 3 waits for it; other ids go to the base activity.
		Dialog dialog = null;
		switch (id) {
			case 2:
				// The inflated view is kept in trackInfoView because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int which) {
							// Closing the dialog either way clears showingTrackInfo, so it is not
							// saved as open.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
				break;

			case 3: // Waiting for track info
				final ProgressDialog progress_dialog = new ProgressDialog(this);
				progress_dialog.setMessage(getString(R.string.getting_track_info));
				progress_dialog.setIndeterminate(true);
				progress_dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// Cancelling stops the fetch and clears the item; removeDialog drops the
						// cached dialog so the next request creates a fresh one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							gettingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progress_dialog;
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// When share is enabled it is forced into the toolbar with its icon; otherwise it is
		// removed from the inflated menu.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable lists. refreshItem is how
		// startRefreshAnimation and stopRefreshAnimation reach it, and a spin requested earlier is
		// started now.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdLoader.loadInto(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is cancelled and the pending item cleared, and audioService is set
		// to null so nothing uses it after destruction.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfoItem = null;
		audioService = null;
		if (blinkController != null) {
			blinkController.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		final int item_id = item.getItemId();
		switch (item_id) {
			case R.id.share:
				String byeText = "";
				// With a prepared service the text names the now-playing title and, when the item
				// reports hasTitle, its uri; otherwise it describes this list's current track.
				// Example: title "Song" gives the listening_to string formatted with "Song", then
				// a space and the uri.
				if (audioService != null && audioService.isPrepared()) {
					final String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						byeText = getString(R.string.listening_to, title);
					}
					final AudioItem item_to_play = audioService.getCurrentItem();
					if ((item_to_play != null) && item_to_play.hasTitle()) {
						if (byeText.length() > 0) {
							byeText += " ";
						}
						byeText += item_to_play.uri;
					}

				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					byeText = getListeningText(playlist.getCurrentItem());
				}
				// With nothing to name, the text falls back to the screen's label.
				if (byeText.length() == 0) {
					byeText = getString(R.string.listening_to, ActivityLabels.getLabel(this, themeColor));
				}
				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, byeText);
				startActivity(sendIntent);
				handled = true;
				break;

			case R.id.shuffle_mode_off:
				// The shuffle submenu items leave handled false, so the item is also passed to the
				// superclass.
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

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

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.refresh:
				// The scroll position and current track are saved before re-expanding, so
				// refreshPlaylistView can scroll back.
				savePlaybackState();
				expandPlaylist();
				handled = true;
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.stop:
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
		}

		if (!handled) {
			return super.onOptionsItemSelected(item) ? true : false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState(); // Save list position and playback state.
		// Cleared here; onRetainCustomNonConfigurationInstance sets it only during a configuration
		// change.
		configChanging = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		// Runs on every showDialog call, after onCreateDialog the first time, so the content is
		// refreshed each time the dialog opens.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: // Track info
				// Nothing is filled unless the dialog is meant to be open and its view exists.
				if (!showingTrackInfo || (trackInfoView == null)) {
					return;
				}

				TextView tv;
				tv = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
				}

				// Each of the five optional sections follows the same rule: heading, divider line
				// and text are shown together when the text is non-empty and all hidden otherwise.
				boolean something_visible;
				View heading, line;
				something_visible = (trackInfoArtist != null) && (trackInfoArtist.length() > 0);
				heading = trackInfoView.findViewById(R.id.artist_heading);
				line = trackInfoView.findViewById(R.id.artist_line);
				tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (something_visible) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoArtist);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				something_visible = (trackInfoAlbum != null) && (trackInfoAlbum.length() > 0);
				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				tv = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (something_visible) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoAlbum);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				something_visible = (trackInfoYear != null) && (trackInfoYear.length() > 0);
				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				tv = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (something_visible) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoYear);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				something_visible = (trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0);
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (something_visible) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoShoutcast);
						tv.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}

				something_visible = (trackInfoDescription != null) && (trackInfoDescription.length() > 0);
				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				tv = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (something_visible) {
					if (heading != null) heading.setVisibility(View.VISIBLE);
					if (line != null) line.setVisibility(View.VISIBLE);
					if (tv != null) {
						tv.setText(trackInfoDescription);
						tv.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the text has been laid out,
							// letting the restored trackInfoScrollY apply to the view's final
							// height.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (heading != null) heading.setVisibility(View.GONE);
					if (line != null) line.setVisibility(View.GONE);
					if (tv != null) tv.setVisibility(View.GONE);
				}
				break;

			case 3: // Track info loading
				final AudioItem item;
				if ((item = gettingTrackInfoItem) != null) {
					if (item.type.isLive()) {
						if (!isNewHtml(item.uri)) { // Skip the request for a stream URL whose metadata page failed before.
							showTrackInfo(item, ItemResult.empty());
							return;
						}

						gettingTrackInfoItem = item;
						final Callbacks.CallbackListener listener = new Callbacks.CallbackListener() {
							@Override
							public void onResult(final ItemResult metadata) {
								// A null or empty result marks the uri, so the next request for it
								// skips the fetch and shows empty info.
								if ((metadata == null) || (metadata == ItemResult.empty())) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						};
						// The running task is stored so cancelling dialog 3 can cancel it.
						final ShoutcastInfoTask urlReader = new ShoutcastInfoTask(listener);
						trackInfoTask = urlReader;
						urlReader.execute(new String[]{item.uri});

					} else {
						gettingTrackInfoItem = item;
						final TrackInfoListener listener = new TrackInfoListener() {
							@Override
							public void onTrackInfo(final TrackInfo id3Tag) {
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								// The result is posted to the handler, created with the activity
								// on the main thread, so the dialog changes run there whichever
								// thread calls back.
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											// The tag's title wins when non-empty; otherwise the
											// playlist title is used. Without a tag the other
											// fields become empty and their sections are hidden.
											trackInfoTitle = ((id3Tag != null) && (id3Tag.title != null) && (id3Tag.title.length() > 0)) ? id3Tag.title : item.title;
											trackInfoArtist = (id3Tag != null) ? id3Tag.artist : "";
											trackInfoAlbum = (id3Tag != null) ? id3Tag.album : "";
											trackInfoYear = (id3Tag != null) ? id3Tag.year : "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};
						if (item.isAsset()) {
							final AssetInfoTask asyncTask = new AssetInfoTask(listener);
							trackInfoTask = asyncTask;
							try {
								final String mediaPath;
								final String fileName = item.uri;
								final String folder = playlist != null ? playlist.folder : null;
								// Assets sit under the playlist's folder when it has one: folder
								// "music" and uri "a.mp3" open "music/a.mp3"; with no folder the
								// uri is the asset path.
								if (folder != null && !"".equals(folder)) {
									mediaPath = folder + "/" + fileName;
								} else {
									mediaPath = fileName;
								}
								final AssetFileDescriptor afd;
								afd = getAssets().openFd(mediaPath);
								asyncTask.execute(new AssetFileDescriptor[]{afd});
							} catch (final IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								gettingTrackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											showTrackInfo(item, ItemResult.empty());
										}
									});
								}
							}

						} else {
							final StreamInfoTask asyncTask = new StreamInfoTask(listener);
							trackInfoTask = asyncTask;
							asyncTask.execute(new String[]{item.uri});
						}
					}

				} else {
					// Without an item the wait dialog is removed and an error toast shown.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(Audio306120.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								removeDialog(3);
							}
						});
					}
				}
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The checked submenu entries are set from the stored modes each time the menu opens.
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			final SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				MenuItem submenu_item = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (submenu_item != null) {
					submenu_item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			final SubMenu submenu = menuItem.getSubMenu();
			if (submenu != null) {
				int submenuId = R.id.repeat_mode_off;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK:
						submenuId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS:
						submenuId = R.id.repeat_mode_all;
						break;

					default:
						break;
				}
				MenuItem submenu_item = submenu.findItem(submenuId);
				if (submenu_item != null) {
					submenu_item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		// The request codes are the context menu group numbers passed by
		// checkStoragePermissionAndSet; only a grant starts SetRingtoneService for the track
		// stored in permissionTrackIndex.
		switch (requestCode) {
			case 1: { // SetRingtone
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2: { // SetNotificationSound
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3: { // SetAlarm
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared whatever the outcome, including codes handled by the
		// superclass.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable lists are refreshed on return: an EXPANDED status re-runs expansion and
		// a SAVED one reloads the file if it is under a day old; other statuses leave the list
		// alone.
		if (playlistIsExpandable) {
			AdLoader.reset();
			final PlaylistStatus status = Audio306120_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				final long max_age = 86400000L; // Only re-load if not more than a day old.
				loadPlaylist(max_age);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change; onPause clears the flag again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The item is parcelled only while a fetch is pending, so its absence on restore means
		// there is no fetch to repeat.
		if (gettingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's live scroll position is read here, since trackInfoScrollY otherwise holds
		// only the value set when the dialog was filled.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// playerType is re-read from preferences on every start.
		playerType = PodcastPreferences.getPlayerType(this);

		// serviceBinding keeps a second bind from starting while the first is still connecting;
		// both flags are cleared in onStop.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// Each receiver is created only when its field is null, and onStop unregisters it and sets
		// the field back to null, so a start after a stop registers exactly one of each.
		if (cacheReceiver == null) {
			cacheReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.broadcastFilter());
		}

		if (audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.STATE_CHANGED");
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
			final IntentFilter filter = new IntentFilter("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		updateControls(); // Make sure the ui is in a good state.
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The playlist is saved on every stop unless the manager is already saving or expanding,
		// so two writes to the same file cannot overlap.
		if (playlistIsExpandable && !Audio306120_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// The sync is cancelled because it reads cacheService, whose binding is released below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from audio service.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		// Unregister receivers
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
		if (cacheServiceBound) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}

		// The cached title and seek bar views are dropped and looked up again on next use.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(final int backgroundColor, final int foregroundColor) {
		// -1 means no palette background; the controls bar keeps its colour and only the
		// foreground colours are reapplied.
		if (backgroundColor != -1) {
			controlsColor = backgroundColor;
			final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(controlsColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private void applyThemeColors(final int palette_color) {
		// With -1 the active colour comes from the toolbar theme's foreground, and keeps its field
		// value if the theme attribute is missing. The inactive colour is then derived from the
		// active one.
		if (palette_color == -1) {
			final int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (toolbarResId != 0) {
				activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, toolbarResId));
			}
		} else {
			activeColor = palette_color;
		}
		inactiveColor = activeColor;

		final int toolbarResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (toolbarResId != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarResId), activeColor);
		}

		// Play, pause, prev, next and both time texts take the active colour; shuffle and repeat
		// start with the inactive colour until their update methods tint them by mode.
		final ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView statusMessage = (TextView)findViewById(R.id.track_title);
		if (statusMessage != null) {
			statusMessage.setTextColor(activeColor);
		}
		final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(activeColor);
		}

		final ImageView prevButton = (ImageView)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView nextButton = (ImageView)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(activeColor);
		}
	}

	private CacheServiceRef cacheApi;
	/**
	 * The shared cache file and this screen's own status file are handed to the cache service in
	 * cacheServiceConnection.
	 */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String CACHE_STATUS_FILE = "Audio306120_cache.dat";
	private ImageButton playButton;
	private ImageButton pauseButton;
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * Created with the activity on the main thread, so posted runnables run on the main thread.
	 */
	private final Handler handler = new Handler();
	private boolean serviceBinding = false;
	private SeekBar seekBar;
	private boolean cacheServiceBound;
	private TextView totalTimeView;
	private TextView currentTimeView;
	private TextView trackTitleView;
	/**
	 * Tracks whether the blink currently has the time hidden.
	 */
	private boolean timeHidden = false;
	/**
	 * These switches are checked before the context menu adds or runs the matching actions and
	 * before the options menu keeps its share item.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	/**
	 * Keys in the preferences file from getPrefs; the stored values are enum constant names.
	 */
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;

	int lastRotation = -1;
	/**
	 * Track to play once the service and list are ready; -1 means none, and whichever of
	 * onServiceConnected or refreshPlaylistView plays it resets it.
	 */
	private int autoPlayTrack = -1;

	// Blinks the current time while playback is paused.
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				// Each tick flips the view between visible and invisible. timeHidden records
				// which, so stopBlink can end on visible.
				currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
				timeHidden = !timeHidden;
			}
		}
	});

	private ServiceConnection audioServiceConnection = new ServiceConnection(){

		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			// The binder is cast to ServiceBinder and holds a reference to the service instance,
			// which works only because the service runs in this process.
			final ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceRef.get();
			serviceBound = true;

			updateControls();

			if (audioService != null) {
				// A paused service restores the blinking time on reconnect.
				if (isPlaylistPlaying()) {
					if (audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
			}

			// Hand our playlist to the service if it has none, or adopt the service's playlist if it holds the same tracks.
			if (playlist != null) {
				if (audioService != null) {
					final Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no list or an empty one takes this screen's list without
					// starting playback. A service already holding the same tracks keeps its list,
					// and this screen adopts that object, so both share current index and modes
					// from then on.
					boolean forcePlaylist = (servicePlaylist == null) || (servicePlaylist.size() == 0);
					if (forcePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
					} else {
						if (playlist.isSameListAs(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.startIndex = 0;
							audioService.setPlayWhenReady(false);
							final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(playlist);
							}
						}
					}

					// A track requested by the launching intent is played once the service
					// connects, and the request is cleared so a reconnect does not replay it.
					if (autoPlayTrack >= 0) {
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					} else if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; audioService keeps its last value.
			serviceBound = false;
		}
	};

	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			// The chosen index is set first so the list handed to the service already points at
			// it.
			playlist.setCurrentIndex(trackIndex);
		}
		final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is looked up through the adapter; a position it cannot resolve plays nothing.
		final AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
		if (audioItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayWhenReady(false);
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// trackTitleView is dropped so the next setTrackTitle looks the view up again.
				trackTitleView = null;

				// When the service is not bound yet, the same play intent is used to bind, and
				// onServiceConnected then refreshes the controls.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateControls();
				}
			}
		}
	}

	private boolean isPlaylistPlaying() {
		// True whenever the service holds the same list, whether it is playing, paused or stopped.
		if ((audioService != null) && (playlist != null) && playlist.isSameListAs(audioService.getPlaylist())) {
			return true;
		}

		return false;
	}

	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		// Row positions become menu item ids, and the group ids match the cases in
		// onContextItemSelected. Only track info and the sound and share actions are added here;
		// the ringtone entry also needs a phone.
		if ((playlist != null) && playlist.isValidIndex(position)) {
			final AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			final boolean canSetRingtone = ringtoneEnabled && hasTelephony();
			if (canSetRingtone) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onTrackSelected(final int position) {
		// A negative position from the adapter is ignored.
		if (position < 0) {
			return;
		}

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	private void expandPlaylist() {
		// A fresh list built by the expander is placed in the manager's static current playlist
		// before the service starts, so the EXPAND action works on it with the resource arrays
		// named in the extras. SAVE_AFTER_EXPANDING asks for a save afterwards, and
		// PLAYLIST_EXPANDED ends the spinner started here.
		final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio306120_PlaylistManager.class);
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio306120/playlist_784881_688754_306120";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio306120_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306120_track_files);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306120_track_titles);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306120_track_descriptions);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306120_track_types);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", "Audio306120_playlist.json");
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	private void loadPlaylist(final long maxAgeMillisecs) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, handled in
		// PlaylistManagerReceiver.
		final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.action.LOAD", null, this, Audio306120_PlaylistManager.class);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", "Audio306120_playlist.json");
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and afterwards only given the new list, so its listeners
		// stay with the view.
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio306120);
			recyclerView.setAdapter(adapter);
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		final SharedPreferences settings = getPreferences(0);
		if (settings != null) {
			// Scrolls back to the row savePlaybackState stored, or to the top when none was
			// stored.
			final int listIndex = settings.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					final boolean same_tracks = playlist.isSameListAs(audioService.getPlaylist());
					// A requested track plays only if the service is stopped, or paused on another
					// list, so a playing service is not interrupted and a list paused here is not
					// restarted. The request is cleared either way.
					if (audioService.isStopped() || (audioService.isPaused() && !same_tracks)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;

				} else if (autoPlayPending) {
					final boolean same_tracks = playlist.isSameListAs(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !same_tracks)) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Modes live in this named file, while listIndex and player state use getPreferences,
		// which is private to this activity.
		return getSharedPreferences("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioActivity", 0);
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeat_mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to OFF when unset. valueOf throws for a stored name that is not a
			// RepeatMode constant; the fallback below runs only when prefs is null.
			final String repeatModeString = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeat_mode = Playlist.RepeatMode.valueOf(repeatModeString);
		}
		if (repeat_mode == null) {
			repeat_mode = Playlist.RepeatMode.OFF;
			if (playlist != null) {
				repeat_mode = playlist.repeatMode;
			} else if (audioService != null) {
				repeat_mode = audioService.getRepeatMode();
			}
		}
		return repeat_mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffle_mode = null;
		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to SEQUENTIAL when unset. valueOf throws for an unknown stored name; the
			// fallback below runs only when prefs is null.
			final String shuffleModeString = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffle_mode = Playlist.ShuffleMode.valueOf(shuffleModeString);
		}
		if (shuffle_mode == null) {
			shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;
			if (playlist != null) {
				shuffle_mode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffle_mode = audioService.getShuffleMode();
			}
		}
		return shuffle_mode;
	}

	private void savePlaybackState() {
		final LinearLayoutManager llm = layoutManager;
		if (llm != null) {
			// The first fully visible row is stored, and -1, meaning no row is fully visible,
			// becomes 0.
			int listIndex = llm.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			final SharedPreferences settings = getPreferences(0);
			if (settings != null) {
				final SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before the caller goes
					// on.
					editor.commit();
				}
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String msg) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when it does not already have this list's
				// order, so a list already shuffled above is not shuffled twice.
				if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// Stored as the enum name that getShuffleMode reads back.
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String msg) {
		// The service is told through setRepeatMode while the local list's field is set directly;
		// both end with the same mode.
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}

		if ((msg != null) && (msg.length() > 0)) {
			showToast(msg);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private String getListeningText(final AudioItem audioItem) {
		// Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)"; with
		// only a title it is "Song". When the item reports hasTitle the uri follows after a space.
		// With no title the text is the uri alone, or empty, and the result is always wrapped in
		// the listening_to string.
		String listening_text = "";
		if (audioItem != null) {
			final String title = audioItem.title;
			final String artist = audioItem.artist;
			final String album = audioItem.album;
			final String year = audioItem.year;
			final boolean has_title = (title != null) && (title.length() > 0);
			final boolean has_artist = (artist != null) && (artist.length() > 0);
			final boolean has_album = (album != null) && (album.length() > 0);
			final boolean has_year = (year != null) && (year.length() > 0);
			if (has_title) {
				if (has_artist || has_album || has_year) {
					listening_text = title + " (";
					boolean something_added = false;
					if (has_artist) {
						listening_text += artist;
						something_added = true;
					}
					if (has_album) {
						if (something_added) {
							listening_text += ", ";
						}
						listening_text += album;
						something_added = true;
					}
					if (has_year) {
						if (something_added) {
							listening_text += ", ";
						}
						listening_text += year;
					}
					listening_text += ")";
				} else {
					listening_text = title;
				}
				if (audioItem.hasTitle()) {
					if (listening_text.length() > 0) {
						listening_text += " ";
					}
					listening_text += audioItem.uri;
				}

			} else {
				final String uri = audioItem.uri;
				if ((uri != null) && (uri.length()) > 0) {
					listening_text = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, listening_text);
	}

	private void setTrackInfo(final AudioItem item, final ItemResult info) {
		final String shoutcastText;
		// ItemResult.empty() marks no metadata and is compared by identity.
		if ((info != null) && (info != ItemResult.empty())) {
			final String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" and song title "Tune" make the title "Radio", two line
			// separators, then "Tune"; with no song title it is just "Radio". A non-zero status
			// reads as online.
			trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
			shoutcastText = new StringBuilder()
				.append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		// The tag fields are cleared because stream metadata carries none of them.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	void finishTrackInfoRequest() {
		trackInfoTask = null;
		gettingTrackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	void showTrackInfo(final AudioItem item, final ItemResult info) {
		// The fetch is marked finished at once; the dialog swap is posted to the main thread,
		// where the wait dialog is removed, fields filled and dialog 2 shown scrolled to the top.
		trackInfoTask = null;
		gettingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	private boolean isNewHtml(final String uri) {
		// False for a null uri and for the uri of the last failed metadata request.
		return uri != null && !uri.equals(lastBadHtml);
	}

	private void showToast(final String msg) {
		// One Toast is reused, so a new message replaces the one showing instead of queueing
		// behind it.
		if ((msg != null) && (msg.length() > 0)) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(msg);
				toast.show();
			}
		}
	}

	private void startRefreshAnimation() {
		final MenuItem item = refreshItem;
		// Without a menu item yet, the request is remembered in refreshSpinning for
		// onCreateOptionsMenu.
		if (item != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(item);
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		final MenuItem item = refreshItem;
		if (item != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}
		refreshSpinning = false;
	}

	/**
	 * Both buttons report to okListener, which tells them apart by its which argument; the cancel
	 * listener covers a dialog dismissed without a button.
	 */
	private void showConfirmDialog(final String msg, final DialogInterface.OnClickListener okListener, final DialogInterface.OnCancelListener cancelListener) {
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(msg).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
	}

	private void updateControls() {
		// The seek bar is looked up on every call because onStop drops the reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only when the service holds this list; any other case resets them
			// to an idle state.
			if ((audioService != null) && isPlaylistPlaying()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The bar's maximum is the track duration, so positions from the service map
					// straight to progress.
					seekBar.setMax(audioService.getDuration());
					// The service's title is shown when no title view is cached, no title is
					// stored, or the no_track text is showing, so a restored title is otherwise
					// kept.
					if ((trackTitleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					final int currentTime = audioService.getPosition();
					String currentTimeText = "0:00";
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeText = TimeFormatter.format(currentTime);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTime(currentTimeText);

					final int totalTime = audioService.getDuration();
					final String totalTimeText = (totalTime != -1) ? TimeFormatter.format(totalTime) : "0:00";
					setTotalTime(totalTimeText);
					// Only a playing service starts the once-a-second progress updates;
					// progressUpdater reposts itself while playback continues.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Only drags by the user seek, and only
				// while the service still holds this list.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && (audioService != null)) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// With no service or another list in it, the bar is disabled and zeroed, the title
			// shows no_track and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			final RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void stopBlink() {
		if (blinkController != null) {
			// The blink is stopped only when the time view has been found; the view then ends
			// visible whatever phase it was in.
			if (currentTimeView != null) {
				blinkController.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private Runnable progressUpdater = new Runnable(){
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int currentTime = audioService.getPosition();
					// -1 means the service has no position yet, and the time text shows 0:00.
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormatter.format(currentTime));

					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}
					// Reposts itself every 1000 ms only while the service plays, so pausing or
					// stopping ends the loop.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	private void updatePlayPauseButtons(final boolean isPlaying_param) {
		boolean isPlaying = false;
		// The pause button shows only when the caller says playing and the service holds this
		// list; otherwise play shows, and exactly one of the two is visible.
		if (isPlaying_param && isPlaylistPlaying()) {
			isPlaying = true;
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		int color_id;
		final ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			// SEQUENTIAL resets the icon and uses the inactive colour; SHUFFLE keeps the current
			// icon in the active colour.
			switch (mode) {
				case SEQUENTIAL:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color_id = inactiveColor;
					break;

				case SHUFFLE:
					color_id = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color_id, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
		int color_id;
		final ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			// OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the single-track
			// icon and ALL_TRACKS the plain icon, both ending in the active colour.
			switch (repeatMode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color_id = inactiveColor;
					break;

				case ONE_TRACK:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color_id = activeColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color_id = activeColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			imageView.setColorFilter(color_id, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setCurrentTime(final String currentTime) {
		// Looked up on first use and cached; unlike the title view and seek bar, this cache is not
		// cleared in onStop.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}

	private void setTotalTime(final String total_time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(total_time);
		}
	}

	private void setTrackTitle(final String title) {
		// statusText is stored even when the view is missing, so saved state and no_track
		// comparisons still see the latest title.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private boolean hasTelephony() {
		final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE; a missing
		// manager counts as having a phone.
		if ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)) {
			return true;
		}
		return false;
	}

	private boolean canWriteSettings() {
		// Settings.System.canWrite exists from API 23; below that write access is assumed.
		if (Build.VERSION.SDK_INT >= 23) {
			if (!Settings.System.canWrite(this)) {
				return false;
			}
		}
		return true;
	}

	private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
		// The pending request is stored before the dialog so onActivityResult can resume it after
		// the system settings screen.
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		final String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener positiveListenerYesNo = null;
		DialogInterface.OnCancelListener cancelListener = null;

		positiveListenerYesNo = new DialogInterface.OnClickListener(){
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri opens the settings page for this app, and request code
						// 50 routes the return to onActivityResult.
						intent.setData(Uri.parse("package:com.calvavia.tufuli.nissa.gambus.sabyanapps"));
						startActivityForResult(intent, 50);
						return;

					case DialogInterface.BUTTON_NEGATIVE:
					default:
						// Declining or cancelling clears the pending request.
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						return;
				}
			}
		};

		cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface dialog) {
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		};

		showConfirmDialog(msg, positiveListenerYesNo, cancelListener);
	}

	/**
	 * -1 means no pending sound request; the pair is set together and cleared together.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

	private String getRingtoneTypeName(final int type) {
		int resID = 0;
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				resID = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				resID = R.string.notification_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE:
				resID = R.string.ringtone;
				break;

			default:
				// Only the three RingtoneManager types are valid.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(resID);
	}

	private void startSetRingtone(final int trackIndex, final int ringtoneType) {
		// Checks run in order, each ending with a toast on failure: external storage mounted, a
		// valid track, not a live stream, and a phone for the ringtone type.
		final String externalState = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(externalState)) {
			final String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (audioItem != null) {
				if (audioItem.type.isLive()) {
					final String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
					final String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					return;
				}
				// The service gets the item, the list's asset folder and the type; its outcome
				// comes back through SetRingtoneReceiver.
				final Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.AUDIO_ITEM", audioItem);
				intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void checkStoragePermissionAndSet(final int requestCode, final int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		final int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission the pair stays stored and onRequestPermissionsResult finishes
		// the request.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				final String msg = getString(R.string.file_save_permission_request);
				showConfirmDialog(msg, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								final String[] permissions = new String[]{
									Manifest.permission.WRITE_EXTERNAL_STORAGE
								};
								// The rationale dialog reads permissionRequestCode when clicked,
								// so it uses the code stored on entry.
								ActivityCompat.requestPermissions(Audio306120.this, permissions, permissionRequestCode);
								break;

							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				});
				return;
			} else {
				final String[] permissions = new String[]{
					Manifest.permission.WRITE_EXTERNAL_STORAGE
				};
				ActivityCompat.requestPermissions(this, permissions, requestCode);
				return;
			}
		}

		// With permission granted, the request code maps to a RingtoneManager type and the pair is
		// cleared.
		switch (requestCode) {
			case 1:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;

			default:
				break;
		}

		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	private void savePlaylist() {
		final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.action.SAVE", null, this, Audio306120_PlaylistManager.class);
		intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", "Audio306120_playlist.json");
		// The list is placed in the manager's static current playlist before starting, which is
		// how the SAVE action receives it; the manager answers with PLAYLIST_SAVED or ERROR.
		Audio306120_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private ServiceConnection cacheServiceConnection = new ServiceConnection(){
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
			final ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceRef.get();
			cacheServiceBound = true;
			// The cache files are set before the first sync so that sync reads the right records.
			cacheService.setSharedCacheFile(CACHE_FILE);
			cacheService.setCacheFile(CACHE_STATUS_FILE);
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// cacheService keeps its last value; only the bound flag and cacheApi are cleared.
			cacheServiceBound = false;
			cacheApi = null;
		}
	};
}
