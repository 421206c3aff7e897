/*
 * Foreground IntentService that writes the map AudioCacheService holds for the FILENAME extra back
 * to that file, then sends a local broadcast ending in SAVED or ERROR that carries the file name.
 * Its notification builder is shared with AudioCacheUpdater, so both show the same ongoing
 * notification while they run.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private storage, in the
 * foreground; then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.calvavia.tufuli.nissa.gambus.sabyanapps.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification the cache's foreground services show while they write. */
    static Notification notification(Context context) {
        // Built for the audio_cache channel id and marked ongoing, so the user cannot swipe the
        // notification away while a write is running.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setOngoing(true)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called in onCreate so the service is in the foreground before it handles its first
        // intent.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a file name with no registered map also reports ERROR, without a
        // stack trace.
        String result = "ERROR";
        try {
            if (map != null) {
                map.write(this, filename);
                result = "SAVED";
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.calvavia.tufuli.nissa.gambus.sabyanapps.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
