package com.syvivel.oiiadekberjilbab;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Records a download that finished for a cache file other than the service's current one. For
 * SET_DOWNLOADED it marks KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the
 * registered one, else read from its file), writes that file, and broadcasts SAVED with KEY,
 * PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY when the file cannot be read or written.
 * Started with startForegroundService, so it goes to the foreground first.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioCacheSaver.goForeground(this, 2);

        if (!"com.example.oiiadekberjilbab.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;

        String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.example.oiiadekberjilbab.extra.KEY");
        String filePath = intent.getStringExtra("com.example.oiiadekberjilbab.extra.PATH");
        Intent broadcast;

        try {
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);

            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);

                try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(cacheFileName)))) {
                    cacheMap.read(in);
                }
            }

            cacheMap.setFilePath(url, filePath);
            cacheMap.setDownloaded(url, true);

            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(cacheFileName, MODE_PRIVATE)))) {
                cacheMap.write(out);
            }

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY_INTENT");

            broadcast = new Intent("com.example.oiiadekberjilbab.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.example.oiiadekberjilbab.extra.PATH", filePath);
            broadcast.putExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY", intent.getBooleanExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY", false));

            if (autoplayIntent != null)
                broadcast.putExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY_INTENT", autoplayIntent);
        } catch (final IOException e) {
            broadcast = new Intent("com.example.oiiadekberjilbab.AudioCacheUpdater.broadcast.ERROR");
        }

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.oiiadekberjilbab.extra.KEY", url);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
