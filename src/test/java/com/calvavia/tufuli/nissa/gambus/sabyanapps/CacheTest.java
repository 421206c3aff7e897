/*
 * Drives the Songs screen under Robolectric against a local server started through StandInServer,
 * choosing context-menu groups on the third row and checking the cache and audio services that
 * Host exposes. Each test opens the screen after the server starts and stops the server
 * afterwards. choose runs the queued services so the chosen action takes effect, and waitFor polls
 * for state that downloads change off the test thread. The group numbers match those
 * PlaylistAdapter adds: 11 download and play, 12 download, 13 cancel, 15 play cached, 16 pause, 17
 * stop, 18 rewind, 19 delete.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

    /**
     * The remote track's URL on the local server, which is also the cache key in every lookup.
     */
    private static final String REMOTE = "http://127.0.0.1:8765/files/remote.mp3";

    /**
     * Some tests replace these, so the helpers below use whichever host and screen the test last
     * set.
     */
    private Host host = new Host();
    private Audio301480 screen;

    @Before
    public void open() throws Exception {
        StandInServer.start();
        screen = HomeScreenTest.openSongs(host);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private void choose(int group) throws Exception {
        // Row 2 is the third track; rowMenuItem builds the menu item for that row and group, and
        // runServices lets the started services handle it before the test goes on.
        screen.onContextItemSelected(Host.rowMenuItem(screen.recycler, 2, group));
        host.runServices();
    }

    private CacheItem entry() {
        return host.cacheService.getCacheItem(REMOTE);
    }

    private void download() throws Exception {
        // Group 12 queues a download without playing it.
        choose(12);
        Host.waitFor(() -> entry().state == CacheItem.CacheState.DOWNLOADED);
    }

    /** Asks for the download as a screen does when it is not bound to the cache service. */
    private void askToDownload() throws Exception {
        // Starts AudioCacheService directly with its download action and source extra instead of
        // going through a screen's menu.
        host.app.startService(new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCache.action.DOWNLOAD", null,
                host.app, AudioCacheService.class).putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.FROM_URI", REMOTE));
        host.runServices();
    }

    private boolean rowMarkedCached() {
        TextView title = (TextView) screen.recycler.findViewHolderForAdapterPosition(2).itemView
                .findViewById(R.id.row_title);
        // A row counts as cached when its title typeface carries ITALIC, which PlaylistAdapter
        // sets from the cache lookup.
        return title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.ITALIC) != 0;
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        // Group 11 downloads and then plays, so playback must come from the file: the service is
        // not streaming, and the cached file has the same size as the server's file.
        choose(11);
        Host.waitFor(() -> host.audioService.isPlaying());

        assertEquals("Remote Song", host.audioService.getCurrentItem().title);
        assertFalse(host.audioService.isStreaming());
        assertEquals(new File("stubs/server/files/remote.mp3").length(), new File(host.cacheService.getItemPath(REMOTE)).length());
    }

    @Test
    public void aQueuedDownloadIsStoredMarkedAndSaved() throws Exception {
        download();

        assertTrue(entry().onExternalStorage);
        assertEquals(new File("stubs/server/files/remote.mp3").length(), new File(host.cacheService.getFilePath(entry().fileName)).length());
        Host.waitFor(this::rowMarkedCached);
        // The cache map is written to this app file after the download.
        Host.waitFor(() -> host.app.getFileStreamPath("Audio301480_cache.dat").exists());

        // Asking again for a stored file leaves the entry READY and shows no foreground
        // notification.
        askToDownload();
        assertEquals(CacheItem.CacheState.READY, entry().state);
        assertEquals(null, shadowOf(host.cacheService).getLastForegroundNotification());
    }

    @Test
    public void aDownloadAskedForBeforeTheScreenBindsIsKept() throws Exception {
        // A new Host with no screen open, so the request reaches the service before any screen
        // binds.
        host = new Host();
        askToDownload();
        Host.waitFor(() -> entry().state == CacheItem.CacheState.DOWNLOADED);

        // Opening the screen afterwards must keep the finished entry as DOWNLOADED.
        screen = HomeScreenTest.openSongs(host);

        assertEquals(CacheItem.CacheState.DOWNLOADED, entry().state);
        Host.waitFor(this::rowMarkedCached);
    }

    @Test
    public void aDownloadCanBeCancelled() throws Exception {
        // Cancel is chosen right after the download is queued; the entry then reaches CANCELLED
        // with no file left and no external-storage mark.
        choose(12);
        choose(13);
        Host.waitFor(() -> entry().state == CacheItem.CacheState.CANCELLED);

        assertFalse(new File(host.cacheService.getItemPath(REMOTE)).exists());
        assertFalse(entry().onExternalStorage);
    }

    @Test
    public void theDownloadedFileIsPlayedInsteadOfTheStream() throws Exception {
        download();

        choose(15);
        Host.waitFor(() -> host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
    }

    @Test
    public void theCurrentTrackIsPausedRewoundAndStopped() throws Exception {
        // A tap plays the track through the select listener; seeking to 30 s gives the rewind
        // check a non-zero position to reset.
        screen.recycler.findViewHolderForAdapterPosition(2).itemView.performClick();
        Host.waitFor(() -> host.audioService.isPlaying());
        host.audioService.seekTo(30000);

        // Pause, rewind and stop are chosen in that order, each checked before the next one.
        choose(16);
        assertTrue(host.audioService.isPaused());
        choose(18);
        assertEquals(0, host.audioService.getPosition());
        choose(17);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void theDownloadedFileCanBeDeleted() throws Exception {
        download();
        File file = new File(host.cacheService.getItemPath(REMOTE));

        // Group 19 deletes the stored file; the entry returns to READY and loses its
        // external-storage mark.
        choose(19);
        Host.waitFor(() -> !file.exists());

        assertFalse(entry().onExternalStorage);
        assertEquals(CacheItem.CacheState.READY, entry().state);
    }

    @Test
    public void theCacheMapSurvivesARestart() throws Exception {
        download();
        Host.waitFor(() -> host.app.getFileStreamPath("Audio301480_cache.dat").exists());

        // A new Host starts without the earlier services, so the entry can only come back from the
        // saved cache map.
        host = new Host();
        screen = HomeScreenTest.openSongs(host);
        Host.waitFor(() -> entry().onExternalStorage);

        Host.waitFor(this::rowMarkedCached);
        // Playing the cached file after the restart shows that the loaded map points at the stored
        // file.
        choose(15);
        Host.waitFor(() -> host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
    }
}
