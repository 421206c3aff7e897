/*
 * Foreground IntentService that records a finished download in the cache map named by
 * AUDIO_CACHE_FILENAME. It takes the registered map, else the map stored in the file, else a new
 * one; it then sets the track under KEY to the file at PATH, pinned and DOWNLOADED, and writes the
 * map back. A local broadcast ending in SAVED passes on PATH and the autoplay extras, while ERROR
 * carries only KEY.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a downloaded track in another screen's cache map file and saves that file, in the
 * foreground; then broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String PREFIX = "com.calvavia.tufuli.nissa.gambus.sabyanapps.";
    private static final String EXTRA = PREFIX + "extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent broadcast;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Only the last path segment is stored, since cache file names are relative to
            // AudioCacheMap.directory; the three calls leave isCached(key) true, and setState
            // comes last so its status listener sees the path and the pin already set.
            map.setPath(key, new File(path).getName());
            map.setPinned(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
            broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra(EXTRA + "PATH", path);
            broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
            // The cast picks the Parcelable overload of putExtra for the generic
            // getParcelableExtra result; a missing extra is put as null.
            broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        } catch (IOException | JSONException e) {
            broadcast = new Intent(PREFIX + "AudioCacheUpdater.broadcast.ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
