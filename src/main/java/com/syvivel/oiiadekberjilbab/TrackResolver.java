package com.syvivel.oiiadekberjilbab;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a track's URL on its own thread, following redirects, and tells the Callback on the main
 * thread what answered: an audio type resolves to a ResolvedTrack; an HTML page gives code -1,
 * another type -3, an HTTP error its status, and no answer at all -2.
 */
public class TrackResolver extends Thread
{
    public interface Callback
    {
        void onResolved(ResolvedTrack track);

        void onError(String htmlContent, int responseCode);
    }

    private final String url;
    private final Callback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public TrackResolver(String url, Callback callback)
    {
        this.url = url;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(true);
            final int status = connection.getResponseCode();
            final String contentType = connection.getContentType();
            if (status >= 400)
            {
                answer(null, read(connection.getErrorStream()), status);
            }
            else if (contentType != null && contentType.startsWith("audio/"))
            {
                // The body of an audio answer, perhaps an endless stream, is not read.
                answer(new ResolvedTrack(connection.getURL().toString()), null, 0);
            }
            else if (contentType != null && contentType.startsWith("text/html"))
            {
                answer(null, read(connection.getInputStream()), -1);
            }
            else
            {
                answer(null, read(connection.getInputStream()), -3);
            }
        }
        catch (IOException e)
        {
            answer(null, null, -2);
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    /**
     * Hands a resolved track, or else the text and code of a failure, to the callback on the main
     * thread.
     */
    private void answer(final ResolvedTrack track, final String content, final int code)
    {
        mainHandler.post(() ->
        {
            if (track != null)
            {
                callback.onResolved(track);
            }
            else
            {
                callback.onError(content, code);
            }
        });
    }

    /**
     * The whole stream as UTF-8 text; null when there is no stream (an error without a body).
     */
    private static String read(InputStream in) throws IOException
    {
        if (in == null)
        {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, count);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
