/*
 * Track model shared between playlists and AudioService, and sent between components as a
 * Parcelable. Its type decides how the track is played and whether it can be cached: only REMOTE
 * items with an http or https URI are cacheable. For playback, a track's identity is its URI
 * together with its type, not its title or tags.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset, a remote file, a live stream, or a remote playlist file
 * that expands into tracks.
 */
public class AudioItem extends TrackInfo implements Parcelable {

    /**
     * The kinds of track told apart by the R.array.*_track_types strings.
     */
    public enum TrackType {
        ASSET("asset"), REMOTE("remote"), STREAM("stream"), PLAYLIST("playlist");

        final String key;

        TrackType(String key) {
            this.key = key;
        }

        public boolean isLive() {
            return this == STREAM;
        }

        /** Unknown strings are taken as an asset. */
        public static TrackType parse(String key) {
            for (TrackType type : values()) {
                if (type.key.equalsIgnoreCase(key == null ? "" : key.trim())) {
                    return type;
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        // Two nulls count as the same track; one null against an item does not.
        return a == b || (a != null && a.isSameTrack(b));
    }

    public boolean isSameTrack(AudioItem other) {
        // An item with a null uri never matches, even against itself through this method; title
        // and tags play no part.
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isCacheable() {
        // A STREAM, or a REMOTE item whose URI is not http or https, is never cacheable.
        return type == TrackType.REMOTE && isRemote();
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean hasTitle() {
        return title != null && title.length() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The field order here must match the reads in createFromParcel; the type is written as
        // its enum name, which valueOf reads back.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
