/*
 * Drives one audio playlist screen: it shows the tracks in a RecyclerView through PlaylistAdapter,
 * offers play, pause, previous, next, shuffle and repeat controls, and lets a track be set as
 * ringtone, notification or alarm sound, shared, downloaded or inspected. Playback goes to
 * AudioService and caching to AudioCacheService, both bound in onStart and unbound in onStop. The
 * playlist comes either straight from resource arrays or from Audio301480_PlaylistManager, which
 * loads, expands and saves it as a service and reports back by local broadcast. Four
 * BroadcastReceiver inner classes, registered in onStart and unregistered in onStop, turn service,
 * ringtone, playlist-manager and cache broadcasts into UI updates. Repeat and shuffle modes live
 * in a named SharedPreferences file and override whatever a loaded playlist carries, and the
 * controls only mirror the service while isPlayingCurrentPlaylist reports that the service holds
 * this screen's list.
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
 * Activity that listens to its own controls and also serves as the PlaylistAdapter's selection and
 * context-menu callback. A row tap goes to onTrackSelected and a long press to
 * onCreateTrackContextMenu, whose choices come back through onContextItemSelected with the track
 * position as the menu item id.
 */
public class Audio301480 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackSelectListener,
        PlaylistAdapter.TrackMenuCreator {

    private static boolean enabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the key material.
     */
    private static AndromoActivity.ReachabilityChecker reachability = new AndromoActivity.ReachabilityChecker();

    /**
     * -1 means unset; onCreate replaces it with ActivityLabels.getDefault, and the value is later
     * passed to ActivityLabels.getLabel when share text falls back to the screen's label.
     */
    int themeColor = -1;

    /**
     * Created in onCreate and used afterwards without null checks: several receivers and handlers
     * call recycler.getAdapter() directly.
     */
    protected RecyclerView recycler;
    /**
     * Its first fully visible row is stored by savePosition and restored by refreshAdapter under
     * the listIndex key.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Last toolbar palette color reported to onToolbarSwatchReady, used as the background of the
     * music controls bar.
     */
    private int swatchColor;

    /**
     * Gates for the context-menu actions: each flag decides both whether onCreateTrackContextMenu
     * adds the entry and whether onContextItemSelected acts on it, and the ringtone entry
     * additionally needs hasPhone.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the toolbar share item and pins it as an action,
     * or removes it.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Remembers which sound operation and track wait on a permission dialog, the runtime storage
     * request or the system write-settings screen. -1 in either means nothing is pending; the type
     * is 1 for ringtone, 2 for notification and 3 for alarm, and it doubles as the runtime
     * permission request code so onRequestPermissionsResult can tell the operations apart.
     */
    private int permissionType = -1;
    private int permissionTrack = -1;

    /**
     * Last text passed to setTrackTitle; saved and restored with the instance state and compared
     * against the no_track string to decide whether the title may be overwritten or blanked.
     */
    private String statusText;

    /**
     * onStart creates each receiver only while its field is null and registers it here; onStop
     * unregisters it and nulls the field, so each receiver is registered at most once per start.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * State of the track info dialog (dialog id 2): whether it is showing, its scroll offset and
     * the text of each section. It is written to the instance state so the dialog can be rebuilt
     * after a configuration change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private View trackInfoView;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * URI that isNewHtml compares against; a live item whose URI equals it skips the info fetch
     * and opens the dialog with an empty result. Saved under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up; saved as a
     * Parcelable, and its presence on restore forces a fresh playlist load in onCreate.
     */
    AudioItem pendingItem;

    /**
     * At most one sync runs at a time: startCacheSync cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private Audio301480.CacheSyncTask cacheSyncTask;
    private CacheServiceRef cacheApi;

    /**
     * Refresh entry of the options menu, kept only when needRefresh is set; null otherwise or
     * before the menu exists, in which case updateRefreshItem records the request in
     * startProgressWhenReady instead.
     */
    private MenuItem refreshItem;

    /**
     * The list this screen shows. It may be replaced by a loaded or expanded list, or by the
     * service's own instance of the same list on connect, so code should re-read the field rather
     * than hold an older reference.
     */
    private Playlist playlist;
    /**
     * True when the tracks are expanded and saved by the playlist manager rather than built
     * directly from resources; it selects loading, saving and refreshing in onCreate, onStop and
     * onRestart.
     */
    private boolean playlistExpandable;

    /**
     * When set, the first point where both the playlist and the service exist plays track 0 and
     * clears it; autoPlayTrack takes precedence.
     */
    private boolean startFromBeginning;

    /**
     * Read from PodcastPreferences on each start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * ARGB colors for enabled and disabled control icons; both start as mostly opaque white and
     * applyColors recomputes them from the toolbar theme or the swatch theme color.
     */
    private int activeColor = 0xDFFFFFFF;

    private int inactiveColor = 0xDFFFFFFF;

    /**
     * Views looked up lazily by their setters; titleView and seekBar are nulled in onStop, and
     * titleView also in playTrack, so the next use looks them up again.
     */
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;

    /**
     * Running info fetch for the track info dialog; cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask infoTask;

    /**
     * Only one of the two is visible at a time, switched by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set when the audio service connects; kept through onServiceDisconnected and onStop and only
     * cleared in onDestroy, so code checks it for null before the first connection.
     */
    private AudioService audioService;

    /**
     * bindRequested marks a bindService call still waiting for its connection, so onStart does not
     * bind twice; onStop unbinds when either flag is set and clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Constructed with the activity on the main thread, so runnables posted to it run there; used
     * to finish track-info work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Connection to AudioService; on connect it syncs the controls, reconciles the playlist with
     * the one the service holds and runs any pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is expected to be a ServiceBinder; serviceRef.get() can yield null, which
            // is why the steps below check audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Controls are refreshed before the playlists are reconciled; while the service holds
            // another list and the seek bar exists, this resets them to the no-track state.
            updatePlayerUi();
            if (audioService != null) {
                // A paused track of this list restarts the blinking of the elapsed time, since no
                // paused broadcast reached this screen while it was unbound.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }

            // Three cases: the service holds this same list, so the screen adopts the service's
            // instance and both share one object; the service holds nothing, so it is handed this
            // list; or it holds a different non-empty list, which is left untouched.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {

                    // the service already holds this list; use its instance
                    if (Audio301480.this.playlist.isSameListAs(playlist)) {

                        Audio301480.this.playlist = playlist;

                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {

                    // the service has no playlist yet; hand it ours

                    audioService.setPlaylist(Audio301480.this.playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }

                // A track requested through the launching intent wins over startFromBeginning;
                // both are consumed here so a later reconnect does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                } else if (startFromBeginning) {
                    playTrack(0);
                    startFromBeginning = false;
                }
            }

            // Icons follow the stored preferences, not the service's playlist.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Index from the AutoPlayTrack intent extra, or -1 for none; played by onServiceConnected or
     * refreshAdapter, whichever first has both service and playlist, then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * startProgressWhenReady means refresh progress was requested before the menu item existed,
     * and onCreateOptionsMenu starts it; needRefresh keeps the refresh item in the menu. Both
     * survive configuration changes through the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefresh;

    /**
     * Each tick flips the elapsed-time view between visible and invisible, giving the blinking
     * shown while paused; stopBlink stops it and leaves the view visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {

            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private boolean blinkOn = false;

    /**
     * Connection to AudioCacheService; once bound, the cache file names are set and a first sync
     * of the cache records starts.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // The names are set before the first sync reads cache records: one file shared across
            // screens and one for this screen.
            cacheService.setSharedCacheFile("audio_cache.dat");
            cacheService.setCacheFile("Audio301480_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * Mirrors AudioService broadcasts into the controls. Every broadcast is dropped unless the
     * service currently holds this screen's playlist, so a screen showing another list keeps its
     * no-track state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.STATE_CHANGED".equals(action)) {

                final String state = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.STATE");
                int playerType = intent.getIntExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);

                // The STATE extra must be an exact PlaybackState constant name; valueOf throws on
                // anything else, including a missing extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Playing re-reads duration and position through updatePlayerUi, swaps to the
                    // pause button and stops blinking.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    case Stopped:
                        // seekBar is nulled in onStop, so it is looked up again before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // The title is blanked unless it already shows the no_track text, so a
                        // stopped player keeps that message but loses a stale track name.
                        if (statusText != null) {
                            String none = getString(R.string.no_track);
                            if (statusText.equals(none) == false) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Preparing shows the new track's text and the pause button at once, and
                    // resets the position display to zero until position broadcasts arrive.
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
                }

                // Rows are redrawn after every state broadcast so their display follows the new
                // playback state.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    // The position is in the same units as the seek bar's maximum, which
                    // updatePlayerUi takes from getDuration, and TimeFormatter turns it into the
                    // elapsed-time text.
                    int progress = intent.getIntExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.format(progress));
                }

            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text arriving while the
                // service is stopped blanks the title instead, unless the title is unset or
                // already reads no_track, in which case the text is shown.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    String none = getString(R.string.no_track);
                    if (statusText != null && statusText.equals(none) == false) {
                        text = "";
                    }
                }
                setTrackTitle(text);

            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.TRACK_CHANGED".equals(action)) {

                // nothing to do

            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.ERROR".equals(action)) {

                String errorMessage = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.ERROR_MESSAGE");
                // Errors appear in the title line rather than as a toast; a null message leaves
                // the title alone.
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Reports SetRingtoneService results as toasts: success names the sound type, failure shows
     * the service's message.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The default 1 equals RingtoneManager.TYPE_RINGTONE; a type other than the
                // ringtone, notification or alarm constants makes typeName throw
                // IllegalArgumentException.
                showToast(getString(R.string.sound_set, typeName(intent.getIntExtra(
                        "com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_TYPE", 1))));
            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR".equals(action)) {
                showToast(intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR_MESSAGE"));
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded list replaces the screen's
     * list, a missing saved file triggers an expansion, and an expansion error only stops the
     * refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Decided against the old list before it is replaced: true when the service holds
                // no list or the same list, false when the service is not connected or holds
                // something else.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameListAs(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }

                // apply the repeat and shuffle modes saved in the preferences
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                // The manager hands the list over through a static field rather than in the
                // broadcast; null leaves the screen as it was.
                Playlist loadedPlaylist = Audio301480_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    // applyLoaded first passes the new list to the service, keeping its current
                    // track; then the adapter is pointed at it and the saved scroll row restored.
                    applyLoaded(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Written back at once so the file carries the preference modes; the expand
                    // path below needs no save because expandPlaylist asks the manager to save
                    // after expanding.
                    savePlaylist();

                    // isCurrentPlaylist can only be true with a connected service, so audioService
                    // is non-null here.
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null) {

                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinkTimer != null) {
                                    blinkTimer.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No usable saved file: the list is rebuilt from the resource arrays through the
                // manager, which answers with PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null || audioPlaylist.isSameListAs(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }

                // apply the repeat and shuffle modes saved in the preferences
                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio301480_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffle;

                    applyLoaded(playlist);
                    refreshAdapter();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Progress stops even when no list was handed over.
                hideRefresh();

            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // nothing to do

            } else if ("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.broadcast.ERROR".equals(action)) {

                // The STATUS extra must be an exact PlaylistStatus name, since valueOf throws
                // otherwise; load and save errors change nothing here.
                String status = intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:

                            // expanding failed; keep the existing playlist
                            hideRefresh();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Any broadcast matching AudioCacheService.broadcastFilter restarts the cache sync and redraws
     * the rows at once; the sync redraws again if it changes a record.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            startCacheSync();
            if (recycler.getAdapter() != null) {
                recycler.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Background reconciliation of cache records with the files on storage and with the audio
     * service's playback state, one playlist item at a time. doInBackground returns whether any
     * record was changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Set by startCacheSync before execute; the background thread reads the activity's
         * playlist and services through it.
         */
        Audio301480 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {

            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {

                // Both policies are read once per run and applied to every item.
                boolean mayUseSdCard = CachePolicy.isStorageWritable();
                boolean resumeQueued = CachePolicy.canResumeDownloads();

                if (activity.audioService != null) {

                    // find the current item, so that it can be marked as PLAYING, STREAMING or PAUSED

                    boolean activePlaylist = activity.playlist.isSameListAs(activity.audioService.getPlaylist());
                    // isCurrent is only acted on together with activePlaylist, so for another list
                    // the comparison with the empty item has no effect.
                    AudioItem currentItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int playlistSize = activity.playlist.size();
                    // isCancelled is checked on each item so a replaced or stopped sync ends
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);

                        if (activity.cacheService.hasCacheItem(itemUri)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                            // External items lose their pinned flag when storage may not be used
                            // or the file is gone.
                            if (cacheItem.onExternalStorage) {

                                // clear the flag when the stored file can no longer be used
                                if (!(mayUseSdCard && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(itemUri, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (mayUseSdCard && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(itemUri, true);
                                } else {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads restart only when the policy allows resuming, and
                            // only for cacheable items that are not live streams.
                            if (resumeQueued && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.cacheService.download(item.uri);
                                }

                            } else {

                                // mark items that were playing or streaming as stopped, if they are no longer
                                boolean changeState = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
                                // PLAYING or STREAMING records left from earlier playback become
                                // STOPPED unless the item is the current track of the list the
                                // service holds.
                                if (changeState && (!activePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item of the service's list gets STREAMING or PLAYING while
                        // playing and PAUSED while paused; a stopped service leaves its record as
                        // it is.
                        if (activePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;

                            } else if (activity.audioService.isPaused()) {

                                activity.cacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }

                } else {

                    // same as above, without the playback state of the audio service

                    int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String itemUri = item.uri;

                        if (activity.cacheService.hasCacheItem(itemUri)) {

                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                            if (cacheItem.onExternalStorage) {

                                if (!(mayUseSdCard && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setPinned(itemUri, false);
                                    changed = true;
                                }

                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                if (mayUseSdCard && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPinned(itemUri, true);
                                } else {
                                    activity.cacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onPostExecute(Boolean changed) {

            if (isCancelled()) {
                return;
            }

            // The list is redrawn only when some record changed, and only if the adapter exists.
            if (changed && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise the name
     * is resolved by getFilePath and checked on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getFilePath(path)).exists();
    }

    /** Brings the cache marks of the list up to date off the main thread; a running sync is replaced. */
    private void startCacheSync() {
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        // A fresh task each time, because an AsyncTask instance can be executed only once.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Asks the playlist manager service to load the saved JSON list; the answer arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass a maximum age of 0 or 86400000
     * milliseconds (one day), which the manager receives as MAX_AGE_MILLISECS.
     */
    private void loadPlaylistFromFile(long maxAgeMillis) {
        Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.action.LOAD",
                null, this, Audio301480_PlaylistManager.class);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME",
                "Audio301480_playlist.json");
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the long-press menu for one row. The group id names the action (6 track info, 1
     * ringtone, 2 notification, 3 alarm, 4 share) and the item id carries the row position, which
     * onContextItemSelected decodes. Nothing is added when there is no playlist or the position is
     * out of range.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, final int position) {

        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        // Track info needs a real item; a null item only gets the generic header.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled) {
            // Only devices reporting a phone type get the ringtone entry.
            if (hasPhone()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        }

        if (notificationEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * A tap plays the row; negative positions are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {

        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = Audio301480.getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    /**
     * Sets a sound after checking storage permission. The type and track are stored first so a
     * permission answer can resume the work. Without permission, either a rationale dialog leads
     * to the request or the request is made directly, with the type as request code. With
     * permission the type maps to a RingtoneManager constant, for example type 3 becomes
     * TYPE_ALARM, setSound does the work, and the pending request is cleared.
     */
    private void setAsSound(int type, int track) {

        permissionType = type;
        permissionTrack = track;

        int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {

                        // One listener serves both buttons; only OK starts the runtime request,
                        // using the stored type as request code, while any other answer drops the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:

                                // declined; forget the pending request
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio301480.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        permissionType);
                                break;
                            default:
                                permissionType = -1;
                                permissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionTrack = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);

            } else {

                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }

        } else {

            switch (type) {
                case 1:
                    setSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(track, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            permissionType = -1;
            permissionTrack = -1;
        }
    }

    /**
     * Checks preconditions in order and reports the first failure as a long toast: external
     * storage must be mounted, a playlist and a valid item must exist, the item must not be a live
     * stream, and a ringtone needs a phone. Then SetRingtoneService gets the item, the playlist
     * folder and the type, and answers through SetRingtoneReceiver.
     */
    private void setSound(int track, int ringtoneType) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {

                // An invalid index yields null and the could-not-get-item toast below.
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {

                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio301480_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Parent screens come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the key material.
        return reachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Computes the control colors and paints the bar. A themeColor of -1 takes the foreground of
     * the toolbar theme, keeping the previous activeColor if that attribute does not resolve; any
     * other value is used as is. The inactive color derives from the active one through the
     * toolbar theme, or equals it without one. Shuffle and repeat indicators get the inactive
     * color here; updateShuffleIcon and updateRepeatIcon recolor them by mode.
     */
    private void applyColors(int themeColor) {

        if (themeColor == -1) {

            int themeResId = ThemeUtils.resolveResourceId(Audio301480.this, R.attr.toolbar_theme);
            if (themeResId != 0) {

                activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(Audio301480.this, themeResId));
            }

        } else {
            activeColor = themeColor;
        }
        inactiveColor = activeColor;

        int themeResId = ThemeUtils.resolveResourceId(Audio301480.this, R.attr.toolbar_theme);
        if (themeResId != 0) {

            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio301480.this, themeResId),
                    activeColor);
        }

        ImageView image;

        image = (ImageView)findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        text = (TextView)findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(activeColor);
        }

        image = (ImageView)findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. If writing is now
     * allowed and a request is pending, setAsSound resumes it, which may still ask for storage
     * permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (permissionType != -1 && permissionTrack != -1) {
                        setAsSound(permissionType, permissionTrack);
                    }
                } else {

                    // permission was not granted; drop the pending request
                    permissionType = -1;
                    permissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this list to the service and plays its current index;
     * pause and stop forward to the service. Previous and next go through the service when it
     * holds this list, otherwise they only move the local current index and redraw. Shuffle
     * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {

        if (view != null) {

            switch (view.getId()) {

                case R.id.play:
                    if (audioService != null) {

                        // The service is given this list before the play intent, so play switches
                        // it to this screen's list.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;

                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        String eventName = getEventName();
                        String activityName = getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {

                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));

                    } else {

                        if (playlist != null) {

                            // Moves only the local index; the service is not playing this list, so
                            // nothing starts.
                            playlist.previous();

                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {

                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));

                    } else {

                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceMode.MANUAL);

                            RecyclerView.Adapter adapter = recycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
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
                    }
                    break;
            }
        }
    }

    /**
     * Decodes a context choice: the group id names the action and the item id is the row position.
     * Groups 1 to 3 set sounds, 4 shares, 6 shows info, 11 downloads and then plays, 12 downloads,
     * 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and 19 deletes the
     * cached copy. A known group whose conditions fail still reaches the final return true;
     * unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int id = item.getItemId();
        // An id of -1 carries no position, so the superclass handles it.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    // Without the write-settings grant the request is stored and the settings
                    // screen offered, and onActivityResult resumes it.
                    if (canWriteSettings()) {
                        setAsSound(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setAsSound(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        int errorMessageId = R.string.error_no_playlist;
                        Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();

                    } else {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem == null) {
                            int errorMessageId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, errorMessageId, Toast.LENGTH_LONG).show();

                        } else {
                            String text = getNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                String activityName = ActivityLabels.getLabel(this, themeColor);
                                text = getString(R.string.listening_to, activityName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        boolean liveStream = audioItem.type.isLive();

                        // Storing the item and showing the progress dialog is enough:
                        // onPrepareDialog for id 3 starts the fetch that later fills the info
                        // dialog.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            case 11: {

                // download the track and play it once it is cached

                if (playlist == null) {
                    break;
                }

                AudioItem audioItem = playlist.getItem(id);
                if (audioItem == null || audioItem.isCacheable() == false || audioItem.type.isLive()) {
                    break;
                }

                // Fresh request codes keep this PendingIntent and the nested reload one from
                // matching earlier ones, which would otherwise be returned with their old extras.
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String trackTitle = audioItem.title;

                // This PLAY intent is not sent now; wrapped as a PendingIntent and passed to the
                // download, it carries the index, playlist id, manager prefix, optional title and
                // a PendingIntent that reloads the saved playlist.
                Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.audio.action.PLAY", null, this,
                        AudioService.class);
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", id);
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);
                if (currentPlaylist != null) {
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio301480_PlaylistManager.getActionPrefix());
                if (trackTitle != null && trackTitle.isEmpty() == false) {
                    intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TITLE", trackTitle);
                }

                Intent loadIntent = Audio301480_PlaylistManager.createLoadIntent(this, "Audio301480_playlist.json");
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // The bound cache service is called directly; otherwise a DOWNLOAD intent with the
                // same autoplay PendingIntent starts it.
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, autoplayIntent);
                } else {
                    Intent cacheIntent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(cacheIntent);
                }

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                return true;
            }
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (audioItem.isCacheable() && !audioItem.type.isLive()) {

                            if (cacheService != null) {
                                cacheService.download(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                            return true;
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                }
                break;
            case 14:
            // Both groups simply play the row.
            case 15: {
                playTrack(id);

                String eventName = getEventName();
                String activityName = getActivityTitleForAnalytics();
                return true;
            }
            case 16: {

                // pause the track if it is the current one

                if (audioService != null && playlist != null) {

                    // Pause, stop and rewind act only when the row is the current track of the
                    // list the service holds; otherwise they fall through without effect.
                    boolean isPlaying = playlist.isSameListAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isPlaying) {

                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        startService(pauseIntent);
                        return true;
                    }
                }
                break;
            }
            case 17: {

                // stop the track if it is the current one

                if (audioService != null && playlist != null) {

                    boolean isPlaying = playlist.isSameListAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                    if (isPlaying) {

                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);

                        return true;
                    }
                }
                break;
            }
            case 18: {

                // rewind the track to the start

                boolean refreshList = false;
                if (audioService != null && playlist != null) {

                    boolean isPlaying = playlist.isSameListAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);

                    if (isPlaying) {

                        // Rewinding the current track seeks the player to zero and resets the
                        // position stored in the cache.
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(id), 0);
                        }

                        refreshList = true;

                    } else {

                        // For another track only the stored position is reset, and only when the
                        // cache service is bound.
                        if (cacheService != null) {
                            cacheService.setPosition(playlist.getUri(id), 0);
                            refreshList = true;
                        }
                    }

                    if (refreshList) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19:
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            // Deleting goes to the bound service, or else through a DELETE intent
                            // with the item's URI.
                            cacheService.delete(audioItem.uri);
                            return true;
                        } else {

                            Intent cacheIntent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                            return true;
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
     * Builds the screen: inflates the control bar into its stub, wires the buttons to onClick,
     * sets up the list, restores saved dialog and menu state, reads the auto-play request, and
     * obtains the playlist either directly from resources or through the playlist manager. Ads,
     * display rotation and colors come last.
     */
    @Override
    public void onCreate(Bundle state) {

        super.onCreate(state);

        // Local broadcasts stay within this process; onStart registers the receivers on this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio301480_activity_title);

        // The stub takes the music_controls layout; NO_ID keeps the inflated view's own id instead
        // of assigning one from the stub.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View result = stub.inflate();
            if (result == null) {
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

        ImageButton imageButton;

        imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler, since later code uses recycler without null
        // checks; setHasFixedSize tells RecyclerView that adapter changes do not alter its own
        // size.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = ActivityLabels.getDefault(this);
        }

        boolean playingTrackInfo = false;
        if (state != null) {

            showingTrackInfo = state.getBoolean("ShowingTrackInfo");
            // Keys must match those written in onSaveInstanceState.
            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                // A fetch in flight at save time sets playingTrackInfo, which forces a fresh
                // playlist load below.
                playingTrackInfo = true;
            }
            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            if (statusText != null) {
                // Restores the title text; setTrackTitle stores it in statusText again.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");

            needRefresh = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track should auto-play; any other value is played once the service
            // connects. A screen made again from its saved state has played it already.
            autoPlayTrack = state == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;

            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;

        // While the manager is idle the list is obtained here; while it is loading or expanding,
        // its broadcast will deliver the list.
        if (Audio301480_PlaylistManager.isLoadingOrExpanding(this) == false) {

            int trackTypesArrayResId = R.array.Audio301480_track_types;
            int trackFilesArrayResId = R.array.Audio301480_track_files;

            // Expandable lists come from the saved file, loaded with maximum age 0 while track
            // info is involved and one day otherwise; the refresh item is kept for them.
            playlistExpandable = Playlist.isExpandable(this, trackTypesArrayResId, trackFilesArrayResId);
            if (playlistExpandable) {

                // load the saved playlist; a fresh load is forced while track info is pending
                needRefresh = true;
                loadPlaylistFromFile(showingTrackInfo || playingTrackInfo ? 0L : 86400000L);

            } else {

                // Otherwise the list is built synchronously from the resource arrays, with the
                // stored shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio301480/playlist_784881_688754_301480";
                expander = expander.withResources(this,
                        R.array.Audio301480_track_files,
                        R.array.Audio301480_track_titles,
                        R.array.Audio301480_track_descriptions,
                        R.array.Audio301480_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }

        } else {
            // On a fresh start during manager work only expandability and the refresh flag are
            // derived; on recreation they came from the saved state.
            if (state == null) {

                playlistExpandable = Playlist.isExpandable(this, R.array.Audio301480_track_types,
                        R.array.Audio301480_track_files);
                needRefresh = playlistExpandable;
            }

            // An expansion already in progress shows the refresh progress, deferred until the menu
            // exists.
            if (Audio301480_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, container);

        WindowManager windowService = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowService.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the toolbar theme; onToolbarSwatchReady may recompute them.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout container = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdLoader.loadInto(this, container);
    }

    /**
     * A running info fetch is cancelled and the request state dropped; audioService is released
     * here rather than on disconnect.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    /**
     * Dialog 2 shows track info from an inflated layout kept in trackInfoView so onPrepareDialog
     * can fill it; closing it by OK or cancel clears showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog while info is fetched; cancelling it while a task runs cancels
     * the task, clears the request and removes the dialog so it is recreated next time.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {

        Dialog dialog;
        switch (id) {
            case 2:

                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:

                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Fills dialogs just before showing. For 2, each section (artist, album, year, stream info,
     * description) shows with its heading and rule only when its text is non-empty, and the title
     * falls back to track_has_no_title. For 3, the fetch for pendingItem starts: ShoutcastInfoTask
     * for live items with a new URI, AssetInfoTask for bundled assets, StreamInfoTask otherwise.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:

                // Sections are only filled while showingTrackInfo is set and the layout exists.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView trackInfoText;
                    View header;
                    View rule;

                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (trackInfoText != null) {
                        if (trackTitle != null && trackTitle.length() > 0) {
                            trackInfoText.setText(trackTitle);
                        } else {
                            trackInfoText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    header = trackInfoView.findViewById(R.id.artist_heading);
                    rule = trackInfoView.findViewById(R.id.artist_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackArtist);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    rule = trackInfoView.findViewById(R.id.album_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackAlbum);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    rule = trackInfoView.findViewById(R.id.year_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackYear);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rule = trackInfoView.findViewById(R.id.shoutcast_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackShoutcast);
                            trackInfoText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    rule = trackInfoView.findViewById(R.id.description_line);
                    trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setText(trackDescription);
                            trackInfoText.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the dialog lays out the text;
                            // trackInfoScrollY comes from the saved state or is 0 for a fresh
                            // dialog.
                            final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {

                                // restore the previously saved scroll position
                                scrollview.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (rule != null) {
                            rule.setVisibility(View.GONE);
                        }
                        if (trackInfoText != null) {
                            trackInfoText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:

                if (pendingItem != null) {

                    AudioItem item = pendingItem;

                    if (item.type.isLive()) {

                        // A live URI equal to lastBadHtml is not queried again; the dialog opens
                        // with an empty result.
                        if (isNewHtml(item.uri)) {

                            pendingItem = item;

                            Audio301480$16 callbacks = new Audio301480$16(this, item);
                            ShoutcastInfoTask task = new ShoutcastInfoTask(callbacks);

                            infoTask = task;
                            task.execute(new String[] { item.uri });

                        } else {
                            showTrackInfo(item, ItemResult.empty());
                        }

                    } else {

                        pendingItem = item;

                        Audio301480$17 callbacks = new Audio301480$17(this, item);

                        // Assets are opened here on the main thread and handed to the task as a
                        // file descriptor.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callbacks);

                            AssetFileDescriptor assetFd;
                            infoTask = task;

                            try {
                                String itemUri = item.uri;

                                String folderName = playlist != null ? playlist.folder : null;
                                if (folderName != null && !"".equals(folderName)) {
                                    // A non-empty playlist folder is prefixed, so with folder f
                                    // and URI t.mp3 the asset opened is f/t.mp3.
                                    itemUri = folderName + "/" + itemUri;
                                }

                                assetFd = getAssets().openFd(itemUri);
                                task.execute(new AssetFileDescriptor[] { assetFd });

                            } catch (IOException ignored) {

                                // When the asset cannot be opened the request is dropped and
                                // Audio301480$18 is posted with the item.
                                ignored.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Audio301480$18(this, item));
                                }
                            }

                        } else {

                            StreamInfoTask task = new StreamInfoTask(callbacks);
                            infoTask = task;

                            task.execute(new String[] { item.uri });
                        }
                    }

                } else {
                    // With no pending item, Audio301480$19 is posted to the handler instead of
                    // fetching.
                    if (handler != null) {
                        handler.post(new Audio301480$19(this));
                    }
                }
                break;
        }
    }

    /**
     * Plays a row. The playlist's current index is set first, the item is read from the adapter,
     * and only with an item and a service does anything start: the service receives this list and
     * a PLAY intent with the index. If the service is not bound yet, the same intent is used to
     * bind and the connection callback refreshes the controls; otherwise they are refreshed now.
     */
    private void playTrack(int position) {

        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null) {
            if (audioService != null) {

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayWhenReady(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", position);

                startService(intent);

                // The title view is looked up again on the next update.
                titleView = null;

                if (serviceBound == false) {

                    bindRequested = true;

                    bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * Saves the list scroll row and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        retainingInstance = false;
    }

    /**
     * Answers the runtime storage request. The request code is the sound type from setAsSound, so
     * 1, 2 and 3 map to ringtone, notification and alarm, and a grant calls setSound for the
     * pending track. Other codes go to the superclass. The pending request is cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(permissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionType = -1;
        permissionTrack = -1;
    }

    /**
     * Flags the configuration-change path; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from the stopped state, an expandable list is refreshed by the manager's stored
     * status: EXPANDED starts a new expansion, SAVED reloads the file with a one-day age limit,
     * and any other status changes nothing. AdLoader is reset first.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {

            AdLoader.reset();

            PlaylistStatus status = Audio301480_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {

                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                loadPlaylistFromFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Writes what onCreate reads back: the pending info item, the dialog texts and flags, the menu
     * progress flags, expandability and the title text.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);

        if (pendingItem != null) {

            state.putParcelable("GettingTrackInfo", pendingItem);
        }

        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing; otherwise the
        // key is left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {

            // remember the scroll position of the track info dialog

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        state.putString("TrackInfoTitle", trackTitle);
        state.putString("TrackInfoAlbum", trackAlbum);
        state.putString("TrackInfoArtist", trackArtist);
        state.putString("TrackInfoYear", trackYear);
        state.putString("TrackInfoShoutcast", trackShoutcast);
        state.putString("TrackInfoDescription", trackDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);

        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Connects what this screen needs while visible: reads the player type, binds AudioService
     * with a START intent unless a bind is active or pending, binds AudioCacheService, and
     * registers the four receivers, each only when not already registered. updatePlayerUi then
     * shows the current or no-track state before any connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference applies next time.
        playerType = PodcastPreferences.getPlayerType(this);

        if (serviceBound == false && bindRequested == false) {

            bindRequested = true;

            Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYER_TYPE", 0);

            bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service binds separately; its connection sets cacheBound and starts the
            // first sync.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {

            IntentFilter filterMain;

            filterMain = new IntentFilter("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.STATE_CHANGED");
            filterMain.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filterMain.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.POSITION_CHANGED");
            filterMain.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.TRACK_CHANGED");
            filterMain.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.ERROR");
            filterMain.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filterMain);
            }
        }

        if (ringtoneReceiver == null) {

            IntentFilter filterMain;

            filterMain = new IntentFilter("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.RINGTONE_SET");
            filterMain.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.ERROR");
            filterMain.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filterMain);
            }
        }

        if (playlistManagerReceiver == null) {

            IntentFilter filterMain;

            filterMain = new IntentFilter("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filterMain.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filterMain.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filterMain.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filterMain.addAction("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.broadcast.ERROR");
            filterMain.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filterMain);
            }
        }

        if (cacheReceiver == null) {
            cacheReceiver = new AudioCacheServiceReceiver();
            // The filter comes from AudioCacheService, so this receiver follows whatever actions
            // that service defines.
            broadcastManager.registerReceiver(cacheReceiver, AudioCacheService.broadcastFilter());
        }

        updatePlayerUi();
    }

    /**
     * Releases what onStart acquired. An expandable list is saved unless the manager is already
     * saving or expanding; the cache sync is cancelled; both services are unbound and all
     * receivers unregistered; cached view references are dropped and refresh progress stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {

            if (!Audio301480_PlaylistManager.isSavingOrExpanding(this)) {

                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {

            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still waiting for its connection, since bindRequested is
        // set at bind time.
        if (serviceBound || bindRequested) {
            unbindService(serviceConnection);

            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        titleView = null;
        seekBar = null;

        hideRefresh();
    }

    /**
     * A swatch of -1 means none and leaves the bar background; the theme color is always applied,
     * with -1 meaning colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {

        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Inflates the options menu. Share is pinned as an action with its icon when enabled,
     * otherwise removed. The refresh item is kept only when needRefresh is set, and progress
     * requested before the menu existed starts now; otherwise the item is removed and refreshItem
     * nulled. The result comes from the base class overload that takes the inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu. Shuffle items set the mode silently but report unhandled, so the
     * superclass also sees them; repeat items need a playlist, otherwise they also fall through.
     * Refresh saves the scroll row and starts an expansion. Share builds a text and starts an
     * ACTION_SEND intent with it.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:

                {
                    savePosition();
                    expandPlaylist();

                    String eventName = getEventName();
                    String activityName = getActivityTitleForAnalytics();
                }
                break;
            case R.id.shuffle_mode_on:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // With a prepared service, the text is listening_to with the now-playing title
                // unless that title is no_track, plus the URI for a remote item; for example title
                // T on a remote item with URI u gives the listening_to text for T, a space, then
                // u. Without a prepared service the playlist's current item is formatted by
                // getNowPlayingText.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {

                        String none = getString(R.string.no_track);
                        if (trackTitle.equals(none) == false) {
                            text = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {

                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        text = getNowPlayingText(audioItem);
                    }
                }

                // Falls back to listening_to with the screen's label.
                if (text.length() == 0) {
                    String activityName = ActivityLabels.getLabel(this, themeColor);
                    text = getString(R.string.listening_to, activityName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);
                break;
            }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {

            SubMenu shuffleSubmenu = shuffleMenu.getSubMenu();
            if (shuffleSubmenu != null) {

                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem itemCheckable = shuffleSubmenu.findItem(itemId);
                if (itemCheckable != null) {
                    itemCheckable.setChecked(true);
                }
            }
        }

        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {

            SubMenu repeatSubmenu = repeatMenu.getSubMenu();
            if (repeatSubmenu != null) {

                Playlist.RepeatMode repeatMode = getRepeatMode();

                int itemId;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:

                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatSubmenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * True only for a non-null URI that differs from lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && html.equals(lastBadHtml) == false;
    }

    private String getNowPlayingText(AudioItem audioItem) {

        // "{title} ({album}, {artist}, {date})", empty parts left out; remote items get their URI appended.
        // without a title, the URI alone is used.

        String nowPlayingText = "";
        // Example: title S, no album, artist A, year Y on a local item gives S (A, Y); the same
        // item when remote gives S (A, Y), a space and its URI. The result is always passed
        // through listening_to, even when empty.
        if (audioItem != null) {

            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String date = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                nowPlayingText = title;

                if (hasAlbum || hasArtist || hasDate) {

                    nowPlayingText += " (";

                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasDate) {
                            nowPlayingText += ", " + date;
                        }
                    } else {
                        if (hasArtist) {
                            nowPlayingText += artist;
                            if (hasDate) {
                                nowPlayingText += ", " + date;
                            }
                        } else {
                            if (hasDate) {
                                nowPlayingText += date;
                            }
                        }
                    }

                    nowPlayingText += ")";
                }

                if (audioItem.isRemote()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }

            } else {

                String itemUri = audioItem.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Finishes a track info request: the request state is cleared at once and the UI work is
     * posted to the handler, which runs it on the main thread. There the progress dialog is
     * removed, the info fields are filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem trackItem, final ItemResult itemResult) {

        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {

                    removeDialog(3);

                    String trackInfo;

                    // A non-empty result appends the current song to the title after a blank line
                    // and builds the stream statistics one per line: online when status is
                    // non-zero, then listener counts, peak, maximum and bitrate. Example: item
                    // title N with song title X gives N, two line separators, then X.
                    if (itemResult != null && itemResult != ItemResult.empty()) {

                        String lineSeparator = System.getProperty("line.separator");

                        trackTitle = itemResult.getSongTitle().length() > 0
                                ? trackItem.title + lineSeparator + lineSeparator + itemResult.getSongTitle()
                                : trackItem.title;

                        String status = itemResult.status != 0 ? getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfo =  status + lineSeparator +
                                getString(R.string.metadata_current_listeners, itemResult.currentListeners,
                                        itemResult.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, itemResult.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, itemResult.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, itemResult.bitrate);

                    } else {

                        trackTitle = trackItem.title;
                        trackInfo = "";
                    }

                    trackShoutcast = trackInfo;

                    // Artist, album and year are cleared so the dialog hides those sections; the
                    // description comes from the item and the scroll starts at the top.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = trackItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Ends a request without showing the dialog.
     */
    void finishTrackInfoRequest() {
        infoTask = null;
        pendingItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Starts a full rebuild through the playlist manager: a list built by the expander with the
     * stored modes and owner class goes into the manager's static slot, then an EXPAND intent
     * carries the resource array ids and file name and asks for a save afterwards. The result
     * returns as PLAYLIST_EXPANDED or as an ERROR with ERROR_EXPANDING, and refresh progress shows
     * meanwhile.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio301480_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio301480/playlist_784881_688754_301480";

        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        Audio301480_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio301480_track_files);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio301480_track_titles);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio301480_track_descriptions);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio301480_track_types);
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME",
                "Audio301480_playlist.json");
        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshItem();
    }

    /**
     * Does nothing until the elapsed-time view has been looked up; otherwise stops the timer and
     * leaves the view visible, whichever phase the blink was in.
     */
    private void stopBlink() {

        if (blinkTimer == null) {
            return;
        }

        if (currentTimeView == null) {
            return;
        }

        blinkTimer.stop();

        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {

        if (message == null || message.length() == 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the playlist's player state and
     * current track, in this activity's private preferences; commit writes synchronously.
     */
    private void savePosition() {

        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putInt("listIndex", index);
                if (playlist != null) {

                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use with this
     * activity as selection and menu callback, and restores the saved scroll row. With both
     * playlist and service present it then handles auto-play; otherwise onServiceConnected does it
     * later.
     */
    private void refreshAdapter() {

        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio301480));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recycler.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {

            // Scrolls back to the row saved by savePosition, 0 when none was saved.
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {

                boolean sameList = playlist.isSameListAs(audioService.getPlaylist());
                // && binds tighter than ||, so a track plays when the service is stopped, or
                // paused on a different list. Example: paused on this same list, nothing plays but
                // autoPlayTrack is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && sameList == false) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (startFromBeginning) {

                boolean sameList = playlist.isSameListAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && sameList == false) {
                    playTrack(0);
                }

            } else {
                // Nothing pending: returns without touching startFromBeginning.
                return;
            }
            startFromBeginning = false;
        }
    }

    // hands a freshly loaded playlist to the audio service, keeping the service's current track
    private void applyLoaded(Playlist loaded) {

        // Does nothing without a service. Both callers set the playlist field to the loaded list
        // just before, so matches compares the service's list with it.
        if (audioService != null && loaded != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.sync();
                // When the service's list does not match, it must be the same list for its
                // position to carry over; a different list ends the method and the service keeps
                // its own.
                if (!servicePlaylist.matches(playlist)) {

                    if (!servicePlaylist.isSameListAs(loaded)) {
                        return;
                    }

                    // The service's index is kept while it still points at the service's current
                    // item; otherwise that item is looked up in the loaded list, first as an item
                    // and then by URI, giving -1 when absent or when nothing is current.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {

                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // A -1 or out-of-range index leaves the loaded list's own index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded list takes over the service's playback state.
                loaded.playerState = audioService.getState();
            }

            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Named preferences file for repeat and shuffle, separate from the activity-private
     * preferences used by savePosition and refreshAdapter.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when never set. A stored name that is not a RepeatMode
     * constant makes valueOf throw. The playlist, service and OFF fallbacks only apply when the
     * preferences cannot be obtained.
     */
    private Playlist.RepeatMode getRepeatMode() {

        SharedPreferences prefs = getPrefs();

        String modeStr;
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            modeStr = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(modeStr);
        }

        if (repeatMode == null) {

            if (playlist != null) {
                return playlist.repeatMode;
            } else if (audioService != null) {
                return audioService.getRepeatMode();
            } else {
                return Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Applies a repeat mode to the service, the screen's playlist, the icon and the stored
     * preference, then toasts the message if one is given; menu callers pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {

        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        SharedPreferences prefs = getPrefs();

        String modeStr;
        Playlist.ShuffleMode playlistMode = null;

        if (prefs != null) {
            modeStr = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(modeStr);
        }

        if (playlistMode == null) {

            if (playlist != null) {
                return playlist.shuffleMode;
            } else if (audioService != null) {
                return audioService.getShuffleMode();
            } else {
                return Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistMode;
    }

    /**
     * Sets the shuffle mode on the screen's list, shuffling it when the mode is SHUFFLE, then on
     * the service's list, then updates the icon, stores the mode and toasts an optional message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {

        if (playlist != null) {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            // The service's list may be the very object the screen shows, adopted on connect.
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                // shuffle the service's playlist only when its order differs from ours

                boolean dontShuffle = playlist != null && servicePlaylist.hasSameOrder(playlist);
                if (dontShuffle == false) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message == null || message.length() <= 0) {
            return;
        }

        showToast(message);
    }

    /**
     * The setters look up their view on first use and ignore a missing view.
     */
    private void setCurrentTime(String text) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {

        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when no title view exists, so the text survives until the view
     * appears or the state is saved.
     */
    private void setTrackTitle(String text) {

        statusText = text;

        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing and the service holds this list; in every other
     * case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean same = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(same ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(same ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The manager reads the list from its static slot, so it is set before the SAVE intent is
     * sent; the file name matches the one loadPlaylistFromFile reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager.action.SAVE",
                null, this, Audio301480_PlaylistManager.class);

        intent.putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.FILENAME",
                "Audio301480_playlist.json");
        Audio301480_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Evaluates to audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameListAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 writing system settings needs no runtime grant.
     */
    private boolean canWriteSettings() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Stores the pending sound request and asks the user to allow writing system settings; OK
     * opens the system screen for this package with request code 50, which onActivityResult
     * handles, and any other answer drops the request.
     */
    private void requestWriteSettings(int operation, int track) {

        permissionType = operation;
        permissionTrack = track;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:

                        // declined; forget the pending request
                        permissionType = -1;
                        permissionTrack = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.calvavia.tufuli.nissa.gambus.sabyanapps"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        permissionType = -1;
                        permissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionType = -1;
                permissionTrack = -1;
            }
        };
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE means no phone.
     */
    private boolean hasPhone() {

        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String typeName(int ringType) {

        switch (ringType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringType);
        }
    }

    /**
     * One listener receives both OK and Cancel and tells them apart by the which argument;
     * dismissing the dialog goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesNoListener,
                                           DialogInterface.OnCancelListener cancelListener) {

        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);

        builder.setPositiveButton(android.R.string.ok, yesNoListener);
        builder.setNegativeButton(android.R.string.cancel, yesNoListener);

        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * SEQUENTIAL shows the shuffle image in the inactive color, SHUFFLE keeps the current image in
     * the active color. Does nothing when the indicator is absent.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        int color;

        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton == null) {
            return;
        }

        switch (mode) {
            case SEQUENTIAL:

                // same image as for shuffle, shown in the inactive color
                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:

                imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Syncs the seek bar, times, title and buttons with the service. If the service is missing or
     * holds another list, everything resets to zero and no_track. Otherwise the bar is enabled
     * and, once the player is prepared, takes the duration as maximum plus the position and total
     * time, with -1 from the service shown as 0:00; while playing, progressRunnable is scheduled.
     * The seek listener is installed afresh on each call.
     */
    private void updatePlayerUi() {

        int currentPosition;

        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingCurrentPlaylist()) {

                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);

                if (audioService.isPrepared() == false) {
                    seekBar.setProgress(0);
                } else {

                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only while the view has not been looked up, no text is
                    // stored or the text reads no_track, so an error or status text shown earlier
                    // is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    currentPosition = audioService.getDuration();
                    if (currentPosition != -1) {
                        setTotalTime(TimeFormatter.format(currentPosition));
                    } else {
                        setTotalTime("0:00");
                    }

                    // Starts the once-a-second progress loop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Programmatic progress updates are ignored; only user drags seek, and
                        // only when the service holds this list, while the time label follows the
                        // drag either way.
                        if (!fromUser) {
                            return;
                        }

                        if (audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Updates the seek bar and elapsed time once a second and reschedules itself only while the
     * service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {

            int currentPosition;
            if (audioService == null) {
                // nothing to update
            } else if (seekBar != null) {

                currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Collapses the refresh item's action view, which shows the progress, and drops any deferred
     * request.
     */
    private void hideRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Expands the refresh item's action view, or, before the menu exists, records the request for
     * onCreateOptionsMenu.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * OFF shows the repeat image in the inactive color, ONE_TRACK the repeat-one image and
     * ALL_TRACKS the repeat image, both in the active color. The filter applied after the switch
     * replaces any filter set inside it.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        int color;

        ImageView image = (ImageView)findViewById(R.id.indicator_repeat);
        if (image == null) {
            return;
        }

        switch (mode) {
            case OFF:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:

                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:

                image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;

        }
        image.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
}
