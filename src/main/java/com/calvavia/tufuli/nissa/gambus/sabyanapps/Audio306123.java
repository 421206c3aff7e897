/*
 * Runs a screen that lists one audio playlist, plays it through a bound AudioService and keeps
 * each track's download marks in step with a bound AudioCacheService. onStart binds both services
 * and registers the local receivers, and onStop saves the list when needed, unbinds and
 * unregisters, so broadcast handlers run only between those two calls. The playlist field holds
 * the screen's own list. It is either built from resource arrays or delivered by the playlist
 * manager service through a static slot plus a broadcast. isSameListAs against the service's list
 * decides whether controls and playback broadcasts apply to this screen, and context menu groups
 * send tracks to ringtone setting, sharing, caching and track info dialogs.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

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

public class Audio306123 extends AndromoActivity 
    implements View.OnClickListener, 
        PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.TrackMenuCreator
{
    private static boolean debugEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it with the fixed key
     * "material".
     */
    private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();
    /**
     * Last toolbar color other than -1 received in onToolbarSwatchReady; used as the background of
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a title from the
     * service may replace it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so every use is guarded by a null check.
     */
    private AudioService audioService;
    /**
     * Registered in onStart, unregistered and nulled in onStop; null means no registration is
     * active, which keeps onStart from registering the receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onServiceDisconnected or onStop; onStart binds
     * only while it is false.
     */
    private boolean cacheServiceBound;
    /**
     * Bound cache service. PlaylistCacheTask reads it on its background thread, and the menu
     * actions fall back to intents when it is null.
     */
    private AudioCacheService audioCacheService;
    /**
     * Receivers for SetRingtoneService and playlist manager broadcasts, following the same
     * null-means-unregistered rule as the playback receiver.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All receivers here are registered with LocalBroadcastManager, so only broadcasts sent inside
     * this app's process reach them.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * At most one cache sync runs at a time: startCacheTask cancels the previous task before
     * starting a new one, and onStop cancels and drops it.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Content view of track info dialog 2, inflated in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState to fill it and measure its scroll.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved only while the dialog shows, restored
     * after layout in onPrepareDialog and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    /**
     * These six strings fill the sections of dialog 2; a null or empty one hides its heading,
     * divider and text. They survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched behind progress dialog 3, or null when no request is open.
     * It is saved in the bundle, so after recreation onPrepareDialog(3) starts the fetch again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Background fetch for the pending item; its callbacks clear it, and cancelling the progress
     * dialog or onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose status page could not be read. Posted callbacks write it
     * on the main thread, and isNewHtml compares against it so that stream is not fetched again;
     * any successful fetch clears it.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist's resource arrays allow expansion; such a list is loaded, expanded
     * and saved through the playlist manager instead of being built once in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 plays once both the service and the playlist are ready; every path that
     * tries it clears the flag, so it fires at most once.
     */
    private boolean autoPlayPending;
    private boolean retainingConfiguration;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, or null before the menu exists or when the refresh entry was removed;
     * the refresh animation is shown by expanding and collapsing this item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu item exists, so
     * onCreateOptionsMenu can start it later; also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh entry stays in the options menu; it becomes true only for
     * expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be on screen; the dialog's OK and cancel handlers clear it,
     * and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's own list, shown by the adapter. After onServiceConnected adopts the service's
     * copy it is the very object the service holds, so changes to its index or order reach the
     * service too.
     */
    private Playlist playlist;
    private CacheServiceRef audioCacheRecord;
    /**
     * View references found lazily by id; onStop drops seekBar and trackTitleView so the next
     * lookup finds the current views.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not chosen yet; onCreate replaces it with ActivityLabels.getDefault, and it selects
     * the label used for fallback share text.
     */
    int accentColor = -1;
    /**
     * Sound type 1, 2 or 3 (ringtone, notification, alarm) and track position waiting on a
     * permission; -1 in both means nothing is pending. The type also serves as the storage
     * permission request code.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused for all short messages, so a new message replaces the text of the one
     * already showing instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Starting values for the control tints; applyToolbarColors replaces them in onCreate and
     * again when the toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding becomes true when bindService is called and is cleared only in onStop, while
     * serviceBound follows the connection callbacks. onStop unbinds when either is set, and
     * onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate the ringtone, notification, alarm and share entries of the track context
     * menu and the share action in the toolbar.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean timeTextVisible = false;
    /**
     * Created when the activity is constructed, so its posts run on the main thread; background
     * fetch callbacks use it to reach dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track position from the launch intent's AutoPlayTrack extra, -1 when absent or when the
     * screen is restored. It is consumed once, by onServiceConnected or refreshAdapter, whichever
     * first finds both the service and the playlist.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. On connect it settles which playlist object the activity and the
     * service share, then starts any launch playback.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The checks below allow this to be null; updateControls handles a null service by
            // showing the idle state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlist is reconciled; playTrack and the
            // PLAYLIST_LOADED handler refresh them again later.
            updateControls();
            // A paused track of this list restarts the blinking time when the screen comes back.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startPausedBlink();
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds this list, the activity adopts the service's
                    // object so both share one current index and shuffle order, and the adapter is
                    // pointed at it. A different non-empty list in the service is left untouched
                    // here.
                    if (playlist.isSameListAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        // Each hand-over in this class resets startIndex and play-when-ready, so
                        // giving the service a list is kept apart from starting playback.
                        audioService.setPlayWhenReady(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }
                // A launch track takes precedence over autoPlayPending; both are cleared so
                // neither fires again from refreshAdapter.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            serviceBound = false;
        }
    };
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setSharedCacheFile("audio_cache.dat");
            audioCacheService.setCacheFile("Audio306123_cache.dat");
            startCacheTask();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            cacheServiceBound = false;
            audioCacheRecord = null;
        }
    };
    /**
     * Each tick flips the current time between VISIBLE and INVISIBLE. INVISIBLE keeps the view's
     * space, so the controls do not shift while blinking.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (Audio306123.this.currentTimeView != null) {
                Audio306123.this.currentTimeView.setVisibility(Audio306123.this.timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                // Flipped after use, so ticks alternate. It starts false, so the first tick hides
                // the time.
                Audio306123.this.timeTextVisible = !Audio306123.this.timeTextVisible;
            }
        }
    });
    /**
     * Re-posts itself every 1000 ms through the seek bar's queue while the service plays, so the
     * chain ends by itself once playback pauses or stops; updateControls starts a new chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (Audio306123.this.seekBar != null) {
                final int position = audioService.getPosition();
                // -1 means no position; ProgressBar clamps the -1 progress to its minimum and the
                // label shows 0:00.
                if (position != -1) {
                    Audio306123.this.seekBar.setProgress(position);
                    Audio306123.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Audio306123.this.seekBar.setProgress(position);
                    Audio306123.this.setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    Audio306123.this.seekBar.postDelayed(Audio306123.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Example: title "Song" with artist "A" and year "1999" gives "Song (A, 1999)". With only
     * album "B" it gives "Song (B)". For a remote item the URI is appended after a space. With no
     * title the URI alone is used. The text comes inside listening_to, or empty when there is
     * neither a title nor a URI.
     */
    private String describeItem(final AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                // Null and empty fields are treated alike.
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present; otherwise the title stands alone.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is never empty in this branch, so a remote item always gets a space
                // before its URI, as in "Song (A) U" for URI U.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }
        // Empty text is returned unwrapped so callers can detect it and choose their own fallback.
        return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
    }

    /**
     * Before API 23 WRITE_SETTINGS is granted at install; from API 23 the user must allow it on a
     * system settings screen, and Settings.System.canWrite reports that choice.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * Asks the playlist manager service to rebuild the list from resources. The playlist
     * descriptor, carrying the stored shuffle and repeat modes, goes through the manager's static
     * current-playlist slot, while the intent carries the resource array ids, the JSON file name
     * and the save-after-expanding flag. The reply arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver, which stops the refresh animation started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio306123_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio306123/playlist_784881_688754_306123";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio306123_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILES_RES_ID", R.array.Audio306123_track_files);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio306123_track_titles);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio306123_track_descriptions);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio306123_track_types);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", "Audio306123_playlist.json");
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        this.startRefreshAnimation();
    }

    // Stops the paused-time blinking and leaves the current time visible.
    private void stopBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blinks the current time while paused; stopBlink ends it.
     */
    private void startPausedBlink() {
        if (this.timeBlinker != null) {
            this.timeBlinker.start();
        }
    }

    /**
     * The seek bar is looked up again when onStop has dropped the cached reference.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Both modes are read from preferences, so the indicators follow the stored modes rather than
     * the playlist object.
     */
    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getShuffleMode());
        this.updateRepeatIndicator(this.getRepeatMode());
    }

    /**
     * Called from PlaylistCacheTask's background thread. Returns false with no bound cache service
     * or an empty name; otherwise checks that the cache service's path for the name exists on
     * disk.
     */
    private boolean isCachedFileAvailable(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Hands a newly loaded list to the service while keeping the service's place in it. If the
     * service holds a list that neither matches the old list nor is the same list as the new one,
     * nothing is handed over. Otherwise the current index is carried over, the service's playback
     * state is copied onto the new list and the new list replaces the service's.
     */
    private void restorePlaylist(final Playlist newPlaylist) {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.sync();
            // Index carrying is skipped when the service list still matches the screen's old list;
            // only the player state is copied then.
            if (!servicePlaylist.matches(this.playlist)) {
                if (!servicePlaylist.isSameListAs(newPlaylist)) {
                    return;
                }
                int index = servicePlaylist.getCurrentIndex();
                // The service list's own index is trusted only when it points at the track the
                // service reports as current. Otherwise the current item is searched for in the
                // new list, first as an item, then by URI. Example: service index 2 but the
                // current item found at 5 in the new list gives 5; no current item gives -1.
                if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    }
                    else {
                        index = -1;
                    }
                }
                // An index of -1 or out of range leaves the new list's own current index.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }
    
    /**
     * Shows the playlist in the recycler view, creating the adapter on first use, then scrolls to
     * the row saved by savePlaybackState. A pending launch track or autoPlayPending starts
     * playback only when the service is stopped, or paused on another list, so running playback or
     * a paused track of this list is not interrupted. The launch track is consumed even when it
     * does not play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio306123));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // getPreferences is private to this activity, unlike the named file that holds the shuffle
        // and repeat modes.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameListAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without any pending autoplay the method ends here.
                if (!autoPlayPending) {
                    return;
                }
                boolean same = playlist.isSameListAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }
    
    /**
     * Stores the first fully visible row, the player state and the current track in this
     * activity's preferences; nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example with an empty list; position 0 is
            // stored then.
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playerState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Sends the current list to the playlist manager through its static slot and asks it to write
     * the JSON file; the manager replies with PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.action.SAVE", null, this, Audio306123_PlaylistManager.class);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", "Audio306123_playlist.json");
        Audio306123_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }
    
    /**
     * statusText is set even when the title view cannot be found, so the text is still saved and
     * restored.
     */
    private void setTrackTitle(final String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }
    
    /**
     * Closes the open track info request without touching any dialog.
     */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Called from fetch callbacks, possibly off the main thread. The request fields are cleared at
     * once, and the dialog work is posted to the main thread: the progress dialog is removed, the
     * fields of dialog 2 are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final ItemResult result) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio306123.this.removeDialog(3);
                    String trackInfoShoutcast = "";
                    // A null result, or the value ItemResult.empty() returns, gives only the
                    // item's title and no station section.
                    if (result == null || result == ItemResult.empty()) {
                        Audio306123.this.trackInfoTitle = audioItem.title;
                    }
                    else {
                        final String lineSeparator = System.getProperty("line.separator");
                        Audio306123.this.trackInfoTitle = audioItem.title;
                        // A song title reported by the stream is added below the item title after
                        // a blank line.
                        if (result.getSongTitle().length() > 0) {
                            Audio306123.this.trackInfoTitle = Audio306123.this.trackInfoTitle + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        // Five lines joined with the platform line separator: online or offline by
                        // a nonzero status, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackInfoShoutcast = Audio306123.this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio306123.this.getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator + Audio306123.this.getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator + Audio306123.this.getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator + Audio306123.this.getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    Audio306123.this.trackInfoShoutcast = trackInfoShoutcast;
                    // This path never fills artist, album or year, so those sections stay hidden.
                    Audio306123.this.trackInfoArtist = "";
                    Audio306123.this.trackInfoAlbum = "";
                    Audio306123.this.trackInfoYear = "";
                    Audio306123.this.trackInfoDescription = audioItem.description;
                    // A new result always opens at the top of the description.
                    Audio306123.this.trackInfoScrollY = 0;
                    Audio306123.this.showingTrackInfo = true;
                    Audio306123.this.showDialog(2);
                    Audio306123.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }
    
    /**
     * Returns "audio_event"; the callers in this class discard the value.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * SHUFFLE keeps the current icon and tints it with the primary color; SEQUENTIAL and any other
     * mode restore the shuffle icon in the dimmer secondary color.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (shuffleMode) {
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE: {
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }
    
    /**
     * Applies the mode to both the screen's list and the service's list, then stores it. Turning
     * shuffle on shuffles the screen's list, and the service's list is reshuffled only when
     * hasSameOrder reports a different order from the screen's list or the screen has no list.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle;
                if (this.playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
                }
                else {
                    reshuffle = true;
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        // Stored under PLAYLIST_MODE by enum name; getShuffleMode reads it back with valueOf.
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        // Menu paths pass null to change the mode silently; the indicator buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * OFF and any other mode show the plain repeat icon in the secondary color, ALL_TRACKS the
     * same icon in the primary color, and ONE_TRACK the repeat-one icon in the primary color.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }
    
    /**
     * Sets the mode on the service and on the screen's list, refreshes the indicator and stores
     * the mode under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences preferences = this.getModePreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * A named preferences file, so the stored shuffle and repeat modes are seen by any component
     * opening the same name, unlike getPreferences, which holds the list position.
     */
    private SharedPreferences getModePreferences() {
        return this.getSharedPreferences("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * The stored name is read back with valueOf, which throws on an unknown name and never returns
     * null; the playlist, service and OFF fallbacks therefore run only when the preferences object
     * is null. A missing key yields OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences preferences = this.getModePreferences();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }
    
    /**
     * Works like getRepeatMode, with SEQUENTIAL for a missing key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences preferences = this.getModePreferences();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; a back press or
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * First step where WRITE_SETTINGS is not yet allowed. The pending type and track are stored
     * and the positive button leads to the system settings screen; onActivityResult with code 50
     * then continues through setRingtoneWithPermission if the permission was given.
     */
    private void requestWriteSettingsPermission(final int pendingPermissionType, final int pendingPermissionTrack) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialogInterface, final int which) {
                // The positive button opens the system screen for this package with request code 50.
                // The negative button and any other choice drop the pending request.
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio306123.this.pendingPermissionType = -1;
                        Audio306123.this.pendingPermissionTrack = -1;
                        return;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens the settings screen directly on this app's entry.
                        intent.setData(Uri.parse("package:com.calvavia.tufuli.nissa.gambus.sabyanapps"));
                        Audio306123.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio306123.this.pendingPermissionType = -1;
                        Audio306123.this.pendingPermissionTrack = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
                // Cancelling the dialog drops the pending request just as the negative button
                // does.
                Audio306123.this.pendingPermissionType = -1;
                Audio306123.this.pendingPermissionTrack = -1;
            }
        });
    }
    
    /**
     * Second step: makes sure WRITE_EXTERNAL_STORAGE is granted, then calls setAudioAs. The
     * pending type is used as the permission request code, so onRequestPermissionsResult knows
     * which sound to set, and a confirm dialog comes first when a rationale should be shown.
     */
    private void setRingtoneWithPermission(final int pendingPermissionType, final int pendingPermissionTrack) {
        this.pendingPermissionType = pendingPermissionType;
        this.pendingPermissionTrack = pendingPermissionTrack;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio306123.this.pendingPermissionType = -1;
                                Audio306123.this.pendingPermissionTrack = -1;
                                return;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is read from the field stored at the top of
                                // this method.
                                ActivityCompat.requestPermissions(Audio306123.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio306123.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Audio306123.this.pendingPermissionType = -1;
                                Audio306123.this.pendingPermissionTrack = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialogInterface) {
                        Audio306123.this.pendingPermissionType = -1;
                        Audio306123.this.pendingPermissionTrack = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system permission dialog is requested directly; the
            // result arrives in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
            return;
        }
        else {
            // Permission types map to sound types as follows: 1 is ringtone, 2 is notification, 3
            // is alarm.
            switch (pendingPermissionType) {
                case 1: {
                    this.setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAudioAs(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            // The request is finished here, so the pending fields return to -1.
            this.pendingPermissionType = -1;
            this.pendingPermissionTrack = -1;
        }
    }
    
    /**
     * Only a telephony manager reporting PHONE_TYPE_NONE counts as no phone; a missing manager is
     * treated as a phone. A Wi-Fi-only tablet gives false, which hides and refuses the ringtone
     * option.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }
    
    /**
     * Asks the playlist manager to read the saved JSON list. The reply is PLAYLIST_LOADED, handled
     * by adopting the list, or PLAYLIST_NOT_LOADED, handled by expanding it. The age limit is in
     * milliseconds, for example 86400000 for 24 hours.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.action.LOAD", null, this, Audio306123_PlaylistManager.class);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME", "Audio306123_playlist.json");
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }
    
    /**
     * When the refresh item does not exist yet, the request is kept in startProgressWhenReady for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startProgressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            startProgressWhenReady = false;
        }
        this.startProgressWhenReady = startProgressWhenReady;
    }
    
    /**
     * Also clears the deferred request, so a later menu creation does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }
    
    /**
     * Null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }
    
    /**
     * Picks the primary tint and derives the inactive secondary tint from the toolbar theme, then
     * tints transport buttons, times and title with the primary color and the shuffle and repeat
     * indicators with the secondary one. -1 asks for the toolbar theme's foreground color; if the
     * theme attribute is missing, the previous primary color stays.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            final int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }
        // Without a toolbar theme the secondary color equals the primary color.
        this.secondaryColor = this.primaryColor;
        final int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            this.secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), this.primaryColor);
        }
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.primaryColor);
        }
        final TextView currentTimeText = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.primaryColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeText = (TextView) this.findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.primaryColor);
        }
    }
    
    /**
     * The pause button shows only when playing and the service is on this playlist. Otherwise the
     * play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * True when the service holds the same list as this screen, in any playback state; the
     * controls and playback broadcasts apply only then.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameListAs(audioService.getPlaylist());
    }   
    
    /**
     * The sound type is a RingtoneManager type: ringtone, notification or alarm. Mounted external
     * storage is required. Live streams are refused. A ringtone is refused on a device without
     * telephony.
     */
    private void setAudioAs(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                // An out-of-range position gives no item and the error toast below.
                final AudioItem audioItem = (playlist.isValidIndex(position)) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!this.hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Setting the sound is left to SetRingtoneService; its RINGTONE_SET or ERROR
                    // broadcast comes back through SetRingtoneReceiver.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getAudioTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
    
    /**
     * Maps the RingtoneManager types 1, 2 and 4 (TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM) to
     * their display names; any other value throws IllegalArgumentException. The parameter is
     * reused to hold the string id.
     */
    private String getAudioTypeName(int n) {
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                n = R.string.ringtone;
                break;
            }
            case 2: {
                n = R.string.notification_sound;
                break;
            }
            case 4: {
                n = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(n);
    }

    /**
     * The view is found lazily and cached; onStop does not drop this one, unlike the title view
     * and the seek bar.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
   
    /**
     * False for a null URL and for the URL of the last stream whose page failed, so
     * onPrepareDialog shows empty info for that stream instead of fetching it again.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }
    
    /**
     * Makes the position current, hands the screen's list to the service and sends a play intent
     * carrying the position. If the service is not bound yet, the same intent is used to bind, and
     * the controls refresh in onServiceConnected instead of here. Nothing happens when the adapter
     * has no item at that position or the service is missing.
     */
    private void playTrack(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setPlayWhenReady(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Dropping the cached title view makes updateControls take the service's now-playing
            // text as the title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateControls();
        }
    }
    
    /**
     * Rebuilds the control strip from the service. While the service holds this list, the seek bar
     * is enabled and sized to the duration once prepared, title, times and buttons are filled, and
     * the progress updater starts if playing. Otherwise everything returns to the idle state with
     * the no_track title and the rows are redrawn.
     */
    private void updateControls() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // A title set earlier is kept unless it is the placeholder, so text from
                    // NOW_PLAYING_TEXT broadcasts is not overwritten.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(audioService.getNowPlayingText());
                    }
                    final int current = audioService.getPosition();
                    if (current != -1) {
                        this.seekBar.setProgress(current);
                        setCurrentTimeText(TimeFormatter.format(current));
                    }
                    else {
                        this.seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    
                    int total = audioService.getDuration();
                    // -1 from getDuration shows 0:00 as the total.
                    if (total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }
                    
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every call. A user drag seeks the service only while
                // it holds this list, but the current time label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public void onStartTrackingTouch(final SeekBar seekBar) {
                    }
                    
                    @Override
                    public void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Negative positions such as -1 are ignored; the values of the two analytics calls are
     * discarded.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        eventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the long-press menu for one row. The row's position is stored as each entry's item id
     * and the action as its group id: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share;
     * onContextItemSelected reads both back. Track info needs an item at the position, and the
     * ringtone entry needs a phone.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneOptionEnabled && this.hasPhone()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationOptionEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmOptionEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareOptionEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Screen title string offered for analytics; the calls inside this class discard the value.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio306123_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        return Audio306123.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission. If the permission is now given and a request is still
     * pending, the storage permission step continues; otherwise the pending request is dropped.
     * The superclass sees every result.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingPermissionTrack != -1) {
                    this.setRingtoneWithPermission(this.pendingPermissionType, this.pendingPermissionTrack);
                }
            }
            else {
                this.pendingPermissionType = -1;
                this.pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Routes clicks from the transport and mode buttons registered in onCreate.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands the screen's list to the service first, so playback starts from this
                // list's current index, or 0 with no list. With a null service, before binding
                // completes, the click does nothing.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", index);
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                eventName();
                this.getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            // When the service holds another list or none, prev and next only move this list's
            // current index and redraw the rows, without starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE with a toast.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            final Playlist.RepeatMode repeatMode = this.getRepeatMode();
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
            switch (repeatMode) {
                case OFF: {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }
    
    /**
     * The item id is the track position and the group id picks the action. An id of -1 and unknown
     * groups go to the superclass, and every handled group returns true even when it ends up doing
     * nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                default: {
                    return super.onContextItemSelected(menuItem);
                }
                case 1:
                    // Sound entries go straight to the storage permission step when WRITE_SETTINGS
                    // is already allowed, and through the settings screen first otherwise.
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                        return true;
                    }
                    return true;
                case 2:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                        return true;
                    }
                    return true;
                // Group 11 downloads a cacheable, non-live track and plays it afterwards: a play
                // intent for this track and list is wrapped in a PendingIntent and passed as the
                // autoplay target, together with a PendingIntent for the playlist load intent.
                case 11:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Extras do not make PendingIntents differ, so a fresh request code
                            // keeps an earlier download's play intent from being reused for this
                            // track.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_MANAGER_PREFIX", Audio306123_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                               intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TITLE", title);
                            }
                            final Intent loadIntent = Audio306123_PlaylistManager.createLoadIntent(this, "Audio306123_playlist.json");
                            intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent service = PendingIntent.getService(this, requestCode, intent, 0);
                            if (service != null) {
                                // With the cache service bound the call is direct; otherwise the
                                // same request goes out as a DOWNLOAD intent, which starts the
                                // cache service if needed.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, service);
                                }
                                else {
                                    final Intent downloadIntent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY_INTENT", service);
                                    this.startService(downloadIntent);
                                }
                                eventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;
                // Group 12 downloads without autoplay, under the same cacheable and non-live rule.
                case 12:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri);
                                return true;
                            }
                            final Intent downloadIntent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                        return true;
                    }
                    return true;
                // Group 6 opens progress dialog 3; onPrepareDialog(3) then starts the fetch for
                // pendingTrackInfoItem.
                case 6:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            this.pendingTrackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    return true;
                // Group 13 cancels a download, and only through a bound cache service.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                        return true;
                    }
                    return true;
                // Groups 14 and 15 both play the track.
                case 14:
                case 15:
                    this.playTrack(itemId);
                    eventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                case 3:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        }
                        else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                        return true;
                    }
                    return true;
                // Group 19 deletes the cached copy, directly or through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.delete(audioItem.uri);
                                return true;
                            }
                            final Intent deleteIntent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            return true;
                        }
                        return true;
                    }
                    return true;
                // Group 18 rewinds a track to its start. For the service's current track of this
                // list the service seeks to 0 and the cached position is reset too; for any other
                // track only the cached position is reset, which needs a bound cache service.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameListAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startIndex = 0;
                            audioService.setPlayWhenReady(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPosition(playlist.getUri(itemId), 0);
                            }
                            changed = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setPosition(playlist.getUri(itemId), 0);
                            changed = true;
                        }
                        if (changed) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                // Group 4 shares describeItem's text, or a listening-to line built from the screen
                // label when the item has neither title nor URI.
                case 4:
                    if (shareOptionEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem == null) {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                            else {
                                String text;
                                if ((text = this.describeItem(audioItem)).length() == 0) {
                                    text = this.getString(R.string.listening_to, ActivityLabels.getLabel(this, this.accentColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                        return true;
                    }
                    return true;
                // Groups 16 and 17 pause or stop only when the track is the service's current
                // track of this list.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameListAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        this.startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameListAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        this.startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    return true;
            }
        }
        else {
            return super.onContextItemSelected(menuItem);
        }
    }
    
    /**
     * Sets up the screen: inflates the controls stub before any button lookup, restores saved
     * dialog and flag state, then chooses the playlist source. While the manager is neither
     * loading nor expanding, an expandable list is loaded from its saved file and a plain one is
     * built from resource arrays and shown at once; otherwise only the flags are recomputed and
     * the refresh animation resumes if expanding.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Taken first because onStart registers receivers through it.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio306123_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated root's own id instead of imposing one.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        (this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler)).setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = ActivityLabels.getDefault(this);
        }
        // Restores what onSaveInstanceState wrote; the key strings must match that method's
        // exactly.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        if (intent != null) {
            // A screen restored from its saved state has played the launch's track already.
            this.autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (!Audio306123_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio306123_track_types, R.array.Audio306123_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // A max age of 0 is sent while track info is showing or pending, and 86400000 ms,
                // 24 hours, otherwise.
                if (this.showingTrackInfo || this.pendingTrackInfoItem != null) {
                    maxAgeMillis = 0L;
                }
                else {
                    maxAgeMillis = 86400000L;
                }
                this.loadPlaylist(maxAgeMillis);
            }
            else {
                // A non-expandable list is built synchronously from the four resource arrays with
                // the stored modes and shown right away, with no manager round trip.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio306123/playlist_784881_688754_306123";
                final Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Audio306123_track_files, R.array.Audio306123_track_titles, R.array.Audio306123_track_descriptions, R.array.Audio306123_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.ownerClassName = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshAdapter();
            }
        }
        else {
            // The manager is still busy; on a fresh start the expandable flags are recomputed,
            // while a restored start keeps the saved ones.
            if (bundle == null) {
                final boolean playlistExpandable = Playlist.isExpandable(this, R.array.Audio306123_track_types, R.array.Audio306123_track_files);
                this.needRefreshAction = playlistExpandable;
                this.playlistExpandable = playlistExpandable;
            }
            if (Audio306123_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // The volume keys control the music stream's volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 resolves the tint from the toolbar theme until onToolbarSwatchReady supplies a color.
        this.applyToolbarColors(-1);
    }
    
    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog shown while that info is
     * fetched; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int id) {
                        // Clearing the flag keeps onPrepareDialog and onSaveInstanceState from
                        // treating the dialog as open.
                        Audio306123.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio306123.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancel acts only while a fetch is running: the task is cancelled and the
                        // dialog removed, so the next request builds it anew.
                        if (Audio306123.this.trackInfoTask != null) {
                            Audio306123.this.trackInfoTask.cancel(true);
                            Audio306123.this.trackInfoTask = null;
                            Audio306123.this.pendingTrackInfoItem = null;
                            Audio306123.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    /**
     * Share is forced into the toolbar when enabled and removed otherwise; refresh stays only for
     * expandable lists, and a deferred refresh animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
  
    /**
     * When the superclass reports a delayed ad load, the ad is loaded into the content ad layout
     * again.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.loadInto(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels a running fetch, drops the service reference and stops the blink timer before the
     * superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        this.timeBlinker.stop();
        super.onDestroy();
    }
    
    /**
     * Options menu actions. Items reported as unhandled, including the two shuffle entries after
     * they change the mode, also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This screen has no current-track jump; the entry always answers with the
            // no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expanding so refreshAdapter can return to
                // it.
                this.savePlaybackState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries need a playlist; without one they count as unhandled.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Share text prefers the service's now-playing text when the service is prepared,
            // adding the URI for a remote track; example: now playing "Song" and URI U give the
            // listening_to text for "Song", a space and U. Otherwise the screen's current item is
            // described, and when all text is empty the screen label is used.
            case R.id.share: {
                String text = "";
                if (this.audioService != null && this.audioService.isPrepared()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.describeItem(this.playlist.getCurrentItem());
                }
                String shareText;
                if (text.length() == 0) {
                    shareText = this.getString(R.string.listening_to, ActivityLabels.getLabel(this, this.accentColor));
                }
                else {
                    shareText = text;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop sends the stop action whichever list the service holds.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }
    
    /**
     * Saves list position and player state each time the screen leaves the foreground, and resets
     * the flag set by onRetainCustomNonConfigurationInstance.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingConfiguration = false;
    }
    
    /**
     * Fills managed dialogs each time they are shown. For dialog 2 each section shows only when
     * its text is non-empty; for dialog 3 the info fetch for pendingTrackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Skipped when the dialog is not meant to be open or has no view yet.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String trackInfoTitle;
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    trackInfoTitle = this.trackInfoTitle;
                }
                else {
                    trackInfoTitle = this.getString(R.string.track_has_no_title);
                }
                titleText.setText(trackInfoTitle);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The scroll is posted so it runs after the dialog lays out the text;
                        // before layout there is no content height to scroll within.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio306123.this.trackInfoScrollY);
                            }
                        });
                    }
                    return;
                }
            }
            else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Three fetch paths follow: live streams use ShoutcastInfoTask unless isNewHtml
            // rejects the URI, assets use AssetInfoTask on a descriptor opened from the app's
            // assets, and any other item uses StreamInfoTask. With no pending item the progress
            // dialog is simply removed.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (this.isNewHtml(item.uri)) {
                        this.pendingTrackInfoItem = item;
                        final ShoutcastInfoTask streamTask = new ShoutcastInfoTask(new Callbacks.CallbackListener() {
                            @Override
                            public final void onError(final String error, final int code) {
                                // Each callback clears the request fields at once and posts all
                                // dialog and toast work to the main thread.
                                Audio306123.this.trackInfoTask = null;
                                Audio306123.this.pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            Audio306123.this.removeDialog(3);
                                            String message;
                                            // Missing or unreadable pages are reported as bad HTML
                                            // and remembered in lastBadHtml, so the next request
                                            // for this stream shows empty info without fetching.
                                            if (code != ShoutcastInfoTask.ERROR_NO_PAGE && code != ShoutcastInfoTask.ERROR_BAD_PAGE) {
                                                message = Audio306123.this.getString(R.string.validate_stream_error_message, error);
                                            }
                                            else {
                                                message = Audio306123.this.getString(R.string.validate_stream_error_message, "bad HTML");
                                                Audio306123.this.lastBadHtml = item.uri;
                                            }
                                            Toast.makeText(Audio306123.this, message, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }

                            @Override
                            public final void onResult(final ItemResult result) {
                                Audio306123.this.trackInfoTask = null;
                                Audio306123.this.pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            // A successful fetch forgets the last bad stream page.
                                            lastBadHtml = null;
                                            showTrackInfo(item, result);
                                        }
                                    });
                                }
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { item.uri });
                        return;
                    }
                    // This stream's page failed before, so empty info is shown at once.
                    this.showTrackInfo(item, ItemResult.empty());
                    return;
                }
                this.pendingTrackInfoItem = item;
                final TrackInfoListener callback = new TrackInfoListener() {
                    @Override
                    public final void onInfoFailed(final String error) {
                        Audio306123.this.trackInfoTask = null;
                        Audio306123.this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio306123.this.removeDialog(3);
                                    Toast.makeText(Audio306123.this, Audio306123.this.getString(R.string.validate_stream_error_message, error), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                    @Override
                    public final void onTrackInfo(final TrackInfo result) {
                        Audio306123.this.trackInfoTask = null;
                        Audio306123.this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    lastBadHtml = null;
                                    new Audio306123$17(Audio306123.this, item).onTrackInfo(result);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(callback);
                    this.trackInfoTask = assetTask;
                    try {
                        final String fileName = item.uri;
                        final String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "f" and URI "a.mp3" give "f/a.mp3"; a null or empty
                        // folder leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // openFd fails for a missing asset or one stored compressed; the request
                        // is closed and a file-not-found toast is shown.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio306123.this.removeDialog(3);
                                    Toast.makeText(Audio306123.this, Audio306123.this.getString(R.string.validate_stream_error_message, "file not found: " + item.uri), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                final StreamInfoTask remoteTask = new StreamInfoTask(callback);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { item.uri });
                return;
            }
            // With nothing pending, for example after a restore with no open request, the progress
            // dialog is removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio306123.this.removeDialog(3);
                    }
                });
            }
        }
    }
    
    /**
     * Checks the radio items of the shuffle and repeat submenus from the stored modes; OFF and any
     * unlisted repeat mode check repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                final MenuItem item = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu subMenu2 = repeatItem.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item2 = subMenu2.findItem(checkedId);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 come from setRingtoneWithPermission. The pending fields are cleared
        // after every result, granted or not.
        switch (requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty result, which comes from an interrupted request, counts as denied and
                // sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAs(this.pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingPermissionTrack = -1;
    }
    
    /**
     * For expandable lists, resumes from the manager's stored status: an EXPANDED list is expanded
     * again, a SAVED one is loaded with a 24-hour age limit, and other statuses start nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdLoader.reset();
            final PlaylistStatus status = Audio306123_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * Marks that the instance is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfiguration = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Writes the track info, dialog and refresh state that onCreate reads back. The scroll
     * position is measured from the live dialog and written only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds AudioService with the START action and the cache service unless already bound,
     * registers each of the four local receivers not yet registered and refreshes the controls;
     * onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound by class alone; its connection sets the cache files and starts a sync.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(cacheReceiver, AudioCacheService.broadcastFilter());
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
        // Until onServiceConnected runs, this shows the idle state.
        this.updateControls();
    }
    
    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync, unbinds both services and unregisters every receiver. The cached title view and
     * seek bar are dropped so later lookups find fresh views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio306123_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A bind still pending is unbound too, since bindService was already called for it.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * A toolbar color of -1 leaves the controls background unchanged; the accent color becomes the
     * primary tint, and -1 resolves it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int accentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(accentColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    /**
     * The layout set here must hold the recycler view, which onCreate uses without a null check;
     * the other views are skipped when missing.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    
    /**
     * Any cache broadcast reruns the cache sync and redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            startCacheTask();
            if (recyclerView.getAdapter() != null) {
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
    
    /**
     * Mirrors playback broadcasts into the controls; every broadcast is ignored while the service
     * holds another list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio306123.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.STATE");
                intent.getIntExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Paused keeps the time, shows the play button and starts the blinking time.
                    case Paused: {
                        Audio306123.this.updatePlayPauseButtons(false);
                        Audio306123.this.startPausedBlink();
                        break;
                    }
                    // Playing refreshes everything, including a new progress updater chain, and
                    // stops the blink.
                    case Playing: {
                        Audio306123.this.updateControls();
                        Audio306123.this.updatePlayPauseButtons(true);
                        Audio306123.this.stopBlink();
                        break;
                    }
                    // Stopped clears progress and blanks a real title; the no_track placeholder
                    // stays.
                    case Stopped: {
                        Audio306123.this.resetProgress();
                        Audio306123.this.updatePlayPauseButtons(false);
                        Audio306123.this.stopBlink();
                        if (Audio306123.this.statusText != null && !Audio306123.this.statusText.equals(Audio306123.this.getString(R.string.no_track))) {
                            Audio306123.this.setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the new title and the pause button before playback starts,
                    // with the time back at 0:00.
                    case Preparing: {
                        if (audioService != null) {
                            Audio306123.this.setTrackTitle(audioService.getNowPlayingText());
                        }
                        Audio306123.this.updatePlayPauseButtons(true);
                        Audio306123.this.stopBlink();
                        if (Audio306123.this.seekBar != null) {
                            Audio306123.this.seekBar.setProgress(0);
                        }
                        Audio306123.this.setCurrentTimeText("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change so the playing mark moves.
                final RecyclerView.Adapter adapter = Audio306123.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio306123.this.seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.SEEK_POSITION", 0);
                    Audio306123.this.seekBar.setProgress(seekPosition);
                    Audio306123.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track placeholder. While the service is stopped and a
                // real title shows, the text is blanked instead; example: stopped with title
                // "Song" and text "Next" gives an empty title.
                String text = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = Audio306123.this.getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && Audio306123.this.statusText != null && !Audio306123.this.statusText.equals(Audio306123.this.getString(R.string.no_track))) {
                    text = "";
                }
                Audio306123.this.setTrackTitle(text);
            }
            else if (!"com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.TRACK_CHANGED".equals(action)
                    && "com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; TRACK_CHANGED broadcasts pass the filter but
                // change nothing.
                final String errorMessage = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio306123.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    /**
     * Handles replies from the playlist manager service. The loaded or expanded list is read from
     * the manager's static slot, not from the broadcast.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the list goes to the service only when the
                // service exists and holds no list or the same list as the old one. Example: a
                // service playing another list keeps it.
                boolean handToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameListAs(playlist)) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio306123_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    // The stored modes override whatever the loaded list carried.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    // Saved again right after loading, so the file reflects the restored index and
                    // modes.
                    savePlaylist();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    Audio306123.this.updateControls();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startPausedBlink();
                    }
                }
            }
            else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no saved list to load, so it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameListAs(playlist)) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist currentPlaylist = Audio306123_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylist(playlist);
                    refreshAdapter();
                    updateModeIndicators();
                    if (handToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops even when the manager's slot was empty.
                stopRefreshAnimation();
            }
            else if (!"com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306123.PlaylistManager.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.STATUS");
                    if (stringExtra == null) {
                        return;
                    }
                    // Only ERROR_EXPANDING needs handling, to stop the animation; load and save
                    // errors are ignored.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reports the outcome of SetRingtoneService. RINGTONE_SET shows the sound_set text for the
     * type in the broadcast, 1 (ringtone) when absent; any other action shows the ERROR_MESSAGE
     * extra, and showToast ignores a missing one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR".equals(action);
                showToast(intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR_MESSAGE"));
            } else {
                showToast(getString(R.string.sound_set, getAudioTypeName(intent.getIntExtra(
                        "com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_TYPE", 1))));
            }
        }
    }
    
    /** Brings the cache marks of the list up to date off the main thread; a running sync is replaced. */
    private void startCacheTask() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new PlaylistCacheTask();
        // The task reads the activity's fields from its background thread through this reference.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    // Brings the cache states of the playlist items in line with the files on disk and the player state.
    final class PlaylistCacheTask extends AsyncTask
    {
        Audio306123 activity;
        
        @Override
        protected final Object doInBackground(final Object[] array) {
            // Returns whether any cache entry was changed, which decides the redraw in
            // onPostExecute.
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Storage and download conditions are read once per run, not per item.
                final boolean storageAvailable = CachePolicy.isStorageWritable();
                final boolean downloadAllowed = CachePolicy.canResumeDownloads();
                if (this.activity.audioService != null) {
                    // A track counts as playing only when the service holds this playlist.
                    // Otherwise AudioItem.empty() stands in for the current item, so isPlayingItem
                    // stays false for every entry.
                    final boolean isCurrent = this.activity.playlist.isSameListAs(this.activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isPlayingItem = item.isSameTrack(currentItem);
                            if (this.activity.audioCacheService.hasCacheItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // An entry on external storage is unpinned when storage is not
                                // writable or its file is gone.
                                if (cacheItem.onExternalStorage) {
                                    if (!(storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setPinned(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries resume downloading when downloads are allowed,
                                // and only for cacheable, non-live tracks.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        this.activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrent || !isPlayingItem)) {
                                    this.activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while the service plays
                            // and PAUSED while it is paused; in any other service state its mark
                            // is left as it is.
                            if (isCurrent && isPlayingItem) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a bound player only the pin and file checks run; playback marks are
                    // left unchanged.
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.activity.audioCacheService.hasCacheItem(uri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.onExternalStorage) {
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        // An external entry whose file is in place is left alone.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setPinned(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setPinned(uri, true);
                                    }
                                    else {
                                        this.activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }
        
        /**
         * Nothing is redrawn after cancelling, since AsyncTask then skips onPostExecute.
         */
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            // Redraws only when something changed, the task was not cancelled and the screen still
            // has its list view.
            final Boolean changed = (Boolean) result;
            if (this.isCancelled() || !changed || this.activity.recyclerView == null) {
                return;
            }
            final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
