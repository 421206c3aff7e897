/*
 * Checks, on the Audio301480 screen opened by HomeScreenTest.openSongs, the row-menu actions that
 * set a track as ringtone, notification or alarm sound, and the two ways of sharing. A set sound
 * is found by reading RingtoneManager's default URI and looking it up in MediaStoreHost.files, so
 * the MediaStoreHost provider is registered before every test. The permission tests drive the
 * whole order by hand: the write-settings dialog, the settings result, the storage permission
 * request, and only then host.runServices().
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SoundAndShareTest {

    /**
     * Group ids of the row menu, which onContextItemSelected reads through the menu item's group.
     * SHARE, which is 4, is not a sound type.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    private static final int SHARE = 4;

    private final Host host = new Host();
    private Audio301480 screen;

    @Before
    public void installMediaStore() {
        Robolectric.setupContentProvider(MediaStoreHost.class, MediaStore.AUTHORITY);
    }

    /** The file the media store keeps for the default sound of the type. */
    private File defaultSound(int type) {
        // Null when no default of that type has been set, so the asserts can check either outcome.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        return uri != null ? MediaStoreHost.files.get(uri) : null;
    }

    private void choose(int position, int group) throws Exception {
        screen.onContextItemSelected(Host.rowMenuItem(screen.recycler, position, group));
        host.runServices();
    }

    /**
     * Grants both permissions a sound needs, so these tests reach the copying step without any
     * dialog.
     */
    private void allowAll() {
        Host.setCanWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void anAssetBecomesTheRingtone() throws Exception {
        allowAll();
        screen = HomeScreenTest.openSongs(host);

        choose(0, RINGTONE);

        // The asset is copied into the cache under Ringtones/. The length check requires the whole
        // file, all 16767 bytes, to have been written.
        assertEquals(new File(host.app.getCacheDir(), "Ringtones/morning.mp3"), defaultSound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(16767, defaultSound(RingtoneManager.TYPE_RINGTONE).length());
        assertEquals("The track is now your ringtone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theNotificationSoundIsSetOnceBothPermissionsAreGiven() throws Exception {
        // With write-settings refused, the choice opens a dialog. Its positive button starts
        // ACTION_MANAGE_WRITE_SETTINGS for a result. The test grants the setting before delivering
        // RESULT_OK, because the screen goes on only then, to request storage with request code
        // NOTIFICATION. Granting that request leads to evening.mp3 being set.
        Host.setCanWriteSettings(false);
        screen = HomeScreenTest.openSongs(host);

        choose(1, NOTIFICATION);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        Host.setCanWriteSettings(true);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(NOTIFICATION, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(NOTIFICATION, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        host.runServices();

        assertEquals("evening.mp3", defaultSound(RingtoneManager.TYPE_NOTIFICATION).getName());
        assertEquals("The track is now your notification sound.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedStoragePermissionSetsNoAlarm() throws Exception {
        // Write-settings is allowed, so the choice goes straight to the storage request, and its
        // denial must leave no alarm set.
        Host.setCanWriteSettings(true);
        screen = HomeScreenTest.openSongs(host);

        choose(0, ALARM);
        screen.onRequestPermissionsResult(ALARM, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_DENIED });
        host.runServices();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void theAlarmSoundCanBeARemoteFile() throws Exception {
        allowAll();
        StandInServer.start();
        // The finally stops the server even if the choice throws. The download has already
        // finished by the time choose returns, because the asserts read the file after the stop.
        try {
            screen = HomeScreenTest.openSongs(host);
            choose(2, ALARM);
        } finally {
            StandInServer.stop();
        }

        assertEquals(new File(host.app.getCacheDir(), "Alarms/remote.mp3"), defaultSound(RingtoneManager.TYPE_ALARM));
        assertTrue(defaultSound(RingtoneManager.TYPE_ALARM).length() > 1000);
    }

    @Test
    public void aLiveStreamIsRefused() throws Exception {
        allowAll();
        screen = HomeScreenTest.openSongs(host);

        // Row 3 is the live stream, which is refused with a toast and no notification sound set.
        choose(3, NOTIFICATION);

        assertEquals("A live stream can't be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aRingtoneIsOfferedOnPhonesOnly() throws Exception {
        allowAll();
        // PHONE_TYPE_NONE makes the device a non-phone. The bare menu item only needs its group,
        // because the refusal comes before any row is read.
        shadowOf((TelephonyManager) host.app.getSystemService(TelephonyManager.class))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        screen = HomeScreenTest.openSongs(host);

        screen.onContextItemSelected(new RoboMenuItem(0) {
            @Override
            public int getGroupId() {
                return RINGTONE;
            }
        });

        assertEquals("A ringtone can only be set on a phone.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aTrackIsShared() throws Exception {
        screen = HomeScreenTest.openSongs(host);

        // Row 0 is shared by its title alone; the text has no suffix on this screen.
        choose(0, SHARE);

        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Morning Song",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theNowPlayingTrackIsSharedFromTheMenu() throws Exception {
        screen = HomeScreenTest.openSongs(host);
        // Tapping row 1 makes it the now-playing track, which the share menu item then uses.
        screen.recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        host.runServices();

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));

        assertEquals("Listening to Evening Song",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
