/*
 * Bound and started Service that plays one Playlist through a MediaPlayer created fresh for each
 * track and prepared asynchronously. Start intents carry PLAY, PAUSE, STOP, PREVIOUS or NEXT. A
 * PLAY for a playlist the service does not hold yet waits in pendingPlaylistId and pendingIndex
 * until a playlist manager calls onPlaylistLoaded, which stores the list in the static lastLoaded
 * and posts adoptLoaded to the running instance's main thread. Every state change, track change,
 * now-playing text and error goes out as a local broadcast with the DEFAULT category, and the
 * state is mirrored into the playlist's playerState.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the Playlist it is given on a MediaPlayer, one track at a time, and reports its state with
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String PREFIX = "com.calvavia.tufuli.nissa.gambus.sabyanapps.";
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";

    /** The service that is running, for the playlist managers' static callbacks. */
    private static volatile AudioService running;
    /** The list a playlist manager loaded or expanded last. */
    private static volatile Playlist lastLoaded;

    /** Position in ms that the next prepared track starts from. */
    public int startIndex;

    private Playlist playlist;
    /**
     * Read in onPrepared: true starts the track, false leaves it prepared and Paused; PLAY, NEXT,
     * PREVIOUS and a deferred PLAY all set it back to true.
     */
    private boolean playWhenReady = true;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only between onPrepared and the next releasePlayer, and player is non-null whenever it
     * is true, which the seek and position getters rely on.
     */
    private boolean prepared;
    /**
     * Set for each track: true when the source is neither a cached file nor an asset.
     */
    private boolean streaming;
    private AudioItem currentItem;
    private String pendingPlaylistId;
    /**
     * The index to play once the pending playlist arrives; it matters only while pendingPlaylistId
     * is non-null.
     */
    private int pendingIndex = -1;
    private LocalBroadcastManager broadcastManager;
    /**
     * A main-looper handler, so playlist adoption from the static callbacks runs on the same
     * thread as onStartCommand and the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static void onPlaylistLoaded(Playlist loaded) {
        // Stored even when no service is running, so a later PLAY for this id can take the list
        // straight from lastLoaded.
        lastLoaded = loaded;
        final AudioService service = running;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.adoptLoaded();
                }
            });
        }
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        // Handled exactly like a load: the list becomes lastLoaded and is adopted only if its id
        // matches a pending PLAY.
        onPlaylistLoaded(expanded);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        running = this;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the static only if no newer instance has replaced this one.
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent does nothing, and START_NOT_STICKY keeps the system from
        // recreating the service after it is killed.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the current track plays again, or track 0 when no list
            // is held yet.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // With no playlist id the held list is played; a different id looks in lastLoaded
            // first.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                Playlist loaded = lastLoaded;
                if (loaded != null && playlistId.equals(loaded.id)) {
                    setPlaylist(loaded);
                } else {
                    // The list is not here yet: it is loaded through its manager, and played then.
                    pendingPlaylistId = playlistId;
                    pendingIndex = index;
                    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                    if (loadIntent != null) {
                        try {
                            // If the load extra is missing, nothing is sent and the request stays
                            // pending until a list with this id reaches onPlaylistLoaded.
                            loadIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            broadcastError(e.toString());
                        }
                    }
                    return START_NOT_STICKY;
                }
            }
            playWhenReady = true;
            play(index);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                if (ACTION_NEXT.equals(action)) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                } else {
                    playlist.previous();
                }
                playWhenReady = true;
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    private void adoptLoaded() {
        Playlist loaded = lastLoaded;
        // A list with any other id is ignored here; pendingPlaylistId is cleared before play so a
        // second load of the same list does not restart it.
        if (pendingPlaylistId != null && loaded != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            playWhenReady = true;
            play(pendingIndex);
        }
    }

    private void play(int index) {
        // An index the playlist rejects broadcasts an error and leaves the current player as it
        // was.
        if (playlist == null || !playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_could_not_get_selected_item));
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // Resume path: a paused, prepared player on the same uri and type starts again where it
        // stopped instead of being prepared again.
        if (state == PlaybackState.Paused && prepared && item.isSameTrack(currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            // A cached copy takes precedence over both the asset and the network.
            String cached = AudioCacheService.findCachedFile(item.uri);
            streaming = cached == null && !item.isAsset();
            if (cached != null) {
                player.setDataSource(cached);
            } else if (item.isAsset()) {
                // Example: folder music and uri a.mp3 open music/a.mp3; a null or empty folder
                // opens a.mp3 from the asset root.
                String path = playlist.folder != null && playlist.folder.length() > 0
                        ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            broadcast(PREFIX + "broadcast.TRACK_CHANGED");
            // Preparing is set before the now-playing broadcast because getNowPlayingText returns
            // an empty string while Stopped.
            setState(PlaybackState.Preparing);
            broadcastNowPlaying();
            // Returns at once; onPrepared or onError continues the sequence.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    private void pause() {
        // Pause is ignored unless the track is playing, so a pause during Preparing does not keep
        // the track from starting.
        if (state == PlaybackState.Playing && player != null) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastNowPlaying();
    }

    private void releasePlayer() {
        // prepared is cleared before the player is released, so the getters never call into a
        // released player.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startIndex > 0) {
            // startIndex is in milliseconds and applies to one track: 30000 starts the next
            // prepared track 30 s in, then it is reset to 0.
            mp.seekTo(startIndex);
            startIndex = 0;
        }
        if (playWhenReady) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            setState(PlaybackState.Paused);
        }
        broadcastNowPlaying();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        // A current index of -1 after the advance means the list has no next track, which ends
        // playback.
        if (playlist.getCurrentIndex() == -1) {
            stop();
        } else {
            releasePlayer();
            play(playlist.getCurrentIndex());
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        setState(PlaybackState.Stopped);
        broadcastError(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion and advance the list.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // PLAYER_TYPE is always 0 from this service.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        send(intent);
    }

    private void broadcastNowPlaying() {
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        send(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        send(intent);
    }

    private void broadcast(String action) {
        send(new Intent(action));
    }

    private void send(Intent intent) {
        // Every category on an intent must appear in a receiver's filter for it to match, so
        // receivers of these broadcasts need CATEGORY_DEFAULT in their filters.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replaces the list without touching the current player; the next play or completion works on
     * the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /** The current track's title, or its URI when it has none; empty while stopped. */
    public String getNowPlayingText() {
        if (currentItem == null || state == PlaybackState.Stopped) {
            return "";
        }
        return currentItem.hasTitle() ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming() {
        // False while paused or preparing, even for a network source.
        return isPlaying() && streaming;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        // Preparing counts as stopped, since it is neither Playing nor Paused.
        return !isPlaying() && !isPaused();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public void seekTo(int ms) {
        // Ignored until the track is prepared; POSITION_CHANGED is broadcast only for a seek that
        // reached the player.
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", ms);
            send(intent);
        }
    }

    public int getDuration() {
        // -1 means there is no prepared track; getPosition below follows the same rule.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, repeat reads OFF and setRepeatMode does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, shuffle reads SEQUENTIAL.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
