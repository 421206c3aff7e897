/*
 * Tests Playlist navigation, its repeat and shuffle modes, and list identity without any screen.
 * The playlist helper builds a list with an id and one ASSET item per string; ManagersTest,
 * PlaybackTest and PlaylistFileTest use it too.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each string is passed as both of the first two AudioItem arguments, with an empty third.
     */
    static Playlist playlist(String id, String... uris) {
        Playlist playlist = new Playlist();
        playlist.id = id;
        for (String uri : uris) {
            playlist.items.add(new AudioItem(uri, uri, "", AudioItem.TrackType.ASSET));
        }
        return playlist;
    }

    @Test
    public void manualMovesWrapAroundWhatever() {
        Playlist list = playlist("a", "1", "2", "3");
        // On a fresh list a manual next moves to 0; previous from 0 wraps to 2, the last of three.
        list.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, list.getCurrentIndex());
        list.previous();
        assertEquals(2, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // A manual move ignores ONE_TRACK: from 2 it wraps on to 0.
        list.next(Playlist.AdvanceMode.MANUAL);
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void automaticMovesFollowTheRepeatMode() {
        Playlist list = playlist("a", "1", "2");
        list.setCurrentIndex(1);
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // An automatic move follows the repeat mode: ONE_TRACK stays at 1, ALL_TRACKS wraps 1 to
        // 0, and OFF past the last track leaves -1.
        list.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(1, list.getCurrentIndex());
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(0, list.getCurrentIndex());
        list.setCurrentIndex(1);
        list.repeatMode = Playlist.RepeatMode.OFF;
        list.next(Playlist.AdvanceMode.AUTOMATIC);
        assertEquals(-1, list.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceBeforeRepeating() {
        Playlist list = playlist("a", "1", "2", "3", "4", "5", "6");
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After shuffling, six manual moves must visit six distinct indices out of six.
        list.shuffle();
        Set<Integer> played = new HashSet<>();
        for (int i = 0; i < 6; i++) {
            list.next(Playlist.AdvanceMode.MANUAL);
            played.add(list.getCurrentIndex());
        }
        assertEquals(6, played.size());
    }

    @Test
    public void sameListMeansSameIdAndTracks() {
        assertTrue(playlist("a", "1", "2").isSameListAs(playlist("a", "1", "2")));
        // Identity needs the same id and the same tracks in the same order; null is never the same
        // list.
        assertFalse(playlist("a", "1", "2").isSameListAs(playlist("a", "2", "1")));
        assertFalse(playlist("a", "1").isSameListAs(playlist("b", "1")));
        assertFalse(playlist("a", "1").isSameListAs(null));
        // An index past the end gives null instead of throwing.
        assertEquals(null, playlist("a", "1").getItem(1));
    }
}
