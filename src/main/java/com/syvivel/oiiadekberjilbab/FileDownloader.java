/*
 * Requests run one after another on the IntentService worker thread: connect, check the status and
 * content type, then copy the body in 8 KB chunks to the target file. createBroadcast builds every
 * report by copying the request's extras, so a receiver can tell which download a report concerns
 * from FROM_URI or TO_PATH.
 */
package com.syvivel.oiiadekberjilbab;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI to TO_PATH and reports through LocalBroadcastManager: DOWNLOADING once the
 * answer is accepted, PROGRESS (at most every half second, and once at the end), then DOWNLOADED,
 * or ERROR with ERROR_MESSAGE for an HTTP error status, a refused content type or an I/O failure.
 * Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final long PROGRESS_INTERVAL = 500L;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        String fromUri = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.example.oiiadekberjilbab.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.example.oiiadekberjilbab.extra.ACCEPT_HEADER");
        ArrayList<String> badTypes = intent.getStringArrayListExtra("com.example.oiiadekberjilbab.extra.UNACCEPTABLE_MIME_TYPES");
        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();

            // Without ACCEPT_HEADER the request keeps the connection's default Accept header.
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);

            // getResponseCode connects and sends the request, so a connection failure surfaces
            // here as an IOException.
            int responseCode = connection.getResponseCode();

            // Integer division keeps only the status class: 204 gives 2 and passes, while 404
            // gives 4 and reports "HTTP 404".
            if (responseCode / 100 != 2) {
                this.sendError(intent, "HTTP " + responseCode);
                return;
            }

            // "text/html; charset=utf-8" is compared as "text/html".
            String contentType = connection.getContentType();

            // The type check is skipped when the answer has no Content-Type or the request lists
            // no refused types.
            if (contentType != null && badTypes != null) {
                // Locale.ROOT keeps the lowercasing independent of the device locale.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);

                if (badTypes.contains(mimeType)) {
                    this.sendError(intent, "Unacceptable content type: " + mimeType);
                    return;
                }
            }

            // This is -1 when the answer gives no length, and sendProgress then leaves out
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0L;

            // It is sent before the target file is opened, so a failure to create that file yields
            // ERROR after DOWNLOADING.
            this.send(this.createBroadcast(intent, "com.example.oiiadekberjilbab.FileDownloader.broadcast.DOWNLOADING"));

            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toPath)) {
                byte[] buffer = new byte[8192];
                // The clock starts now, so the first timed PROGRESS comes no sooner than 500 ms
                // in. A shorter download reports only the final one.
                long lastProgressTime = System.currentTimeMillis();
                int count;

                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;

                    if (System.currentTimeMillis() - lastProgressTime >= FileDownloader.PROGRESS_INTERVAL) {
                        lastProgressTime = System.currentTimeMillis();
                        this.sendProgress(intent, progressBytes, totalBytes);
                    }
                }
            }

            // It is sent even if a timed PROGRESS just went out, so receivers see the final byte
            // count before DOWNLOADED.
            this.sendProgress(intent, progressBytes, totalBytes);
            this.send(this.createBroadcast(intent, "com.example.oiiadekberjilbab.FileDownloader.broadcast.DOWNLOADED"));
        } catch (final IOException e) {
            this.sendError(intent, e.toString());
        } finally {
            // This also runs after the early returns, so every path releases the connection.
            if (connection != null)
                connection.disconnect();
        }
    }

    private Intent createBroadcast(final Intent request, final String action) {
        Intent broadcast = new Intent(action);

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // getExtras is null for a request with no extras, and the broadcast then carries only its
        // action and category.
        if (request.getExtras() != null)
            broadcast.putExtras(request.getExtras());

        return broadcast;
    }

    /**
     * TOTAL_BYTES is left out when the answer gave no length.
     */
    private void sendProgress(final Intent request, final long progressBytes, final long totalBytes) {
        Intent broadcast = this.createBroadcast(request, "com.example.oiiadekberjilbab.FileDownloader.broadcast.PROGRESS");

        broadcast.putExtra("com.example.oiiadekberjilbab.extra.PROGRESS_BYTES", progressBytes);

        if (totalBytes >= 0)
            broadcast.putExtra("com.example.oiiadekberjilbab.extra.TOTAL_BYTES", totalBytes);

        this.send(broadcast);
    }

    private void sendError(final Intent request, final String errorMessage) {
        Intent broadcast = this.createBroadcast(request, "com.example.oiiadekberjilbab.FileDownloader.broadcast.ERROR");

        broadcast.putExtra("com.example.oiiadekberjilbab.extra.ERROR_MESSAGE", errorMessage);
        this.send(broadcast);
    }

    private void send(final Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
