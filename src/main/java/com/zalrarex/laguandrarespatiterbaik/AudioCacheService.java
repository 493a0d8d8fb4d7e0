/*
 * Keeps one in-memory audio cache map, for the current cache file, inside an Android service, and
 * drives the helper services that download, save, load and update its entries. Requests arrive
 * through onStartCommand actions or the public API methods. Work goes out by intent to
 * FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater, and their results come
 * back as local broadcasts to four inner receivers, which update the map and rebroadcast
 * AudioCache events. Maps are shared through a static table keyed by filename, and startSaver
 * publishes a map there before starting the saver, whose intent carries only the filename.
 * Comparing a change timestamp with a save timestamp decides whether a save is needed. A download
 * counter and key set hold the service in the foreground until the counter returns to zero.
 */
package com.zalrarex.laguandrarespatiterbaik;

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
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * onBind hands this instance to an AudioCacheBinder, so bound clients reach the same map and
 * counters that the onStartCommand actions use.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /*
     * Current audio cache filename
     */
    private String currentFile;

    /*
     * Current audio cache map (if any)
     */
    private AudioCacheMap cacheMap;

    /*
     * Audio cache filename to load after we're done saving current file
     */
    private String pendingFile;

    /*
     * Cached audio cache maps
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /*
     * Timestamp of last in-memory cache change
     */
    private long lastChangeTime;

    /*
     * Timestamp of last save to disk
     */
    private long lastSaveTime;

    /*
     * Timestamp at which the save in progress started
     */
    private long saveStartTime;

    /*
     * Audio cache filename being saved (or empty string if none)
     */
    private String savingFile;

    /*
     * Audio cache filename being loaded (or empty string if none)
     */
    private String loadingFile;

    /*
     * Number of active downloads
     */
    private int activeDownloads;

    /*
     * Set of pending download URIs
     */
    private Set<String> pendingDownloads;

    /*
     * File downloader receiver
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;

    /*
     * Audio cache saver receiver
     */
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;

    /*
     * Audio cache loader receiver
     */
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;

    /*
     * Audio cache updater service helper receiver
     */
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    /*
     * Local broadcast manager
     */
    LocalBroadcastManager localBroadcastManager;

    /*
     * Callback to delete cached file
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            // The cache map calls this with the outcome of a delete it performed. Success becomes
            // a DELETED broadcast with the key and path, and failure becomes an ERROR broadcast
            // whose message names the path.
            if (deleted) {
                sendDeleted(key, path);
            } else {
                sendError(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /*
     * Status listener for the cache map
     */
    private StatusListener internalStatusListener = new StatusListener() {
        // Attached as statusListener to each map that becomes current: in onCreate, in
        // setCurrentFile and in the merge-and-delete branch of the loader receiver. As a result,
        // status changes coming from downloads, deletes and loads all stamp the change time and
        // are rebroadcast as STATUS_CHANGE.
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis(); // signal for saving later...
            AudioCacheService.this.sendStatusChange(key, status);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /*
     * Status listener, if any
     */
    private StatusListener listener;

    /*
     * Notification manager
     */
    private NotificationManager notificationManager;

    /*
     * Notification builder
     */
    private NotificationCompat.Builder notificationBuilder;

    /*
     * Constructor
     */
    public AudioCacheService() {
        super();
        // Empty strings rather than null, so the equals and length tests in startLoader,
        // handleSaverFinished and the receivers work before any file is chosen.
        currentFile = "";
        pendingFile = "";
        // A map exists from construction, so the API methods have something to act on before
        // setCurrentFile runs; onCreate attaches the status listener to it.
        cacheMap = new AudioCacheMap(deleteCallback);
        lastChangeTime = 0L;
        lastSaveTime = 0L;
        saveStartTime = 0L;
        // These start as null and become empty strings only when onCreate registers the saver and
        // loader receivers. startSaver and startLoader compare with equals, which is false against
        // either value, so neither state blocks a new save or load.
        savingFile = null;
        loadingFile = null;
        // No downloads yet. pendingDownloads is created on first use by trackDownload and set back
        // to null whenever it empties, so every reader checks it for null.
        activeDownloads = 0;
        pendingDownloads = null;
    }

    /*
     * Send a status change
     */
    private void sendStatusChange(String key, CacheItem.Status status) {
        // The status travels as the enum name in the STATUS extra and the key in FILE.
        // localBroadcastManager must already be set by onCreate.
        Intent intent = new Intent();
        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.STATUS", status.name());
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Called when saving has finished
     */
    private void handleSaverFinished() {
        // Clearing savingFile lets startSaver accept the same filename again. A load deferred in
        // pendingFile only starts once the save has ended.
        savingFile = "";
        if ((pendingFile != null) && (pendingFile.length() > 0)) {
            startLoader(pendingFile);
            // startLoader already clears pendingFile when it starts the load. This line also
            // clears it when startLoader refused the name because that file was already loading.
            pendingFile = ""; // so we don't reload it!
        }
    }

    /*
     * Internal methods to start saving and loading
     */

    /*
     * Kick off a save operation
     */
    private void startSaver(String filename, AudioCacheMap map) {
        // Refuses empty names, a null map and a second save of the file already being saved. One
        // file therefore has at most one save at a time from this instance, until a saver event
        // ends it.
        if ((filename != null) && (filename.length() > 0) && (map != null) && (!filename.equals(savingFile))) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            AudioCacheService.putCacheMap(filename, map);
            intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME", filename);
            savingFile = filename;
            // saveStartTime marks which changes this save covers. For example, with a change at
            // time 100, a save starting at 150 and another change at 160, the SAVED event sets
            // lastSaveTime to 150, and because 160 > 150 hasChanged stays true for the next save.
            saveStartTime = System.currentTimeMillis();
            // Started as a foreground service, so on Android 8 and later the platform expects the
            // saver to call startForeground promptly.
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /*
     * Save the cache
     */
    private void saveIfChanged() {
        // Only the current file is saved, and only when a status change is newer than the last
        // confirmed save. With currentFile empty, startSaver ignores the call.
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /*
     * Call to start loading a cache map
     */
    final void startLoader(String filename) {
        // Refuses empty names and a repeat request for the file already loading. The loader
        // receiver clears loadingFile on LOADED and CANCELLED for that name, and on FILE_NOT_FOUND
        // and ERROR unless they are merge-and-delete events.
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFile))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME", filename);
            loadingFile = filename;
            // A plain startService, unlike the saver, which is started as a foreground service.
            startService(intent);
            // Starting this load satisfies any deferral recorded for the same name.
            if (filename.equals(pendingFile)) {
                pendingFile = ""; // in case this was set!
            }
        }
    }

    /*
     * Test if the supplied storage path was not found
     */
    static boolean wasNotFound(Context context, String filename) {
        // Reads the flag that markNotFound writes in the private AudioCacheService preferences
        // under "notfound_" plus the filename; for a file named a.cache the key is
        // notfound_a.cache. Returns false for an empty name or an unmarked file. filename must be
        // non-null, because length is called before any check.
        boolean result = false;
        if (filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                String key = "notfound_" + filename;
                result = sharedPreferences.getBoolean(key, false);
            }
        }
        return result;
    }

    /*
     * Mark a file as not found
     */
    private static void markNotFound(Context context, String filename) {
        // Writes the same key that wasNotFound reads. apply() updates the in-memory preferences at
        // once and writes to disk in the background, so a following wasNotFound in this process
        // already sees true. This class only ever sets the flag to true.
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    String key = "notfound_" + filename;
                    editor.putBoolean(key, true);
                    editor.apply();
                }
            }
        }
    }

    /*
     * Returns true if the cache changed since the last save
     */
    private boolean hasChanged() {
        // Both timestamps come from System.currentTimeMillis. A status change sets lastChangeTime
        // and a confirmed save sets lastSaveTime to the time that save started.
        return (lastChangeTime > lastSaveTime);
    }

    /*
     * Return the cache map for a filename
     */
    public static AudioCacheMap getCacheMap(String filename) {
        // Returns null for an empty name or when nothing has been put yet. The table is static, so
        // a map put by one instance of the service is seen by later instances in the same process.
        AudioCacheMap result = null;
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /*
     * Put a cache map, or remove it if the map is null
     */
    public static void putCacheMap(String filename, AudioCacheMap map) {
        // A ConcurrentHashMap rejects null keys and values, which is why empty or null names
        // return early and a null map becomes a remove instead of a put.
        if ((filename == null) || (filename.length() <= 0)) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /*
     * Get the notification builder object
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so every download notification uses the audio_cache channel that
        // onCreate creates; callers change only the content text and progress. setOnlyAlertOnce
        // keeps repeated progress updates from alerting again.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /*
     * Track downloading URI
     */
    private void trackDownload(String key) {
        // A set of keys, so tracking the same key twice keeps a single entry. isDownloading and
        // the end-event handlers read this set.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    /*
     * Public methods
     */

    /*
     * Delete cached entry
     */
    public final boolean delete(final String key) {
        // Returns true whenever the key has an entry, even when its path is empty; the removal
        // itself finishes later. A file on disk is removed by FileDeleteTask, whose callback
        // resets the entry to not cached and READY and sends DELETED, or sends ERROR on failure.
        // With no file on disk the entry is reset at once and nothing is broadcast. Also returns
        // false when there is no map, the key is empty, or StorageUtil reports storage
        // unavailable.
        boolean result = false;
        if ((cacheMap != null) && (key != null) && (key.length() > 0) && StorageUtil.isAvailable()) {
            if (cacheMap.hasEntry(key)) {
                final String path = cacheMap.getPath(key);
                if ((path != null) && (path.length() > 0)) {
                    if (new File(path).exists()) {
                        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){
                            @Override
                            public void onFileDeleted(boolean deleted) {
                                if (deleted) {
                                    cacheMap.setCached(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    AudioCacheService.this.sendDeleted(key, path);
                                } else {
                                    AudioCacheService.this.sendError(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        cacheMap.setCached(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                }
                result = true;
            }
        }
        return result;
    }

    /*
     * Set queued or download the URI
     */
    public final boolean download(String key) {
        // Uses an existing cached file if there is one, requests no autoplay and passes no pending
        // intent.
        return download(key, false, false, null);
    }

    /*
     * Set queued or download the URI, optionally sending an intent once downloaded
     */
    public final boolean download(final String key, boolean ignoreIfCached, boolean sendIntentIfCached, PendingIntent intentIfCached) {
        // Returns true when the key is already tracked as downloading, when its cached file
        // already exists (ALREADY_IN_CACHE is broadcast), or when a FileDownloader request was
        // started. Returns false for a null or empty key, no map, or unavailable storage.
        boolean result = false;
        if (isDownloading(key)) {
            result = true; // already downloading!
        } else {
            // Foreground starts before any check, so the service is already in the foreground when
            // the downloader is started. The text starts empty and the PROGRESS handler fills in
            // the file name.
            Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
            // The counter rises before the key and storage checks. Each download end event lowers
            // it, and foreground stops when it reaches zero; a call that starts no download lowers
            // it again below, since no end event follows.
            ++activeDownloads;
            // PROGRESS notifications use this same id, so they replace this notification in place.
            startForeground(R.id.audio_download_notification, notification);
            if ((cacheMap != null) && (key != null) && (key.length() > 0)) {
                // ignoreIfCached, which onStartCommand takes from the OVERWRITE extra, skips this
                // shortcut, so a new download goes to a fresh path even when a file exists.
                if (!ignoreIfCached && cacheMap.hasEntry(key)) {
                    final String path = cacheMap.getPath(key);
                    // An entry whose file has disappeared falls through to a new download below.
                    if (new File(path).exists()) {
                        // No downloader starts here and no end event will follow, so the check at
                        // the bottom lowers the counter again.
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI", key);
                        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.TO_PATH", path);
                        localBroadcastManager.sendBroadcast(intent);
                        result = true;
                    }
                }
                // Also reached when the cached shortcut was skipped or its file was missing.
                if (!result && StorageUtil.isAvailable()) {
                    // The entry is queued and given a fresh path from newPath before the
                    // downloader starts, so the map and the TO_PATH extra agree. mkdirs makes sure
                    // the cache directory exists first.
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);
                    new File(cacheMap.getDirectory()).mkdirs();
                    String path = cacheMap.newPath(key);
                    cacheMap.setPath(key, path);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI", key);
                    intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.TO_PATH", cacheMap.getPath(key));
                    intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.ACCEPT_HEADER", "audio/*");
                    // The DOWNLOADED handler reads the AUTOPLAY and AUTOPLAY_INTENT extras from
                    // the downloader's broadcast to decide whether to send the pending intent.
                    intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUTOPLAY", sendIntentIfCached);
                    // Ties the download to the cache file that is current now. At completion the
                    // receiver compares this name with currentFile to choose between updating this
                    // map and handing the result to AudioCacheUpdater.
                    intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.TIMESTAMP", System.currentTimeMillis());
                    if (intentIfCached != null) {
                        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUTOPLAY_INTENT", intentIfCached);
                    }
                    intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.zalrarex.laguandrarespatiterbaik.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    startService(intent);
                    // Tracked after the start request, so the check below finds the key and keeps
                    // the counter raised until an end event lowers it.
                    trackDownload(key);
                    result = true;
                }
            }
            // Example: with one download running the counter is 1. A call for a cached key raises
            // it to 2, and because that key is not tracked it drops back to 1 and foreground stays
            // on. With no download running it drops to 0 and foreground stops.
            if (!isDownloading(key) && (--activeDownloads <= 0)) {
                activeDownloads = 0;
                stopForeground(true);
            }
        }
        return result;
    }

    /*
     * Change file status and notify listeners
     */
    public final void setStatus(String key, CacheItem.Status status) {
        // setStatus, setProgress and setCached do nothing when there is no map, as after
        // onDestroy.
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    /*
     * Change progress and notify listeners
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /*
     * Change cached state and notify listeners
     */
    public final void setCached(String key, boolean cached) {
        if (cacheMap != null) {
            cacheMap.setCached(key, cached);
        }
    }

    /*
     * Returns true if there is an entry for the supplied key; otherwise, false
     */
    public final boolean hasEntry(String key) {
        // Returns false when there is no map; hasEntry and isTracked each ask the map through its
        // own method.
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasEntry(key);
        }
        return result;
    }

    /*
     * Returns true if the cache map tracks the supplied key; otherwise, false
     */
    public final boolean isTracked(String key) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isTracked(key);
        }
        return result;
    }

    /*
     * Get the cache item for the specified key
     */
    public final CacheItem getItem(String key) {
        // Returns CacheItem.empty() rather than null when there is no map, so callers need no null
        // check.
        CacheItem item;
        if (cacheMap != null) {
            item = cacheMap.getItem(key);
        } else {
            item = CacheItem.empty();
        }
        return item;
    }

    /*
     * Returns the path for the supplied key (empty string if there is no cache map)
     */
    public final String getPath(String key) {
        String result = "";
        if (cacheMap != null) {
            result = cacheMap.getPath(key);
        }
        return result;
    }

    /*
     * Start saving the current cache map to the supplied file
     */
    final void startSave(String filename) {
        // Saves the current map under any name the caller gives, not only currentFile. The
        // SAVE_CACHE action passes a filename extra or falls back to currentFile.
        startSaver(filename, cacheMap);
    }

    /*
     * Set the current audio cache file
     */
    final void setCurrentFile(String filename, boolean ensureCacheFileExists) {

        /*
         * Get existing cache map or create a new one;
         * set deletion callback and status listener
         */
        final AudioCacheMap map = getCacheMap(filename);
        // With no map for this name in the shared table, a fresh empty map becomes current and is
        // published at once, then the loader reads the file. When LOADED arrives this method runs
        // again with true; if the table then holds a different map for the name, the map used
        // meanwhile is passed to its merge.
        if (map == null) {
            cacheMap = new AudioCacheMap(deleteCallback);
            cacheMap.statusListener = internalStatusListener;
            putCacheMap(filename, cacheMap);
            startLoader(filename);
        } else {
            // Listener and callback are attached again because a map taken from the shared table
            // may have been detached by an earlier instance's onDestroy.
            map.deleteCallback = deleteCallback;
            map.statusListener = internalStatusListener;
            // With ensureCacheFileExists false, the stored map simply replaces the current one.
            // The merge runs only when the flag is true and the two maps differ.
            if (ensureCacheFileExists && (cacheMap != null) && (map != cacheMap)) { // merge previous map with stored map
                map.merge(cacheMap);
            }
            cacheMap = map; // start using the new map
        }

        /*
         * Signal that the new file is the active one
         */
        this.currentFile = filename;

    }

    /*
     * App lifecycle
     */

    /*
     * Called when the service is created
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here, so no method that broadcasts may run before onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id audio_cache must match the one the
        // notification builder uses. Low importance with no lights, vibration, badge or lockscreen
        // display keeps download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY placeholder, so the status listener below is
        // never attached to EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) { // just in case...
            cacheMap = new AudioCacheMap(deleteCallback);
        }
        cacheMap.statusListener = internalStatusListener; // do this now so we can track downloads and what-not...
        // Each receiver is registered at most once per instance, for exactly the actions its
        // handler tests, and onDestroy unregisters it.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrarex.laguandrarespatiterbaik.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                savingFile = ""; // no save in progress yet
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrarex.laguandrarespatiterbaik.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFile = ""; // no load in progress yet
            }
        }
        // The updater reports through its own SAVED, CANCELLED and ERROR actions, separate from
        // the saver's.
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.zalrarex.laguandrarespatiterbaik.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.zalrarex.laguandrarespatiterbaik.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheService.AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /*
     * Called when the service is being destroyed
     */
    @Override
    public void onDestroy() {
        // Receivers are removed first, so late downloader, saver or loader broadcasts no longer
        // reach this instance while it tears down.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // savingFile was just cleared, so this final save is not refused as a repeat of a save
        // still running. The saver receiver is already gone, so this instance never sees the
        // outcome.
        saveIfChanged();
        if (cacheMap != null) {
            // Detaching the listener and callback stops a map that stays in the shared static
            // table from calling back into this destroyed instance.
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /*
     * Called when low on memory
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /*
     * This method is called when the service is started
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // intent and its action must be non-null here. START_NOT_STICKY means the system does not
        // recreate the service with a null intent after killing it, unless more start requests are
        // pending.
        String action = intent.getAction();
        if (action.equals("com.zalrarex.laguandrarespatiterbaik.AudioCache.action.START")) {
            // nothing to do at this point...
        } else if (action.equals("com.zalrarex.laguandrarespatiterbaik.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to currentFile; if both are empty, startSaver ignores
            // the request. ONLY_IF_CHANGED false forces a save even when nothing is newer than the
            // last save.
            String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.zalrarex.laguandrarespatiterbaik.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasChanged()) {
                startSave(filename);
            }
        } else if (action.equals("com.zalrarex.laguandrarespatiterbaik.AudioCache.action.LOAD_CACHE")) {
            // setCurrentFile publishes or reuses this file's map. For a name not yet in the table
            // it already starts the loader, and the startLoader call below is then refused because
            // loadingFile matches. For a name already in the table, the call below reloads it from
            // disk.
            String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFile != null) && (currentFile.length() > 0)) {
                    filename = currentFile;
                }
            }
            if ((filename != null) && (filename.length() > 0)) {
                setCurrentFile(filename, false);
            }
            startLoader(filename);
        } else if (action.equals("com.zalrarex.laguandrarespatiterbaik.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.zalrarex.laguandrarespatiterbaik.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE becomes ignoreIfCached and AUTOPLAY becomes sendIntentIfCached; the
            // boolean result of download is discarded.
            String key = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI");
            boolean ignoreIfCached = intent.getBooleanExtra("com.zalrarex.laguandrarespatiterbaik.extra.OVERWRITE", false);
            boolean sendIntentIfCached = intent.getBooleanExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUTOPLAY", false);
            PendingIntent intentIfCached = intent.getParcelableExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUTOPLAY_INTENT");
            download(key, ignoreIfCached, sendIntentIfCached, intentIfCached);
        } else if (action.equals("com.zalrarex.laguandrarespatiterbaik.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI");
            delete(key);
        }
        return START_NOT_STICKY;
    }

    /*
     * Called when the task is removed (e.g.: swiped out of recents)
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /*
     * Bind a client
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new AudioCacheBinder that wraps this instance.
        return new AudioCacheBinder<>(this);
    }

    /*
     * Locally binded client is unbinding
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /*
     * BroadcastReceiver classes
     */

    /*
     * Receiver for file downloader events
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was started for the file that is current now. A download
            // for another file is still handled when the current map tracks its key.
            boolean currentCacheMap = ((filename != null) && filename.equals(AudioCacheService.this.currentFile));
            if ("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCacheMap || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Makes isDownloading true for keys the downloader reports, including keys
                        // that download() did not add itself.
                        trackDownload(fromUri);
                        AudioCacheService.this.sendDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCacheMap || cacheMap.isTracked(fromUri)) {
                        String toPath = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.TO_PATH");
                        cacheMap.setCached(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
                        // set autoplay if requested
                        boolean autoplay = intent.getBooleanExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUTOPLAY", false);
                        // A cancelled pending intent is ignored, and nothing else is started in
                        // its place.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // just ignore...
                                }
                            }
                        }
                        // True for a download belonging to another cache file that this instance
                        // is not tracking; only then is the counter left alone. It must be
                        // computed before the key leaves pendingDownloads below, because after
                        // that isDownloading is always false.
                        boolean fileChanged = (!currentCacheMap) && !isDownloading(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloaded(fromUri, toPath);
                        if (!fileChanged) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // When the last counted download ends, the changed map is saved
                                // and foreground stops.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // hand over to the updater service if not the current file
                    if (!currentCacheMap) {
                        String toPath = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.TO_PATH");
                        // Runs for any non-current download, tracked or not. The updater receives
                        // all of the downloader's extras plus the cache filename, key and path,
                        // and AudioCacheUpdaterReceiver handles its replies.
                        if ((filename != null) && (filename.length() > 0) && (fromUri != null) && (fromUri.length() > 0) && (toPath != null) && (toPath.length() > 0)) {
                            Intent serviceIntent = new Intent(getApplicationContext(), AudioCacheUpdater.class);
                            serviceIntent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCacheUpdater.action.SET_DOWNLOADED");
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                serviceIntent.putExtras(extras);
                            }
                            serviceIntent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.PATH", toPath);
                            // Uses getApplicationContext to build the intent and this service to
                            // start it, as a foreground service.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            }
            // Only the notification changes; the map's status and progress are not touched here.
            if ("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCacheMap || cacheMap.isTracked(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.zalrarex.laguandrarespatiterbaik.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.zalrarex.laguandrarespatiterbaik.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.TO_PATH");
                        // Shows only the last path segment, splitting on '/' or, when there is
                        // none, on '\\'. For example, /data/cache/a1.mp3 shows a1.mp3, and a null
                        // path shows empty text.
                        String toFileName = "";
                        if (toPath != null) {
                            toFileName = toPath;
                            int sep = toFileName.lastIndexOf('/');
                            if (sep < 0) {
                                sep = toFileName.lastIndexOf('\\');
                            }
                            if (sep >= 0) {
                                toFileName = toFileName.substring(sep + 1);
                            }
                        }
                        // The byte counts are cast to int for setProgress, so values above
                        // Integer.MAX_VALUE wrap. A total of 0 with indeterminate false gives a
                        // bar with no maximum.
                        Notification notification = getNotificationBuilder()
                            .setContentText(toFileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                        // notify with the foreground notification's id replaces it in place,
                        // reusing the shared builder.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            if ("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    // The status becomes CANCELLED in the current map when the download belongs to
                    // the current file or the map tracks the key.
                    if (currentCacheMap || cacheMap.isTracked(fromUri)) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        // The counter is lowered only for the current file or a key tracked here.
                        // A cancelled download for another file that this instance never tracked
                        // only gets its status set.
                        if (currentCacheMap || isDownloading(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            if ("com.zalrarex.laguandrarespatiterbaik.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (currentCacheMap || cacheMap.isTracked(fromUri)) {
                        // A message from the downloader is rebroadcast through the one-argument
                        // sendError, which carries it in the FILE extra. Without a message, a
                        // generic error with an empty FILE is sent.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String errorMessage = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.ERROR_MESSAGE");
                        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                            AudioCacheService.this.sendError(errorMessage);
                        } else {
                            AudioCacheService.this.sendGenericError();
                        }
                        // Counter and foreground handling follow the same rule as CANCELLED.
                        if (currentCacheMap || isDownloading(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /*
     * Receiver for cache loader events
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrarex.laguandrarespatiterbaik.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
                boolean updating = false;
                if ((filename != null) && (filename.length() > 0)) {
                    // This is a load of another file. The loaded map for that file absorbs the
                    // current map and becomes the current map under currentFile, and the old file
                    // is then deleted and flagged as not found.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.zalrarex.laguandrarespatiterbaik.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (!filename.equals(AudioCacheService.this.currentFile)) { // merged and deleted
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                map.deleteCallback = deleteCallback;
                                map.statusListener = internalStatusListener;
                                // The previous current map is passed to the merge of the loaded
                                // map, which then becomes current and is published under
                                // currentFile, so later saves write it under the current name.
                                if ((map != AudioCacheService.this.cacheMap) && (AudioCacheService.this.cacheMap != null)) { // merge previous map with stored map
                                    map.merge(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = map;
                                AudioCacheService.putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.cacheMap);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The old file is deleted in the background and the
                                // result of the delete is ignored.
                                File file = getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback(){
                                        @Override
                                        public void onFileDeleted(boolean deleted) {
                                            // result is ignored
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename); // marked as known non-existent
                                if (filename.length() > 0) {
                                    if (AudioCacheService.cacheMaps != null) {
                                        AudioCacheService.cacheMaps.remove(filename); // force the map to be read again later if needed!
                                    }
                                }
                                // Makes the block below stamp the change time, so the merged map
                                // counts as changed for the next save, and broadcast LOADED for
                                // the old name.
                                updating = true;
                            }
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) { // loaded
                        // Runs setCurrentFile again with true. If the table now holds a different
                        // map for this name, the map used while loading is merged into it and the
                        // stored map becomes current.
                        AudioCacheService.this.setCurrentFile(filename, true);
                        if (filename.equals(pendingFile)) {
                            pendingFile = ""; // it was loaded!
                        }
                        lastChangeTime = System.currentTimeMillis(); // not yet saved!
                        AudioCacheService.this.sendLoaded(filename);
                        loadingFile = "";
                    }
                    // A load for a file that is not current also ends here.
                    if (filename.equals(AudioCacheService.this.loadingFile)) {
                        loadingFile = "";
                    }
                }
                if (updating) {
                    lastChangeTime = System.currentTimeMillis();
                    AudioCacheService.this.sendLoaded(filename);
                }
            } else if ("com.zalrarex.laguandrarespatiterbaik.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Events for a name other than the one loading are ignored, so a stale reply from
                // the loader cannot clear a newer load.
                String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.sendCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.zalrarex.laguandrarespatiterbaik.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrarex.laguandrarespatiterbaik.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete source the missing file is only flagged, so wasNotFound
                // reports it from then on, and loadingFile stays as it is. For a normal load a
                // generic error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename); // don't attempt to read the file again...
                } else {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.sendGenericError();
                        loadingFile = "";
                    }
                }
            } else if ("com.zalrarex.laguandrarespatiterbaik.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.zalrarex.laguandrarespatiterbaik.extra.MERGE_AND_DELETE", false);
                // Errors from a merge-and-delete load are dropped without any broadcast.
                if (!mergeAndDelete) {
                    if ((filename != null) && filename.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.sendGenericError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /*
     * Receiver for cache saver events
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.zalrarex.laguandrarespatiterbaik.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
                // Only events for the file this instance is saving count; a reply for another name
                // leaves savingFile set.
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    // The save holds the changes made before it started. Changes made while it ran
                    // keep hasChanged true.
                    lastSaveTime = saveStartTime;
                    // SAVED is broadcast before handleSaverFinished, which may start a deferred
                    // load.
                    AudioCacheService.this.sendSaved(filename);
                    AudioCacheService.this.handleSaverFinished();
                }
            } else if ("com.zalrarex.laguandrarespatiterbaik.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
                // A cancelled save leaves lastSaveTime unchanged, so hasChanged stays true and the
                // next saveIfChanged tries again.
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.sendCancelled(filename);
                    AudioCacheService.this.handleSaverFinished(); // same as with the saved event
                }
            } else if ("com.zalrarex.laguandrarespatiterbaik.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME");
                // Also leaves lastSaveTime unchanged, so the changes stay pending for the next
                // save.
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    AudioCacheService.this.sendGenericError();
                    AudioCacheService.this.handleSaverFinished(); // same as with cancelled
                }
            }
        }
    }

    /*
     * Receiver for update events
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The updater has finished storing a download for a non-current cache file. If this
            // instance tracks the key, the usual end-of-download bookkeeping runs as well;
            // otherwise only DOWNLOADED is broadcast.
            if ("com.zalrarex.laguandrarespatiterbaik.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.PATH");
                    // set autoplay if requested
                    boolean autoplay = intent.getBooleanExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.zalrarex.laguandrarespatiterbaik.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // just ignore...
                            }
                        }
                    }
                    // isDownloading already proved that pendingDownloads is non-null, so this
                    // remove cannot hit null.
                    if (isDownloading(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        sendDownloaded(key, path);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(key, path);
                    }
                }
            } else if ("com.zalrarex.laguandrarespatiterbaik.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // No broadcast is sent for the key. Only a tracked key changes the counter and may
                // stop foreground.
                String key = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.zalrarex.laguandrarespatiterbaik.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Handled exactly like the updater's CANCELLED event, with no error broadcast.
                String key = intent.getStringExtra("com.zalrarex.laguandrarespatiterbaik.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (isDownloading(key)) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
     * Returns true if the supplied key is currently being downloaded
     */
    final boolean isDownloading(String key) {
        // Returns false when nothing is tracked, the set is null, or key is null.
        return (pendingDownloads != null) && (key != null) && pendingDownloads.contains(key);
    }

    /*
     * Send result broadcasts
     */

    /*
     * Send a cancelled broadcast
     */
    final void sendCancelled(String filename) {
        // Used for both load and save cancellations; the FILENAME extra does not say which one
        // ended.
        Intent intent = new Intent();
        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Send a loaded broadcast
     */
    final void sendLoaded(String filename) {
        // Sent for a normal load of the current file and, in merge-and-delete loads, with the old
        // file's name.
        Intent intent = new Intent();
        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Send a saved broadcast
     */
    final void sendSaved(String filename) {
        // Sent only after a SAVED event for the file this instance was saving.
        Intent intent = new Intent();
        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Send an error broadcast carrying the message in the file extra
     */
    final void sendError(String message) {
        Intent intent = new Intent();
        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILE", message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Send a generic error broadcast
     */
    final void sendGenericError() {
        // Carries an empty FILE and no ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Send an error broadcast with the supplied message
     */
    final void sendError(String key, String message) {
        // All three error senders use the same action. Receivers must check ERROR_MESSAGE and
        // FILE, because the one-argument form puts text in FILE while this form puts the key there
        // and the message in ERROR_MESSAGE.
        Intent intent = new Intent();
        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Send a downloading broadcast
     */
    private void sendDownloading(String key, String path) {
        // Sent only when the downloader reports a download for the current file or for a key the
        // map tracks.
        Intent intent = new Intent();
        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI", key);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Send a downloaded broadcast
     */
    final void sendDownloaded(String key, String path) {
        // Sent from the downloader receiver for the current map and from the updater receiver for
        // other files, with the same extras in both cases.
        Intent intent = new Intent();
        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI", key);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /*
     * Send a deleted broadcast
     */
    final void sendDeleted(String key, String path) {
        // Sent by the callback inside delete() and by the map's delete callback, in both cases
        // with the key and the removed path.
        Intent intent = new Intent();
        intent.setAction("com.zalrarex.laguandrarespatiterbaik.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.FROM_URI", key);
        intent.putExtra("com.zalrarex.laguandrarespatiterbaik.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
}
