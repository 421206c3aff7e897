/*
 * Keeps a screen's tracks and a cursor over them, stepping with previous and next either in list
 * order or, under SHUFFLE, in a shuffled order of indexes. PlaylistExpander builds a Playlist from
 * parallel resource arrays and fetches M3U lists for playlist entries. PlaylistLoader saves and
 * reads a Playlist as JSON in private storage. The cursor is an index into items, or -1 for none,
 * and the shuffled order is used only while its length still matches the item count. The expander
 * and loader keep volatile state flags so another thread can watch or cancel their work.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, with a cursor, a play order and the repeat and shuffle modes.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL is a user's previous/next; AUTOMATIC is the end of a track and honours the repeat mode. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public enum ExpandMode { AUTOMATIC }

    public String id;
    public String name;
    public String folder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * Both the cursor and the shuffled order hold indexes into this list; after a size change the
     * shuffled order stops being used until shuffle runs again.
     */
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Set by PlaylistExpander.build to the arrays it used; readPlaylist leaves them null.
     */
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;
    public Bundle extraData;
    public int flags;
    public String key;
    public String source, format, category, options, title, description, author, artwork;

    /**
     * -1 means there is no current track; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;
    /** The shuffled play order, as indexes into items; null until shuffled. */
    private int[] order;

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Items with a null uri are skipped, so a null argument returns -1, and the first
            // match wins when a URI repeats.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    public void previous() {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        // Steps back one place in play order and wraps: with no current track, positionOf(-1)
        // gives -1, the step gives -2, and the wrap picks the last place, so n = 4 yields index 3
        // unshuffled.
        int position = positionOf(currentIndex) - 1;
        currentIndex = indexAt(position < 0 ? n - 1 : position);
    }

    /**
     * An automatic advance stays on the track with ONE_TRACK, and runs off the end (index -1) with
     * OFF. A manual one always moves and wraps around.
     */
    public void next(AdvanceMode mode) {
        int n = size();
        if (n == 0) {
            currentIndex = -1;
            return;
        }
        // This needs a current track, so with none ONE_TRACK still moves to the first place.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex >= 0) {
            return;
        }
        // From no current track this gives place 0; under shuffle, order [2, 0, 1] with
        // currentIndex 0 gives place 1 + 1 = 2, so the next index is 1.
        int position = positionOf(currentIndex) + 1;
        if (position >= n) {
            // Only an automatic advance with repeat OFF stops at the end; ALL_TRACKS and every
            // manual advance wrap to place 0.
            if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.OFF) {
                currentIndex = -1;
                return;
            }
            position = 0;
        }
        currentIndex = indexAt(position);
    }

    /**
     * Builds a new random permutation of 0..size-1 on each call and replaces order whatever
     * shuffleMode is; the mode only decides whether order is used.
     */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            indexes.add(i);
        }
        Collections.shuffle(indexes);
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = indexes.get(i);
        }
    }

    private boolean shuffled() {
        // The length check falls back to list order once items have grown or shrunk since the last
        // shuffle.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == size();
    }

    /**
     * Maps an item index to its place in play order: unshuffled the two are equal, and an index
     * missing from order gives -1.
     */
    private int positionOf(int index) {
        if (index < 0 || !shuffled()) {
            return index;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    private int indexAt(int position) {
        return shuffled() ? order[position] : position;
    }

    /**
     * Matches on id, where two nulls are equal, and on equal length with isSameTrack true pair by
     * pair in list order; shuffle state is ignored here.
     */
    public boolean isSameListAs(Playlist other) {
        if (other == null) {
            return false;
        }
        if (other == this) {
            return true;
        }
        if (id == null ? other.id != null : !id.equals(other.id)) {
            return false;
        }
        if (other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    public boolean hasSameOrder(Playlist other) {
        // Also needs both lists to agree on being shuffled and, when they are, to have identical
        // order arrays; two unshuffled lists match on content alone.
        return isSameListAs(other) && shuffled() == other.shuffled()
                && (!shuffled() || Arrays.equals(order, other.order));
    }

    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * True when a track type of the arrays needs expanding, so the list goes through the playlist
     * manager.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Scans the type strings in order and stops at the first that parses as PLAYLIST; an empty
        // array gives false.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    public static void sync() {
    }

    /**
     * Builds a Playlist from the parallel resource arrays; addTracks also expands the playlist
     * entries into the tracks they list.
     */
    public static class PlaylistExpander {

        public String path;
        public String ownerClassName;
        public String name;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String folder;
        public List<AudioItem> items;
        public String[] titles, descriptions, trackTypes;
        public Bundle extraData;
        public int flags;
        public String key;
        public String source, format, category, options, title, description, author, artwork;

        /**
         * Set by withResources or addTracks; build falls back to it only when items is null.
         */
        private String[] files;
        /**
         * started is set once addTracks begins and never reset, running covers the call itself,
         * and cancelled is set by cancel from any thread and read between entries and between M3U
         * lines.
         */
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(Context context) {
        }

        /**
         * The id becomes ownerClassName, which build uses as the playlist id and, when there is no
         * folder or path, to derive the folder.
         */
        public PlaylistExpander(String id, String name) {
            this.ownerClassName = id;
            this.name = name;
        }

        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                int typesRes) {
            Resources resources = context.getResources();
            files = resources.getStringArray(filesRes);
            titles = resources.getStringArray(titlesRes);
            descriptions = resources.getStringArray(descriptionsRes);
            trackTypes = resources.getStringArray(typesRes);
            return this;
        }

        /**
         * Runs on the caller's thread, which is a worker thread of the playlist manager. A playlist
         * entry is fetched and each of its tracks added; a list that cannot be read adds nothing.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            started = true;
            running = true;
            try {
                List<AudioItem> result = new ArrayList<>();
                // Tracks already in items are kept in front, so repeated calls append.
                if (items != null) {
                    result.addAll(items);
                }
                // A cancel stops the loop, but the tracks gathered so far are still stored below.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // at gives an empty string for a missing type, title or description, so
                    // shorter arrays are tolerated: with 3 files and 2 titles, the third track
                    // gets an empty title.
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
                    if (type == AudioItem.TrackType.PLAYLIST) {
                        result.addAll(readRemoteList(files[i]));
                    } else {
                        result.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
                this.files = files;
                this.titles = titles;
                this.descriptions = descriptions;
                this.trackTypes = types;
                items = result;
            } finally {
                // running drops even when a fetch throws an unchecked exception, so isRunning and
                // isStarted turn false.
                running = false;
            }
            return this;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * An M3U list: "#EXTINF:seconds,title" names the next line's track, and -1 seconds marks a
         * live stream. Relative lines are taken against the list's own URL.
         */
        private List<AudioItem> readRemoteList(String url) {
            List<AudioItem> tracks = new ArrayList<>();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    String trackTitle = "";
                    boolean live = false;
                    while ((line = reader.readLine()) != null && !cancelled) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // The text between the 8-character "#EXTINF:" prefix and the first
                            // comma is the duration, so "#EXTINF:-1,Radio One" gives "-1" and the
                            // title "Radio One"; without a comma the title is empty.
                            String seconds = comma > 0 ? line.substring(8, comma).trim() : line.substring(8).trim();
                            live = seconds.startsWith("-");
                            trackTitle = comma > 0 ? line.substring(comma + 1).trim() : "";
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            // Resolving against the list URL turns a line "b.mp3" from a list at
                            // ".../lists/a.m3u" into ".../lists/b.mp3", while absolute lines stay
                            // as they are.
                            tracks.add(new AudioItem(new URL(new URL(url), line).toString(), trackTitle, "",
                                    live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.REMOTE));
                            // Title and live flag are reset after each track, so an #EXTINF line
                            // applies only to the next URI line.
                            trackTitle = "";
                            live = false;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return tracks;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = ownerClassName;
            playlist.name = name;
            // A screen's assets are in the folder its path names, "AudioNNN/playlist_...", which is
            // also its simple class name; the managers give only the owner's class name.
            playlist.folder = folder;
            // An explicit folder wins. A path needs a '/' past its first character; otherwise the
            // simple name after the last '.' of ownerClassName is used.
            if (playlist.folder == null && path != null && path.indexOf('/') > 0) {
                playlist.folder = path.substring(0, path.lastIndexOf('/'));
            } else if (playlist.folder == null && ownerClassName != null) {
                playlist.folder = ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1);
            }
            playlist.repeatMode = repeatMode;
            playlist.shuffleMode = shuffleMode;
            if (items != null) {
                // This is a copy, so later changes to the expander's list do not reach the
                // playlist.
                playlist.items = new ArrayList<>(items);
            } else if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    playlist.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i),
                            AudioItem.TrackType.parse(at(trackTypes, i))));
                }
            }
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            playlist.extraData = extraData;
            playlist.flags = flags;
            playlist.key = key;
            playlist.source = source;
            playlist.format = format;
            playlist.category = category;
            playlist.options = options;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            // A shuffled mode gets its order at build time, so the first next or previous already
            // follows it.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isStarted() {
            // This is true only while addTracks is in progress, because running is cleared when it
            // returns.
            return started && running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Only raises the flag; addTracks notices it before the next entry or M3U line.
            cancelled = true;
        }
    }

    /**
     * The playlist as a JSON file in the app's private storage.
     */
    public static class PlaylistLoader {

        public enum LoadState { IDLE, READING, WRITING, DONE, FAILED, CANCELLED }

        /**
         * volatile so another thread can watch the state or set CANCELLED, which finish keeps.
         */
        public volatile LoadState state = LoadState.IDLE;
        public long lastModified;

        private final Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.READING;
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            // A state set to CANCELLED during the read makes load return quietly with json
            // unchanged.
            if (state == LoadState.CANCELLED) {
                return;
            }
            try {
                json = new JSONObject(text);
                lastModified = file.lastModified();
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                // The parse error is kept as the cause, and the state becomes FAILED unless
                // already cancelled.
                throw new IOException("Not a playlist file: " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.WRITING;
            try {
                JSONObject object = new JSONObject();
                // JSONObject.put with a null value removes the key, so a null id, name or folder,
                // or a null track artist, album or year, is left out and read back as null.
                object.put("id", playlist.id);
                object.put("name", playlist.name);
                object.put("folder", playlist.folder);
                object.put("repeatMode", playlist.repeatMode.name());
                object.put("shuffleMode", playlist.shuffleMode.name());
                // currentIndex is stored but the shuffled order is not, so a reloaded SHUFFLE
                // playlist plays in list order until shuffle is called.
                object.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("type", item.type.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                object.put("items", tracks);
                try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                }
                finish(LoadState.DONE);
            } catch (JSONException e) {
                finish(LoadState.FAILED);
                throw new IOException(e);
            }
        }

        /**
         * Keeps a CANCELLED state found here instead of replacing it with DONE or FAILED.
         */
        private synchronized void finish(LoadState result) {
            if (state != LoadState.CANCELLED) {
                state = result;
            }
        }

        public Playlist readPlaylist(Context context) {
            // Returns null until a load has parsed a file.
            if (json == null) {
                return null;
            }
            Playlist result = new Playlist();
            result.id = json.optString("id", null);
            result.name = json.optString("name", null);
            result.folder = json.optString("folder", null);
            // An unknown mode name makes valueOf throw IllegalArgumentException; a missing one
            // falls back to OFF or SEQUENTIAL.
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                // Each track needs a type name that valueOf accepts; a missing type reads as an
                // empty string and throws.
                AudioItem item = new AudioItem(track.optString("uri"), track.optString("title"),
                        track.optString("description"), AudioItem.TrackType.valueOf(track.optString("type")));
                item.artist = track.optString("artist", null);
                item.album = track.optString("album", null);
                item.year = track.optString("year", null);
                result.items.add(item);
            }
            // setCurrentIndex runs after the items are added, so a stored index past the end of
            // the list becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        public boolean isReading() {
            return state == LoadState.READING;
        }

        public boolean isWriting() {
            return state == LoadState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }
}
