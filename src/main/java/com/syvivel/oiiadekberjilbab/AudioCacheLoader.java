/*
 * One load request at a time runs on the IntentService worker thread, off the main thread. Its
 * outcome returns as a local broadcast that echoes the file name, so a listener can tell which
 * cache it concerns.
 */
package com.syvivel.oiiadekberjilbab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new map and registers it with
 * AudioCacheService.putCacheMap, then broadcasts LOADED, FILE_NOT_FOUND or ERROR (a broken file)
 * with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");
        String action;

        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(cacheFileName)))) {
            AudioCacheMap cacheMap = new AudioCacheMap(null);

            // If read throws partway, putCacheMap is skipped, so a broken file never registers a
            // half-filled map.
            cacheMap.read(in);
            AudioCacheService.putCacheMap(cacheFileName, cacheMap);
            action = "com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.LOADED";
        } catch (final FileNotFoundException e) {
            action = "com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (final IOException e) {
            action = "com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.ERROR";
        }

        Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.example.oiiadekberjilbab.extra.FILENAME", cacheFileName);
        // A request without MERGE_AND_DELETE echoes false.
        broadcast.putExtra("com.example.oiiadekberjilbab.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.example.oiiadekberjilbab.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
