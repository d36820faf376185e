/*
 * Runs playlist commands in order: LOAD reads a saved playlist file and checks its age, EXPAND
 * rebuilds the current playlist from four string-array resources, and SAVE writes a playlist to a
 * private file. Each command records a status before and after its work, then broadcasts its
 * outcome. A loaded or expanded playlist goes into a static field that callers read through
 * getCurrentPlaylist, and it is replaced before the success broadcast is sent. CANCEL is acted on
 * in onStartCommand on the main thread, flipping a flag and cancelling the active loader or
 * expander so the worker sees it once its step returns.
 */
package com.syvivel.oiiadekberjilbab;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Progress
 * is written to shared preferences so other components can read it through getStatus. Outcomes go
 * to broadcastManager.sendBroadcast as intents.
 */
public class Audio509510_PlaylistManager extends IntentService
{
    public Audio509510_PlaylistManager()
    {
        super("Audio509510_PlaylistManager");
    }

    /**
     * In-memory copy of the last status, read by broadcastError and onDestroy; setStatus keeps it
     * and the stored preference in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written only in onStartCommand and only to true; volatile so the worker thread sees it at
     * its checks after a load and before an expand.
     */
    private volatile boolean cancelled;

    /**
     * Holds the FileHandler of the current load or save so onStartCommand and onDestroy can mark
     * it cancelled from another thread.
     */
    private volatile Playlist.FileHandler loader;

    private volatile Playlist.Expander expander;

