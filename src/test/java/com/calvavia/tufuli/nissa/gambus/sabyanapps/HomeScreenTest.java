package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** Opens the screen the home screen lists at the given row, as a tap does. */
    static Audio301480 openSongs(Host host) throws Exception {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) home.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Songs", list.getAdapter().getItem(0));
        list.performItemClick(null, 0, 0);
        Intent opened = shadowOf(home).getNextStartedActivity();
        Audio301480 screen = Robolectric.buildActivity(Audio301480.class, opened).setup().get();
        host.runServices();
        return screen;
    }

    @Test
    public void homeListsTheScreensAndOpensTheOneTapped() throws Exception {
        Audio301480 screen = openSongs(new Host());

        List<String> texts = Host.texts(screen);
        assertTrue(texts.toString(), texts.containsAll(List.of("Songs", "Morning Song", "Evening Song", "No track")));
        assertEquals(4, screen.recycler.getAdapter().getItemCount());
    }

    @Test
    public void upGoesBackToTheHomeScreen() throws Exception {
        Audio301480 screen = openSongs(new Host());

        screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));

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
