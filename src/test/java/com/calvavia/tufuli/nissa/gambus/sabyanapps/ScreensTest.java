/*
 * Runs one set of screen tests once for each row of screens(), so every test below checks the same
 * behaviour on each of the three screen classes. Each test gets a fresh Host, and StandInServer is
 * started before the screen opens and stopped afterwards. The helpers drive the screen through a
 * row tap, a row-menu choice picked by group number, or a button click, and each of them calls
 * host.runServices() before anything is asserted. Expected titles, artist, info title and share
 * suffix all come from the parameters, so the test bodies hold no per-screen data.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The jobs of the Audio305313, Audio306120 and Audio306123 screens, whose copies of the code take
 * paths of their own: the same jobs as on Audio301480, each through the screen's own code.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Each row holds, in constructor order, the homeRow, the screen class, the four row titles,
     * the artist, the remote info title and the share suffix. The name "{1}" labels each run with
     * the class. For example, Audio306120's suffix " warmup.mp3" makes its expected share text
     * "Listening to Warm Up warmup.mp3", and Audio306123 expects its remote row's own title
     * "Remote Piece" as the info title.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{1}")
    public static List<Object[]> screens() {
        return List.of(
                new Object[] { 1, Audio305313.class, List.of("News Hour", "Talk Show", "Remote Show", "Live Radio"),
                        "Radio Team", "Remote Song", "" },
                new Object[] { 2, Audio306120.class, List.of("Warm Up", "Jam", "Remote Session", "Live Radio"),
                        "Session Band", "Remote Song", " warmup.mp3" },
                new Object[] { 3, Audio306123.class, List.of("Overture", "Finale", "Remote Piece", "Live Radio"),
                        "The Collection", "Remote Piece", "" });
    }

    /**
     * JUnit builds a new instance for every test method, so every test starts with its own Host.
     */
    private final Host host = new Host();
    /**
     * Passed to host.open together with the screen class, both when the screen first opens and
     * when a test reopens it.
     */
    private final int homeRow;
    private final Class<? extends Activity> type;
    /** The titles of the asset, asset, remote file and live stream rows. */
    private final List<String> titles;
    private final String artist;
    /** The title the screen shows for the remote file's info: its tag's, or the row's. */
    private final String remoteInfoTitle;
    /** What the screen's share text puts after a bundled track's title. */
    private final String sharedAssetSuffix;
    private Activity screen;
    private RecyclerView list;

    /**
     * The runner calls this with one row of screens(), so the parameter order must match the order
     * of the Object[] entries.
     */
    public ScreensTest(int homeRow, Class<? extends Activity> type, List<String> titles, String artist,
            String remoteInfoTitle, String sharedAssetSuffix) {
        this.homeRow = homeRow;
        this.type = type;
        this.titles = titles;
        this.artist = artist;
        this.remoteInfoTitle = remoteInfoTitle;
        this.sharedAssetSuffix = sharedAssetSuffix;
    }

    @Before
    public void open() throws Exception {
        StandInServer.start();
        screen = host.open(homeRow, type);
        list = Host.list(screen);
    }

    @After
    public void stopServer() {
        // Stopping after every test frees port 8765, so the next test's start() can bind it again.
        StandInServer.stop();
    }

    /**
     * The row must be laid out: findViewHolderForAdapterPosition gives null otherwise, and this
     * line then throws NullPointerException.
     */
    private void tapRow(int position) throws Exception {
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.runServices();
    }

    /**
     * The group number selects the action. Here 1, 2 and 3 set the ringtone, notification and
     * alarm sounds, 4 shares, 6 shows track info, and 11 to 19 are the cache actions used in
     * theCacheActionsWork.
     */
    private void choose(int position, int group) throws Exception {
        screen.onContextItemSelected(Host.rowMenuItem(list, position, group));
        host.runServices();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runServices();
    }

    /**
     * Returns null both for a missing view and for one that is not VISIBLE, so an assert can tell
     * a hidden field apart from an empty one.
     */
    private String text(View parent, int id) {
        TextView view = (TextView) parent.findViewById(id);
        return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /**
     * Chooses "track info" in the row's menu and waits for the info dialog to show the title.
     * Robolectric prepares a managed dialog only when it creates it, so the tests remove it after use.
     */
    private View trackInfo(int position, String title) throws Exception {
        // Group 6 is track info.
        choose(position, 6);
        // String.valueOf turns a null text into "null", so startsWith never throws while the
        // dialog is still filling. The prefix test, rather than equality, lets a title such as
        // Live Radio carry more text after it.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text)).startsWith(title));
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /**
     * Reads titles from the adapter rather than from the views, so rows that are not laid out
     * still count.
     */
    private static List<String> titlesShown(RecyclerView list) {
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            shown.add(adapter.getItem(i).title);
        }
        return shown;
    }

    @Test
    public void theListIsBuiltLocallyOrExpandedThroughItsManager() throws Exception {
        List<String> shown = titlesShown(list);
        boolean expandable = type == Audio306120.class;
        // subList(0, 4) throws if the list shows fewer than four rows.
        assertEquals(titles, shown.subList(0, 4));
        assertEquals(expandable ? List.of("Encore", "Night Radio") : List.of(), shown.subList(4, shown.size()));
        assertEquals(expandable, host.app.getSharedPreferences("com.calvavia.tufuli.nissa.gambus.sabyanapps."
                + type.getSimpleName() + ".PlaylistManager", Context.MODE_PRIVATE).contains("STATUS"));
        if (expandable) {
            MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
            screen.onOptionsItemSelected(refresh);
            assertTrue(refresh.isActionViewExpanded());
            host.runServices();
            assertFalse(refresh.isActionViewExpanded());
            assertEquals(6, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void theListShowsAgainWhenTheScreenIsOpenedASecondTime() throws Exception {
        List<String> shown = titlesShown(list);

        // Going back and opening the same class again must rebuild the same titles in the same
        // order.
        host.back();
        Activity again = host.open(homeRow, type);

        assertEquals(shown, titlesShown(Host.list(again)));
    }

    @Test
    public void turningThePhoneWhileTrackInfoIsFetchedStillShowsIt() throws Exception {
        // No host.runServices() here, so the rotation happens while the info is still being
        // fetched, and the dialog must still appear afterwards.
        screen.onContextItemSelected(Host.rowMenuItem(list, 0, 6));

        host.rotate();

        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && titles.get(0).equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text)));
    }

    @Test
    public void aTrackTheLaunchAsksForGoesOnWhenThePhoneIsTurned() throws Exception {
        host.back();
        // The third argument asks the launch to play row 1. idleFor advances the main looper's
        // clock by 5000 ms, so after the rotation a position of at least 5000 shows that playback
        // went on rather than restarting.
        host.open(homeRow, type, 1);
        assertEquals(titles.get(1), host.audioService.getCurrentItem().title);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        host.rotate();

        assertTrue(host.audioService.isPlaying());
        assertTrue(host.audioService.getPosition() >= 5000);
    }

    @Test
    public void thePlayerControlsWork() throws Exception {
        tapRow(1);
        assertTrue(host.audioService.isPlaying());
        assertEquals(titles.get(1), ((TextView) screen.findViewById(R.id.track_title)).getText().toString());

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        click(R.id.next);
        assertEquals(titles.get(2), host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles.get(1), host.audioService.getCurrentItem().title);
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
        assertEquals(artist, text(trackInfo(0, titles.get(0)), R.id.artist_text));
        screen.removeDialog(2);
        assertEquals("2018", text(trackInfo(2, remoteInfoTitle), R.id.year_text));
        screen.removeDialog(2);
        assertTrue(text(trackInfo(3, "Live Radio"), R.id.shoutcast_text).contains("Bitrate: 128 kbps"));
    }

    @Test
    public void soundsAreSetAndRefusedAsOnTheOtherScreen() throws Exception {
        // MediaStoreHost is registered under MediaStore.AUTHORITY, so the sounds that are set
        // resolve through it.
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Rows 0, 1 and 0 are set as ringtone, notification and alarm. The latest toast therefore
        // comes from the alarm choice.
        choose(0, 1);
        choose(1, 2);
        choose(0, 3);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
        assertEquals("The track is now your alarm sound.", ShadowToast.getTextOfLatestToast());

        // Row 3 is the live stream, which the screen refuses as a notification sound.
        choose(3, 2);
        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackAndTheNowPlayingTrackAreShared() throws Exception {
        // Group 4 shares row 0's title plus the screen's suffix. Row 2 is then tapped so that the
        // menu's share uses the now-playing remote file, whose URL ends the text.
        choose(0, 4);
        assertEquals("Listening to " + titles.get(0) + sharedAssetSuffix,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        tapRow(2);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        assertEquals("Listening to " + titles.get(2) + " http://127.0.0.1:8765/files/remote.mp3",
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
}
