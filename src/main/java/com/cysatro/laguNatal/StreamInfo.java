package com.cysatro.laguNatal;

/**
 * A live stream's status as its server reports it. serverStatus 0 means the stream is offline.
 */
public class StreamInfo {

    /** "No status": the screens compare with it by identity. */
    private static final StreamInfo EMPTY = new StreamInfo("");

    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;
    public int serverStatus;
    private final String songTitle;

    StreamInfo(final String songTitle) {
        this.songTitle = songTitle == null ? "" : songTitle;
    }

    /** The song now playing, "" when the server names none. */
    public String getSongTitle() {
        return this.songTitle;
    }

    public static StreamInfo empty() {
        return EMPTY;
    }
}
