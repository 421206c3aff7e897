/*
 * An IntentService that loads, expands and saves one playlist, kept in a static field that other
 * code reads and sets through the static accessors. Each step records a status in private
 * SharedPreferences and reports its outcome by local broadcast. onHandleIntent runs queued LOAD,
 * EXPAND and SAVE intents one at a time on the worker thread. onStartCommand acts on CANCEL at
 * once, on the main thread, by flagging the loader and expander the worker may be using. EXPAND
 * and SAVE both work on whatever playlist is current, so a successful LOAD, or a call to
 * setCurrentPlaylist, must come first.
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

/**
 * <p>
 * This service manages the setup of playlists for the audio activity. It
 * handles loading existing playlists, expanding existing (non-expanded)
 * playlists and saving new playlists.
 */
public class Audio306127_PlaylistManager extends IntentService {

    /**
     * Broadcast actions append names such as "broadcast.PLAYLIST_LOADED" to this prefix; the extra
     * keys below spell out their own names instead.
     */
    public static String getActionPrefix() {
        return "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306127.PlaylistManager.";
    }

    /**
     * The preferences file holds a single "STATUS" key, so the last status outlives this service
     * instance and readStatus can read it from any ContextWrapper.
     */
    private static final String PREFERENCES_NAME = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306127.PlaylistManager";

    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /**
     * CANCEL is acted on in onStartCommand, before it is queued, so it can reach work the worker
     * thread is already doing.
     */
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Extra for Intents of type {@link #ACTION_LOAD}. Optional. Specifies the
     * maximum age for the file (in milliseconds) before it is considered to be
     * stale. A value of 0 or less disables age checking for the file. Without
     * this extra, a maximum age of one day is used.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Both keys are also set on the outgoing broadcasts: the playlist id on success or error, and
     * the status name on error and not-loaded.
     */
    private static final String EXTRA_PLAYLIST_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.STATUS";
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last setStatus call; broadcastError reads it, so callers set the status before
     * broadcasting an error.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so a playlist set by a LOAD is still there for a later EXPAND or SAVE, even after
     * the service instance is destroyed.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio306127_PlaylistManager() {
        super("Audio306127_PlaylistManager");
    }

    /**
     * Reads the last status of the PlaylistManager from SharedPreferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        // Without a stored value the result is UNKNOWN; setStatus writes the value with name(), so
        // valueOf maps it back to the same constant.
        PlaylistStatus status = defaultStatus;

        if (preferences != null && preferences.contains("STATUS")) {

            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each of these helpers reads preferences afresh, so it reflects the latest committed status,
     * including one written by another service instance.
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

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone, so a file write is not cut short; a loader that is still
        // reading or writing for any other status is marked cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isReading() || loader.isWriting()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isStarted()) {
                playlistExpander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            // The flag stays set for the rest of this instance's life. LOAD checks it after
            // loading and EXPAND checks it before expanding, so later queued requests also end as
            // cancelled.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent still goes to super, which queues it; onHandleIntent then does nothing
        // for it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24*60*60*1000 = 86,400,000 ms, one day; 0 or less turns off the
                // age check.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                // An empty name is still put on the error broadcast, while a null one is omitted.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist pl = loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation is checked only after the blocking load returns. Any of three
                // sources counts, including an expander left over from an earlier EXPAND in this
                // instance.
                if (cancelled || (loader != null &&
                        loader.isCancelled()) || (playlistExpander != null &&
                        playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (pl == null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_STATUS, status.name());
                    statusIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(statusIntent);
                } else if (pl != null) {
                    Intent statusIntent = new Intent();
                    statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The playlist is made current before the broadcast, so a receiver calling
                    // getCurrentPlaylist sees it.
                    setCurrentPlaylist(pl);
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    statusIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

                    broadcastManager.sendBroadcast(statusIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = getCurrentPlaylist();
                Playlist expanded = null;

                String playlistId = null;

                // With no current playlist there is nothing to expand; the error broadcast carries
                // neither a filename nor an id.
                if (playlist != null) {
                    playlistId = playlist.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Callers must supply all four array ids. A missing id gives 0, which
                // getStringArray cannot resolve.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this check; savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    expanded = null;
                    return;
                } else if (playlist != null) {
                    Resources res = getResources();

                    if (res != null) {
                        // The field is replaced before expanding, so a CANCEL arriving during
                        // addTracks reaches this expander.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

                        if (playlistExpander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);

                            // The expander starts from the current playlist's items, titles, key
                            // and extra data, and addTracks adds the tracks from the four resource
                            // arrays to them.
                            playlistExpander.items = playlist.items;
                            playlistExpander.titles = playlist.titles;
                            playlistExpander.key = playlist.key;
                            playlistExpander.extraData = playlist.extraData;
                            expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // This catches a cancel that arrived while addTracks or build was running.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);

                    if (expanded != null) {
                        Intent statusIntent = new Intent();
                        statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        statusIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);

                        broadcastManager.sendBroadcast(statusIntent);
                    }

                    // Saving follows the EXPANDED broadcast, so the status moves on to SAVING and
                    // then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; if there is none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null when the load is cancelled, fails, is stale or is missing, or on an
     * IOException; the status set here tells which. On cancel the status stays as the caller set
     * it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist pl = null;

        if (loader != null) {
            try {
                // The time is taken before loading, so time spent reading the file does not add to
                // the measured age.
                final long now = System.currentTimeMillis();

                loader.load(this, filename);

                // On cancel this returns null and leaves the status as the caller set it; a loader
                // error sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.lastModified;

                    // Example: with a one-day limit of 86,400,000 ms and a file modified
                    // 90,000,000 ms ago, the age exceeds the limit. The status becomes STALE and
                    // readPlaylist is skipped. A negative age, from a modification time later than
                    // now, is also stale.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }

                    pl = loader.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the loaded playlist here, while making it current
                    // is left to the caller.
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return pl;
    }

    private void setStatus(PlaylistStatus status) {
        // The field is updated before the preferences, so broadcastError sees the new value.
        // commit() writes synchronously, so readStatus observes the status before the next
        // broadcast goes out.
        this.status = status;

        SharedPreferences preferences = getSharedPreferences(
                PREFERENCES_NAME, Context.MODE_PRIVATE);

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Each error broadcast carries the current status name; a null filename or playlist id is left
     * off.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();

        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    private void savePlaylist(Playlist pl, String filename) {
        // A null playlist, or a null or empty filename, is rejected before any loader is created.
        if (pl == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // The loader field now refers to this writer. While the status is SAVING, onDestroy does
        // not cancel it.
        loader = new Playlist.PlaylistLoader(pl);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is set only after save returns without an exception.
            setStatus(PlaylistStatus.SAVED);

            Intent statusIntent = new Intent();
            statusIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(statusIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * A max age of 0 turns off the staleness check, so an existing file loads however old it is.
     */
    static Intent createLoadIntent(Context context,
                                                   String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio306127_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
}
