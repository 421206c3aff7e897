/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records its progress through
 * setStatus, which also writes it to shared preferences. The static readStatus, isExpanding,
 * isLoadingOrExpanding and isSavingOrExpanding helpers read that stored value, so other components
 * can ask about the service without binding to it. Loads and expands store their result in the
 * static currentPlaylist, which expand and save then use as their input. A cancel request is
 * handled on the main thread in onStartCommand and stops the loader and expander that the worker
 * is using.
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

public class Audio301480_PlaylistManager extends IntentService {
    /**
     * Set in onCreate, so every broadcast sent from onHandleIntent and its helpers stays inside
     * this app's process.
     */
    private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once true, later load and expand requests on this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	static final String PARAM_FILENAME = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME";
	static final String PARAM_MAX_AGE_MILLISECS = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String PARAM_PLAYLIST_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.PLAYLIST_ID";
	private static final String PARAM_FILES_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILES_RES_ID";
	private static final String PARAM_TITLES_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TITLES_RES_ID";
	private static final String PARAM_DESCRIPTIONS_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String PARAM_TRACK_TYPES_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String PARAM_SAVE_AFTER_EXPANDING = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String PARAM_STATUS = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.STATUS";
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	private static final String PREFERENCES_FILE = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager";
	private static final String PREFERENCES_STATUS = "STATUS";
	private static final String DEFAULT_STATUS = PlaylistStatus.UNKNOWN.name();
	private volatile PlaylistStatus status;
	/**
	 * Static, so it outlives a single service instance: load and expand replace it, while expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Replaced on each load or save; volatile because onStartCommand and onDestroy mark it
	 * cancelled from the main thread while the worker may be using it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; an intent with no such extra
	 * gets 24 * 60 * 60 * 1000 = 86,400,000 ms instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio301480_PlaylistManager.class);
		intent.putExtra(PARAM_FILENAME, filename);
		intent.putExtra(PARAM_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand can end in a
	 * save.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; otherwise it parses the enum name
	 * that setStatus wrote.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Audio301480_PlaylistManager.PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null && preferences.contains(Audio301480_PlaylistManager.PREFERENCES_STATUS)) {
			status = PlaylistStatus.valueOf(preferences.getString(Audio301480_PlaylistManager.PREFERENCES_STATUS, Audio301480_PlaylistManager.DEFAULT_STATUS));
		}
		return status;
	}

	public Audio301480_PlaylistManager() {
		super("Audio301480_PlaylistManager");
		// Initialise internal variables
		status = PlaylistStatus.UNKNOWN;
	}

    @Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; the loader is only marked cancelled while it is
		// reading or writing for a load.
		if (status != PlaylistStatus.SAVING
                && playlistLoader != null
                && (playlistLoader.isReading()
                    || playlistLoader.isWriting())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null &&
                (playlistExpander.isRunning()
                        || playlistExpander.isStarted())) {
			playlistExpander.cancel();
        }
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel takes
		// effect while another request is still running on the worker; the cancel intent itself
		// still reaches onHandleIntent, which ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
			if (playlistExpander != null) {
                playlistExpander.cancel();
            }
			// Stopping the service leads to onDestroy, which cancels the expander again if it is
			// still running or started.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.";
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                // Stored before any work starts, so isLoadingOrExpanding already returns true
                // while the file is read.
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(PARAM_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
				if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Cancellation is checked before the result, so a playlist that finished reading
				// after a cancel request is discarded and CANCELLED_LOADING is reported instead.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Assigned before the broadcast is sent, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
					broadcastIntent.putExtra(PARAM_FILENAME, filename);
					broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind: STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(PARAM_STATUS, status.name());
					broadcastIntent.putExtra(PARAM_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				boolean savePlaylist = false;
				Playlist expandedPlaylist = null;
				// Takes the static playlist once, so the expand below works on one playlist even
				// if the field is replaced meanwhile.
				Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    final String playlistId = playlist.id;
                    int rawFilesResId = intent.getIntExtra(PARAM_FILES_RES_ID, 0);
                    int rawTitlesResId = intent.getIntExtra(PARAM_TITLES_RES_ID, 0);
                    int rawDescriptionsResId = intent.getIntExtra(PARAM_DESCRIPTIONS_RES_ID, 0);
                    int rawTrackTypesResId = intent.getIntExtra(PARAM_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(PARAM_FILENAME);
                    // A null filename still counts as non-empty here, so with the flag set
                    // savePlaylist is called and ends in ERROR_SAVING; only an empty string
                    // disables saving.
                    savePlaylist = !"".equals(filename) && intent.getBooleanExtra(PARAM_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the current playlist's id and name, takes
                            // its folder, items, extra data and flags, and then appends tracks
                            // built from the four string arrays whose resource ids came in the
                            // intent.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                final String[] files = resources.getStringArray(rawFilesResId);
                                final String[] titles = resources.getStringArray(rawTitlesResId);
                                final String[] descriptions = resources.getStringArray(rawDescriptionsResId);
                                final String[] trackTypes = resources.getStringArray(rawTrackTypesResId);
                                playlistExpander.folder = playlist.folder;
                                playlistExpander.items = playlist.items;
                                playlistExpander.extraData = playlist.extraData;
                                playlistExpander.flags = playlist.flags;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over a built result, so a playlist finished after
                    // a cancel is neither announced nor saved.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Order is EXPANDED, then AudioService is notified, then the broadcast
                        // goes out, and only then the optional save moves the status on to SAVING
                        // and SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(PARAM_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (savePlaylist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a loaded playlist; without one there is no id to report, so
                    // both extras are left out.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(PARAM_FILENAME);
				// Saves whatever the static field holds at this moment; if nothing has been loaded
				// or expanded, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Shared by ACTION_SAVE and expand-then-save. A null playlist or a null or empty filename
	 * fails at once; otherwise the status goes to SAVING, then SAVED with a saved broadcast, or
	 * ERROR_SAVING with an error broadcast when an IOException is thrown.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
        setStatus(PlaylistStatus.SAVING);
		// Replaces any previous loader, so a cancel that arrives now targets this save.
		playlistLoader = new Playlist.PlaylistLoader(playlist);
		if (playlistLoader == null) {
			return;
		}
		try {
			playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			// Returning here skips the error status and broadcast below, which run only after an
			// IOException.
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns null when the load is cancelled (status left unchanged) or fails, when the file is
	 * stale, when it is not found, or on an I/O error.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader == null) {
            return null;
        }
		try {
			// Taken before load so the file age is measured against the moment loading began, not
			// when it ended.
			long timestamp = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			// For a cancelled load the status stays LOADING; onHandleIntent sees the cancel flag
			// and turns it into CANCELLED_LOADING.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
                return null;
            }
			// Example: with maxAgeMillis 86,400,000 and lastModified 3,600,000 ms before the
			// timestamp, fileAge is 3,600,000 and the file is fresh; a lastModified after the
			// timestamp makes fileAge negative and counts as stale.
			long fileAge = timestamp - playlistLoader.lastModified;
			if (maxAgeMillis > 0 && (fileAge < 0 || fileAge > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist is only read after the age check passes, so a stale file returns null
			// without being parsed.
			playlist = playlistLoader.readPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist before onHandleIntent sets currentPlaylist and
			// broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}

	/**
	 * Puts the current status field into the broadcast, so every caller sets the failing status
	 * first; filename and playlist id are added only when not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(PARAM_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(PARAM_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PARAM_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The field is updated first for this instance's broadcasts, then the name is written with
	 * commit, which saves synchronously so the static status readers see it as soon as this
	 * returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				editor.commit();
			}
		}
	}
}
