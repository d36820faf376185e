/*
 * Lists a playlist and shows a tapped track's tags in a dialog. On create it registers for the
 * playlist manager's local broadcasts and asks the manager to load the saved playlist. A
 * NOT_LOADED broadcast makes it set a default playlist and ask the manager to fill it from
 * resource arrays and save it; LOADED or EXPANDED lists the current playlist. A tap resolves the
 * item's URL through TrackResolver; for a file, showTrackInfo reads tags on a worker thread under
 * progress dialog 3 and posts the result to the main thread. The trackInfo text fields are shared
 * state: the display helpers fill them, then dialog 2 is rebuilt from them.
 */
package com.syvivel.oiiadekberjilbab;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.HashMap;

/**
 * The launcher: lists the current playlist, which the playlist manager loads from its file or, on
 * the first start, builds from the app's resources and saves. A tap on a track resolves its URL
 * and shows its tags in dialog 2, with dialog 3 as progress while they are read.
 */
public class Audio509510 extends ListActivity
{
    /**
     * Name of the private file the playlist is loaded from, and saved to after the default
     * playlist is built.
     */
    static final String PLAYLIST_FILENAME = "playlist";

    /**
     * Id of the default playlist built when no saved one loads.
     */
    static final String PLAYLIST_ID = "default";

    /**
     * Prefix of every extra key on the expand intent; each key is this plus a name such as
     * FILENAME.
     */
    private static final String EXTRA_PREFIX = "com.syvivel.oiiadekberjilbab.PlaylistManager.extra.";

    /**
     * The text of the last answer that was not audio (codes -1 and -3 of TrackResolver).
     */
    String lastBadHtml;

    /**
     * Texts for dialog 2: the title is read only when the dialog is built, the rest go to its
     * views through bindTrackInfoViews.
     */
    String trackInfoTitle = "";
    String trackInfoArtist = "";
    String trackInfoAlbum = "";
    String trackInfoYear = "";
    String trackInfoShoutcast = "";
    String trackInfoDescription = "";
    /**
     * Set true each time dialog 2 is shown for a track; nothing here sets it back to false.
     */
    boolean showingTrackInfo;

    /**
     * Dialog 2's content while that dialog exists, else null.
     */
    private View trackInfoView;

