/*
 * Tests how the songs screen's playlist manager chooses between its saved playlist file and a
 * fresh expansion from resources: no file, a fresh file, a file more than a day old, an unreadable
 * file, and the refresh action. Each test builds a Host, then starts StandInServer before it and
 * stops it after it. savedList writes a one-track list and backdates the file; titles reads the
 * adapter's titles; status reads the manager's STATUS preference.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistFileTest {

    /**
     * Saved and read under this name in the app's files folder.
     */
    private static final String FILE = "Audio301480_playlist.json";

    private final Host host = new Host();

    @Before
    public void startServer() throws Exception {
        StandInServer.start();
    }

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    private static List<String> titles(Audio301480 screen) {
        PlaylistAdapter adapter = (PlaylistAdapter) screen.recycler.getAdapter();
        List<String> titles = new ArrayList<>();
        // An adapter that is not set yet gives an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }

    private File savedList(long ageMillis) throws Exception {
        // The owner is the screen's class name, matching the list the screen would save.
        Playlist saved = PlaylistTest.playlist(Audio301480.class.getName(), "saved.mp3");
        saved.items.get(0).title = "Saved Song";
        new Playlist.PlaylistLoader(saved).save(host.app, FILE);
        File file = host.app.getFileStreamPath(FILE);
        // Backdating the modification time is what makes the list look old or fresh to the
        // manager.
        file.setLastModified(System.currentTimeMillis() - ageMillis);
        return file;
    }

    private String status() {
        return host.app.getSharedPreferences("com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio301480.PlaylistManager",
                Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void withNoSavedFileTheListIsExpandedSavedAndShown() throws Exception {
        Audio301480 screen = HomeScreenTest.openSongs(host);

        assertEquals(List.of("Morning Song", "Evening Song", "Remote Song", "Live Radio", "Encore", "Night Radio"),
                titles(screen));
        // After expanding, the manager saves the list, so the status ends as SAVED and the file
        // holds all 6 tracks, the last one live.
        assertEquals("SAVED", status());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, FILE);
        assertEquals(6, loader.readPlaylist(host.app).size());
        assertTrue(loader.readPlaylist(host.app).getItem(5).type.isLive());
    }

    @Test
    public void aFreshSavedFileIsLoadedAndShown() throws Exception {
        // 60000 ms is one minute, which counts as fresh, so the file is shown as saved.
        savedList(60000);

        Audio301480 screen = HomeScreenTest.openSongs(host);

        assertEquals(List.of("Saved Song"), titles(screen));
        assertEquals("SAVED", status());
    }

    @Test
    public void aSavedFileOlderThanADayIsExpandedAgain() throws Exception {
        // 25 * 3600 * 1000 = 90000000 ms, 25 hours, more than a day, so the list is expanded again
        // to six tracks.
        savedList(25 * 3600 * 1000L);

        Audio301480 screen = HomeScreenTest.openSongs(host);

        assertEquals(6, titles(screen).size());
        assertEquals("Encore", titles(screen).get(4));
    }

    @Test
    public void anUnreadableSavedFileIsExpandedAgain() throws Exception {
        // The file is saved with a current time and then overwritten with text that is not JSON.
        java.nio.file.Files.write(savedList(0).toPath(), "not json".getBytes());

        Audio301480 screen = HomeScreenTest.openSongs(host);

        assertEquals(6, titles(screen).size());
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerShownWhileItRuns() throws Exception {
        Audio301480 screen = HomeScreenTest.openSongs(host);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.refresh);
        assertFalse(refresh.isActionViewExpanded());

        screen.onOptionsItemSelected(refresh);
        // The spinner appears as soon as the action is chosen, before any service runs.
        assertTrue(refresh.isActionViewExpanded());
        host.runServices();

        // Once runServices finishes the expansion, the spinner is gone again.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(6, titles(screen).size());
    }
}
