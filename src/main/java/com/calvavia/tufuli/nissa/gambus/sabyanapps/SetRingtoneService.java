/*
 * Runs once per intent on the IntentService worker thread, reading the item, an optional asset
 * folder and a RingtoneManager type from extras keyed with PREFIX. It first inserts a media-store
 * row describing the sound, then streams the audio bytes into that row, and only after the copy
 * sets the row's URI as the default sound of that type. Any IOException or RuntimeException on the
 * way becomes the ERROR broadcast with a message. Both outcomes carry the type and go out through
 * LocalBroadcastManager, so only receivers in this process hear them.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Registers a track with the media store in the shared folder of its sound type, copies it there
 * and makes it the default ringtone, notification or alarm sound; then broadcasts RINGTONE_SET or
 * ERROR.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra key and broadcast action is this prefix plus a short name, such as PREFIX +
     * "RINGTONE_SET".
     */
    private static final String PREFIX = "com.calvavia.tufuli.nissa.gambus.sabyanapps.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The name is the text after the last slash: "a/b/song.mp3" gives "song.mp3", and a URI
        // with no slash is used whole because lastIndexOf returns -1.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        Intent result;
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.hasTitle() ? item.title : name);
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // RELATIVE_PATH files the sound under the shared folder for its type, such as the
            // alarms folder for TYPE_ALARM.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory(type) + "/");
            // Only the flag that matches the type is true, and IS_MUSIC is false so the sound is
            // not filed as music.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means the insert failed; raising an IOException sends it through the
            // shared catch to the ERROR broadcast.
            if (uri == null) {
                throw new IOException(getString(R.string.unable_to_register_sound, name));
            }
            // Assets are looked up under the folder when one is given, so folder "sounds" and uri
            // "a.mp3" open asset "sounds/a.mp3"; remote items ignore the folder and open their own
            // URI.
            String path = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1; try-with-resources closes both
                // streams before the default is set.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only after the insert and the copy finished without an exception.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            // Falls back to the exception's toString when getMessage is null, so the message extra
            // always has text.
            result = new Intent(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        // Both outcomes carry the type, so a receiver knows which sound was being set.
        result.putExtra(PREFIX + "RINGTONE_TYPE", type);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /** The shared folder of the sound type. */
    private static String directory(int type) {
        // A type that is neither alarm nor notification falls through to the ringtones folder.
        return type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
    }
}
