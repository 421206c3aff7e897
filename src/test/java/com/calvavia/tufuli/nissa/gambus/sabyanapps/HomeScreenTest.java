/*
 * Checks the home screen and the Songs screen under Robolectric: the home list names the screens,
 * opening Songs shows its tracks, Up returns home, and contentAdLayout holds one child once the
 * screen is up. openSongs is shared with CacheTest and opens the first home entry through Host.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    static Audio301480 openSongs(Host host) throws Exception {
        // Index 0 is the first home entry, which these tests expect to be Songs.
        return host.open(0, Audio301480.class);
    }

    @Test
    public void homeListsTheScreensAndOpensTheOneTapped() throws Exception {
        Host host = new Host();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertTrue(Host.texts(home).containsAll(List.of("Songs", "Radio Shows")));

        Audio301480 screen = openSongs(host);

        List<String> texts = Host.texts(screen);
        // The message is the list of texts, so a failure shows what the screen actually held.
        assertTrue(texts.toString(), texts.containsAll(List.of("Songs", "Morning Song", "Evening Song", "No track")));
        assertEquals(4, screen.recycler.getAdapter().getItemCount());
    }

    @Test
    public void upGoesBackToTheHomeScreen() throws Exception {
        Audio301480 screen = openSongs(new Host());

        // Passing android.R.id.home calls the handler that the action bar's Up button reaches.
        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

        // Up must start HomeActivity and also finish this screen.
        assertEquals(HomeActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theAdStandInShowsItsPlaceholderOnceTheScreenIsUp() throws Exception {
        Audio301480 screen = openSongs(new Host());

        LinearLayout ads = (LinearLayout) screen.findViewById(R.id.contentAdLayout);
        assertEquals(1, ads.getChildCount());
    }
}