    /**
     * Handles the three actions registered in onCreate; any action other than NOT_LOADED means a
     * current playlist exists and is listed.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if ((Audio509510_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                // No saved playlist (or a stale or broken one): build the default one and save it.
                Audio509510_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.app_name)));
                // The expand request names the four parallel resource arrays, the file to save to,
                // and asks for a save afterwards.
                Intent expandIntent = new Intent(Audio509510_PlaylistManager.getActionPrefix() + "action.EXPAND", null, Audio509510.this, Audio509510_PlaylistManager.class);
                expandIntent.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.playlist_files);
                expandIntent.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.playlist_titles);
                expandIntent.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions);
                expandIntent.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
                expandIntent.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
                expandIntent.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
                // EXPANDED is also in this receiver's filter and takes the else branch, listing
                // the playlist.
                startService(expandIntent);
            }
            else
            {
                showPlaylist();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The receiver is registered before the load request is started, so the answer to that
        // request can reach it.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Audio509510_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(Audio509510_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(Audio509510_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        // The manager's broadcasts carry this category; a filter without it matches none of them.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        startService(Audio509510_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        // Unregistering keeps the manager's later broadcasts from reaching a destroyed activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /**
     * Lists the current playlist's items, each row with its title and description.
     */
    private void showPlaylist()
    {
        // simple_list_item_2 has the views text1 and text2; the adapter is handed the current
        // playlist's items list.
        setListAdapter(new ArrayAdapter<AudioItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1,
            Audio509510_PlaylistManager.getCurrentPlaylist().items)
        {
            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                // super.getView reuses convertView when given and fills text1 from the item's
                // toString; the next two lines overwrite text1 with the title and set text2 to the
                // description.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).title);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).description);
                return row;
            }
        });
    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        AudioItem item = (AudioItem) listView.getItemAtPosition(position);
        // The callback holds the activity and the tapped item, so the dialog can later show that
        // item's title and description.
        new TrackResolver(item.file, new TrackResolveCallback(this, item)).start();
    }

    /**
     * Shows dialog 3 and reads the resolved track's tags on another thread, then shows them in
     * dialog 2. A stream has no tags to read: dialog 2 shows just the item's title and description.
     */
    static void showTrackInfo(final Audio509510 a, final AudioItem item, final ResolvedTrack track)
    {
        // Streams skip progress dialog 3 and the tag reading.
        if ("stream".equals(item.trackType))
        {
            new StreamInfoDisplay(a, item).run();
            return;
        }
        // Dialog 3 stays up until TrackInfoDisplay or TrackInfoErrorToast removes it on the main
        // thread.
        a.showDialog(3);
        new Thread(() ->
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try
            {
                // The map passed here is an empty set of request headers.
                retriever.setDataSource(track.url, new HashMap<String, String>());
                String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // A null result means none of the three tags was found; if even one is present,
                // for example only the year, the other two reach TrackInfo as null.
                final TrackInfo trackInfo = (artist == null && album == null && year == null) ? null : new TrackInfo(artist, album, year);
                // Dialogs and views may only be touched on the main thread, so the result is
                // posted there.
                a.runOnUiThread(() -> new TrackInfoDisplay(a, item).onTrackInfo(trackInfo));
            }
            catch (RuntimeException e)
            {
                // A RuntimeException from setDataSource or extraction closes dialog 3 and shows a
                // toast instead of dialog 2.
                a.runOnUiThread(new TrackInfoErrorToast(a));
            }
            finally
            {
                try
                {
                    // Runs on success and on failure; the checked exception from release is
                    // swallowed so the thread ends quietly.
                    retriever.release();
                }
                catch (IOException ignored)
                {
                }
            }
        }).start();
    }

    /**
     * Blanks only the six texts; showingTrackInfo and trackInfoView stay as they are.
     */
    static void resetTrackInfo(Audio509510 a)
    {
        a.trackInfoTitle = "";
        a.trackInfoArtist = "";
        a.trackInfoAlbum = "";
        a.trackInfoYear = "";
        a.trackInfoShoutcast = "";
        a.trackInfoDescription = "";
    }

    /**
     * Puts the texts into dialog 2's views, when that dialog exists.
     */
    static void bindTrackInfoViews(Audio509510 a)
    {
        // Null until dialog 2 is built and again after clearTrackInfoDisplay; the texts then reach
        // the views when onCreateDialog(2) builds it.
        if (a.trackInfoView == null)
        {
            return;
        }
        ((TextView) a.trackInfoView.findViewById(R.id.track_info_artist)).setText(a.trackInfoArtist);
        ((TextView) a.trackInfoView.findViewById(R.id.track_info_album)).setText(a.trackInfoAlbum);
        ((TextView) a.trackInfoView.findViewById(R.id.track_info_year)).setText(a.trackInfoYear);
        ((TextView) a.trackInfoView.findViewById(R.id.track_info_shoutcast)).setText(a.trackInfoShoutcast);
        ((TextView) a.trackInfoView.findViewById(R.id.track_info_description)).setText(a.trackInfoDescription);
    }

    /**
     * Removes dialog 2, so the next showDialog(2) builds it afresh from the texts.
     */
    static void clearTrackInfoDisplay(Audio509510 a)
    {
        // The dialog's title is set only when it is built, so removing it is what lets the next
        // track's title appear.
        a.removeDialog(2);
        a.trackInfoView = null;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // Kept so bindTrackInfoViews can reach this dialog's views until clearTrackInfoDisplay
            // drops the reference.
            trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
            bindTrackInfoViews(this);
            return new AlertDialog.Builder(this).setTitle(trackInfoTitle).setView(trackInfoView).create();
        }
        if (id == 3)
        {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage(getString(R.string.loading_track_info));
            return progressDialog;
        }
        // Any id other than 2 and 3 goes to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Connects TrackResolver's answer to the activity that started the resolve and to the tapped
     * item.
     */
    static final class TrackResolveCallback implements TrackResolver.Callback
    {
        TrackResolveCallback(Audio509510 activity, AudioItem item)
        {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack track)
        {
            Audio509510.showTrackInfo(outer, item, track);
        }

        @Override
        public final void onError(String htmlContent, int responseCode)
        {
            // Only codes -3 and -1 store the answer text in lastBadHtml; any other code is
            // dropped, and no message is shown either way.
            if (responseCode != -3 && responseCode != -1)
                return;
            else
            {
                outer.lastBadHtml = htmlContent;
                return;
            }
        }

        final Audio509510 outer;
        final AudioItem item;
    }

    /**
     * Run on the main thread from showTrackInfo's worker, once tag reading succeeds.
     */
    static final class TrackInfoDisplay
        implements TrackInfoListener
    {

        TrackInfoDisplay(Audio509510 activity, AudioItem item)
        {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            outer.removeDialog(3);
            Audio509510.resetTrackInfo(outer);
            // All texts are set before dialog 2 is removed and shown again, so the rebuilt dialog
            // takes its title and views from them.
            outer.trackInfoTitle = item.title;
            if (trackInfo != null)
            {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else
            {
                // No tag was found: the three tag views stay empty and only the title and
                // description show.
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio509510.bindTrackInfoViews(outer);
            outer.showingTrackInfo = true;
            // Removing and reshowing dialog 2 makes onCreateDialog build it afresh, even when it
            // was open for an earlier track.
            Audio509510.clearTrackInfoDisplay(outer);
            outer.showDialog(2);
        }

        final Audio509510 outer;
        final AudioItem item;
    }

    /**
     * The stream path: run directly by showTrackInfo, on the thread that called it, with no tag
     * reading.
     */
    static final class StreamInfoDisplay
        implements Runnable
    {

        StreamInfoDisplay(Audio509510 activity, AudioItem item)
        {
            outer = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            Audio509510.resetTrackInfo(outer);
            // Here dialog 2 is removed before the texts are set, so bindTrackInfoViews finds no
            // view and returns, and showDialog(2) builds the dialog from the new texts.
            Audio509510.clearTrackInfoDisplay(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio509510.bindTrackInfoViews(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }

        final Audio509510 outer;
        final AudioItem item;
    }

    /**
     * Run on the main thread when reading a file's tags throws.
     */
    static final class TrackInfoErrorToast
        implements Runnable
    {

        TrackInfoErrorToast(Audio509510 activity)
        {
            outer = activity;
        }

        @Override
        public final void run()
        {
            outer.removeDialog(3);
            // Close dialog 3 and report the failure.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio509510 outer;
    }
}
