/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from resource string arrays, and saving it. Each step records a
 * PlaylistStatus in a volatile field and in private SharedPreferences, so other components can
 * poll it through the static is-methods. Results go out as local broadcasts carrying the filename,
 * the playlist id or the status name. The loaded or expanded playlist is kept in a static field
 * that EXPAND and SAVE read, so LOAD has to succeed before either can work. A CANCEL intent is
 * handled on the main thread in onStartCommand and stops work already running.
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

public class Audio306123_PlaylistManager extends IntentService {
    /**
     * Intent actions handled by onHandleIntent. CANCEL is also checked earlier, in onStartCommand.
     */
    private static final String ACTION_LOAD 
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.action.CANCEL";
    
    /**
     * Broadcast actions sent through the LocalBroadcastManager, so only receivers in this process
     * get them.
     */
    private static final String PLAYLIST_LOADED_BROADCAST
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_BROADCAST 
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_EXPANDED_BROADCAST 
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR_BROADCAST
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.ERROR";
    
    /**
     * Extra keys use a different prefix from the actions and broadcasts: they lack the Audio306123
     * segment, so getActionPrefix does not cover them.
     */
    private static final String FILENAME_EXTRA 
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_ID_EXTRA 
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Carries the PlaylistStatus name, read from the status field at the moment the broadcast is
     * built.
     */
    private static final String STATUS_EXTRA
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.STATUS";
    private static final String MAX_AGE_MILLISECS_EXTRA
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Name of the private preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFS_NAME
            = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager";
    
    /**
     * Shared by every instance of the service and by static callers. LOAD and EXPAND replace it,
     * and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onDestroy on the main thread reads it while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Replaced by each load or save. onStartCommand and onDestroy mark it cancelled from the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent and checked by LOAD and EXPAND after their work returns.
     */
    private volatile boolean cancelled;
    
    /**
     * Assigned in onCreate, so it is non-null before any intent is handled.
     */
    private LocalBroadcastManager broadcaster; 
    
