/*
 * Runs playlist loading, expansion and saving on the single IntentService worker thread, one
 * queued intent at a time, and reports each outcome through local broadcasts. LOAD reads a
 * playlist file, optionally rejecting it by age, and stores the result in the static
 * currentPlaylist. EXPAND builds a new playlist from that current one plus tracks taken from four
 * string-array resources, and can then save it. SAVE writes the current playlist to a named file.
 * Every state change goes through setStatus, which keeps the status in a volatile field and
 * commits it to shared preferences so the static readStatus helpers can report progress to other
 * components. CANCEL is caught in onStartCommand on the main thread, and EXPAND and SAVE need a
 * current playlist set by an earlier LOAD, EXPAND or setCurrentPlaylist call.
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
 * Background playlist manager
 */
public class Audio306114_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read by onDestroy on the main thread, so it is volatile to
     * keep the latest value visible across threads.
     */
    private volatile PlaylistStatus status;

    /**
     * Set only by onStartCommand when a CANCEL intent arrives, and checked by the LOAD and EXPAND
     * branches.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load and save, and kept in a field so onStartCommand and onDestroy can mark
     * it CANCELLED while it is reading or writing.
     */
    private volatile Playlist.PlaylistLoader fileLoader;

    /**
     * Replaced by each EXPAND, and kept in a field so a cancel from the main thread can reach it
     * while it is building.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Obtained in onCreate, and every broadcast goes through it, so results are delivered only
     * inside the app process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance. It is set by a successful LOAD or EXPAND or
     * by setCurrentPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Each action and broadcast name is getActionPrefix() plus a suffix. A static method can be
     * called here because it needs no instance state.
     */
    static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    static final String PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    static final String EXTRA_FILES_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * These name the shared-preferences file and key under which setStatus stores the status name
     * and readStatus reads it back.
     */
    static final String STATUS_PREFS_NAME = "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306114.PlaylistManager";
    static final String PREFS_STATUS_KEY = "STATUS";
    public Audio306114_PlaylistManager(){
        super("Audio306114_PlaylistManager");
        // UNKNOWN is kept only in memory here; nothing is written to preferences until the first
        // setStatus.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Only builds the intent addressed to this service and does not start it. Without the max-age
     * extra, onHandleIntent would fall back to a one-day limit.
     */
    static Intent createLoadIntent(Context context, String aFileName) {
        Intent intent = new Intent(Audio306114_PlaylistManager.ACTION_LOAD, null,
                context, Audio306114_PlaylistManager.class);
        intent.putExtra(Audio306114_PlaylistManager.EXTRA_FILENAME, aFileName);
        intent.putExtra(Audio306114_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);// 0 disables the age check
        return intent;
    }

    /**
     * Returns the parsed playlist only when the file was read, was not cancelled and passed the
     * age check. Otherwise it returns null and leaves the reason in status: STALE, NOT_FOUND,
     * ERROR_LOADING, or still LOADING after a cancel. On success it also hands the playlist to
     * AudioService.onPlaylistLoaded before the caller broadcasts.
     */
    private Playlist loadPlaylist(String aFileName, long aMaxAgeMillisecs) {
        Playlist result = null;
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null){
            try {
                // Sampled before reading, so fileAge is measured from when the load began.
                long currentMillisecs = System.currentTimeMillis();
                fileLoader.load(this, aFileName);
                if (!fileLoader.isCancelled() && !fileLoader.hasFailed()){
                    long fileAge = currentMillisecs - fileLoader.lastModified;
                    // A positive limit rejects files older than itself, and also files whose
                    // modification time lies ahead of now, which gives a negative age. For
                    // example, a limit of 86,400,000 and a file modified 90,000,000 ms earlier
                    // give STALE and a null result.
                    if ((aMaxAgeMillisecs > 0) && ((fileAge > aMaxAgeMillisecs) || (fileAge < 0))){
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = fileLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (fileLoader.hasFailed()){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e){
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status committed by the latest setStatus, whichever instance made it, and returns
     * UNKNOWN when nothing has been stored. The stored string must be a PlaylistStatus constant
     * name, as valueOf requires.
     */
    static PlaylistStatus readStatus(ContextWrapper context){
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREFS_STATUS_KEY))
            {
                String status = sharedPrefs.getString(PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(status);
            }
        }
        return result;
    }

    static public String getActionPrefix ()
    {
        return "com.calvavia.tufuli.nissa.gambus.sabyanapps."+"Audio306114"+".PlaylistManager.";
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use, without a LOAD.
     */
    static void setCurrentPlaylist(Playlist aPlaylist){
        currentPlaylist = aPlaylist;
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING and an error broadcast carrying the file
     * name, if there is one. Otherwise status goes to SAVING, then to SAVED with a PLAYLIST_SAVED
     * broadcast, or to ERROR_SAVING with an error broadcast if the write throws IOException.
     */
    private void savePlaylist(Playlist aPlaylist, String aFileName){
        if ((aPlaylist == null)||(aFileName == null)||("".equals(aFileName))){
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFileName, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so onDestroy can see it; onDestroy leaves it alone while status
            // is SAVING.
            this.fileLoader = new Playlist.PlaylistLoader(aPlaylist);
            if (this.fileLoader != null){
                try {
                    this.fileLoader.save(this, aFileName);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, aFileName);
                    this.broadcastManager.sendBroadcast(intent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(aFileName, null);
                }
            }
        }
    }

    /**
     * commit() writes synchronously, so the new status is stored before any following broadcast
     * leads another component to call readStatus.
     */
    private void setStatus(PlaylistStatus aStatus){
        this.status = aStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(STATUS_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PREFS_STATUS_KEY, aStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, so callers set the failure status before calling this. The
     * file name and playlist id are added only when they are non-null.
     */
    private void broadcastError(String aFileName, String aPlaylistId){
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (aFileName != null){
            intent.putExtra(EXTRA_FILENAME, aFileName);
        }
        if (aPlaylistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the in-memory field, so any component with a context
     * can call it.
     */
    static boolean isExpanding(ContextWrapper context){
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading too. isSavingOrExpanding counts SAVING and EXPANDING but not LOADING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context){
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before onHandleIntent runs, since every branch broadcasts through it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted; otherwise a loader still reading or writing is
        // marked CANCELLED. A started or running expander is cancelled whatever the status.
        if (this.status != PlaylistStatus.SAVING) {
            if((this.fileLoader != null) && (this.fileLoader.isReading() || this.fileLoader.isWriting()))    {
                this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isStarted())){
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent){
        // Each branch sets a starting status first, so readStatus reports the job as under way
        // while the worker runs it.
        if (intent != null){
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the limit is 1000*60*60*24 = 86,400,000 ms, which is one day;
                // createLoadIntent passes 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
                if ((fileName == null) || ("".equals(fileName))){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
                else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a load cancelled from the main
                    // thread reports CANCELLED_LOADING even if a playlist came back.
                    if ((this.cancelled) || ((this.fileLoader != null)&&(this.fileLoader.isCancelled()))||((this.expander != null)&&(this.expander.isCancelled()))){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    }
                    else if (playlist != null){
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            Audio306114_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                    else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, this.status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        this.broadcastManager.sendBroadcast(broadcast);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist fromPlaylist = Audio306114_PlaylistManager.currentPlaylist;
                String playlistId = null;
                if (fromPlaylist != null)    {
                    playlistId = fromPlaylist.id;
                    boolean saveAfterExpanding = false;
                    // An absent id defaults to 0. Each of the four ids is read below as a
                    // string-array resource.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is considered only when the name is not the empty string, and
                    // savePlaylist still rejects a null name with ERROR_SAVING.
                    if (!("".equals(fileName))) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist playlist = null;
                    // A cancel flagged before the expander is built ends this intent here with
                    // CANCELLED_EXPANDING.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, fromPlaylist.id);
                        return;
                    }
                    else if (fromPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
                            if (this.expander != null) {
                                String[] filePaths = res.getStringArray(filesResId);
                                String[] trackTitles = res.getStringArray(titlesResId);
                                String[] trackDescriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypeNames = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the current playlist's id, name,
                                // title, description, author and artwork; only the tracks come
                                // from resources.
                                this.expander.title = fromPlaylist.title;
                                this.expander.description = fromPlaylist.description;
                                this.expander.author = fromPlaylist.author;
                                this.expander.artwork = fromPlaylist.artwork;
                                playlist = this.expander.addTracks(filePaths, trackTitles, trackDescriptions, trackTypeNames).build();
                            }
                        }
                    }
                    // As in LOAD, a cancel during the build takes precedence over any playlist it
                    // produced.
                    if ((this.expander != null)&&(this.expander.isCancelled()))   {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before receivers of PLAYLIST_EXPANDED.
                        // currentPlaylist is then replaced, so later SAVE intents write the
                        // expanded playlist.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null)   {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio306114_PlaylistManager.currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs within the same intent, so status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, with a second broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // With no current playlist, expansion fails with a null playlist id in the
                    // error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist fails with ERROR_SAVING when no playlist has been loaded, expanded
                // or set.
                setStatus(PlaylistStatus.SAVING);
                Playlist aPlaylist = Audio306114_PlaylistManager.currentPlaylist;
                String aFileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(aPlaylist, aFileName);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread ahead of the worker queue, so a CANCEL reaches a load or
        // expansion already running instead of waiting behind it. The intent still goes to super,
        // which queues it, and onHandleIntent then ignores it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))){
            cancelled = true;
            if (this.fileLoader != null){
                this.fileLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
