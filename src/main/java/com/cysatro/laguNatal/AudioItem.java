package com.cysatro.laguNatal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. The url is a file name under the playlist's asset folder, a local path
 * or a web address, as its track type tells.
 */
public class AudioItem implements Parcelable {

    /**
     * The values of the AudioNNNNNN_track_types arrays.
     */
    public enum TrackType {
        ASSET("asset"),
        FILE("file"),
        REMOTE("url"),
        LIVE("live"),
        PLAYLIST("playlist");

        final String value;

        TrackType(final String value) {
            this.value = value;
        }

        /**
         * A live stream is neither cached nor set as a ringtone; its metadata comes from the stream
         * server.
         */
        public boolean isLive() {
            return this == LIVE;
        }

        static TrackType fromValue(final String value) {
            for (final TrackType type : values()) {
                if (type.value.equals(value)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + value);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

    public final String url;
    public final String title;
    public final String description;
    public final TrackType trackType;
    public String artist;
    public String album;
    public String year;

    public AudioItem(final String url, final String title, final String description, final TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The placeholder current item, which matches no track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return this.trackType == TrackType.ASSET;
    }

    /**
     * Only remote files can be downloaded into the cache.
     */
    public boolean isCacheable() {
        return this.trackType == TrackType.REMOTE;
    }

    /**
     * Whether the url is a web address worth sharing.
     */
    public boolean hasUrl() {
        return this.trackType == TrackType.REMOTE || this.trackType == TrackType.LIVE;
    }

    /**
     * The same track: the same url and title.
     */
    public boolean matches(final AudioItem other) {
        return other != null && TextUtils.equals(this.url, other.url) && TextUtils.equals(this.title, other.title);
    }

    public static boolean isSameTrack(final AudioItem first, final AudioItem second) {
        return first != null && first.matches(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this.url);
        parcel.writeString(this.title);
        parcel.writeString(this.description);
        parcel.writeString(this.trackType.name());
        parcel.writeString(this.artist);
        parcel.writeString(this.album);
        parcel.writeString(this.year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel parcel) {
            final AudioItem item = new AudioItem(parcel.readString(), parcel.readString(), parcel.readString(), TrackType.valueOf(parcel.readString()));
            item.artist = parcel.readString();
            item.album = parcel.readString();
            item.year = parcel.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };
}
