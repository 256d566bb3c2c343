package com.cysatro.laguNatal;

/**
 * The cache's record of one URL: whether its file is downloaded, where the file lives, its state
 * and the playback progress kept for it.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR, READY }

    private static final CacheItem EMPTY = new CacheItem();

    public boolean downloaded;
    public String path = "";
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * The shared item that stands for a URL the cache doesn't know.
     */
    public static CacheItem empty() {
        return EMPTY;
    }
}
