/*
 * Tests the playlist managers' intent services directly: expanding resource arrays on top of a
 * seeded list, how the audio service plays an expanded list, and what onDestroy and a cancel do to
 * loading and saving. Each test gets a new Host, so the managers' static lists start empty. expand
 * seeds a manager's static list, starts its expand action, drains the services, checks that the
 * STATUS preference reads EXPANDED and returns the resulting list through the supplier.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.Supplier;

/** What the playlist managers that no screen starts do differently from the others. */
@RunWith(RobolectricTestRunner.class)
public class ManagersTest {

    /**
     * The prefix that every manager's extra keys share; the key name is appended to it.
     */
    private static final String EXTRA = "com.calvavia.tufuli.nissa.gambus.sabyanapps.PlaylistManager.extra.";

    private final Host host = new Host();

    /** Expands the Audio305313 arrays on top of a list that holds one track and a title. */
    private Playlist expand(String manager, Class<? extends Service> type, Supplier<Playlist> current) throws Exception {
        // The base list's id is the manager's name and it holds the single track kept.mp3.
        Playlist base = PlaylistTest.playlist(manager, "kept.mp3");
        base.title = "Base title";
        // Seeding the static field makes the expand work on this list instead of one loaded from a
        // file.
        ReflectionHelpers.setStaticField(type, "currentPlaylist", base);
        host.app.startService(new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps." + manager
                + ".PlaylistManager.action.EXPAND", null, host.app, type)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio305313_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio305313_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio305313_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio305313_track_types)
                .putExtra(EXTRA + "FILENAME", ""));
        // The expand runs synchronously inside runServices, so the status and the list can be read
        // right after.
        host.runServices();
        assertEquals("EXPANDED", host.app.getSharedPreferences("com.calvavia.tufuli.nissa.gambus.sabyanapps." + manager
                + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
        return current.get();
    }

    @Test
    public void expandingKeepsTheCurrentTracksOrStartsFromTheResources() throws Exception {
        // The same arrays give 4 tracks on their own (the Audio306114 case below), so 5 is the one
        // kept track plus those 4.
        assertEquals(5, expand("Audio362838", Audio362838_PlaylistManager.class,
                Audio362838_PlaylistManager::getCurrentPlaylist).size());
        assertEquals(5, expand("Audio306127", Audio306127_PlaylistManager.class,
                Audio306127_PlaylistManager::getCurrentPlaylist).size());

        // This manager drops the kept track and starts from the resources, yet keeps the base
        // title.
        Playlist fresh = expand("Audio306114", Audio306114_PlaylistManager.class,
                Audio306114_PlaylistManager::getCurrentPlaylist);
        assertEquals(4, fresh.size());
        assertEquals("Base title", fresh.title);
        assertEquals("News Hour", fresh.getItem(0).title);
    }

    @Test
    public void theAudioServicePlaysTheExpandedList() throws Exception {
        // Every manager class is checked, and the assertion message names the one that failed.
        for (Class<? extends Service> type : Arrays.asList(Audio301480_PlaylistManager.class,
                Audio305313_PlaylistManager.class, Audio306114_PlaylistManager.class, Audio306120_PlaylistManager.class,
                Audio306123_PlaylistManager.class, Audio306127_PlaylistManager.class, Audio362838_PlaylistManager.class)) {
            Playlist expanded = expand(type.getSimpleName().replace("_PlaylistManager", ""), type,
                    () -> ReflectionHelpers.getStaticField(type, "currentPlaylist"));
            // The audio service is given only the playlist id and an index, so it must find the
            // expanded list from the id; the last index checks that all expanded tracks reached
            // it.
            host.app.startService(new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.audio.action.PLAY", null,
                    host.app, AudioService.class)
                    .putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.PLAYLIST_ID", expanded.id)
                    .putExtra("com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.TRACK_INDEX", expanded.size() - 1));
            host.runServices();
            assertEquals(type.getSimpleName(), expanded.getItem(expanded.size() - 1), host.audioService.getCurrentItem());
        }
    }

    @Test
    public void destroyingCancelsAReadButNotASave() throws Exception {
        // Built and created but never started, so only the fields set below decide what onDestroy
        // does.
        Audio362838_PlaylistManager manager = Robolectric.buildIntentService(Audio362838_PlaylistManager.class)
                .create().get();
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // A loader in the WRITING state with the SAVING status must survive onDestroy, so a save
        // is not cut short.
        loader.state = Playlist.PlaylistLoader.LoadState.WRITING;
        ReflectionHelpers.setField(manager, "loader", loader);
        ReflectionHelpers.setField(manager, "status", PlaylistStatus.SAVING);
        manager.onDestroy();
        assertFalse(loader.isCancelled());

        // The same loader is switched to READING with the LOADING status, and this time onDestroy
        // cancels it.
        loader.state = Playlist.PlaylistLoader.LoadState.READING;
        ReflectionHelpers.setField(manager, "status", PlaylistStatus.LOADING);
        manager.onDestroy();
        assertTrue(loader.isCancelled());
    }

    @Test
    public void aCancelledManagerLoadsNothing() throws Exception {
        Audio306127_PlaylistManager manager = Robolectric.buildIntentService(Audio306127_PlaylistManager.class)
                .create().get();
        String prefix = Audio306127_PlaylistManager.getActionPrefix();
        // The cancel goes through onStartCommand, the path an intent takes when it is started, so
        // it takes effect before the load is handled.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        // A readable file is saved first, so the only thing stopping the load is the cancel.
        new Playlist.PlaylistLoader(PlaylistTest.playlist("owner", "a.mp3")).save(host.app, "list.json");

        // onHandleIntent is protected, so it is called by reflection to run the load on the test
        // thread.
        ReflectionHelpers.callInstanceMethod(IntentService.class, manager, "onHandleIntent",
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent(prefix + "action.LOAD")
                        .putExtra(EXTRA + "FILENAME", "list.json")));

        // A cancelled load leaves CANCELLED_LOADING as the status rather than any loaded state.
        assertEquals("CANCELLED_LOADING", host.app.getSharedPreferences(
                "com.calvavia.tufuli.nissa.gambus.sabyanapps.Audio306127.PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", null));
    }
}
