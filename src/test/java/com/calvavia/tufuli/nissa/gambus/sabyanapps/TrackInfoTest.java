package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private static final int TRACK_INFO = 6;

    private final Host host = new Host();
    private Audio301480 screen;

    @After
    public void stopServer() {
        StandInServer.stop();
    }

    /** Chooses "track info" in the row's menu and waits for the info dialog. */
    private Dialog trackInfo(int position) throws Exception {
        screen.onContextItemSelected(Host.rowMenuItem(screen.recycler, position, TRACK_INFO));
        return infoDialog();
    }

    private static Dialog infoDialog() throws Exception {
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetShowsItsTags() throws Exception {
        screen = HomeScreenTest.openSongs(host);

        Dialog dialog = trackInfo(0);

        assertEquals("Morning Song", shown(dialog, R.id.title_text));
        assertEquals("The Larks", shown(dialog, R.id.artist_text));
        assertEquals("Daybreak", shown(dialog, R.id.album_text));
        assertEquals("2019", shown(dialog, R.id.year_text));
        assertEquals("A bundled track.", shown(dialog, R.id.description_text));
    }

    @Test
    public void turningThePhoneWhileTheInfoIsFetchedStillShowsIt() throws Exception {
        screen = HomeScreenTest.openSongs(host);
        screen.onContextItemSelected(Host.rowMenuItem(screen.recycler, 0, TRACK_INFO));

        host.rotate();

        assertEquals("Morning Song", shown(infoDialog(), R.id.title_text));
    }

    @Test
    public void aRemoteFileShowsItsTags() throws Exception {
        StandInServer.start();
        screen = HomeScreenTest.openSongs(host);

        Dialog dialog = trackInfo(2);

        assertEquals("Remote Song", shown(dialog, R.id.title_text));
        assertEquals("The Wires", shown(dialog, R.id.artist_text));
        assertEquals("2018", shown(dialog, R.id.year_text));
    }

    @Test
    public void aLiveStreamShowsItsStatistics() throws Exception {
        StandInServer.start();
        screen = HomeScreenTest.openSongs(host);
        try (InputStream listener = new URL("http://127.0.0.1:8765/live").openStream()) {
            listener.read();

            Dialog dialog = trackInfo(3);

            assertTrue(shown(dialog, R.id.title_text), shown(dialog, R.id.title_text).startsWith("Live Radio"));
            String statistics = shown(dialog, R.id.shoutcast_text);
            assertTrue(statistics, statistics.contains("on air") && statistics.contains("Listeners: 1 (1 unique)")
                    && statistics.contains("Max listeners: 50") && statistics.contains("Bitrate: 128 kbps"));
            assertEquals("A live stream.", shown(dialog, R.id.description_text));
        }
    }

    @Test
    public void aStreamWhosePageCannotBeReadIsNotAskedAgain() throws Exception {
        screen = HomeScreenTest.openSongs(host);

        Dialog dialog = trackInfo(3);
        assertEquals("Live Radio", shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
        assertEquals("http://127.0.0.1:8765/live", screen.lastBadHtml);

        StandInServer.start();
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        dialog = trackInfo(3);
        assertEquals(null, shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aMissingAssetFallsBackToTitleAndDescription() throws Exception {
        screen = HomeScreenTest.openSongs(host);
        Playlist missing = PlaylistTest.playlist(Audio301480.class.getName(), "missing.mp3");
        missing.folder = "Audio301480";
        missing.items.get(0).description = "Not bundled.";
        Audio301480_PlaylistManager.setCurrentPlaylist(missing);
        LocalBroadcastManager.getInstance(screen).sendBroadcast(new Intent(
                Audio301480_PlaylistManager.BROADCAST_PLAYLIST_LOADED).addCategory(Intent.CATEGORY_DEFAULT));
        Host.idle();

        Dialog dialog = trackInfo(0);

        assertEquals("missing.mp3", shown(dialog, R.id.title_text));
        assertEquals(null, shown(dialog, R.id.artist_text));
        assertEquals("Not bundled.", shown(dialog, R.id.description_text));
    }

    @Test
    public void theStatisticsPageIsReadOnlyInItsOwnFormat() {
        ItemResult result = ShoutcastInfoTask.parse("<html><body>3,1,7,50,5,96,Song, with comma</body></html>");
        assertEquals(3, result.currentListeners);
        assertEquals(5, result.uniqueListeners);
        assertEquals(7, result.peakListeners);
        assertEquals("Song, with comma", result.getSongTitle());
        assertEquals(null, ShoutcastInfoTask.parse("<html><body>Not found</body></html>"));
        assertEquals(null, ShoutcastInfoTask.parse("a,b,c,d,e,f,g"));
    }

    @Test
    public void tagsAreReadFromVersion4HeadersAndMissingHeadersGiveNone() throws Exception {
        byte[] title = "\u0003Caf\u00e9".getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        tag.write(new byte[] { 'I', 'D', '3', 4, 0, 0, 0, 0, 0, (byte) (10 + title.length) });
        tag.write(new byte[] { 'T', 'I', 'T', '2', 0, 0, 0, (byte) title.length, 0, 0 });
        tag.write(title);

        assertEquals("Caf\u00e9", AssetInfoTask.readTag(new ByteArrayInputStream(tag.toByteArray())).title);
        assertEquals(null, AssetInfoTask.readTag(new ByteArrayInputStream(new byte[16])));
    }

    @Test
    public void anotherScreenReportsAStreamWhosePageCannotBeReadAndRemembersIt() throws Exception {
        Audio306123 screen = host.open(3, Audio306123.class);

        screen.onContextItemSelected(Host.rowMenuItem(Host.list(screen), 3, TRACK_INFO));
        Host.waitFor(() -> "http://127.0.0.1:8765/live".equals(screen.lastBadHtml));

        assertEquals("Unable to read the stream's information: bad HTML", ShadowToast.getTextOfLatestToast());
    }
}
