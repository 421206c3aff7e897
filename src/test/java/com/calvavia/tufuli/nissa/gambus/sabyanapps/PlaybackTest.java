/*
 * Tests playback on the songs screen through the real audio service. Each helper performs a UI
 * action and then runs the services, so started intents reach the audio service and its broadcasts
 * update the screen before the assertions. idleFor moves the main looper's clock forward, which
 * lets timers, the blink and the media player's end of track fire. Repeat and shuffle choices are
 * read back from the screen's preferences, where they are stored as the enum names.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    private final Host host = new Host();
    private Audio301480 screen;

    private void open() throws Exception {
        // Opens the songs screen from the home screen through the shared helper.
        screen = HomeScreenTest.openSongs(host);
    }

    private void tapRow(int position) throws Exception {
        // The row must already be laid out, or its view holder is null.
        screen.recycler.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.runServices();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.runServices();
    }

    private void menu(int id) throws Exception {
        // A bare menu item with only the id is passed in, so the handler's result does not depend
        // on the inflated menu.
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.runServices();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void idleFor(long ms) throws Exception {
        // Moves the clock forward, so callbacks posted with a delay within ms run, including the
        // player's completion once a track has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.runServices();
    }

    private SharedPreferences prefs() {
        return screen.getSharedPreferences("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioActivity",
                Context.MODE_PRIVATE);
    }

    @Test
    public void tappingARowPlaysItAndShowsItsTitleAndTimes() throws Exception {
        open();
        tapRow(1);

        assertTrue(host.audioService.isPlaying());
        assertEquals("Evening Song", host.audioService.getCurrentItem().title);
        assertEquals("Evening Song", text(R.id.track_title));
        // TRACK_MS is 180000 ms, that is 180 s, which the screen shows as 3:00.
        assertEquals("3:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() throws Exception {
        open();
        tapRow(0);
        idleFor(5000);

        click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        View time = screen.findViewById(R.id.time_current);
        idleFor(500);
        // The paused time blinks: it is hidden 500 ms after the pause and shown again after
        // another 500 ms.
        assertEquals(View.INVISIBLE, time.getVisibility());
        idleFor(500);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        // About 5000 ms played before the pause, and resuming keeps the position instead of
        // restarting.
        assertTrue(host.audioService.getPosition() >= 5000);
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void stopFromTheMenuStopsAndShowsNoTrack() throws Exception {
        open();
        tapRow(0);

        menu(R.id.stop);

        assertTrue(host.audioService.isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void previousAndNextMoveThroughTheList() throws Exception {
        open();
        tapRow(0);

        click(R.id.next);
        assertEquals("Evening Song", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Morning Song", host.audioService.getCurrentItem().title);
        click(R.id.prev);
        // A manual previous from the first track wraps round instead of stopping.
        assertEquals("Live Radio", host.audioService.getCurrentItem().title);
    }

    @Test
    public void seekingMovesThePlayerAndTheTime() throws Exception {
        open();
        tapRow(0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(Host.TRACK_MS, seekBar.getMax());

        // The listener is called directly with fromUser true, as a drag would; 65000 ms is 65 s,
        // shown as 1:05.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        // Only the main looper runs here; no services are drained.
        Host.idle();

        assertEquals(65000, host.audioService.getPosition());
        assertEquals("1:05", text(R.id.time_current));
    }

    @Test
    public void repeatButtonCyclesTheModesKeepsThemAndShowsThem() throws Exception {
        open();
        tapRow(0);
        ImageButton repeat = (ImageButton) screen.findViewById(R.id.indicator_repeat);

        click(R.id.indicator_repeat);
        // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, storing the name and
        // changing the icon.
        assertEquals("ONE_TRACK", prefs().getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("ALL_TRACKS", prefs().getString("REPEAT_MODE", null));
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(R.id.indicator_repeat);
        assertEquals("OFF", prefs().getString("REPEAT_MODE", null));
    }

    @Test
    public void theMenuSetsTheModesAndChecksTheCurrentOnes() throws Exception {
        open();
        tapRow(0);

        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);

        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());
        // The menu of a PopupMenu serves as an empty Menu to inflate into, so onPrepareOptionsMenu
        // can be checked on its own.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void shuffleButtonTogglesTheModeAndItsIconColour() throws Exception {
        open();
        ImageButton shuffle = (ImageButton) screen.findViewById(R.id.indicator_shuffle);
        // The off colour is read before the first tap; the second tap must bring back exactly that
        // colour.
        int off = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();

        click(R.id.indicator_shuffle);
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        int on = ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor();
        assertFalse(on == off);

        click(R.id.indicator_shuffle);
        assertEquals("SEQUENTIAL", prefs().getString("PLAYLIST_MODE", null));
        assertEquals(off, ((PorterDuffColorFilter) shuffle.getColorFilter()).getColor());
    }

    @Test
    public void theEndOfATrackAdvancesByTheRepeatMode() throws Exception {
        open();
        tapRow(0);
        // Running 1000 ms past the track's end with repeat off moves on to the next row's track,
        // which keeps playing.
        idleFor(Host.TRACK_MS + 1000);
        assertEquals("Evening Song", host.audioService.getCurrentItem().title);
        assertTrue(host.audioService.isPlaying());

        // One tap sets ONE_TRACK, so the next end replays the same track.
        click(R.id.indicator_repeat);
        idleFor(Host.TRACK_MS + 1000);
        assertEquals("Evening Song", host.audioService.getCurrentItem().title);
    }

    @Test
    public void theEndOfTheLastTrackStopsWithRepeatOff() throws Exception {
        open();
        tapRow(3);
        // Reaching the end of row 3 with repeat off stops playback instead of wrapping.
        idleFor(Host.TRACK_MS + 1000);
        assertTrue(host.audioService.isStopped());
    }

    @Test
    public void theAutoPlayTrackExtraPlaysThatTrack() throws Exception {
        // Launched directly with the extra, without the home screen; index 2 is Remote Song.
        Intent intent = new Intent(host.app, Audio301480.class).putExtra("AutoPlayTrack", 2);
        screen = Robolectric.buildActivity(Audio301480.class, intent).setup().get();
        host.runServices();

        assertTrue(host.audioService.isPlaying());
        assertEquals("Remote Song", host.audioService.getCurrentItem().title);
    }

    @Test
    public void aTrackThatCannotBeOpenedStopsWithAnError() throws Exception {
        List<String> errors = new ArrayList<>();
        IntentFilter filter = new IntentFilter("com.calvavia.tufuli.nissa.gambus.sabyanapps.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.ERROR_MESSAGE"));
            }
        }, filter);
        Playlist missing = PlaylistTest.playlist("list", "missing.mp3");
        // The folder is set but the file missing.mp3 is absent, so opening it fails.
        missing.folder = "Audio301480";
        host.audioService.setPlaylist(missing);

        // The play intent goes straight to the service rather than through startService, using the
        // action the service reports.
        host.audioService.onStartCommand(new Intent(host.audioService.getPlayAction())
                .putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", 0), 0, 1);
        host.runServices();

        assertTrue(host.audioService.isStopped());
        // Exactly one error arrives, and its message names the missing file.
        assertTrue(errors.toString(), errors.size() == 1 && errors.get(0).contains("missing.mp3"));
    }
}
