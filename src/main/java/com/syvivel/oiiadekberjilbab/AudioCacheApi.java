package com.syvivel.oiiadekberjilbab;

import android.app.PendingIntent;

/**
 * The public methods of AudioCacheService, handed to bound clients through ServiceBinder.
 */
public interface AudioCacheApi {
    /**
     * Told when the status of a cached URL changes.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.Status status);
    }

    boolean queueDownload(String url);

    boolean download(String url, boolean doOverwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String url);

    CacheItem getItem(String url);

    boolean hasItem(String url);

    void setProgress(String url, int progress);

    boolean isCached(String url);

    String getFilePath(String url);

    void setDownloaded(String url, boolean downloaded);

    void setStatus(String url, CacheItem.Status status);
}
