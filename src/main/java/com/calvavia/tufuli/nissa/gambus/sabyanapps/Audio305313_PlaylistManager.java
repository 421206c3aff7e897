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

/**
 * Runs each LOAD, SAVE and EXPAND intent in turn on the IntentService worker thread. Status is
 * also written to shared preferences, so the static readers below can see progress.
 */
public class Audio305313_PlaylistManager extends IntentService {
	
	/**
	 * These fields are volatile because onStartCommand writes cancelled and the loader or expander
	 * state on the main thread while onHandleIntent is running.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	// the current playlist
	private static Playlist currentPlaylist;
	
	// the object used for broadcasting intents
	private LocalBroadcastManager broadcaster;
	
	/**
	 * Example: "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio305313.PlaylistManager.action.LOAD".
	 */
	public static String getActionPrefix() {
		return Audio305313_PlaylistManager.class.getPackage().getName() + ".Audio305313.PlaylistManager.";	
	}
	
	// actions for the broadcasts sent by the service
	private static String getActionPLAYLIST_NOT_LOADED() { return getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"; }
	private static String getActionPLAYLIST_LOADED() { return getActionPrefix() + "broadcast.PLAYLIST_LOADED"; }
	private static String getActionPLAYLIST_SAVED() { return getActionPrefix() + "broadcast.PLAYLIST_SAVED"; }
	private static String getActionPLAYLIST_EXPANDED() { return getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"; }
	private static String getActionERROR() { return getActionPrefix() + "broadcast.ERROR"; }
	
	// extras
	private static String getExtraPlaylistIdKey() { return Audio305313_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.PLAYLIST_ID"; }
	/**
	 * Extra keys use ".PlaylistManager.extra." without the Audio305313 segment that actions have,
	 * so senders must build them with these getters.
	 */
	private static String getExtraFilenameKey() { return Audio305313_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILENAME"; }
	private static String getExtraStatusKey() { return Audio305313_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.STATUS"; }

	// actions sent to the service
	// --when adding a new action, make sure to add it to onHandleIntent below
	private static String getActionLOAD() { return getActionPrefix() + "action.LOAD"; }
	private static String getActionSAVE() { return getActionPrefix() + "action.SAVE"; }
	private static String getActionCANCEL() { return getActionPrefix() + "action.CANCEL"; }
	private static String getActionEXPAND() { return getActionPrefix() + "action.EXPAND"; }

	// extras for the LOAD action 
	private static String getExtraMaxAgeMillisecsKey() { return Audio305313_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.MAX_AGE_MILLISECS"; }

	// extras for the EXPAND action
	// --they are used only to store the playlist resource ids
	private static String getExtraFilesResIdKey() { return Audio305313_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.FILES_RES_ID"; }
	private static String getExtraTitlesResIdKey() { return Audio305313_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TITLES_RES_ID"; }
	private static String getExtraDescriptionsResIdKey() { return Audio305313_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID"; }
	private static String getExtraTrackTypesResIdKey() { return Audio305313_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.TRACK_TYPES_RES_ID"; }

	// extras for the EXPAND action
	private static String getExtraSaveAfterExpandingKey() { return Audio305313_PlaylistManager.class.getPackage().getName() + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING"; }

	public Audio305313_PlaylistManager() {
		super("Audio305313_PlaylistManager");
	}
	
	//////////////////////////
	// static service methods
	//////////////////////////
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(getActionLOAD(), null, context, Audio305313_PlaylistManager.class);
		intent.putExtra(getExtraFilenameKey(), filename);
		// A max age of 0 turns off the freshness check, so a file of any age is accepted.
		intent.putExtra(getExtraMaxAgeMillisecsKey(), 0L);
		return intent;
	}
	
	/**
	 * This is static, so every service instance shares it. A successful load or expand also
	 * replaces it.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when nothing has been stored yet. The preferences name must match the one in
	 * setStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// get the shared preferences
		String spName = Audio305313_PlaylistManager.class.getPackage().getName() + ".Audio305313.PlaylistManager";
        SharedPreferences sp = cw.getSharedPreferences(spName, Context.MODE_PRIVATE);
        if (sp != null) {
	        // read the 'status'
	        if (sp.contains("STATUS")) {
	        	String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
	        	// The stored name must match a PlaylistStatus constant, or valueOf throws
	        	// IllegalArgumentException.
	        	status = PlaylistStatus.valueOf(statusName);
	        }
        }

		return status;
	}
	
	//////////////////////////
	// private service methods
	//////////////////////////
	private Playlist loadPlaylist(String filename, long max_age) {
		// Returns null when the file is stale, missing, unreadable, failed or cancelled. A cancel
		// without an exception leaves the status unchanged, and the caller reports it.
		Playlist pl = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// record the start time
				long start_time = System.currentTimeMillis();

			    // load the playlist from the file
				loader.load(this, filename);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// check if the playlist is still fresh
					long age_millis = start_time - loader.lastModified;
					// Example: max_age 86,400,000 with the file modified two hours before start
					// gives an age of 7,200,000, which is FRESH. A modified time after start_time
					// gives a negative age, which is STALE.
					if (max_age <= 0 || age_millis >= 0 && age_millis <= max_age) {
						// save the result
						pl = loader.readPlaylist(this);
		    
						// set the new status
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(pl);
					}
					else {
						// set the new status
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so this catch must stay
				// first.
				setStatus(PlaylistStatus.NOT_FOUND);
			} 
			catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return pl;
	}

	private void savePlaylist(Playlist pl, String filename) {
		// A null playlist, a null filename or an empty filename skips writing and reports
		// ERROR_SAVING.
		if (pl != null && filename != null && !"".equals(filename)) {
			// set the status
			setStatus(PlaylistStatus.SAVING);

			// save the playlist to the file
			loader = new Playlist.PlaylistLoader(pl);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);

				// set the status
				setStatus(PlaylistStatus.SAVED);

				// broadcast the save result
				Intent intent = new Intent();
				intent.setAction(getActionPLAYLIST_SAVED());
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(getExtraFilenameKey(), filename);
				broadcaster.sendBroadcast(intent);
				// Returning here keeps the success path from reaching the error status below.
				return;
			} 
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		// set the status
		setStatus(PlaylistStatus.ERROR_SAVING);

		// broadcast the save result
		broadcastError(filename, null);
	}

	/**
	 * The field is updated first because broadcastError reads it.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// update the logic variable 
		status = newStatus;

		// get the shared preferences
		String sharedPreferencesName = Audio305313_PlaylistManager.class.getPackage().getName() + ".Audio305313.PlaylistManager"; 
        SharedPreferences sp = getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
        if (sp != null) {
        	// update the value on disk
    		SharedPreferences.Editor editor = sp.edit();
    		if (editor != null) {
    			editor.putString("STATUS", newStatus.name());
    			// commit() writes synchronously, so readStatus sees the new value as soon as this
    			// returns.
    			editor.commit();
    		}
        }
	}

	/**
	 * Sends the current status field, so call setStatus before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(getActionERROR());
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(getExtraStatusKey(), status.name());
		if (filename != null) {
			intent.putExtra(getExtraFilenameKey(), filename);
		}
		if (playlistId != null) {
			intent.putExtra(getExtraPlaylistIdKey(), playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	//////////////////////////////
	// static properties
	//////////////////////////////
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return (readStatus(cw) == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING); 
	}
	
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus s = readStatus(cw);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING); 
	}
	
	///////////////////////////////////
	// overrides
	///////////////////////////////////
	@Override
	public void onCreate() {
		super.onCreate();
		
		// prepare the broadcasting mechanism
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Cancels any running loader or expander. A loader is not cancelled while SAVING, so a write
	 * can finish.
	 */
	@Override
	public void onDestroy() {
		// try to cancel any PlaylistLoader/PlaylistExpander instances
		// that we have internally

		// don't try to cancel if we are saving
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		if (expander != null) {
			if (expander.isStarted() || expander.isRunning()) {
				expander.cancel();
			}
		}
		
		// call the super-class method
		super.onDestroy();
	}

	/**
	 * Intents arrive one at a time. CANCEL is never seen here in time, because it would only be
	 * handled after the running job ends.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Gets data from the incoming Intent
		if (workIntent == null) {
			return;
		}
		
		String action = workIntent.getAction();

		// handle intents
		if (getActionLOAD().equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			
			// get the filename and the maximum age
			String filename = workIntent.getStringExtra(getExtraFilenameKey());
			// When the extra is absent, the max age defaults to 24 h = 86,400,000 ms.
			long maxAge = workIntent.getLongExtra(getExtraMaxAgeMillisecsKey(), 24 * 60L * 60L * 1000L);

			// check parameters
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
			else {
				// load the playlist
				Playlist loaded = loadPlaylist(filename, maxAge);

				// handle cancelled state
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
					// Cancellation wins even if loading succeeded, and the loaded playlist is
					// discarded.
					setStatus(PlaylistStatus.CANCELLED_LOADING);

					// broadcast the load results
					broadcastError(filename, null);

					return;
				}
				
				// broadcast the load results back to the main activity
				if (loaded == null) {
					// an error occurred
					Intent intent = new Intent();
					intent.setAction(getActionPLAYLIST_NOT_LOADED());
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status so receivers can tell STALE, NOT_FOUND and ERROR_LOADING
					// apart.
					intent.putExtra(getExtraStatusKey(), status.name());
					intent.putExtra(getExtraFilenameKey(), filename);
					broadcaster.sendBroadcast(intent);
				}
				else {
					// loaded successful
					Intent intent = new Intent();
					intent.setAction(getActionPLAYLIST_LOADED());
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success.
					currentPlaylist = loaded;
					intent.putExtra(getExtraFilenameKey(), filename);
					intent.putExtra(getExtraPlaylistIdKey(), loaded.id);
					broadcaster.sendBroadcast(intent);
				}
			}
		}
		else if (getActionEXPAND().equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			Playlist original = currentPlaylist;
			if (original != null) {
				// The id is taken before expanding so error broadcasts can name the original
				// playlist.
				String playlistId = original.id;
				
				// get the expander parameters
				int filesResId = workIntent.getIntExtra(getExtraFilesResIdKey(), 0);
				int titlesResId = workIntent.getIntExtra(getExtraTitlesResIdKey(), 0);
				int descResId = workIntent.getIntExtra(getExtraDescriptionsResIdKey(), 0);
				int trackTypesResId = workIntent.getIntExtra(getExtraTrackTypesResIdKey(), 0);
				String filename = workIntent.getStringExtra(getExtraFilenameKey());
				// An empty filename disables saving. A null filename passes here, and savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && workIntent.getBooleanExtra(getExtraSaveAfterExpandingKey(), false); 

				// expand the current playlist
				Playlist expanded = null;
				// A cancel received before this point skips expanding entirely.
				if (cancelled) {
					// set the status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		
					// broadcast the error
					broadcastError(null, original.id);
					return;
				}
				else if (original != null) {
					// load the various arrays 
					Resources r = getResources();
					if (r != null) {
						// create the expander
						expander = new Playlist.PlaylistExpander(original.id, original.name);
						if (expander != null) {
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descriptions = r.getStringArray(descResId);
							String[] trackTypes = r.getStringArray(trackTypesResId);

							// set the expander properties
							expander.source = original.source;
							expander.format = original.format;
							expander.category = original.category;
							expander.options = original.options;
							
							expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				
				// Cancellation is checked before the result, so a cancelled expansion is never
				// published.
				if (expander != null && expander.isCancelled()) {
					// set the status
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		
					// broadcast the error
					broadcastError(null, playlistId);
				}
				else if (expanded != null) {
					// set the status
					setStatus(PlaylistStatus.EXPANDED);
					
					AudioService.onPlaylistExpanded(expanded);
					
					// broadcast the expansion results
					if (expanded != null) {
						// expanded successfully
						Intent intent = new Intent();
						intent.setAction(getActionPLAYLIST_EXPANDED());
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expanded;
						intent.putExtra(getExtraPlaylistIdKey(), expanded.id);
						broadcaster.sendBroadcast(intent);
					}

					// save the playlist
					if (saveAfterExpanding) {
						// Status moves on from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}
				}
				else {
					// set the status
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		
					// broadcast the error
					broadcastError(null, playlistId);
				}
			}
			else {
				// set the status
				setStatus(PlaylistStatus.ERROR_EXPANDING);

				// broadcast the error
				broadcastError(null, null);
			}
		}
		else if (getActionSAVE().equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// save the file
			savePlaylist(currentPlaylist, workIntent.getStringExtra(getExtraFilenameKey()));
		}
		else if (getActionCANCEL().equals(action)) {
			// nothing to do here, cancelling is handled in onStartCommand
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach work already in
	 * progress.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (getActionCANCEL().equals(action)) {
				// stopSelf() without a start id stops the service even if other intents are still
				// queued.
				cancelled = true;
				
				// super-fast axe 
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// let the onHandleIntent method finish in its own time
				stopSelf();
			}
		}
		// Still needed so the intent is queued. CANCEL then does nothing in onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}


}
