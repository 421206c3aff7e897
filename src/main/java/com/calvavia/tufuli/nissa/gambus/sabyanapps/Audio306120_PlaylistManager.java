/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It stores each step's PlaylistStatus in SharedPreferences and reports each result as a
 * LocalBroadcastManager broadcast. Load reads a file with PlaylistLoader and rejects it as STALE
 * when it is older than the allowed age. Expand builds a new playlist from the static
 * currentPlaylist plus four string-array resources, using PlaylistExpander, and can then save it.
 * Save writes currentPlaylist to a named file. Cancel intents are handled in onStartCommand on the
 * main thread; onHandleIntent checks the cancel flag and the loader and expander states once their
 * work returns.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio306120_PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names start with this prefix, but the extras use their own EXTRA_PREFIX
	 * string, so receivers must match each constant exactly.
	 */
	public static String getActionPrefix() {
		return "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager.";
	}
	
	private static final String
	BROADCAST_ACTION_PREFIX = getActionPrefix() + "broadcast.",
	ACTION_PREFIX = getActionPrefix() + "action.",
		ACTION_LOAD				= ACTION_PREFIX + "LOAD",
		ACTION_SAVE				= ACTION_PREFIX + "SAVE",
		ACTION_EXPAND			= ACTION_PREFIX + "EXPAND",
		ACTION_CANCEL			= ACTION_PREFIX + "CANCEL",
	EXTRA_PREFIX				= "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.",
		EXTRA_FILENAME			= EXTRA_PREFIX + "FILENAME",
		EXTRA_TITLES_RES_ID		= EXTRA_PREFIX + "TITLES_RES_ID",
		EXTRA_FILES_RES_ID		= EXTRA_PREFIX + "FILES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
		EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
		EXTRA_MAX_AGE_MILLISECS	= EXTRA_PREFIX + "MAX_AGE_MILLISECS",
		EXTRA_STATUS			= EXTRA_PREFIX + "STATUS",
		EXTRA_PLAYLIST_ID		= EXTRA_PREFIX + "PLAYLIST_ID",
	BROADCAST_ACTION_PLAYLIST_LOADED 		        = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED",
	BROADCAST_ACTION_PLAYLIST_NOT_LOADED 		    = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED",
	BROADCAST_ACTION_PLAYLIST_SAVED 		        = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED",
	BROADCAST_ACTION_PLAYLIST_EXPANDED		        = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED",
	BROADCAST_ACTION_ERROR								= BROADCAST_ACTION_PREFIX + "ERROR"
	;

	/**
	 * Static, so it is shared by every instance of this service and outlives a single onDestroy
	 * while the process lives; a successful load or expand replaces it, and expand and save read
	 * it.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the main thread reads it in onDestroy while the worker thread changes it;
	 * setStatus also stores it in SharedPreferences.
	 */
	private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Kept in fields so that onStartCommand and onDestroy, on the main thread, can reach the work
	 * currently running on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile  Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent; the shown code never clears it, so every later load or expand
	 * on this instance reports as cancelled.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	public Audio306120_PlaylistManager() {
		super("Audio306120_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness test, because loadPlaylist checks age only when the
	 * limit is above 0; without this extra, onHandleIntent uses a one-day limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio306120_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null on cancel, loader failure, stale file, missing file or I/O error, and sets the
	 * matching status. On success it sets FRESH and passes the playlist to AudioService. Example:
	 * with a limit of 86400000 and a file last changed two days ago, age is 172800000, which is
	 * above the limit, so the status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before load, so the time spent loading does not count toward
				// the file's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				// A cancelled load leaves the status at LOADING here; onHandleIntent then replaces
				// it with CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed())
					return playlist;
				long age = now - loader.lastModified;
				// A negative age means lastModified is later than now; this also counts as stale.
				if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				} else {
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast. On
	 * success the status is SAVED and a PLAYLIST_SAVED broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now points at the saving loader; onDestroy does not cancel it while
			// the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT); 
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * commit writes synchronously, so readStatus called right after this from other components
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The broadcast carries the current status, so receivers can tell which step failed; filename
	 * and playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT); 
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306120.PlaylistManager", MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers report the last stored status, not whether a worker thread is running at this
	 * moment.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast path uses this manager; onCreate runs before any intent reaches
		// onStartCommand or onHandleIntent.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is reading or writing is marked CANCELLED only when the status is not
		// SAVING, so a save that is under way is left to run.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting()))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if (expander != null && (expander.isRunning() || expander.isStarted()))
			expander.cancel();
		super.onDestroy();
	}

	/**
	 * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Cancellation is checked before the result, so a playlist that loaded just
					// before a cancel is still thrown away.
					final Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// The cancel flag, a cancelled file or a cancelled expander all report
					// CANCELLED_LOADING instead of a result.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							// currentPlaylist is replaced before the broadcast, so receivers that
							// call getCurrentPlaylist see the new playlist.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						// The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// Expanding needs a playlist from an earlier load or expand; without one, the
				// status is ERROR_EXPANDING and the error broadcast has no filename or id.
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final Playlist base = currentPlaylist;
					final String playlistId = base.id;
					// Each id is 0 when its extra is missing; getStringArray(0) throws
					// Resources.NotFoundException, so all four extras must name array resources.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. With the flag set, savePlaylist then
					// receives null and reports ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, base.id);
						return;
					} else {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(base.id, base.name);
							if (expander != null) {
								String[]
								files = resources.getStringArray(filesResId),
								titles = resources.getStringArray(titlesResId),
								descriptions = resources.getStringArray(descriptionsResId),
								trackTypes = resources.getStringArray(trackTypesResId);
								// The expander starts from the base playlist's items, titles,
								// descriptions and track types; the four resource arrays are then
								// given to addTracks, and build makes the result.
								expander.items = base.items;
								expander.titles = base.titles;
								expander.descriptions = base.descriptions;
								expander.trackTypes = base.trackTypes;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel that happened during the build is checked before the result is
					// used, so currentPlaylist stays unchanged.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
					// Order on success: EXPANDED status, AudioService told, currentPlaylist
					// replaced, EXPANDED broadcast, then an optional save, which sets SAVED or
					// ERROR_SAVING and sends its own broadcast.
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else
				if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
				// ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
