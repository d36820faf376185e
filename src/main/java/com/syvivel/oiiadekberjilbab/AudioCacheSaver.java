package com.syvivel.oiiadekberjilbab;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCacheMap) to the app's private
 * file of that name, then broadcasts SAVED, or ERROR when no map is registered or the write
 * fails. Started with startForegroundService, so it goes to the foreground first.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Puts a service started with startForegroundService in the foreground, on the "audio_cache"
     * channel, under an id of its own: stopping it then leaves AudioCacheService's download
     * notification alone.
     */
    static void goForeground(final Service service, final int id) {
        Notification notification = new NotificationCompat.Builder(service, "audio_cache")
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build();

        service.startForeground(id, notification);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        AudioCacheSaver.goForeground(this, 1);

        String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);
        String action = "com.example.oiiadekberjilbab.AudioCacheSaver.broadcast.ERROR";

        if (cacheMap != null) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(cacheFileName, MODE_PRIVATE)))) {
                cacheMap.write(out);
                action = "com.example.oiiadekberjilbab.AudioCacheSaver.broadcast.SAVED";
            } catch (final IOException ignored) {
            }
        }

        Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.oiiadekberjilbab.extra.FILENAME", cacheFileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
