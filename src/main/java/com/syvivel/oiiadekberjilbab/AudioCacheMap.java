package com.syvivel.oiiadekberjilbab;

import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: URL to CacheItem. The service changes it on the main thread while the saver
 * writes it on a worker thread, so every method holds the map's lock. It writes itself to and
 * reads itself from a data stream: a count, then each item's URL, file path and downloaded flag.
 */
public class AudioCacheMap {
    /**
     * Told when merging deletes a file that the merged map no longer refers to.
     */
    public interface Listener {
        void onFileDeleted(String url, String filePath, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public Listener listener;
    public AudioCacheApi.StatusListener statusListener;

    private final Map<String,CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns the item held for the URL, or a blank item when none is.
     */
    public synchronized CacheItem getItem(final String url) {
        CacheItem item = this.items.get(url);

        return (item != null ? item : CacheItem.empty());
    }

    public synchronized boolean hasItem(final String url) {
        return this.items.containsKey(url);
    }

    public synchronized boolean isCached(final String url) {
        CacheItem item = this.items.get(url);

        return (item != null && item.downloaded);
    }

    public synchronized String getFilePath(final String url) {
        CacheItem item = this.items.get(url);

        return (item != null ? item.filePath : "");
    }

    public synchronized void setFilePath(final String url, final String filePath) {
        this.obtainItem(url).filePath = filePath;
    }

    public synchronized void setDownloaded(final String url, final boolean downloaded) {
        this.obtainItem(url).downloaded = downloaded;
    }

    public synchronized void setProgress(final String url, final int progress) {
        this.obtainItem(url).progress = progress;
    }

    /**
     * Tells statusListener only when the status is not the one already held.
     */
    public void setStatus(final String url, final CacheItem.Status status) {
        synchronized (this) {
            CacheItem item = this.obtainItem(url);

            if (item.status == status)
                return;

            item.status = status;
        }

        if (this.statusListener != null)
            this.statusListener.onStatusChanged(url, status);
    }

    /**
     * The folder downloads go to: the app's folder in external storage's Music folder.
     */
    public String getDirectory() {
        File music = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

        return new File(music, "Audio509510").getAbsolutePath();
    }

    /**
     * The directory plus a file name made from the URL: its hash, then its last path segment with
     * every character but letters, digits, '.', '-' and '_' replaced by '_'. Example:
     * "https://example.com/a b.mp3" gives ".../Music/Audio509510/1a2b3c4d_a_b.mp3".
     */
    public String createFilePath(final String url) {
        String segment = Uri.parse(url).getLastPathSegment();
        String name = Integer.toHexString(url.hashCode());

        if (segment != null && segment.length() > 0)
            name = name + "_" + segment.replaceAll("[^A-Za-z0-9._-]", "_");

        return new File(this.getDirectory(), name).getAbsolutePath();
    }

    /**
     * Afterwards this map holds both maps' entries. An entry of the other map replaces this one's,
     * unless only this one is downloaded. Where both are downloaded to different files, this
     * map's file is deleted and the listener told.
     */
    public void mergeInto(final AudioCacheMap other) {
        Map<String,CacheItem> otherItems = new LinkedHashMap<>();

        // Copies, so that the two maps never share an item.
        synchronized (other) {
            for (CacheItem otherItem : other.items.values()) {
                CacheItem copy = new CacheItem(otherItem.url, otherItem.filePath, otherItem.downloaded);

                copy.status = otherItem.status;
                copy.progress = otherItem.progress;
                otherItems.put(otherItem.url, copy);
            }
        }

        for (Map.Entry<String,CacheItem> entry : otherItems.entrySet()) {
            String url = entry.getKey();
            CacheItem otherItem = entry.getValue();
            CacheItem item;

            synchronized (this) {
                item = this.items.get(url);

                if (item != null && item.downloaded && !otherItem.downloaded)
                    continue;

                this.items.put(url, otherItem);
            }

            if (item != null && item.downloaded && !item.filePath.equals(otherItem.filePath)) {
                boolean success = new File(item.filePath).delete();

                if (this.listener != null)
                    this.listener.onFileDeleted(url, item.filePath, success);
            }
        }
    }

    public synchronized void write(final DataOutputStream out) throws IOException {
        out.writeInt(this.items.size());

        for (CacheItem item : this.items.values()) {
            out.writeUTF(item.url);
            out.writeUTF(item.filePath);
            out.writeBoolean(item.downloaded);
        }
    }

    /**
     * Adds the items written by write; each is READY.
     */
    public synchronized void read(final DataInputStream in) throws IOException {
        int count = in.readInt();

        for (int i = 0; i < count; i++) {
            String url = in.readUTF();
            CacheItem item = new CacheItem(url, in.readUTF(), in.readBoolean());

            this.items.put(url, item);
        }
    }

    private CacheItem obtainItem(final String url) {
        CacheItem item = this.items.get(url);

        if (item == null) {
            item = new CacheItem(url, "", false);
            this.items.put(url, item);
        }

        return item;
    }
}
