/*
 * Thread-safe map from track URI to CacheItem, kept in insertion order, that records each track's
 * cache state, download progress, play position and stored file name. Setters create an entry on
 * first use through entry(), while getters fall back to NONE, an empty item or an empty path for
 * unknown URIs. setState notifies the statusListener outside the lock. write() and read() store
 * the map as a JSON array in the app's private storage; AudioCacheLoader, AudioCacheSaver and
 * AudioCacheUpdater call them.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one screen, by track URI. Stored file names are relative to the cache
 * directory.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onDeleteResult(String uri, String path, boolean ok);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Where cached files are stored; the cache service sets it when it starts. */
    static volatile File directory = new File("audio_cache");

    MapDeleteListener deleteListener;
    StatusListener statusListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(MapDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /** Adds the other map's entries that this one lacks. */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            // Entries already here keep their values; added entries share the other map's
            // CacheItem objects rather than copies, and the locks are taken this map first, then
            // the other.
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                if (!items.containsKey(entry.getKey())) {
                    items.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Not synchronized: callers hold the map's lock, apart from read(), which fills a map that no
     * other thread has yet.
     */
    private CacheItem entry(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public void setState(String uri, CacheItem.CacheState state) {
        synchronized (this) {
            entry(uri).state = state;
        }
        // The listener is read once into a local and called after the lock is released, so other
        // threads are not blocked while it runs and a concurrent change of statusListener cannot
        // null it between the check and the call.
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, state);
        }
    }

    public synchronized CacheItem.CacheState getState(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setPinned(String uri, boolean onExternalStorage) {
        entry(uri).onExternalStorage = onExternalStorage;
    }

    public synchronized void setProgress(String uri, int progress) {
        entry(uri).progress = progress;
    }

    public synchronized void setPosition(String uri, int position) {
        entry(uri).position = position;
    }

    /** The track's file has been downloaded and is kept. */
    public synchronized boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        // Needs both the pinned flag set by setPinned and a non-empty file name, so an entry with
        // a file name that is not pinned counts as not cached.
        return item != null && item.onExternalStorage && item.fileName != null && item.fileName.length() > 0;
    }

    /** The absolute path of the track's file, or "" when it has none. */
    public synchronized String getPath(String uri) {
        CacheItem item = items.get(uri);
        // The stored name is relative: a fileName of 1a2b.mp3 gives audio_cache/1a2b.mp3 with the
        // default directory.
        return item != null && item.fileName != null ? new File(directory, item.fileName).getPath() : "";
    }

    public String getPath() {
        return directory.getPath();
    }

    /** A file name for the track, from its URI's hash and extension. */
    public String outputFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 && name.length() - dot <= 5 ? name.substring(dot) : "";
        // A negative hashCode prints as eight hex digits of its two's-complement form.
        return Integer.toHexString(uri.hashCode()) + extension;
    }

    public synchronized void setPath(String uri, String fileName) {
        entry(uri).fileName = fileName;
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.emptyItem();
    }

    /** Moves the uri to the given place in the map's order, 0 being the front. */
    public synchronized void setPriority(String uri, int priority) {
        // An unknown uri leaves the order unchanged.
        CacheItem item = items.remove(uri);
        if (item == null) {
            return;
        }
        Map<String, CacheItem> reordered = new LinkedHashMap<>();
        int i = 0;
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // Example: with order a, b, c, setPriority(c, 1) removes c, puts a, then puts c before
            // b, giving a, c, b.
            if (i++ == priority) {
                reordered.put(uri, item);
            }
            reordered.put(entry.getKey(), entry.getValue());
        }
        // When priority is negative or at least the number of remaining entries, the loop never
        // inserts the uri, and this line puts it at the end.
        reordered.putIfAbsent(uri, item);
        items.clear();
        items.putAll(reordered);
    }

    /** Writes the map to the file in the app's private storage. */
    synchronized void write(Context context, String filename) throws IOException, JSONException {
        JSONArray entries = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            // Progress is not written, so an entry read back has the CacheItem default for
            // progress; a null fileName leaves the key out, and read() turns the missing key back
            // into null.
            entries.put(new JSONObject().put("uri", entry.getKey()).put("state", item.state.name())
                    .put("onExternalStorage", item.onExternalStorage).put("fileName", item.fileName)
                    .put("position", item.position));
        }
        // MODE_PRIVATE replaces any earlier contents of the file.
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(entries.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Reads a map from the file in the app's private storage. */
    static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            // Thrown explicitly so callers can tell a missing file from a broken one:
            // AudioCacheLoader reports FILE_NOT_FOUND, and AudioCacheUpdater starts a new map.
            throw new FileNotFoundException(file.getPath());
        }
        AudioCacheMap map = new AudioCacheMap(null);
        JSONArray entries = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        for (int i = 0; i < entries.length(); i++) {
            JSONObject object = entries.getJSONObject(i);
            // Duplicate uris in the file merge into one entry, and the later object's values
            // overwrite the earlier ones; state must be a CacheState constant name, as write()
            // stores it.
            CacheItem item = map.entry(object.getString("uri"));
            item.state = CacheItem.CacheState.valueOf(object.getString("state"));
            item.onExternalStorage = object.optBoolean("onExternalStorage");
            item.fileName = object.optString("fileName", null);
            item.position = object.optInt("position");
        }
        return map;
    }
}
