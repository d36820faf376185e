/*
 * Exercises AudioCacheService end to end under Robolectric. Intents with actions built from P
 * start the service, started helper services are run by hand or through Host, and a local
 * HttpServer answers downloads. A receiver registered in setUp records every cache, updater and
 * progress broadcast in got; tests filter the list with got and last to check actions and extras.
 * Cases cover downloading, repeat and failed downloads, deleting, saving and loading cache files,
 * merging an older file, finishing a download for a file that is no longer current, and the bound
 * API's status broadcasts.
 */
package com.syvivel.oiiadekberjilbab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/** The audio cache as the app drives it: the service, its helper services and a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * P prefixes every action and E every extra name, so FROM_URI is sent as P + "extra.FROM_URI".
     */
    private static final String P = "com.example.oiiadekberjilbab.", E = P + "extra.";
    /**
     * Size of every .mp3 body, which the download tests compare with file lengths and progress
     * counts.
     */
    private static final int BYTES = 20000;
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        // The support library's instance outlives a test, with the last test's services in it.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A path ending in .mp3 gets BYTES zero bytes as audio/mpeg and any other path an HTML
        // page; a path starting with /missing gets 404 with the same body, so missing.mp3 is an
        // audio-typed 404.
        server.createContext("/", ex -> {
            boolean audio = ex.getRequestURI().getPath().endsWith(".mp3");
            byte[] body = audio ? new byte[BYTES] : "<html></html>".getBytes();
            ex.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html; charset=utf-8");
            ex.sendResponseHeaders(ex.getRequestURI().getPath().startsWith("/missing") ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"})
            filter.addAction(P + "AudioCache.broadcast." + a);
        filter.addAction(P + "AudioCacheUpdater.broadcast.SAVED");
        filter.addAction(P + "FileDownloader.broadcast.PROGRESS");
        // The receiver is registered on the fresh LocalBroadcastManager instance, and got keeps
        // intents in arrival order for each test's later checks.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                got.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown()
    {
        server.stop(0);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private List<Intent> got(String action)
    {
        // Compares the full action, so callers pass it without the P prefix.
        return got.stream().filter(i -> i.getAction().equals(P + action)).collect(Collectors.toList());
    }

    private String last(String action, String extra)
    {
        List<Intent> list = got(action);
        // Takes the extra from the newest matching broadcast; with no match, list.get(-1) throws
        // and the test fails.
        return list.get(list.size() - 1).getStringExtra(E + extra);
    }

    private AudioCacheService cache(String action, String extra, String value)
    {
        Intent intent = new Intent(ctx, AudioCacheService.class).setAction(P + "AudioCache.action." + action);
        // A null extra starts the service with the bare action, as the START calls do.
        return Host.start(AudioCacheService.class, extra == null ? intent : intent.putExtra(E + extra, value));
    }

    private void runNextService()
    {
        // Takes the next service start the app recorded and runs it as FileDownloader, so each
        // call performs one queued download; it assumes that start was the downloader's.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Host.start(FileDownloader.class, next);
    }

    @Test
    public void downloadsTwoKeepsCachedOneAndDeletes() throws Exception
    {
        String a = base + "a.mp3", b = base + "b.mp3";
        // Two queued downloads put the service in the foreground, and it is expected to leave only
        // after the second download, not after the first.
        AudioCacheService s = cache("DOWNLOAD", "FROM_URI", a);
        cache("DOWNLOAD", "FROM_URI", b);
        ShadowService shadow = shadowOf(s);
        assertNotNull(shadow.getLastForegroundNotification());
        runNextService();
        assertEquals(a, last("AudioCache.broadcast.DOWNLOADED", "FROM_URI"));
        assertFalse(shadow.isForegroundStopped());
        runNextService();
        assertTrue(shadow.isForegroundStopped());
        assertEquals(2, got("AudioCache.broadcast.DOWNLOADED").size());
        List<Intent> progresses = got("FileDownloader.broadcast.PROGRESS");
        Intent progress = progresses.get(progresses.size() - 1);
        // The last progress broadcast should report all 20000 bytes as both done and total.
        assertEquals(BYTES, progress.getLongExtra(E + "PROGRESS_BYTES", 0));
        assertEquals(BYTES, progress.getLongExtra(E + "TOTAL_BYTES", 0));

        String path = s.getFilePath(a);
        assertEquals(path, got("AudioCache.broadcast.DOWNLOADED").get(0).getStringExtra(E + "TO_PATH"));
        // Downloads are expected under the public Music directory, at full length, and in a
        // separate file per URL.
        assertTrue(path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getPath()));
        assertEquals(BYTES, new File(path).length());
        assertTrue(s.isCached(a) && s.isCached(b) && !path.equals(s.getFilePath(b)));

        // Asking again for a, already downloaded, should broadcast ALREADY_IN_CACHE with the same
        // path, set the item READY and not return to the foreground.
        cache("DOWNLOAD", "FROM_URI", a);
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE", "TO_PATH"));
        assertEquals(CacheItem.Status.READY, s.getItem(a).status);
        assertTrue(shadow.isForegroundStopped());

        cache("DELETE", "FROM_URI", a);
        // The test waits until at least one DELETED broadcast is recorded before checking the file
        // and both cache entries.
        Host.until(() -> !got("AudioCache.broadcast.DELETED").isEmpty());
        assertEquals(path, last("AudioCache.broadcast.DELETED", "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(s.isCached(a));
        assertTrue(s.isCached(b));
    }

    @Test
    public void htmlHttpErrorAndNoAnswerAreErrors() throws Exception
    {
        // The socket is bound only to obtain a free port and is closed before any download,
        // leaving a URL with nothing listening.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        String html = base + "page", missing = base + "missing.mp3", none = "http://127.0.0.1:" + closed.getLocalPort() + "/n.mp3";
        closed.close();
        AudioCacheService s = cache("DOWNLOAD", "FROM_URI", html);
        cache("DOWNLOAD", "FROM_URI", missing);
        cache("DOWNLOAD", "FROM_URI", none);
        Host.runServices();
        // Errors are expected in the order the downloads were queued: the HTML page's message
        // names its content type, the 404's names its status, and the third message is only
        // counted.
        List<String> messages = got("AudioCache.broadcast.ERROR").stream().map(i -> i.getStringExtra(E + "ERROR_MESSAGE")).collect(Collectors.toList());
        assertEquals(3, messages.size());
        assertTrue(messages.get(0).contains("text/html"));
        assertTrue(messages.get(1).contains("404"));
        for (String url : new String[] {html, missing, none})
        {
            assertEquals(CacheItem.Status.ERROR, s.getItem(url).status);
            // A failed download must leave the item in ERROR, not cached, and with no file at the
            // path the service reports for it.
            assertFalse(s.isCached(url) || new File(s.getFilePath(url)).exists());
        }
        assertTrue(shadowOf(s).isForegroundStopped());
    }

    @Test
    public void savesLoadsIntoNewInstanceAndReportsBadFiles() throws Exception
    {
        String url = base + "c.mp3";
        AudioCacheService s = cache("DOWNLOAD", "FROM_URI", url);
        Host.runServices();
        cache("SAVE_CACHE", "FILENAME", "save.cache");
        // A change while the save runs is still unsaved after it.
        Thread.sleep(2);
        // The two-millisecond sleeps put the status change later than the save request and earlier
        // than the service run that follows.
        s.setStatus(url, CacheItem.Status.READY);
        Thread.sleep(2);
        Host.runServices();
        assertEquals("save.cache", last("AudioCache.broadcast.SAVED", "FILENAME"));
        // With ONLY_IF_CHANGED set, this second save is still expected to happen because of the
        // change made during the first, giving two SAVED broadcasts.
        Host.start(AudioCacheService.class, new Intent(ctx, AudioCacheService.class).setAction(P + "AudioCache.action.SAVE_CACHE")
            .putExtra(E + "FILENAME", "save.cache").putExtra(E + "ONLY_IF_CHANGED", true));
        Host.runServices();
        assertEquals(2, got("AudioCache.broadcast.SAVED").size());

        // As in a new process: nothing registered, a new service that loads the file.
        AudioCacheService.putCacheMap("save.cache", null);
        // With no map registered for save.cache, the cached URL and path that s2 reports are
        // expected to come from the file.
        AudioCacheService s2 = Robolectric.buildService(AudioCacheService.class).create().get();
        s2.setCurrentFile("save.cache", false);
        Host.runServices();
        assertEquals("save.cache", last("AudioCache.broadcast.LOADED", "FILENAME"));
        assertTrue(s2.isCached(url));
        assertEquals(s.getFilePath(url), s2.getFilePath(url));

        // broken.cache holds only four bytes.
        try (FileOutputStream out = ctx.openFileOutput("broken.cache", 0))
        {
            out.write(new byte[] {0, 0, 0, 5});
        }
        // Clearing got makes the count below cover just the two failed loads, one of a missing
        // file and one of the broken file.
        got.clear();
        cache("LOAD_CACHE", "FILENAME", "missing.cache");
        Host.runServices();
        cache("LOAD_CACHE", "FILENAME", "broken.cache");
        Host.runServices();
        assertEquals(2, got("AudioCache.broadcast.ERROR").size());
        // A broken file must not leave a map registered under its name.
        assertNull(AudioCacheService.getCacheMap("broken.cache"));
    }

    @Test
    public void mergeAndDeleteLoadMergesIntoCurrentMap() throws Exception
    {
        String x = base + "x.mp3", z = base + "z.mp3";
        AudioCacheService s = cache("DOWNLOAD", "FROM_URI", z);
        Host.runServices();
        String zPath = s.getFilePath(z);
        // An empty .old file beside z's download stands for the older copy of z named in the file
        // being merged.
        File oldZ = new File(zPath + ".old");
        assertTrue(oldZ.createNewFile());
        // The older map lists x, which the service does not hold, and z at the .old path; it is
        // written with AudioCacheMap.write so the loader reads the same format.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(x, "/music/x.mp3");
        old.setDownloaded(x, true);
        old.setFilePath(z, oldZ.getPath());
        old.setDownloaded(z, true);
        try (DataOutputStream out = new DataOutputStream(ctx.openFileOutput("old.cache", 0)))
        {
            old.write(out);
        }

        Host.start(AudioCacheLoader.class, new Intent(ctx, AudioCacheLoader.class)
            .putExtra(E + "FILENAME", "old.cache").putExtra(E + "MERGE_AND_DELETE", true));
        // Merging is expected to delete old.cache, mark it as not found and leave no map
        // registered for it.
        Host.until(() -> !ctx.getFileStreamPath("old.cache").exists());
        assertFalse(ctx.getFileStreamPath("old.cache").exists());
        assertTrue(AudioCacheService.wasNotFound(ctx, "old.cache"));
        assertNull(AudioCacheService.getCacheMap("old.cache"));
        assertEquals("old.cache", last("AudioCache.broadcast.LOADED", "FILENAME"));
        // x comes over from the older file, while z keeps the service's own path and file; the
        // older copy of z is deleted and reported in a DELETED broadcast.
        assertTrue(s.isCached(x));
        assertEquals(zPath, s.getFilePath(z));
        assertTrue(new File(zPath).exists());
        assertFalse(oldZ.exists());
        assertEquals(oldZ.getPath(), last("AudioCache.broadcast.DELETED", "TO_PATH"));
    }

    @Test
    public void downloadForAnotherFileEndsThroughUpdater() throws Exception
    {
        String url = base + "u.mp3";
        AudioCacheService s = cache("START", null, null);
        // The download is queued while a.cache is current and b.cache becomes current before it
        // runs, so the result is expected to reach a.cache through AudioCacheUpdater.
        s.setCurrentFile("a.cache", false);
        cache("DOWNLOAD", "FROM_URI", url);
        s.setCurrentFile("b.cache", false);
        Host.runServices();
        // The updater's SAVED carries the URL as KEY and the downloaded path as PATH, which must
        // match the DOWNLOADED broadcast.
        assertEquals(url, last("AudioCacheUpdater.broadcast.SAVED", "KEY"));
        String path = last("AudioCacheUpdater.broadcast.SAVED", "PATH");
        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED", "TO_PATH"));
        assertEquals(BYTES, new File(path).length());
        // The URL is absent from the service's current map for b.cache but present in the
        // registered map for a.cache.
        assertFalse(s.isCached(url));
        assertTrue(AudioCacheService.getCacheMap("a.cache").isCached(url));
        assertTrue(shadowOf(s).isForegroundStopped());

        // Unregistering a.cache and loading it again shows the entry was also written to the file,
        // not only to the map in memory.
        AudioCacheService.putCacheMap("a.cache", null);
        Host.start(AudioCacheLoader.class, new Intent(ctx, AudioCacheLoader.class).putExtra(E + "FILENAME", "a.cache"));
        assertEquals(path, AudioCacheService.getCacheMap("a.cache").getFilePath(url));
        assertTrue(AudioCacheService.getCacheMap("a.cache").isCached(url));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundApiBroadcastsStatusChanges() throws Exception
    {
        AudioCacheService s = cache("START", null, null);
        // onBind hands back a ServiceBinder holding an AudioCacheApi; the generic cast is
        // unchecked because of erasure, hence the suppression.
        AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) s.onBind(new Intent(ctx, AudioCacheService.class))).getService();
        String url = base + "d.mp3";
        assertTrue(api.queueDownload(url));
        Host.runServices();
        // Setting DOWNLOADED through the API should broadcast as well; the main looper is idled
        // before the broadcasts are read.
        api.setStatus(url, CacheItem.Status.DOWNLOADED);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> statuses = got("AudioCache.broadcast.STATUS_CHANGE").stream().map(i -> i.getStringExtra(E + "STATUS")).collect(Collectors.toList());
        // Exactly three status broadcasts are expected, in this order, and the last one names the
        // URL in its FILE extra.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses);
        assertEquals(url, last("AudioCache.broadcast.STATUS_CHANGE", "FILE"));
        assertTrue(api.isCached(url));
    }
}
