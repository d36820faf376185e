/*
 * Drives the playlist manager service through Robolectric and checks which local broadcasts each
 * request sends, with the playlist state left behind. Each test builds an intent with intent(),
 * hands it to run(), which starts the service through Host so its worker and the main looper are
 * drained, and then compares the broadcasts the receiver from setUp collected. The current
 * playlist and AudioService.playlist are static, so setUp clears both before every test. save()
 * writes a file that later loads read back.
 */
package com.syvivel.oiiadekberjilbab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    /**
     * Prefix of both the action strings the service accepts and, followed by "broadcast.", the
     * broadcasts it sends.
     */
    private static final String A = "com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.";
    /**
     * Prefix of every extra key, both the request arguments and the STATUS extra on broadcasts.
     */
    private static final String X = "com.syvivel.oiiadekberjilbab.PlaylistManager.extra.";

    /**
     * Each received broadcast as "NAME/STATUS", in arrival order, for example
     * "PLAYLIST_SAVED/null" when no status extra is set.
     */
    private final List<String> got = new ArrayList<>();
    private Application app;

    @Before
    public void setUp()
    {
        app = RuntimeEnvironment.getApplication();
        // Both playlists are statics that outlive the previous test's application, so they are
        // reset here.
        Audio509510_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
        IntentFilter filter = new IntentFilter();
        // An intent whose categories are not all in the filter does not match it, so DEFAULT is
        // added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(A + "broadcast." + b);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Strips the prefix plus the 10 characters of "broadcast.", so a PLAYLIST_LOADED
                // broadcast without status becomes "PLAYLIST_LOADED/null".
                got.add(intent.getAction().substring(A.length() + 10) + "/" + intent.getStringExtra(X + "STATUS"));
            }
        }, filter);
    }

    private Intent intent(String action, String filename)
    {
        // Explicit intent naming the manager class, with no data URI; the filename may be null or
        // empty.
        return new Intent(A + "action." + action, null, app, Audio509510_PlaylistManager.class).putExtra(X + "FILENAME", filename);
    }

    private void run(Intent intent, String expected)
    {
        got.clear();
        Host.start(Audio509510_PlaylistManager.class, intent);
        // Expects exactly one broadcast per request; a missing or extra one fails the list
        // comparison.
        assertEquals(Arrays.asList(expected), got);
    }

    private void save(String filename, Playlist playlist)
    {
        Audio509510_PlaylistManager.setCurrentPlaylist(playlist);
        run(intent("SAVE", filename), "PLAYLIST_SAVED/null");
        // Clears the playlist again so a later LOAD can only succeed by reading the file.
        Audio509510_PlaylistManager.setCurrentPlaylist(null);
    }

    @Test
    public void savedPlaylistLoadsBack()
    {
        Playlist p = new Playlist("id1", "Mine");
        p.flags = 1;
        p.mode = 2;
        p.options = 3;
        p.extras = "x";
        p.items.add(new AudioItem("http://h/a.mp3", "A", null, "file"));
        p.items.add(new AudioItem("http://h/s", "S", "live", "stream"));
        save("p.dat", p);
        assertEquals(PlaylistStatus.SAVED, Audio509510_PlaylistManager.getStatus(app));

        run(intent("LOAD", "p.dat"), "PLAYLIST_LOADED/null");
        assertEquals(PlaylistStatus.FRESH, Audio509510_PlaylistManager.getStatus(app));
        Playlist q = Audio509510_PlaylistManager.getCurrentPlaylist();
        // A load also hands the same playlist object to the audio service.
        assertSame(q, AudioService.playlist);
        assertEquals(Arrays.asList("id1", "Mine", 1, 2, 3, "x"), Arrays.asList(q.id, q.name, q.flags, q.mode, q.options, q.extras));
        assertEquals(2, q.items.size());
        AudioItem s = q.items.get(1);
        assertEquals(Arrays.asList("http://h/s", "S", "live", "stream"), Arrays.asList(s.file, s.title, s.description, s.trackType));
        // A null description stays null through the file and is not turned into an empty string.
        assertNull(q.items.get(0).description);
    }

    @Test
    public void expandsAppArraysAndSaves()
    {
        Playlist p = new Playlist("default", "Default");
        p.options = 7;
        p.extras = "e";
        Audio509510_PlaylistManager.setCurrentPlaylist(p);
        got.clear();
        Host.start(Audio509510_PlaylistManager.class, intent("EXPAND", "d.dat")
                .putExtra(X + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(X + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(X + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING set, one request sends both broadcasts, expansion first.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED/null", "PLAYLIST_SAVED/null"), got);
        assertEquals(PlaylistStatus.SAVED, Audio509510_PlaylistManager.getStatus(app));
        Playlist q = Audio509510_PlaylistManager.getCurrentPlaylist();
        String[] titles = app.getResources().getStringArray(R.array.playlist_titles);
        String[] types = app.getResources().getStringArray(R.array.playlist_track_types);
        assertEquals(titles.length, q.items.size());
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], q.items.get(i).title);
            assertEquals(types[i], q.items.get(i).trackType);
        }
        // Expansion fills items from the resource arrays but keeps the playlist's id, options and
        // extras.
        assertEquals(Arrays.asList("default", 7, "e"), Arrays.asList(q.id, q.options, q.extras));
        assertSame(p, AudioService.playlist);
        assertTrue(app.getFileStreamPath("d.dat").length() > 0);
    }

    @Test
    public void loadFailuresReportTheirStatus() throws Exception
    {
        run(intent("LOAD", "missing.dat"), "PLAYLIST_NOT_LOADED/NOT_FOUND");

        Playlist p = new Playlist("id", "Old");
        p.items.add(new AudioItem("http://h/a", "A", "d", "file"));
        save("old.dat", p);
        // Lets the file grow older than the 5 ms limit below, so the load reports STALE instead of
        // loading it.
        Thread.sleep(20);
        run(intent("LOAD", "old.dat").putExtra(X + "MAX_AGE_MILLISECS", 5L), "PLAYLIST_NOT_LOADED/STALE");

        try (FileOutputStream out = app.openFileOutput("text.dat", Context.MODE_PRIVATE))
        {
            out.write("this is not a playlist".getBytes("UTF-8"));
        }
        run(intent("LOAD", "text.dat"), "PLAYLIST_NOT_LOADED/ERROR_LOADING");
        // A failed load still clears the loading flag.
        assertFalse(Audio509510_PlaylistManager.isLoading(app));

        File old = app.getFileStreamPath("old.dat");
        byte[] bytes = Files.readAllBytes(old.toPath());
        // Dropping the last 4 bytes leaves a valid start but a cut-off body, which must fail as
        // ERROR_LOADING.
        Files.write(old.toPath(), Arrays.copyOf(bytes, bytes.length - 4));
        run(intent("LOAD", "old.dat"), "PLAYLIST_NOT_LOADED/ERROR_LOADING");

        // An empty filename is reported as a general ERROR broadcast, not as PLAYLIST_NOT_LOADED.
        run(intent("LOAD", ""), "ERROR/ERROR_LOADING");
        // None of the failed loads above sets a playlist.
        assertNull(Audio509510_PlaylistManager.getCurrentPlaylist());
        assertNull(AudioService.playlist);
    }

    @Test
    public void saveWithoutPlaylistFails()
    {
        // setUp left no current playlist, so the save has nothing to write and creates no file.
        run(intent("SAVE", "none.dat"), "ERROR/ERROR_SAVING");
        assertFalse(app.getFileStreamPath("none.dat").exists());
    }

    @Test
    public void loadAfterCancelIsCancelled()
    {
        Playlist p = new Playlist("id", "P");
        p.items.add(new AudioItem("http://h/a", "A", "d", "file"));
        save("c.dat", p);
        got.clear();
        // Built directly rather than through Host.start, which would destroy the service after
        // each intent; here one instance queues CANCEL (startId 1) and then the load (startId 2)
        // before its worker runs.
        ServiceController<Audio509510_PlaylistManager> c = Robolectric
                .buildService(Audio509510_PlaylistManager.class, intent("CANCEL", null)).create().startCommand(0, 1);
        c.withIntent(Audio509510_PlaylistManager.createLoadIntent(app, "c.dat")).startCommand(0, 2);
        // Handles both queued intents on the worker, then delivers their broadcasts on the main
        // looper.
        shadowOf((Looper) ReflectionHelpers.getField(c.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR/CANCELLED_LOADING"), got);
        assertNull(Audio509510_PlaylistManager.getCurrentPlaylist());
    }
}
