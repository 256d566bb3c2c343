package com.cysatro.laguNatal;

/**
 * A live stream's status as its server reports it. serverStatus 0 means the stream is offline.
 */
public class TrackInfo2 {

    /** "No status": the screens compare with it by identity. */
    private static final TrackInfo2 EMPTY = new TrackInfo2("");

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public int serverStatus;
    private final String songTitle;

    TrackInfo2(final String songTitle) {
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** The song now playing, "" when the server names none. */
    public String getSongTitle() {
        return this.songTitle;
    }

    public static TrackInfo2 empty() {
        return EMPTY;
    }
}