    public Audio306123_PlaylistManager() {
        super("Audio306123_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file no matter how old it is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio306123_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return intent;
    }

    /**
     * Returns null when the read is cancelled or fails, when the file is missing or unreadable, or
     * when it is stale. On cancel without an exception, the status stays as the caller left it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        fileLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(fileLoader != null) {
            try { 
                // Captured before the read, so the age is measured from the start of the load
                // rather than from its end.
                final long startTime = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if(! (fileLoader.isCancelled() || fileLoader.hasFailed())) {
                    // Example: if the file was modified one hour before startTime, ageMillis is
                    // 3600000. That passes a one-day limit of 86400000.
                    final long ageMillis = startTime - fileLoader.lastModified;
                    // A limit of zero or less turns the age check off. A negative age, meaning the
                    // file was modified after the load started, counts as stale.
                    if(maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
                        playlist = fileLoader.readPlaylist(this); 
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if(fileLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it reflects the latest setStatus call even from a context
     * that never touched this service instance. With no stored value it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN; 
        SharedPreferences prefs 
            = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null && prefs.contains("STATUS")) {
            // setStatus stores name(), so valueOf gets back the same constant.
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    /**
     * Matches the start of the action and broadcast strings, so callers can filter on it.
     */
    public static String getActionPrefix() {
        return "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.";
    }
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reports ERROR_SAVING and sends an error broadcast when the playlist is null, the filename is
     * null or empty, or the write throws. On success it sends PLAYLIST_SAVED with the filename.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean save_fail = false;
        if(playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            fileLoader = new Playlist.PlaylistLoader(playlist);
            if(fileLoader != null) {
                try { 
                    fileLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    save_fail = true;
                } 
            } else {
                return;
            }
        } else {
            save_fail = true;
        }
        if(save_fail) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null); 
        }
    }

    /**
     * The field is updated first for this instance's broadcasts. commit() then writes
     * synchronously, so a static reader sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) { 
        this.status = status;
        SharedPreferences prefs 
            = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if(prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Callers set the failure status before calling this, because the STATUS extra copies the
     * current field value.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_BROADCAST);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
        if(filename != null) broadcastIntent.putExtra(FILENAME_EXTRA, filename);
        if(playlistId != null) broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * These checks read the persisted status, so they work without a reference to the running
     * service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save that is in progress is left to finish, so a partly written file is not left
        // behind. Reads and non-save writes are marked cancelled.
        if(status != PlaylistStatus.SAVING) {
            if(fileLoader != null && (fileLoader.isReading() || fileLoader.isWriting() )) {
                fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // Only an expansion that has started or is still running gets cancelled.
        if(expander != null) {
            if(expander.isStarted() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    
        if(intent != null) {

            final String action = intent.getAction();
    
            if(ACTION_LOAD.equals(action)) {
    
                // Set before the filename is checked, so an isLoadingOrExpanding poll reports true
                // for the whole request.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                // Used only when the extra is absent. createLoadIntent always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 
                        86400000L); // one day
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null); 
                } else {
                    // The status it leaves (FRESH, STALE, NOT_FOUND, ERROR_LOADING, or LOADING if
                    // cancelled) is what the NOT_LOADED broadcast reports.
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Checked before the null test because a cancelled load also returns null. It
                    // would otherwise be reported as not loaded instead of cancelled.
                    if(cancelled 
                            || (fileLoader != null && fileLoader.isCancelled()) 
                            || (expander != null && expander.isCancelled()) 
                    ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null); 
                    }
    
                    else if(playlist == null) {
                        // Not an error broadcast: receivers read STATUS_EXTRA to tell a stale file
                        // from a missing or unreadable one.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
    
                    else {
                        if(playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast is sent, so a receiver that calls
                            // getCurrentPlaylist gets the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    } 
    
                } 
    
            } // if(ACTION_LOAD.equals(action))
    
            else if(ACTION_EXPAND.equals(action)) {
    
                setStatus(PlaylistStatus.EXPANDING);
    
                // get the playlist 
                final Playlist current_playlist = Audio306123_PlaylistManager.currentPlaylist; 
                // Without a loaded playlist the expansion ends with ERROR_EXPANDING and an error
                // broadcast that carries neither a filename nor an id.
                if(current_playlist != null) {

                    final String playlist_id = current_playlist.id;
                    Playlist expanded_playlist = null;

                    final int filesResId 
                            = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int titlesResId 
                            = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId 
                            = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int typesResId 
                            = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename 
                            = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test when the flag is set, and savePlaylist then
                    // reports ERROR_SAVING. An empty filename turns saving off.
                    final boolean save 
                            = (! "".equals(filename) 
                                    && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false));
    
                    // A cancel that arrived before expansion began returns here, without building
                    // an expander.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current_playlist.id);
                        return;
                    } else if(current_playlist != null) {
                        final Resources res = getResources();
                        if(res != null) {

                            // expand the current playlist with the tracks from the resource arrays
                            expander = new Playlist.PlaylistExpander(current_playlist.id, 
                                    current_playlist.name);
                            if(expander != null) {
    
                                // Each resource id extra defaults to 0, so callers must supply all
                                // four ids as valid string-array resources.
                                final String[] files    = res.getStringArray(filesResId);
                                final String[] titles   = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] types    = res.getStringArray(typesResId);
    
                                // The expanded playlist keeps the metadata of the current one,
                                // along with its id and name passed to the constructor.
                                expander.description = current_playlist.description;
                                expander.category = current_playlist.category;
                                expander.author = current_playlist.author;
                                expander.artwork = current_playlist.artwork;
                                expanded_playlist = expander.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Cancellation is checked before the null result, matching the order used by
                    // LOAD.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else if(expanded_playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                    } else {
                        // Receivers see EXPANDED, and currentPlaylist is replaced, before any save
                        // starts. The SAVED or error broadcast therefore follows the EXPANDED one.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expanded_playlist);
                        if(expanded_playlist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded_playlist;
                            broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expanded_playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                        if(save) {
                            savePlaylist(expanded_playlist, filename);
                        }
                    }
    
                } // current_playlist != null
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } // if(ACTION_EXPAND.equals(action))
    
            else if(ACTION_SAVE.equals(action)) {
    
                // savePlaylist sets SAVING again when its inputs are valid. This call covers the
                // invalid-input path until ERROR_SAVING replaces it.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio306123_PlaylistManager.currentPlaylist, 
                        intent.getStringExtra(FILENAME_EXTRA));
    
            } // if(ACTION_SAVE.equals(action))
    
            else if(ACTION_CANCEL.equals(action)) {
                // currently do nothing
            }
    
        } 
    } 

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread while onHandleIntent may be busy on the worker thread. This
            // is the only place where cancelling can reach work already in progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                } 
                if(expander != null) {
                    expander.cancel();
                } 
                // The queued worker still finishes its current step, which then sees the cancelled
                // flags and reports the cancellation.
                stopSelf();
            } 
        }
        // CANCEL is still queued to onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
