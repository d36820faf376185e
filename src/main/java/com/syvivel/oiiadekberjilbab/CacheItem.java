package com.syvivel.oiiadekberjilbab;

/**
 * One entry of the audio cache: a URL, the file it is downloaded to, and its download state.
 */
public class CacheItem {
    public enum Status {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String url;
    public String filePath;
    public boolean downloaded;
    public Status status;
    public int progress;

    CacheItem(final String url, final String filePath, final boolean downloaded) {
        this.url = url;
        this.filePath = filePath;
        this.downloaded = downloaded;
        this.status = Status.READY;
        this.progress = 0;
    }

    /**
     * A blank item: no URL, no file, not downloaded, READY.
     */
    public static CacheItem empty() {
        return new CacheItem("", "", false);
    }
}
