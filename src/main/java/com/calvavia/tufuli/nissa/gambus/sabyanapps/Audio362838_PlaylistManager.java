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

public class Audio362838_PlaylistManager extends IntentService {

    /**
     * Static so that the static accessors and other components see it. It outlives individual
     * service instances within the same process.
     */
    private static Playlist currentPlaylist;     // The most recently loaded or created playlist.

    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;

    private volatile boolean cancelRequested;   // An external request to cancel processing.

    // The most recently reported status of this service.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio362838_PlaylistManager() {
        super("Audio362838_PlaylistManager");
    }

    /**
     * Action strings are built from this prefix, but extra keys use a different, fixed prefix.
     * Senders and receivers must use exactly these strings.
     */
    public static String getActionPrefix() {
        return "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio362838.PlaylistManager.";
    }

    /**
     * Creates an Intent to load a playlist.
     *
     * @param context The context from which this method is called.
     * @param filename The filename of the serialized Playlist to be loaded.
     * @return An Intent which contains the Intent's action and the data needed to load the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(context, Audio362838_PlaylistManager.class)
                .setAction(getActionPrefix() + "action.LOAD");
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", filename);
        // A value of 0 disables the age check in loadPlaylist. The 24-hour default in
        // onHandleIntent applies only when this extra is absent.
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Get the currently loaded or created playlist.
     *
     * @return The currently loaded or created playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the most recently saved PlaylistManager status from the SharedPreferences file.
     *
     * @param activity The activity requesting the status.
     * @return The most recently saved PlaylistManager status in the SharedPreferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = activity.
                getSharedPreferences("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio362838.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // The status is stored as the enum constant's name. valueOf throws
            // IllegalArgumentException if a stored name no longer matches any constant, so
            // renaming constants breaks statuses already persisted.
            newStatus = PlaylistStatus.valueOf(preferences.
                    getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return newStatus;
    }

    /**
     * Determines whether the PlaylistManager's most recently reported status indicates that it is in the process of
     * expanding a playlist.
     *
     * @param activity The activity that determines whether the PlaylistManager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper activity) {
        // The value comes from persisted preferences, so it can be a status left over from an
        // earlier run of the service.
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the PlaylistManager's most recently reported status indicates that it is in the process of
     * loading or expanding a playlist.
     *
     * @param activity The activity that determines whether the PlaylistManager is currently loading or expanding a
     *                 playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Determines whether the PlaylistManager's most recently reported status indicates that it is in the process of
     * saving or expanding a playlist.
     *
     * @param activity The activity that determines whether the PlaylistManager is currently saving or expanding a
     *                 playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the current playlist for this service.
     *
     * @param playlist The current playlist for this service.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio362838_PlaylistManager.currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running load or expansion. A running save is left to finish.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isReading() || loader.isWriting())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isStarted() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();    // Call after canceling any asynchronous classes.
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                // Use an Intent extra to determine which filename to load the playlist from.
                final String filename =
                        intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME");

                // Use an Intent extra to determine the maximum accepted age of the playlist file.
                final long maxAgeMilliSecs = intent.getLongExtra(
                        "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        24L * 60L * 60L * 1000L);

                // A null filename leaves the FILENAME extra out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Load an existing playlist.
                Playlist newPlaylist = loadPlaylist(filename, maxAgeMilliSecs);

                // If the playlist load request was cancelled, then broadcast the failure to load the playlist and
                // return.
                if (cancelRequested || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // If the load failed, broadcast the failure.
                if (newPlaylist == null) {
                    // The STATUS extra carries whatever loadPlaylist set (NOT_FOUND, STALE or
                    // ERROR_LOADING), which tells receivers why the load failed.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.STATUS",
                            status.name());
                    notLoadedIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    return;
                }

                // Otherwise, the playlist was loaded and returned, so broadcast the success.
                Intent loadedIntent = new Intent();
                loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is assigned before the broadcast, so receivers that call
                // getCurrentPlaylist see the new playlist.
                currentPlaylist = newPlaylist;
                loadedIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME",
                        filename);
                loadedIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.PLAYLIST_ID",
                        newPlaylist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist.
                final Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    Playlist newPlaylist = null;
                    final String playlistId = oldPlaylist.id;

                    // Retrieve the Intent extras required for the expansion process.
                    final int filesResId = intent.getIntExtra(
                            "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra(
                            "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra(
                            "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename =
                            intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test. savePlaylist then rejects it
                    // and broadcasts ERROR_SAVING.
                    final boolean savePlaylistRequested = !"".equals(filename) && intent.getBooleanExtra(
                            "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // If the expansion process was requested to be cancelled, broadcast the cancellation.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        newPlaylist = null;
                        return;
                    } else if (oldPlaylist != null) {
                        // Get a Resources object so that we can retrieve arrays of playlist elements from the
                        // resources file.
                        final Resources res = getResources();
                        if (res != null) {
                            // Create a new PlaylistExpander for every expansion.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                // Retrieve the arrays from the resources file.
                                final String[] resFiles = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Hand the current playlist's elements to the expander.
                                expander.items = oldPlaylist.items;
                                expander.titles = oldPlaylist.titles;
                                expander.descriptions = oldPlaylist.descriptions;
                                expander.trackTypes = oldPlaylist.trackTypes;

                                // Expand the playlist.
                                newPlaylist = expander.addTracks(resFiles, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // If the playlist expander's expand process was cancelled, broadcast the failure to expand the
                    // playlist and return.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // If null was returned, the playlist expander encountered an error, so broadcast the failure.
                    if (newPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Otherwise, the playlist was expanded and returned, so notify the AudioService and broadcast the
                    // success.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(newPlaylist);
                    if (newPlaylist != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        expandedIntent.putExtra(
                                "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.PLAYLIST_ID",
                                newPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }

                    // Save the expanded playlist if requested.
                    if (savePlaylistRequested) {
                        // The status moves from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING, after PLAYLIST_EXPANDED has already been sent.
                        savePlaylist(newPlaylist, filename);
                    }
                    return;
                }

                // There is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // If no playlist has been loaded or created, savePlaylist reports ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename =
                        intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is acted on here, on the main thread, because IntentService runs queued intents
        // one at a time on its worker thread, so a cancel sent to onHandleIntent would only run
        // after the work it is meant to stop.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // This class never clears the flag, so any LOAD or EXPAND that this same instance
            // handles afterwards is also reported as cancelled.
            cancelRequested = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which cancels the loader and expander again unless a
            // save is running.
            stopSelf();
        }
        // Calling super is required for IntentService to queue the intent; a CANCEL intent is
        // queued too and reaches onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from the given file.
     *
     * @param filename The local file name in which the playlist is stored.
     * @param maxAgeMilliSecs The maximum accepted age of the file, or 0 for no limit.
     * @return A playlist object, or null if the load operation is incomplete, cancelled, or otherwise failed.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;

        // Each load gets its own loader, kept in the field so that onStartCommand and onDestroy
        // can cancel it.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus newStatus;
            try {
                // Note the current time before reading the file.
                long currentTimeMillis = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancel sets no status of its own; a failure sets ERROR_LOADING. The caller's
                // cancel check then chooses between CANCELLED_LOADING and PLAYLIST_NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Reject the playlist if its file time lies in the future or exceeds the maximum age.
                final long fileAgeMilliSecs = currentTimeMillis - loader.lastModified;
                // A non-positive maximum skips the check. For example, with the default 86,400,000
                // ms, a file written two hours earlier has an age of 7,200,000 ms and is accepted.
                // A file time later than the clock gives a negative age and is treated as STALE.
                if (maxAgeMilliSecs > 0 && (fileAgeMilliSecs < 0 || fileAgeMilliSecs > maxAgeMilliSecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            }
            catch (FileNotFoundException e) {
                // This catch must come before the IOException catch because FileNotFoundException
                // is a subclass of IOException.
                newStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                newStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(newStatus);
        }
        return playlist;
    }

    /**
     * Saves a playlist to the given file.
     *
     * @param playlist The playlist to be saved.
     * @param filename The file name in which the playlist is to be stored.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Save the playlist to the specified file.
            setStatus(PlaylistStatus.SAVING);                           // Set the status before saving the playlist.
            // This replaces the load loader in the field. Because the status is SAVING, onDestroy
            // leaves this save running.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);                        // Set the status after saving the playlist.

                // Broadcast that the playlist has been saved.
                final Intent savedIntent = new Intent();
                savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME",
                        filename);
                broadcastManager.sendBroadcast(savedIntent);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The status is persisted so that activities can read it through readStatus. The preferences
     * file name and the "STATUS" key must match those used there. commit() writes synchronously,
     * so a read made right after this call sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio362838.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra always carries the current status. The filename and playlist id extras are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playListId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", filename);
        }
        if (playListId != null) {
            intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.PLAYLIST_ID", playListId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}
