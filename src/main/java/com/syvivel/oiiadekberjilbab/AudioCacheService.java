/*
 * Keeps one current AudioCacheMap of URL entries for a named cache file and starts the work on it:
 * FileDownloader fetches audio, FileDeleter removes files, and AudioCacheLoader, AudioCacheSaver
 * and AudioCacheUpdater read, write and patch cache files by name. Requests go out as service
 * intents, and results come back as local broadcasts. Four inner receivers, registered in
 * onCreate, turn those results into map status changes, counter updates and this service's own
 * AudioCache broadcasts. A static name-to-map table hands maps between the service and those
 * workers. pendingDownloads and activeDownloads track running downloads, and when the count
 * reaches zero the map is saved if lastChangeTime is newer than lastSaveTime. savingFilename and
 * loadingFilename stop a second save or load of the same name until a result broadcast clears
 * them.
 */
package com.syvivel.oiiadekberjilbab;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name-to-map table shared by every instance and kept for the life of the process. putCacheMap
     * creates it on first use, so it is null until then, and getCacheMap checks for that. A
     * ConcurrentHashMap cannot hold null values, which is why putCacheMap removes the entry
     * instead of storing a null map.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * Built once and reused. download resets only the content text, so the progress bar set by the
     * last PROGRESS broadcast stays on the builder until the next PROGRESS replaces it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Each receiver field is non-null exactly while that receiver is registered. onCreate creates
     * and registers one only when its field is null, and onDestroy unregisters it and nulls the
     * field, so neither step runs twice for the same receiver.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * One LocalBroadcastManager serves both for registering the receivers and for sending every
     * AudioCache broadcast, so these broadcasts are delivered only within this app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcaster;

    /**
     * URLs with a download under way. The set is null when empty, because every removal path
     * resets an emptied set to null and addPendingDownload recreates it. isPending reads it so
     * that a repeated download call returns early, and so that an ending download lowers
     * activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Wall-clock millisecond stamps that drive hasChanged. lastChangeTime moves on status changes
     * and merges, and saveStartTime is set when a save starts. lastSaveTime takes the value of
     * saveStartTime only after a matching SAVED broadcast.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Name of the cache file whose save is running, or empty. startSave refuses the same name
     * until a saver result for that name clears it. onCreate sets it to empty when the saver
     * receiver is registered.
     */
    private String savingFilename;
    /**
     * Name of the cache file being loaded, or empty. load refuses to start that name again until a
     * loader result for it clears the field.
     */
    private String loadingFilename;
    /**
     * Downloads started and not yet ended. Each end path subtracts one and clamps the count at
     * zero, and zero is the point where the map is saved and the foreground notification is
     * dropped. Example: two downloads start, giving 2. The first DOWNLOADED gives 1 and the
     * notification stays. The second gives 0, which runs saveIfChanged and stopForeground.
     */
    private int activeDownloads;


    /**
     * Optional listener that statusListener calls after broadcasting. While it is null the call is
     * skipped.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Name of the cache file that cacheMap belongs to, and empty until setCurrentFile runs.
     * SAVE_CACHE and LOAD_CACHE fall back to it when their intent carries no name. download tags
     * each request with it, and the receivers compare each result's AUDIO_CACHE_FILENAME against
     * it.
     */
    String currentFilename = "";
    /**
     * Cache file to load once the running save ends. Each saver result loads it and clears it, and
     * load also clears it when load itself starts that name.
     */
    private String pendingFilename = "";

    /**
     * Given to each map this service adopts. It turns the map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast that carries a localized message with the file path.
     */
    private AudioCacheMap.Listener cacheMapListener = new AudioCacheMap.Listener() {
        @Override
        public final void onFileDeleted(String url, String filePath, boolean success) {
            if (success)
                AudioCacheService.this.broadcastDeleted(url, filePath);
            else
                AudioCacheService.this.broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * The map that every accessor reads. The field initializer builds it with the delete listener
     * but no status listener; onCreate attaches that. setCurrentFile and the merging LOADED branch
     * replace the map, and onDestroy detaches it and sets it to null, which is why each accessor
     * checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);

    /**
     * The adopted map reports its status changes here. Stamping lastChangeTime first makes
     * hasChanged true, then STATUS_CHANGE is broadcast and the optional listener is told. This is
     * how a status change marks the map as needing a save.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {
        @Override
        public final void onStatusChanged(final String filePath, final CacheItem.Status status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChanged(filePath, status);

            if (AudioCacheService.this.listener != null)
                AudioCacheService.this.listener.onStatusChanged(filePath, status);
        }
    };

    /**
     * Reads the flag that markNotFound writes under the key notfound_ followed by the name, in the
     * private AudioCacheService preferences file. An empty name or an absent key gives false. The
     * name must be non-null, because length() is called on it first.
     */
    static boolean wasNotFound(final Context context, final String cacheFileName) {
        if (cacheFileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                String key = "notfound_" + cacheFileName;

                return preferences.getBoolean(key, false);
            }
        }

        return false;
    }

    /**
     * Stores a map under a name, or removes the name's entry when the map is null. A null or empty
     * name does nothing, and the table is created on the first call that has a non-empty name.
     */
    public static void putCacheMap(final String cacheFileName, final AudioCacheMap cacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            if (AudioCacheService.cacheMaps == null)
                AudioCacheService.cacheMaps = new ConcurrentHashMap<>();

            if (AudioCacheService.cacheMaps != null) {
                if (cacheMap != null) {
                    AudioCacheService.cacheMaps.put(cacheFileName, cacheMap);
                } else
                    AudioCacheService.cacheMaps.remove(cacheFileName);
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when hasChanged is true. The receivers call
     * it when activeDownloads falls to zero, and onDestroy calls it once more. With an empty
     * currentFilename, startSave does nothing.
     */
    private void saveIfChanged() {
        if (this.hasChanged()) {
            this.startSave(this.currentFilename, this.cacheMap);
        }
    }

    /**
     * The saver intent carries only the name, so the map is stored in the static table under that
     * name before the saver starts. A null or empty name, a null map, or the name already being
     * saved does nothing, so a second request for a running save is dropped, not queued.
     * saveStartTime is stamped here and becomes lastSaveTime on SAVED. The saver is started as a
     * foreground service.
     */
    private void startSave(final String cacheFileName, final AudioCacheMap cacheMap) {
        if (cacheFileName != null && cacheFileName.length() > 0 && cacheMap != null && !cacheFileName.equals(this.savingFilename)) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);

            putCacheMap(cacheFileName, cacheMap);
            saveIntent.putExtra("com.example.oiiadekberjilbab.extra.FILENAME", cacheFileName);
            this.savingFilename = cacheFileName;
            this.saveStartTime = System.currentTimeMillis();

            android.support.v4.content.ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Returns null for a null or empty name, before the first putCacheMap, or when the name has no
     * entry.
     */
    public static AudioCacheMap getCacheMap(final String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && AudioCacheService.cacheMaps != null)
            return AudioCacheService.cacheMaps.get(cacheFileName);

        return null;
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets the boolean that wasNotFound reads; a null or empty name does nothing. apply updates
     * the in-memory preferences at once and writes to disk in the background, so a read right
     * after this call in the same process already sees true.
     */
    private static void markNotFound(final Context context, final String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    String key = "notfound_" + cacheFileName;

                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    public void onCreate() {
        super.onCreate();

        this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. The id audio_cache must match the one
        // getNotificationBuilder passes. The channel has low importance, is hidden on the lock
        // screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel;

            channel = new NotificationChannel("audio_cache", channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // The field initializer has already built a map, so a new one is made only when the field
        // is null or holds AudioCacheMap.EMPTY.
        if (this.cacheMap == null || this.cacheMap == AudioCacheMap.EMPTY)
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);

        // Attached after broadcaster is set, because statusListener broadcasts through it.
        this.cacheMap.statusListener = this.statusListener;

        if (this.downloaderReceiver == null) {
            // The five FileDownloader result actions, all handled by FileDownloaderReceiver.
            IntentFilter filter = new IntentFilter("com.example.oiiadekberjilbab.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.example.oiiadekberjilbab.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.oiiadekberjilbab.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.oiiadekberjilbab.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.oiiadekberjilbab.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();

            if (this.downloaderReceiver != null)
                this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oiiadekberjilbab.AudioCacheSaver.broadcast.SAVED");

            filter.addAction("com.example.oiiadekberjilbab.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.oiiadekberjilbab.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();

            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                // No save is in progress at start, so the name comparisons in startSave and in the
                // saver receiver run against an empty string rather than null.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.LOADED");

            filter.addAction("com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();

            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                this.loadingFilename = "";
            }
        }

        // Updater results concern downloads that were written into a cache file other than the
        // current one. AudioCacheUpdaterReceiver settles pendingDownloads and activeDownloads for
        // them.
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.example.oiiadekberjilbab.AudioCacheUpdater.broadcast.SAVED");

            filter.addAction("com.example.oiiadekberjilbab.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.oiiadekberjilbab.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();

            if (this.updaterReceiver != null)
                this.broadcaster.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Unregisters all receivers first, so no result is handled during teardown, including the
     * result of the final save. Then it saves if changed. Last, it clears both listeners on the
     * map, so a map still held in the static table no longer calls back into this service.
     */
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        // savingFilename was just cleared, so this final save starts even if a save of the same
        // name was still running.
        this.saveIfChanged();

        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.listener = null;
        }

        this.cacheMap = null;

        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTaskRemoved(final Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when clients bind again after all have
     * unbound.
     */
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * True when a status change or merge happened after the last confirmed save. Example: a change
     * at 1000 ms and a save started at 1200 ms give false once it is SAVED; another change at
     * 1600 ms gives true. A change made while a save is running is newer than the save's start,
     * so it still counts as unsaved.
     */
    private boolean hasChanged() {
        return (this.lastChangeTime > this.lastSaveTime);
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing, and unknown actions fall
     * through. Every path returns START_NOT_STICKY, so a killed process is not restarted to
     * redeliver intents, and the service is never restarted with a null intent. getAction() must
     * not return null, because equals is called on its result.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        String action = intent.getAction();

        if (action.equals("com.example.oiiadekberjilbab.AudioCache.action.START")) {
        } else if (action.equals("com.example.oiiadekberjilbab.AudioCache.action.SAVE_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");

            // An absent or empty FILENAME falls back to currentFilename. If both are empty, the
            // name stays null or empty and save does nothing.
            if ((cacheFileName == null || cacheFileName.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                cacheFileName = this.currentFilename;

            // Without ONLY_IF_CHANGED the save is unconditional. With it, the save runs only when
            // hasChanged is true. Example: lastChangeTime 5000 and lastSaveTime 5000 means no
            // save, while lastChangeTime 5200 means the file is saved.
            if (!intent.getBooleanExtra("com.example.oiiadekberjilbab.extra.ONLY_IF_CHANGED", false) || this.hasChanged())
                this.save(cacheFileName);
        } else if (action.equals("com.example.oiiadekberjilbab.AudioCache.action.LOAD_CACHE")) {
            String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");

            if ((cacheFileName == null || cacheFileName.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0)
                cacheFileName = this.currentFilename;

            this.load(cacheFileName);
        } else if (action.equals("com.example.oiiadekberjilbab.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.example.oiiadekberjilbab.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FROM_URI");
            // OVERWRITE only makes download skip its already-cached check. AUTOPLAY and the
            // optional PendingIntent go onto the FileDownloader request, and
            // FileDownloaderReceiver reads them again from the DOWNLOADED broadcast.
            boolean doOverwrite = intent.getBooleanExtra("com.example.oiiadekberjilbab.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY_INTENT");

            this.download(url, doOverwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.example.oiiadekberjilbab.AudioCache.action.DELETE")) {
            this.delete(intent.getStringExtra("com.example.oiiadekberjilbab.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Lazily builds one ongoing builder on the audio_cache channel. It alerts only once, shows no
     * time, and uses the system download icon with a downloading title. download and the PROGRESS
     * handler both post with the id audio_download_notification, so progress updates replace the
     * foreground notification instead of adding another.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    /**
     * Adding a URL twice is harmless, since this is a set. That matters because the DOWNLOADING
     * handler adds URLs that download already added. The set is created here on first use, because
     * the removal paths set it to null once it is empty.
     */
    private void addPendingDownload(final String url) {
        if (this.pendingDownloads == null)
            this.pendingDownloads = new android.support.v4.util.ArraySet<>();

        this.pendingDownloads.add(url);
    }

    /**
     * A plain download: no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean queueDownload(final String url) {
        return this.download(url, false, false, null);
    }

    /**
     * Returns true when the URL is already pending, when it is cached and its file is still on
     * disk, or when a download was started. Returns false when the map or URL is missing or the
     * network is unavailable. Example: for a pending URL it returns true at once and leaves the
     * notification alone. A cached URL whose file was deleted falls through and is downloaded
     * again to a new path.
     */
    public final boolean download(final String url, boolean doOverwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (this.isPending(url))
            return true;

        Notification notification = this.getNotificationBuilder()
            .setContentText("")
            .build();

        // The foreground notification comes before any check below. The cached and offline paths
        // drop it again when no download is running; only a started download is counted.
        startForeground(R.id.audio_download_notification, notification);

        if (this.cacheMap != null && url != null && url.length() > 0) {
            // doOverwrite only skips this check. The request sent below always carries OVERWRITE
            // set to false.
            if (!doOverwrite && this.cacheMap.isCached(url)) {
                String filePath = this.cacheMap.getFilePath(url);

                // A cache entry alone is not enough: the file must still exist, otherwise the URL
                // is downloaded again.
                if (new File(filePath).exists()) {
                    this.cacheMap.setStatus(url, CacheItem.Status.READY);
                    this.broadcastAlreadyInCache(url, filePath);

                    // The foreground notification started above is dropped only when no other
                    // download is running. If one is running, the notification stays for it.
                    if (this.activeDownloads <= 0)
                        stopForeground(true);

                    return true;
                }
            }

            if (NetworkUtil.isAvailable()) {
                // Setting QUEUED goes through statusListener and stamps lastChangeTime. The
                // directory is created if missing, and the result of mkdirs is not checked. A
                // fresh path from createFilePath is recorded in the map before the request is
                // built, so the request's TO_PATH is read back from the map.
                this.cacheMap.setStatus(url, CacheItem.Status.QUEUED);
                File directory = new File(this.cacheMap.getDirectory());

                directory.mkdirs();

                String toPath = this.cacheMap.createFilePath(url);

                this.cacheMap.setFilePath(url, toPath);

                Intent downloadIntent = new Intent(this, FileDownloader.class);

                downloadIntent.putExtra("com.example.oiiadekberjilbab.extra.FROM_URI", url);
                downloadIntent.putExtra("com.example.oiiadekberjilbab.extra.TO_PATH", this.cacheMap.getFilePath(url));
                downloadIntent.putExtra("com.example.oiiadekberjilbab.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file name. The receivers compare each
                // result's AUDIO_CACHE_FILENAME with currentFilename, and a result tagged with
                // another file is also passed to AudioCacheUpdater.
                downloadIntent.putExtra("com.example.oiiadekberjilbab.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                downloadIntent.putExtra("com.example.oiiadekberjilbab.extra.TIMESTAMP", System.currentTimeMillis());

                if (autoplayIntent != null)
                    downloadIntent.putExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY_INTENT", autoplayIntent);

                downloadIntent.putExtra("com.example.oiiadekberjilbab.extra.OVERWRITE", false);

                ArrayList<String> badTypes = new ArrayList<>();

                badTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.example.oiiadekberjilbab.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(downloadIntent);
                // Each started request adds one to activeDownloads. A DOWNLOADED, CANCELLED or
                // ERROR result lowers it again when the URL is still pending or the result carries
                // the current file name.
                this.addPendingDownload(url);
                this.activeDownloads++;
                return true;
            }
        }

        // Reached when the map is null, the URL is null or empty, or the network is unavailable.
        // The notification from above is removed unless other downloads are running.
        if (this.activeDownloads <= 0)
            stopForeground(true);

        return false;
    }

    /**
     * Returns false unless the map exists, the URL is non-empty, the network is available and the
     * URL is cached. Otherwise it returns true, even when the entry has no file path and nothing
     * changes. A file on disk is removed by FileDeleter in the background and the entry is updated
     * in its callback. If the file is already missing, the entry is marked not downloaded and
     * READY at once.
     */
    public final boolean delete(final String url) {
        if (this.cacheMap != null && url != null && url.length() > 0 && NetworkUtil.isAvailable() && this.cacheMap.isCached(url)) {
            final String filePath = this.cacheMap.getFilePath(url);

            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);

                if (file.exists()) {
                    // The callback runs after the deletion finishes, so it uses whatever cacheMap
                    // holds at that moment. The entry changes only on success. A failure
                    // broadcasts the localized error with the path.
                    new FileDeleter(new FileDeleter.Callback() {
                        @Override
                        public final void onComplete(final boolean success) {
                            if (success) {
                                AudioCacheService.this.cacheMap.setDownloaded(url, false);
                                AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.READY);
                                AudioCacheService.this.broadcastDeleted(url, filePath);
                            } else
                                AudioCacheService.this.broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                        }
                    }).execute(filePath);

                    return true;
                }

                this.cacheMap.setDownloaded(url, false);
                this.cacheMap.setStatus(url, CacheItem.Status.READY);
            }

            return true;
        }

        return false;
    }

    /**
     * These AudioCacheApi methods pass straight through to cacheMap. While it is null, for example
     * after onDestroy, they give neutral answers (an empty item, false, an empty path) or do
     * nothing.
     */
    public final CacheItem getItem(final String url) {
        if (this.cacheMap != null)
            return this.cacheMap.getItem(url);

        return CacheItem.empty();
    }

    public final boolean hasItem(final String url) {
        if (this.cacheMap != null)
            return this.cacheMap.hasItem(url);

        return false;
    }

    public final void setProgress(final String url, final int progress) {
        if (this.cacheMap != null)
            this.cacheMap.setProgress(url, progress);
    }

    public final boolean isCached(final String url) {
        if (this.cacheMap != null)
            return this.cacheMap.isCached(url);

        return false;
    }

    public final String getFilePath(final String url) {
        if (this.cacheMap != null)
            return this.cacheMap.getFilePath(url);

        return "";
    }

    public final void setDownloaded(final String url, final boolean downloaded) {
        if (this.cacheMap != null)
            this.cacheMap.setDownloaded(url, downloaded);
    }

    public final void setStatus(final String url, final CacheItem.Status status) {
        if (this.cacheMap != null)
            this.cacheMap.setStatus(url, status);
    }

    /**
     * The broadcast helpers send local intents with an AudioCache action and CATEGORY_DEFAULT. The
     * URL-based ones carry FROM_URI and TO_PATH, while the status and error ones put the URL under
     * FILE.
     */
    final void broadcastAlreadyInCache(final String url, final String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oiiadekberjilbab.extra.FROM_URI", url);
        intent.putExtra("com.example.oiiadekberjilbab.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloaded(final String url, final String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oiiadekberjilbab.extra.FROM_URI", url);
        intent.putExtra("com.example.oiiadekberjilbab.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String url, final String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oiiadekberjilbab.extra.FROM_URI", url);
        intent.putExtra("com.example.oiiadekberjilbab.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Carries FILE as an empty string and no ERROR_MESSAGE, so receivers get neither an item nor a
     * message text.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oiiadekberjilbab.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Despite the parameter name, the loader and saver receivers pass a cache file name here, sent
     * under FILENAME.
     */
    final void broadcastCancelled(final String url) {
        Intent intent = new Intent();

        intent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oiiadekberjilbab.extra.FILENAME", url);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String url) {
        Intent intent = new Intent();

        intent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oiiadekberjilbab.extra.FILENAME", url);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(final String cacheFileName) {
        Intent intent = new Intent();

        intent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oiiadekberjilbab.extra.FILENAME", cacheFileName);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String url, final String errorMessage) {
        Intent intent = new Intent();

        intent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oiiadekberjilbab.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.example.oiiadekberjilbab.extra.FILE", url);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastDownloading(final String url, final String toPath) {
        Intent intent = new Intent();

        intent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.oiiadekberjilbab.extra.FROM_URI", url);
        intent.putExtra("com.example.oiiadekberjilbab.extra.TO_PATH", toPath);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns false for a null URL or while no download is pending (the set is null).
     */
    final boolean isPending(final String url) {
        return (this.pendingDownloads != null && url != null ? this.pendingDownloads.contains(url) : false);
    }

    final void broadcastStatusChanged(final String url, final CacheItem.Status status) {
        Intent intent = new Intent();

        intent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as the name string of its enum constant.
        intent.putExtra("com.example.oiiadekberjilbab.extra.STATUS", status.name());
        intent.putExtra("com.example.oiiadekberjilbab.extra.FILE", url);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Makes the map for a name current. If the table has no entry for it, a new empty map becomes
     * current, is stored under the name, and a load is requested. If there is an entry, that map
     * takes both listeners and becomes current. When merge is set and a different map was current,
     * mergeInto is called on the stored map with the previous current map as its argument.
     */
    final void setCurrentFile(final String cacheFileName, final boolean merge) {
        AudioCacheMap cacheMap = getCacheMap(cacheFileName);

        if (cacheMap == null) {
            this.cacheMap = new AudioCacheMap(this.cacheMapListener);
            this.cacheMap.statusListener = this.statusListener;
            AudioCacheService.putCacheMap(cacheFileName, this.cacheMap);
            // load does nothing when the name equals loadingFilename. The LOADED handler calls
            // this method before clearing loadingFilename, so reaching this branch from there
            // starts no second load.
            this.load(cacheFileName);
        } else {
            cacheMap.listener = this.cacheMapListener;
            cacheMap.statusListener = this.statusListener;

            if (merge && this.cacheMap != null && cacheMap != this.cacheMap)
                cacheMap.mergeInto(this.cacheMap);

            this.cacheMap = cacheMap;
        }

        // Set last, so the load requested above is still tagged by name alone and currentFilename
        // changes only after the new map is in place.
        this.currentFilename = cacheFileName;
    }

    /**
     * Saves the current map under any given name, not only currentFilename. The guards are those
     * of startSave.
     */
    final void save(final String cacheFileName) {
        this.startSave(cacheFileName, this.cacheMap);
    }

    /**
     * Starts AudioCacheLoader with a plain service start (the saver is started in the foreground)
     * unless the name is null, empty or already loading. loadingFilename then blocks repeats until
     * the matching result clears it: a LOADED for currentFilename without MERGE_AND_DELETE, a
     * CANCELLED, or a FILE_NOT_FOUND or ERROR without MERGE_AND_DELETE.
     */
    final void load(final String cacheFileName) {
        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(this.loadingFilename)) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.example.oiiadekberjilbab.extra.FILENAME", cacheFileName);
            this.loadingFilename = cacheFileName;
            startService(loadIntent);

            // Cleared here because the waiting load has now started, so the saver receiver will
            // not start it again.
            if (cacheFileName.equals(this.pendingFilename))
                this.pendingFilename = "";
        }
    }

    /**
     * Applies FileDownloader results to the current map. A result is handled when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when the current map already has the URL. A
     * current-file result also counts as pending, so it lowers activeDownloads even after its URL
     * has left pendingDownloads. The clamp to zero keeps the count from going negative.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFilename = (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.currentFilename));

            if ("com.example.oiiadekberjilbab.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    // The URL is added to pendingDownloads here as well, so the end handlers see
                    // it as pending even when this instance's download did not add it.
                    // activeDownloads is not raised here.
                    if (isCurrentFilename || AudioCacheService.this.cacheMap.hasItem(url)) {
                        String toPath = intent.getStringExtra("com.example.oiiadekberjilbab.extra.TO_PATH");

                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.DOWNLOADING);
                        AudioCacheService.this.addPendingDownload(url);
                        AudioCacheService.this.broadcastDownloading(url, toPath);
                    }
                }
            }

            // This is a separate if rather than an else-if, but the actions are distinct strings,
            // so at most one of the branches runs for a broadcast.
            if ("com.example.oiiadekberjilbab.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || AudioCacheService.this.cacheMap.hasItem(url)) {
                        String toPath = intent.getStringExtra("com.example.oiiadekberjilbab.extra.TO_PATH");

                        // The entry is marked downloaded before its status changes to DOWNLOADED,
                        // so a status listener already sees it downloaded.
                        AudioCacheService.this.cacheMap.setDownloaded(url, true);
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent is sent before DOWNLOADED is broadcast. If it
                        // has been cancelled, the exception is ignored and the download still
                        // completes.
                        if (intent.getBooleanExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY_INTENT");

                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (final PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Read before the URL is removed below, otherwise isPending would always
                        // be false at this point.
                        boolean wasPending = (isCurrentFilename || AudioCacheService.this.isPending(url));

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);

                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.broadcastDownloaded(url, toPath);

                        // Example: activeDownloads goes from 1 to 0, is clamped, saveIfChanged
                        // runs, and then the foreground notification is removed. From 2 to 1,
                        // nothing else happens.
                        if (wasPending) {
                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // A result tagged with a different cache file is also passed to
                    // AudioCacheUpdater, provided the tag, URL and path are all non-empty, so the
                    // entry is updated in that file. This also happens when the current map had
                    // the URL and was updated above. The updater's later SAVED then finds the URL
                    // no longer pending and only broadcasts DOWNLOADED. A result with no tag is
                    // not forwarded.
                    if (!isCurrentFilename) {
                        String filePath = intent.getStringExtra("com.example.oiiadekberjilbab.extra.TO_PATH");

                        if (cacheFileName != null && !cacheFileName.isEmpty() && url != null && !url.isEmpty() && filePath != null && !filePath.isEmpty()) {
                            Intent updateIntent = new Intent("com.example.oiiadekberjilbab.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            // Copies every extra of the result, including AUTOPLAY and
                            // AUTOPLAY_INTENT, onto the update request. The file name, KEY and
                            // PATH are then set explicitly.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());

                            updateIntent.putExtra("com.example.oiiadekberjilbab.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updateIntent.putExtra("com.example.oiiadekberjilbab.extra.KEY", url);
                            updateIntent.putExtra("com.example.oiiadekberjilbab.extra.PATH", filePath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.example.oiiadekberjilbab.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || AudioCacheService.this.cacheMap.hasItem(url)) {
                        // Shows the file name after the last slash, or after the last backslash
                        // when there is no slash, with a determinate bar. Example: TO_PATH
                        // /data/cache/a.mp3 with 300 of 1000 bytes shows a.mp3 and a bar of 300
                        // out of 1000. The long byte counts are narrowed to int, so counts above
                        // 2147483647 wrap. The map's progress is not updated here.
                        long progressBytes = intent.getLongExtra("com.example.oiiadekberjilbab.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.example.oiiadekberjilbab.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.example.oiiadekberjilbab.extra.TO_PATH");
                        String toFName = "";

                        if (toPath != null) {
                            toFName = toPath;

                            int slashIndex = toPath.lastIndexOf('/');

                            if (slashIndex < 0)
                                slashIndex = toPath.lastIndexOf('\\');

                            if (slashIndex >= 0)
                                toFName = toPath.substring(slashIndex + 1);
                        }

                        Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(toFName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                        // Posting with the foreground notification's id replaces that notification
                        // in place.
                        AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.example.oiiadekberjilbab.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || AudioCacheService.this.cacheMap.hasItem(url)) {
                        // Cancelled entries get the CANCELLED status. Unlike DOWNLOADED, the URL
                        // is removed from pendingDownloads only when the result counts as pending,
                        // and no broadcast is sent.
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.CANCELLED);

                        boolean wasPending = (isCurrentFilename || AudioCacheService.this.isPending(url));

                        if (wasPending) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(url);

                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }

                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.example.oiiadekberjilbab.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (isCurrentFilename || AudioCacheService.this.cacheMap.hasItem(url)) {
                        // Failed entries get the ERROR status. A non-empty message goes out with
                        // the URL; otherwise broadcastError sends neither.
                        AudioCacheService.this.cacheMap.setStatus(url, CacheItem.Status.ERROR);

                        String errorMessage = intent.getStringExtra("com.example.oiiadekberjilbab.extra.ERROR_MESSAGE");

                        if (errorMessage != null && errorMessage.length() > 0) {
                            // The message and the URL, as broadcastErrorMessage sends them
                            Intent errorIntent = new Intent();

                            errorIntent.setAction("com.example.oiiadekberjilbab.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.example.oiiadekberjilbab.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.example.oiiadekberjilbab.extra.FILE", url);
                            AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                        } else
                            AudioCacheService.this.broadcastError();

                        boolean wasPending = (isCurrentFilename || AudioCacheService.this.isPending(url));

                        if (wasPending) {
                            if (AudioCacheService.this.pendingDownloads != null) {
                                AudioCacheService.this.pendingDownloads.remove(url);

                                if (AudioCacheService.this.pendingDownloads.isEmpty())
                                    AudioCacheService.this.pendingDownloads = null;
                            }

                            AudioCacheService.this.activeDownloads--;

                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader results in two modes, chosen by MERGE_AND_DELETE. A plain LOADED for
     * currentFilename makes that file's map current. A merge load folds another file's map into
     * the current one and then removes that file. A plain LOADED for any other name is ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.length() > 0) {
                    if (intent.getBooleanExtra("com.example.oiiadekberjilbab.extra.MERGE_AND_DELETE", false)) {
                        boolean merged = false;

                        // The merge applies only to a name other than currentFilename that has a
                        // map in the table. That map takes the listeners, mergeInto is called on
                        // it with the previous current map, and it becomes current, stored under
                        // currentFilename. The loaded file in app-private storage is then deleted
                        // in the background, the name is flagged for wasNotFound, and its table
                        // entry is dropped, so the merged entries remain only under
                        // currentFilename.
                        if (cacheFileName != null && cacheFileName.length() > 0 && !cacheFileName.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(cacheFileName);

                            if (cacheMap != null) {
                                cacheMap.listener = AudioCacheService.this.cacheMapListener;
                                cacheMap.statusListener = AudioCacheService.this.statusListener;

                                if (cacheMap != AudioCacheService.this.cacheMap && AudioCacheService.this.cacheMap != null)
                                    cacheMap.mergeInto(AudioCacheService.this.cacheMap);

                                AudioCacheService.this.cacheMap = cacheMap;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFilename, AudioCacheService.this.cacheMap);

                                File cacheFile = AudioCacheService.this.getFileStreamPath(cacheFileName);
                                String filePath = cacheFile.getAbsolutePath();

                                if (cacheFile.exists()) {
                                    new FileDeleter(new CacheFileDeleteCallback(AudioCacheService.this, filePath)).execute(filePath);
                                }

                                AudioCacheService.markNotFound(AudioCacheService.this, cacheFileName);

                                if (cacheFileName != null && cacheFileName.length() > 0 && AudioCacheService.cacheMaps != null)
                                    AudioCacheService.cacheMaps.remove(cacheFileName);

                                merged = true;
                            }
                        }

                        // lastChangeTime is stamped directly, so hasChanged is true after a merge
                        // whatever mergeInto reports, and the next saveIfChanged writes the merged
                        // map.
                        if (merged) {
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(cacheFileName);
                        }
                    } else if (cacheFileName.equals(AudioCacheService.this.currentFilename)) {
                        // setCurrentFile looks the name up in the table. With an entry, that map
                        // becomes current, with the previous map passed to mergeInto. Without one,
                        // a new empty map is made current.
                        AudioCacheService.this.setCurrentFile(cacheFileName, true);

                        if (cacheFileName.equals(AudioCacheService.this.pendingFilename))
                            AudioCacheService.this.pendingFilename = "";

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(cacheFileName);
                        // Cleared after setCurrentFile, so any load that setCurrentFile requests
                        // for this name is refused by load's guard.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");

                // Only the load that is running is reported, as CANCELLED with its name. Results
                // for other names are ignored.
                if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.loadingFilename)) {
                    AudioCacheService.this.broadcastCancelled(cacheFileName);
                    AudioCacheService.this.loadingFilename = "";
                }
            } else if ("com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");

                // In merge mode, a missing file is only flagged for wasNotFound, with no broadcast
                // and loadingFilename left unchanged. Otherwise, a missing file for the loading
                // name gives a bare ERROR broadcast.
                if (intent.getBooleanExtra("com.example.oiiadekberjilbab.extra.MERGE_AND_DELETE", false))
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheFileName);
                else {
                    if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            } else if ("com.example.oiiadekberjilbab.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");

                // Errors in merge mode are ignored. For a plain load of the loading name, a bare
                // ERROR is broadcast.
                if (!intent.getBooleanExtra("com.example.oiiadekberjilbab.extra.MERGE_AND_DELETE", false)) {
                    if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.loadingFilename)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which patches a cache file other than the current
     * one. KEY holds the URL and PATH holds the file path.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.example.oiiadekberjilbab.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.example.oiiadekberjilbab.extra.KEY");

                if (url == null || url.length() <= 0)
                    return;

                String toPath = intent.getStringExtra("com.example.oiiadekberjilbab.extra.PATH");

                // Autoplay is also sent from the updater result, read from the AUTOPLAY and
                // AUTOPLAY_INTENT extras it carries.
                if (intent.getBooleanExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.example.oiiadekberjilbab.extra.AUTOPLAY_INTENT");

                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (final PendingIntent.CanceledException ignored) {
                        }
                    }
                }

                boolean wasPending = AudioCacheService.this.isPending(url);

                if (wasPending) {
                    // isPending returned true, so pendingDownloads is non-null here. The URL is
                    // counted down as in FileDownloaderReceiver, and DOWNLOADED is broadcast
                    // whether or not the URL was pending.
                    AudioCacheService.this.pendingDownloads.remove(url);

                    if (AudioCacheService.this.pendingDownloads.isEmpty())
                        AudioCacheService.this.pendingDownloads = null;

                    AudioCacheService.this.broadcastDownloaded(url, toPath);
                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    AudioCacheService.this.broadcastDownloaded(url, toPath);
                }
            } else if ("com.example.oiiadekberjilbab.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.example.oiiadekberjilbab.extra.KEY");

                // A cancelled update changes only the pending set and the count, and only for a
                // pending URL. No broadcast is sent.
                if (url != null && url.length() > 0) {
                    if (AudioCacheService.this.isPending(url)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(url);

                            if (AudioCacheService.this.pendingDownloads.isEmpty())
                                AudioCacheService.this.pendingDownloads = null;
                        }

                        AudioCacheService.this.activeDownloads--;

                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.example.oiiadekberjilbab.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.example.oiiadekberjilbab.extra.KEY");

                if (url == null || url.length() <= 0)
                    return;

                // A failed update is handled like a cancelled one: the pending set and count are
                // updated, and no error broadcast is sent.
                if (AudioCacheService.this.isPending(url)) {
                    if (AudioCacheService.this.pendingDownloads != null) {
                        AudioCacheService.this.pendingDownloads.remove(url);

                        if (AudioCacheService.this.pendingDownloads.isEmpty())
                            AudioCacheService.this.pendingDownloads = null;
                    }

                    AudioCacheService.this.activeDownloads--;

                    if (AudioCacheService.this.activeDownloads <= 0) {
                        AudioCacheService.this.activeDownloads = 0;
                        AudioCacheService.this.saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Each saver result acts only when its name matches savingFilename. It then clears
     * savingFilename so a new save of that name can start, and loads pendingFilename if one is
     * waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            if ("com.example.oiiadekberjilbab.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.savingFilename)) {
                    // Only a SAVED result moves lastSaveTime, to the time the save started. After
                    // a cancelled or failed save, hasChanged stays true and the next
                    // saveIfChanged tries again.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    AudioCacheService.this.broadcastSaved(cacheFileName);
                    AudioCacheService.this.savingFilename = "";

                    // load clears pendingFilename itself when it starts, so the assignment after
                    // it matters only when load refused because that name is already loading.
                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.example.oiiadekberjilbab.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.savingFilename)) {
                    // A cancelled save is reported with its name. lastSaveTime is not moved, so
                    // hasChanged stays true.
                    AudioCacheService.this.broadcastCancelled(cacheFileName);
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            } else if ("com.example.oiiadekberjilbab.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.example.oiiadekberjilbab.extra.FILENAME");

                if (cacheFileName != null && cacheFileName.equals(AudioCacheService.this.savingFilename)) {
                    // A failed save gives a bare ERROR broadcast without the file name.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFilename = "";

                    if (AudioCacheService.this.pendingFilename != null && AudioCacheService.this.pendingFilename.length() > 0) {
                        AudioCacheService.this.load(AudioCacheService.this.pendingFilename);
                        AudioCacheService.this.pendingFilename = "";
                    }
                }
            }
        }
    }
}
