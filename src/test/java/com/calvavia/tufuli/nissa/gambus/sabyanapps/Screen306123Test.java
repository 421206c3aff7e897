package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the Audio306123 screen, whose copy of the code takes paths of its own. */
@RunWith(RobolectricTestRunner.class)
public class Screen306123Test {

    private final Host host = new Host();
    private Audio306123 screen;
    private RecyclerView list;

    @Before
    public void open() throws Exception {
        StandInServer.start();
        screen = host.open(3, Audio306123.class);
        list = Host.list(screen);
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private void tapRow(int position) throws Exception {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.runServices();
    }

    private void choose(int position, int group) throws Exception {
        screen.onContextItemSelected(Host.rowMenuItem(list, position, group));
        host.runServices();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runServices();
    }

    private String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Chooses "track info" in the row's menu and waits for the info dialog to show the title.
     * Robolectric prepares a managed dialog only when it creates it, so the tests remove it after use.
     */
    private View trackInfo(int position, String title) throws Exception {
        choose(position, 6);
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text)).startsWith(title));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    @Test
    public void theListIsBuiltLocallyFromTheArrays() {
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        assertEquals(List.of("Overture", "Finale", "Remote Piece", "Live Radio"), titles);
        assertEquals(0, shadowOf(host.app).getAllStartedServices().stream()
                .filter(intent -> intent.getComponent().getClassName().endsWith("_PlaylistManager")).count());
    }

    @Test
    public void thePlayerControlsWork() throws Exception {
        tapRow(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Finale", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals("Remote Piece", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Finale", host.audioService.getCurrentItem().title);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        Host.idle();
        assertEquals(61000, host.audioService.getPosition());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.runServices();
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void shuffleAndRepeatFollowTheButtonsAndTheMenu() throws Exception {
        tapRow(0);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTagsAndStatistics() throws Exception {
        assertEquals("The Collection", text(trackInfo(0, "Overture"), R.id.artist_text));
        screen.removeDialog(2);
        assertEquals("2018", text(trackInfo(2, "Remote Piece"), R.id.year_text));
        screen.removeDialog(2);
        assertTrue(text(trackInfo(3, "Live Radio"), R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void soundsAreSetAndRefusedAsOnTheOtherScreen() throws Exception {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        choose(0, 1);
        choose(1, 2);
        choose(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals("The track is now your alarm sound.", ShadowToast.getTextOfLatestToast());

        choose(3, 2);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackAndTheNowPlayingTrackAreShared() throws Exception {
        choose(0, 4);
        assertEquals("Listening to Overture",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tapRow(2);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to Remote Piece http://127.0.0.1:8765/files/remote.mp3",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theCacheActionsWork() throws Exception {
        String remote = "http://127.0.0.1:8765/files/remote.mp3";
        choose(2, 12);
        choose(2, 13);
        Host.waitFor(() -> host.cacheService.getCacheItem(remote).state == CacheItem.CacheState.CANCELLED);

        choose(2, 11);
        Host.waitFor(() -> host.audioService.isPlaying());
        assertFalse(host.audioService.isStreaming());
        File file = new File(host.cacheService.getItemPath(remote));
        assertTrue(file.exists());

        choose(2, 16);
        assertTrue(host.audioService.isPaused());
        choose(2, 17);
        assertTrue(host.audioService.isStopped());
        choose(2, 19);
        Host.waitFor(() -> !file.exists());
    }

    @Test
    public void aStreamWhosePageCannotBeReadIsReportedAndRemembered() throws Exception {
        StandInServer.stop();

        choose(3, 6);
        Host.waitFor(() -> "http://127.0.0.1:8765/live".equals(screen.lastBadHtml));

        assertEquals("Unable to read the stream's information: bad HTML", ShadowToast.getTextOfLatestToast());
    }
}
