package com.syvivel.oiiadekberjilbab;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The launcher through the app's own paths: the default playlist on a first and a second start,
 * and taps on tracks served from 127.0.0.1 (tags, a stream, a failed read, an HTML page), plus
 * the resolver's answers to each failure.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio509510Test
{
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound, so every served URL follows it.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // /go answers 302 with a Location of /song.mp3, which lets the tap test check that tags
        // come from the URL the redirect ended at.
        serve("/go", 302, "Location", base + "/song.mp3", "moved");
        serve("/song.mp3", 200, "Content-Type", "audio/mpeg", "ID3");
        serve("/page", 200, "Content-Type", "text/html; charset=utf-8", "<html>not audio</html>");
        serve("/text", 200, "Content-Type", "text/plain", "plain");
        // /missing returns 404 with a body, so the resolver has an error stream to read.
        serve("/missing", 404, "Content-Type", "text/html", "gone");
        server.start();
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private void serve(String path, int status, String header, String value, String body)
    {
        // Each handler sets its single header, sends the status with the exact body length, writes
        // the UTF-8 bytes and closes the exchange.
        server.createContext(path, exchange ->
        {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set(header, value);
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
    }

    private static String rows(ListView list)
    {
        StringBuilder rows = new StringBuilder();
        // Builds one text1|text2; entry per adapter position by asking the adapter for a new view
        // of each row with no view to reuse.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            View row = list.getAdapter().getView(i, null, list);
            rows.append(((TextView) row.findViewById(android.R.id.text1)).getText()).append('|')
                .append(((TextView) row.findViewById(android.R.id.text2)).getText()).append(';');
        }
        return rows.toString();
    }

    /** Launches the app, then lists the files served here as a loaded playlist. */
    private Audio509510 launch(String... filesAndTypes)
    {
        Audio509510 a = Robolectric.buildActivity(Audio509510.class).setup().get();
        Host.runServices();
        Playlist playlist = new Playlist("test", "Test");
        // Arguments come in pairs of path and track type, and i steps by two, so the second item
        // is titled Title 2 and described About 2, not Title 1.
        for (int i = 0; i < filesAndTypes.length; i += 2)
        {
            playlist.items.add(new AudioItem(base + filesAndTypes[i], "Title " + i, "About " + i, filesAndTypes[i + 1]));
        }
        // The playlist is set directly and then announced with the PLAYLIST_LOADED broadcast; the
        // main looper is idled so receivers handle it before the activity is returned.
        Audio509510_PlaylistManager.setCurrentPlaylist(playlist);
        LocalBroadcastManager.getInstance(a).sendBroadcast(new Intent("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.broadcast.PLAYLIST_LOADED"));
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Dialog 2's title, artist, album, year and description. */
    private static String shown(Dialog dialog)
    {
        // Produces title|artist|album|year|description; an empty tag shows up as nothing between
        // two bars.
        String shown = String.valueOf(shadowOf((AlertDialog) dialog).getTitle());
        for (int id : new int[] {R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year, R.id.track_info_description})
        {
            shown += "|" + ((TextView) dialog.findViewById(id)).getText();
        }
        return shown;
    }

    @Test
    public void firstStartListsAndSavesTheDefaultPlaylistTheNextLoadsIt()
    {
        Audio509510 first = Robolectric.buildActivity(Audio509510.class).setup().get();
        Host.runServices();
        String[] titles = first.getResources().getStringArray(R.array.playlist_titles);
        String[] descriptions = first.getResources().getStringArray(R.array.playlist_descriptions);
        StringBuilder expected = new StringBuilder();
        for (int i = 0; i < titles.length; i++)
        {
            expected.append(titles[i]).append('|').append(descriptions[i]).append(';');
        }
        // The first start is expected to end at SAVED and the second at FRESH, both with rows
        // built from the playlist_titles and playlist_descriptions resources.
        assertEquals(PlaylistStatus.SAVED, Audio509510_PlaylistManager.getStatus(first));
        assertEquals(expected.toString(), rows(first.getListView()));

        Audio509510 second = Robolectric.buildActivity(Audio509510.class).setup().get();
        Host.runServices();
        assertEquals(PlaylistStatus.FRESH, Audio509510_PlaylistManager.getStatus(second));
        assertEquals(expected.toString(), rows(second.getListView()));
    }

    @Test
    public void tapShowsTheRedirectedTrackTagsOrForAStreamJustItsItem() throws Exception
    {
        // Item 0 is /go typed file, item 1 is /song.mp3 typed stream.
        Audio509510 a = launch("/go", "file", "/song.mp3", "stream");
        // Tags are registered for the redirect target, not for /go, so the expected artist, album
        // and year only appear if the tap reads the URL the redirect ended at.
        DataSource song = DataSource.toDataSource(base + "/song.mp3", new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ARTIST, "Ann");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_ALBUM, "Songs");
        ShadowMediaMetadataRetriever.addMetadata(song, METADATA_KEY_YEAR, "1999");

        shadowOf(a.getListView()).performItemClick(0);
        Host.until(() -> shadowOf(a).getDialogById(2) != null);
        Dialog tags = shadowOf(a).getDialogById(2);
        // Dialog 3 must stay unshown when the tags are read.
        assertNull(shadowOf(a).getDialogById(3));
        assertEquals("Title 0|Ann|Songs|1999|About 0", shown(tags));

        shadowOf(a.getListView()).performItemClick(1);
        // Waiting for a dialog 2 instance other than the first makes sure the next assertion reads
        // the dialog built for the second tap; a stream item shows its title and description with
        // all three tags empty.
        Host.until(() -> shadowOf(a).getDialogById(2) != tags);
        assertEquals("Title 2||||About 2", shown(shadowOf(a).getDialogById(2)));
    }

    @Test
    public void failedReadToastsAndAnHtmlAnswerIsKept() throws Exception
    {
        Audio509510 a = launch("/song.mp3", "file", "/page", "file");
        // Reading tags for song.mp3 throws here, which is expected to produce the
        // unable_to_get_track_info toast and neither dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "/song.mp3", new HashMap<>()),
            new IllegalArgumentException());

        shadowOf(a.getListView()).performItemClick(0);
        Host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(a.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getDialogById(3));
        assertNull(shadowOf(a).getDialogById(2));

        shadowOf(a.getListView()).performItemClick(1);
        // The /page item answers text/html, and its body is expected to land in lastBadHtml.
        Host.until(() -> a.lastBadHtml != null);
        assertEquals("<html>not audio</html>", a.lastBadHtml);
    }

    @Test
    public void resolverAnswersEachFailureOnTheMainThread() throws Exception
    {
        // Binding a socket to port 0 and closing it at once yields a local port with nothing
        // listening, for the no-answer case.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        closed.close();
        // Each answer reads as main-thread flag, code and body: 404 with its error body, -3 with
        // the plain-text body, and -2 with no body when the connection fails.
        assertEquals("true 404 gone", resolve(base + "/missing"));
        assertEquals("true -3 plain", resolve(base + "/text"));
        assertEquals("true -2 null", resolve("http://127.0.0.1:" + closed.getLocalPort() + "/"));
    }

    private static String resolve(String url) throws InterruptedException
    {
        // A one-element array lets the anonymous callback store its answer, since a captured local
        // must be effectively final.
        String[] answer = new String[1];
        new TrackResolver(url, new TrackResolver.Callback()
        {
            @Override
            public void onResolved(ResolvedTrack track)
            {
                answer[0] = track.url;
            }

            @Override
            public void onError(String htmlContent, int responseCode)
            {
                // Records whether the callback ran on the main looper, where TrackResolver posts
                // its answers.
                answer[0] = (Looper.myLooper() == Looper.getMainLooper()) + " " + responseCode + " " + htmlContent;
            }
        }).start();
        Host.until(() -> answer[0] != null);
        return answer[0];
    }
}