    /**
     * Static, so it outlives a service instance, which stops once its queue is empty; LOAD and
     * EXPAND replace it, SAVE reads it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    public static String getActionPrefix()
    {
        // Matches the start of every action and broadcast string here, but not the extra keys,
        // which lack the Audio509510 segment.
        return "com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // Naming this class as the component sends the intent to this service, which queues it for
        // onHandleIntent.
        Intent loadIntent = new Intent(
            "com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.action.LOAD", null, context, Audio509510_PlaylistManager.class);
        loadIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 disables the staleness check
        loadIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // The status name lets receivers tell failures apart, such as CANCELLED_LOADING,
        // ERROR_EXPANDING or ERROR_SAVING.
        broadcastIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        // EXPANDING counts as loading too, so callers waiting on a load also wait out an
        // expansion.
        return currentStatus == PlaylistStatus.LOADING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus currentStatus = getStatus(context);
        return currentStatus == PlaylistStatus.SAVING || currentStatus == PlaylistStatus.EXPANDING;
    }

    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Reads the same private preference file setStatus writes, so any component of the app can
        // query progress without binding to the service.
        SharedPreferences prefs = context.getSharedPreferences("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager", Context.MODE_PRIVATE);
        
        if ((prefs != null) && prefs.contains("STATUS"))
        {
            // valueOf turns back the name() that setStatus stores; contains was checked first, so
            // the default name goes unused.
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        
        SharedPreferences prefs = getSharedPreferences("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager", Context.MODE_PRIVATE);
        
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so once setStatus returns, a getStatus call from
                // another component sees the new value.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Needed before any broadcast; IntentService calls onCreate before it dispatches intents
        // to onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is left running; only a load is marked cancelled when the service is
        // torn down.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.state == Playlist.FileHandler.State.PENDING || loader.state == Playlist.FileHandler.State.RUNNING))
            {
                loader.state = Playlist.FileHandler.State.CANCELLED;
            }
        }

        if (expander != null && (expander.state == Playlist.Expander.State.PENDING || expander.state == Playlist.Expander.State.RUNNING))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.action.LOAD".equals(action))
            {
                // Stored first so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.FILENAME");

                // Default when the extra is absent: 24 hours.
                final long maxAgeMilliSecs = intent.getLongExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);

                Playlist playlist = null;

                if ((filename != null) && !("".equals(filename)))
                {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);

                    // Checked before the result, so a cancel that lands during the load wins even
                    // if a playlist was read, and the status becomes CANCELLED_LOADING instead of
                    // staying FRESH.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            // Replaced before the broadcast so receivers calling
                            // getCurrentPlaylist see the new playlist; loadPlaylist already set
                            // FRESH.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        
                        return;
                    }

                    // Here the status is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory("android.intent.category.DEFAULT");
                    broadcastIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                else
                {
                    // Reached for a null or empty filename, before any file access.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if ("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist thisPlaylist = currentPlaylist;

                Playlist newPlaylist = null;

                if (thisPlaylist != null)
                {
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an id it cannot find, such as the default 0.
                    int filesResId = intent.getIntExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename = intent.getStringExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.FILENAME");

                    // A null filename passes this test, so with SAVE_AFTER_EXPANDING set it
                    // reaches savePlaylist, which reports ERROR_SAVING; an empty name turns the
                    // save off.
                    boolean saveFile = (!"".equals(filename) && intent.getBooleanExtra(
                            "com.syvivel.oiiadekberjilbab.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        return;
                    }
                    else if (thisPlaylist != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Kept in the field so a CANCEL can call expander.cancel while expand
                            // runs on this thread.
                            expander = new Playlist.Expander(thisPlaylist.id, thisPlaylist.name);

                            if (expander != null)
                            {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The new playlist inherits these settings from the one being
                                // expanded; only the track lists come from resources.
                                expander.flags = thisPlaylist.flags;
                                expander.mode = thisPlaylist.mode;
                                expander.options = thisPlaylist.options;
                                expander.extras = thisPlaylist.extras;

                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives while expanding is reported here.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, thisPlaylist.id);
                        return;
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is given the playlist that was expanded, before
                        // currentPlaylist is replaced by the result.
                        AudioService.onPlaylistExpanded(thisPlaylist);

                        if (newPlaylist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // savePlaylist sets SAVING, then SAVED or ERROR_SAVING, and sends its own
                        // broadcast, so after a save the stored status is no longer EXPANDED.
                        if (saveFile)
                        {
                            savePlaylist(newPlaylist, filename);
                        }

                        return;
                    }
                }

                // Reached when there is no current playlist, no resources, or expansion built
                // nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, (thisPlaylist == null) ? null : thisPlaylist.id);
            }
            else if ("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.action.SAVE".equals(action))
            {
                setStatus(PlaylistStatus.SAVING);

                // Saves the static current playlist; savePlaylist reports ERROR_SAVING when there
                // is none or no filename was given.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.action.CANCEL".equals(action))
            {
                // CANCEL already took effect in onStartCommand; the queued copy needs no work.
                return;
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs)
    {
        Playlist playlist = null;

        // Stored in the field so a CANCEL arriving during load can mark this handler cancelled.
        loader = new Playlist.FileHandler();
        
        if (loader != null)
        {
            try
            {
                // Taken before the load, so the time spent reading is not counted in the file's
                // age.
                long accessTime = System.currentTimeMillis();

                loader.load(this, filename);

                if (!loader.isCancelled() && (loader.state != Playlist.FileHandler.State.FAILED))
                {
                    // Example: with the 24-hour default of 86,400,000 ms and a timestamp 25 hours
                    // old, fileAge is 90,000,000, so the result is STALE and null; a timestamp
                    // later than now gives a negative age and is STALE too.
                    long fileAge = accessTime - loader.timestamp;

                    if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs))
                    {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }

                    // Built only for a complete, fresh load; AudioService hears of it before
                    // onHandleIntent broadcasts.
                    playlist = new Playlist(loader, this);

                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                }
                else
                {
                    // A cancelled load keeps LOADING here and returns null; onHandleIntent's
                    // cancellation check then sets CANCELLED_LOADING.
                    if (loader.state == Playlist.FileHandler.State.FAILED)
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
            }
            catch (FileNotFoundException fnfe)
            {
                // FileNotFoundException is a subclass of IOException, so it is caught first to map
                // a missing file to NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        DataOutputStream dos = null;

        // Replaces loader, so a CANCEL during the save marks this handler rather than an earlier
        // load's; onDestroy leaves it alone because status is SAVING.
        loader = new Playlist.FileHandler(playlist);

        if (loader != null)
        {
            try
            {
                try
                {
                    loader.state = Playlist.FileHandler.State.RUNNING;
                    // openFileOutput in MODE_PRIVATE creates or overwrites the named file in the
                    // app's private files directory.
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    loader.write(dos);
                    loader.state = Playlist.FileHandler.State.DONE;
                }
                catch (IOException ioe)
                {
                    // Marked FAILED, then rethrown so the outer catch sets ERROR_SAVING and
                    // broadcasts the error.
                    loader.state = Playlist.FileHandler.State.FAILED;
                    throw ioe;
                }
                finally
                {
                    if (dos != null)
                    {
                        try
                        {
                            // The nested finally closes the stream even if flush throws; an
                            // IOException from either also reaches the outer catch, so a completed
                            // write can still end as ERROR_SAVING.
                            dos.flush();
                        }
                        finally
                        {
                            dos.close();
                        }
                    }
                }

                // Reached only when write, flush and close all succeeded.
                setStatus(PlaylistStatus.SAVED);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory("android.intent.category.DEFAULT");
                broadcastIntent.putExtra("com.syvivel.oiiadekberjilbab.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            // Handled here on the main thread because onHandleIntent would see it only after the
            // running command ends.
            if ("com.syvivel.oiiadekberjilbab.Audio509510.PlaylistManager.action.CANCEL".equals(action))
            {
                cancelled = true;

                if (loader != null)
                    loader.state = Playlist.FileHandler.State.CANCELLED;
                if (expander != null)
                    expander.cancel();

                // Asks the system to stop the service; onDestroy then also cancels a pending or
                // running expander.
                stopSelf();
            }
        }

        // IntentService still queues the CANCEL intent, which onHandleIntent ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
