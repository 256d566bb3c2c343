package com.cysatro.laguNatal;

/**
 * Marks a part of the app that does its work in the background and reports status changes of the
 * items it works on.
 */
public interface BackgroundTask {

    interface StatusListener {
        void onStatusChanged(String id, CacheItem.CacheState status);
    }
}
