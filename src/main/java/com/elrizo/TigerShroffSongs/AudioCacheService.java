/*
 * Keeps one in-memory audio cache map, from source URI to cached item, for one named cache file at
 * a time, and runs background services that download audio, load and save cache files, and record
 * downloads made for other cache files. Public methods and the actions in onStartCommand start
 * FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater with intents. Those
 * report back through local broadcasts, which the four inner receivers registered in onCreate turn
 * into status changes on the current map and into this service's own AudioCache broadcasts.
 * startSaving registers a map under the name it passes to the saver, and the loader's LOADED
 * handler reads its map back from that static registry. Change and save timestamps decide when to
 * save, and a download counter plus a set of pending URIs control the foreground notification.
 */
package com.elrizo.TigerShroffSongs;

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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.elrizo.TigerShroffSongs.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Static, so it is shared by every instance of the service in the process and outlives a
     * destroyed one. It stays null until the first putCache, which creates it as a
     * ConcurrentHashMap keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set in onCreate; every broadcast this class sends or receives goes through it, so none of
     * them leave the app process.
     */
    LocalBroadcastManager localBroadcastManager;
    private NotificationManager notificationManager;
    /**
     * Created on first use and then reused, so progress updates change the same builder;
     * download() therefore resets the content text that a PROGRESS update left behind.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * lastChangeTime is stamped on every status change and after each applied load, lastSaveTime
     * only when the saver reports SAVED, and saveStartTime when a save begins; hasUnsavedChanges
     * compares the first two.
     */
    private long lastChangeTime, lastSaveTime, saveStartTime;
    /**
     * Name of the cache file that the map in cache belongs to; the empty string means no file has
     * been chosen yet, which makes switchFile merge instead of saving.
     */
    private String currentFilename = "";
    /**
     * A non-empty value is loaded as soon as the running save ends, whether it was saved,
     * cancelled or failed, and is then cleared; loadCache also clears it when it starts a load of
     * the same name.
     */
    private String pendingFilename = "";
    /**
     * Names of the load and the save in flight. They stop a second request for the same name, and
     * loader and saver results are acted on only when their FILENAME matches; each is reset to ""
     * when its result arrives.
     */
    private String loadingFilename, savingFilename;
    /**
     * URIs whose download was started or reported as downloading. Every removal that empties the
     * set puts the field back to null, so each reader checks for null first; being a set, it holds
     * one entry per URI however often one is added.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts calls to startForegroundNotification, one for each download started. Every end of a
     * download decrements it, clamped at 0, and reaching 0 saves and removes the foreground
     * notification.
     */
    private int activeDownloads;
    /**
     * The four receivers are created and registered in onCreate, and unregistered and set back to
     * null in onDestroy; a non-null field means its receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * When set, it is told about every status change after the STATUS_CHANGE broadcast has gone
     * out.
     */
    private StatusListener listener;
    /**
     * Attached to every AudioCacheMap this service adopts, so a delete reported by a map becomes a
     * DELETED broadcast on success or an ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onDeleted(String filename, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(filename, filePath);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * The field initializer gives a usable map even before onCreate. switchToFile and the merge
     * path of the loader receiver replace it, and onDestroy sets it to null, which is why the
     * public accessors check it for null.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Attached as the status listener of the current map, so each status change it reports marks
     * the map dirty and is re-broadcast with the status enum name and the URI.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String filename, Status newStatus) {
            // Stamping first means any status change after a save started keeps hasUnsavedChanges
            // true until a later save.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.elrizo.TigerShroffSongs.extra.STATUS", newStatus.name());
            intent.putExtra("com.elrizo.TigerShroffSongs.extra.FILE", filename);

            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(filename, newStatus);
            }
        }
    };

    /**
     * Size given to each AudioCacheMap this service creates, both here and in switchToFile and
     * onCreate.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Each call adds one to activeDownloads, and each finished, cancelled or failed download takes
     * one off. Calling startForeground again with the same id replaces the notification, so one
     * notification serves all running downloads.
     */
    private void startForegroundNotification(Notification notificationMessage) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notificationMessage);
    }

    /**
     * Null or empty names are ignored. A null map removes the entry instead of storing it, since
     * ConcurrentHashMap does not accept null values.
     */
    public static void putCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            Map<String, AudioCacheMap> maps = cacheMaps;
            if (maps == null) {
                maps = cacheMaps = new ConcurrentHashMap<>();
            }
            if (maps != null) {
                if (cacheMap != null) {
                    maps.put(filename, cacheMap);
                } else {
                    maps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is stored under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Sets the flag notfound_<filename> in the private "AudioCacheService" preferences, written in
     * the background by apply(); requestLoad reads it and never asks for a flagged file again.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences preferences =
                    context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing when the name is empty, the map is null, or a save of the same name is already
     * running. The map is registered under the name before the saver starts, and the saver is
     * given only the name. saveStartTime becomes lastSaveTime on SAVED: with a save started at
     * 1000, a change at 1005 and SAVED at 1010, lastSaveTime is 1000 < 1005, so the map stays
     * dirty.
     */
    private void startSaving(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0 && cacheMap != null && !filename.equals(savingFilename)) {
            Intent service = new Intent(this, AudioCacheSaver.class);

            putCache(filename, cacheMap);
            service.putExtra("com.elrizo.TigerShroffSongs.extra.FILENAME", filename);
            savingFilename = filename;
            saveStartTime = System.currentTimeMillis();

            ContextCompat.startForegroundService(this, service);
        }
    }

    /**
     * With no registered map for the name, a fresh empty map becomes current, is registered and is
     * filled by a loader run; when LOADED arrives for the current name, switchToFile runs again
     * and now finds the registered map. With a registered map, the listeners are attached again
     * and, when merge is set, the entries of the outgoing map are merged into it before it becomes
     * current.
     */
    private void switchToFile(String filename, boolean merge) {
        AudioCacheMap cacheMap = getCache(filename);

        if (cacheMap == null) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadCache(filename);
        } else {
            cacheMap.deleteListener = deleteCallback;
            cacheMap.statusListener = statusListener;
            if (merge && cache != null && cacheMap != cache) {
                cacheMap.mergeFrom(cache);
            }
            cache = cacheMap;
        }
        // Set in both branches, after the load has been started, so the LOADED handler sees this
        // name as current and applies the result.
        currentFilename = filename;
    }

    /**
     * Saves the current map under currentFilename only when it is dirty; with no current name,
     * startSaving ignores the call.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    /**
     * Sent instead of starting a download when download() finds the file already on disk.
     */
    private void broadcastAlreadyInCache(String filename, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI", filename);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The comparison is strict: a change stamped in the same millisecond as the save start, for
     * example both at 1000, counts as saved.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * The channel id "audio_cache" is the one created in onCreate. Only-alert-once stops every
     * progress update from alerting again, and ongoing keeps the notification from being swiped
     * away while downloads run.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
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

    /**
     * Creates the set on first use, since every emptying removal sets the field back to null.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Ignores empty names and the name already being loaded. loadingFilename is set before the
     * loader starts, so a repeat request made meanwhile is dropped; a matching pendingFilename is
     * cleared because its load has now begun.
     */
    final void loadCache(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
            serviceIntent.putExtra("com.elrizo.TigerShroffSongs.extra.FILENAME", filename);
            loadingFilename = filename;

            startService(serviceIntent);

            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Each of these setters forwards to the current map and does nothing once onDestroy has set it
     * to null.
     */
    public final void updateProgress(String fileUri, int progress) {
        if (cache != null) {
            cache.setProgress(fileUri, progress);
        }
    }

    public final void updateProgressAndStatus(String fileUri, int progress, Status newStatus) {
        if (cache != null) {
            cache.setProgressAndStatus(fileUri, progress, newStatus);
        }
    }

    public final void setStatus(String fileUri, Status newStatus) {
        if (cache != null) {
            cache.setStatus(fileUri, newStatus);
        }
    }

    /**
     * Tells listeners that a URI now has a file at filePath, from both the downloader and the
     * updater receivers.
     */
    final void broadcastDownloaded(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI", fileUri);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The merged flag is stored as the map's cached flag for the URI.
     */
    public final void setMerged(String fileUri, boolean merged) {
        if (cache != null) {
            cache.setCached(fileUri, merged);
        }
    }

    /**
     * Returns true when the URI is already pending, when a cached copy still exists on disk, or
     * when a download was started; it returns false with no map, an empty URI, or no connectivity.
     * For example, with overwrite false and a cached entry whose file was deleted, the cache check
     * leaves result false and a new download is queued.
     */
    public final boolean download(String fileUri, boolean overwrite, boolean autoplay, PendingIntent autoplayCallback) {
        boolean result = false;

        // A URI already pending is never queued twice and no new download is counted for it.
        if (isPending(fileUri)) {
            result = true;
        } else {
            String filePath;
            if (cache != null && fileUri != null && fileUri.length() > 0) {
                // Overwrite skips the cached-copy check, so a fresh download is started even when
                // the file exists.
                if (!overwrite && cache.isCached(fileUri)) {
                    filePath = cache.getFilePath(fileUri);
                    File cachedFile = new File(filePath);
                    if (cachedFile.exists()) {
                        result = true;
                        cache.setStatus(fileUri, Status.READY);
                        broadcastAlreadyInCache(fileUri, filePath);
                    }
                }
                // Not cached or the cached file is gone: queue a download
                if (result == false && ConnectivityUtils.isAvailable()) {
                    result = true;
                    // The count goes up before the downloader starts, and each download started
                    // here must end in exactly one decrement by a receiver, or the foreground
                    // notification stays up.
                    startForegroundNotification(getNotificationBuilder()
                            .setContentText("")
                            .build());

                    cache.setStatus(fileUri, Status.QUEUED);
                    // Creates the cache directory if it is missing before the target path is
                    // chosen.
                    File directory = new File(cache.getDirectory());
                    directory.mkdirs();
                    // The new path is stored in the map before the downloader starts, and the
                    // TO_PATH extra is read back from the map.
                    filePath = cache.createFilePath(fileUri);
                    cache.setFilePath(fileUri, filePath);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI", fileUri);
                    intent.putExtra("com.elrizo.TigerShroffSongs.extra.TO_PATH", cache.getFilePath(fileUri));
                    intent.putExtra("com.elrizo.TigerShroffSongs.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY", autoplay);
                    // Records which cache file the download belongs to; the receivers compare it
                    // with currentFilename to tell downloads of the current file from those of a
                    // file switched away from.
                    intent.putExtra("com.elrizo.TigerShroffSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.elrizo.TigerShroffSongs.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayCallback != null) {
                        intent.putExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY_INTENT", autoplayCallback);
                    }
                    // The downloader always gets OVERWRITE false; the overwrite argument only
                    // decides whether the cached copy check above is skipped.
                    intent.putExtra("com.elrizo.TigerShroffSongs.extra.OVERWRITE", false);

                    // Asks the downloader not to accept responses of type text/html.
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    intent.putStringArrayListExtra("com.elrizo.TigerShroffSongs.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableTypes);

                    startService(intent);

                    // Added after the start, so a repeat call for this URI returns true at once
                    // through isPending.
                    addPendingDownload(fileUri);
                }
            }
        }
        return result;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getCacheDirectory() {
        String result = "";

        if (cache != null) {
            result = cache.getDirectory();
        }
        return result;
    }

    final void broadcastDeleted(String fileUri, String filePath) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI", fileUri);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.TO_PATH", filePath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic error with an empty FILE extra and no message, used when no message or URI is passed
     * on.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Merges another cache file into the current one: the loader is started with MERGE_AND_DELETE,
     * and the loader receiver then merges the loaded map and deletes that file. Files flagged not
     * found and the current file are skipped. Unlike loadCache, it neither sets nor checks
     * loadingFilename, and filename must not be null.
     */
    public final void requestLoad(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;

            SharedPreferences preferences =
                    getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + filename,
                        false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.elrizo.TigerShroffSongs.extra.FILENAME", filename);
                intent.putExtra("com.elrizo.TigerShroffSongs.extra.MERGE_AND_DELETE", true);

                startService(intent);
            }
        }
    }

    /**
     * ERROR broadcast that carries a readable message and the file or URI it concerns.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.FILE", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Same name: nothing happens. No current name yet: the target is adopted with the entries of
     * the unnamed map merged in. Otherwise the current map is registered and saved under its old
     * name, whether dirty or not, and the target replaces it without merging. When cache is null,
     * it goes straight to switchToFile.
     */
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchToFile(filename, true);
                    return;
                }
                // Registering the old map keeps it in memory, so switching back finds it through
                // getCache instead of loading it from storage again.
                putCache(currentFilename, cache);

                saveCache(currentFilename);
            }
            switchToFile(filename, false);
        }
    }

    /**
     * True only for a non-null URI in a non-null pending set.
     */
    final boolean isPending(String filename) {
        return (pendingDownloads != null && filename != null && pendingDownloads.contains(filename));
    }

    /**
     * No overwrite, no autoplay, no callback: returns true at once when the URI is already cached
     * on disk or pending.
     */
    public final boolean downloadIfNeeded(String fileUri) {
        return download(fileUri, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled; the downloader's CANCELLED broadcast later
     * sets the status and lowers the download count. Any other status, a missing map or an empty
     * URI is ignored.
     */
    public final void cancelDownload(String fileUri) {
        if (cache != null && fileUri != null && fileUri.length() > 0) {
            Status status = cache.getStatus(fileUri);
            if (status == Status.QUEUED || status == Status.DOWNLOADING) {
                Intent intent = new Intent("com.elrizo.TigerShroffSongs.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI", fileUri);
                intent.putExtra("com.elrizo.TigerShroffSongs.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.elrizo.TigerShroffSongs.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the URI is marked cached, before the background delete has finished
     * and even when its path is empty. An existing file is deleted by a FileDeleteTask, whose
     * success clears the cached flag, sets READY and broadcasts DELETED, and whose failure
     * broadcasts an error; a file already gone just has its entry reset with no broadcast.
     */
    public final boolean deleteCachedFile(final String fileUri) {
        boolean result = false;

        // The two empty branches leave result false for a missing map or an empty URI.
        if (cache == null) {
        } else if (fileUri == null || fileUri.length() == 0) {
        } else if (cache.isCached(fileUri)) {
            result = true;

            // The callback below uses this path and the map field as they are when the task
            // finishes, which may be after a file switch.
            final String fileName = cache.getFilePath(fileUri);
            if (fileName != null && fileName.length() > 0) {
                File sourceFile = new File(fileName);
                if (sourceFile.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public final void onResult(boolean success) {
                            if (success) {
                                cache.setCached(fileUri, false);
                                cache.setStatus(fileUri, Status.READY);
                                broadcastDeleted(fileUri, fileName);
                            } else {
                                broadcastErrorMessage(fileUri, getString(R.string.unable_to_delete_file,
                                        fileName));
                            }
                        }
                    });
                    task.execute(fileName);
                } else {
                    cache.setCached(fileUri, false);
                    cache.setStatus(fileUri, Status.READY);
                }
            }
        }
        return result;
    }

    /**
     * Without a map it returns CacheItem.empty() rather than null; with a map, the result is
     * whatever the map returns.
     */
    public final CacheItem getItem(String fileUri) {
        CacheItem result = null;

        if (cache != null) {
            result = cache.getItem(fileUri);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    /**
     * False when there is no map.
     */
    public final boolean hasItem(String fileUri) {
        boolean result = false;

        if (cache != null) {
            result = cache.contains(fileUri);
        }
        return result;
    }

    /**
     * False when there is no map.
     */
    public final boolean isCachedFile(String fileUri) {
        boolean result = false;

        if (cache != null) {
            result = cache.isCached(fileUri);
        }
        return result;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getFilePath(String fileUri) {
        String result = "";

        if (cache != null) {
            result = cache.getFilePath(fileUri);
        }
        return result;
    }

    /**
     * Returns "" when there is no map.
     */
    public final String getTempPath(String fileUri) {
        String result = "";

        if (cache != null) {
            result = cache.getTempPath(fileUri);
        }
        return result;
    }

    /**
     * Sent when a loaded or merged cache has been applied.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a running load or save is cancelled, carrying its file name.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.elrizo.TigerShroffSongs.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel and a usable map, then registers the
     * four receivers. Registering the saver and loader receivers resets savingFilename and
     * loadingFilename, so a load or save started before is no longer tracked.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26; this one is low importance, hidden on the
        // lock screen and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel("audio_cache",
                            getString(R.string.audio_manager_notification_channel),
                            NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing map, or the shared EMPTY map, is replaced with a fresh one before the status
        // listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.TigerShroffSongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.elrizo.TigerShroffSongs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.elrizo.TigerShroffSongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.elrizo.TigerShroffSongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.TigerShroffSongs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.TigerShroffSongs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.elrizo.TigerShroffSongs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.elrizo.TigerShroffSongs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);

                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.TigerShroffSongs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.elrizo.TigerShroffSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.elrizo.TigerShroffSongs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.elrizo.TigerShroffSongs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.elrizo.TigerShroffSongs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.elrizo.TigerShroffSongs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.elrizo.TigerShroffSongs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers, saves a dirty map, then detaches the listeners and drops the map.
     * The final save starts after the saver receiver is gone, so this instance never sees its
     * result, and it must run before cache is set to null because it passes the current map.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cache != null) {
            // Maps stay in the static registry after the service is gone, so the listeners are
            // detached to stop later changes from calling into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action; START and SET_ITEM do nothing here besides starting the service.
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.elrizo.TigerShroffSongs.AudioCache.action.START")) {
        } else if (action.equals("com.elrizo.TigerShroffSongs.AudioCache.action.SAVE_CACHE")) {
            // An empty FILENAME falls back to the current file; if both are empty, startSaving
            // ignores the name.
            String fileToSave = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
            if (fileToSave == null || fileToSave.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileToSave = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, a clean map is not saved.
            boolean changesOnly = intent.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.ONLY_IF_CHANGED", false);
            if (!changesOnly || hasUnsavedChanges()) {
                saveCache(fileToSave);
            }
        } else if (action.equals("com.elrizo.TigerShroffSongs.AudioCache.action.LOAD_CACHE")) {
            // Same fallback to the current file; loadCache ignores a null or empty result.
            String fileToLoad = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
            if (fileToLoad == null || fileToLoad.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    fileToLoad = currentFilename;
                }
            }
            loadCache(fileToLoad);
        } else if (action.equals("com.elrizo.TigerShroffSongs.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.elrizo.TigerShroffSongs.AudioCache.action.DOWNLOAD")) {
            // The DOWNLOAD extras are the four arguments of download(); its return value is
            // dropped here.
            String fromUri = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY", false);
            PendingIntent autoplayAction =
                    intent.getParcelableExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayAction);
        } else if (action.equals("com.elrizo.TigerShroffSongs.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Always saves the current map, under whatever name is given.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind, not onBind, when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Turns downloader broadcasts into status changes on the current map and into AudioCache
     * broadcasts, and ends downloads in the pending set and the counter. Broadcasts for another
     * cache file still update the current map when it holds the same URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            String intentFile = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.AUDIO_CACHE_FILENAME");
            // True when the download was started for the cache file that is current now.
            boolean currentFile = (intentFile != null && intentFile.equals(currentFilename));

            // Marks the URI as downloading and pending and re-broadcasts it; the counter is not
            // touched, since download() counted it already.
            if ("com.elrizo.TigerShroffSongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uriString = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (currentFile || cache.contains(uriString)) {
                        String pathString = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.TO_PATH");
                        cache.setStatus(uriString, Status.DOWNLOADING);

                        addPendingDownload(uriString);

                        Intent newIntent = new Intent();
                        newIntent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.DOWNLOADING");
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI", uriString);
                        newIntent.putExtra("com.elrizo.TigerShroffSongs.extra.TO_PATH", pathString);

                        localBroadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
            // Marks the URI cached and downloaded, runs the autoplay callback, closes out a
            // download of the current file or a pending one, and hands downloads of another file
            // to the updater.
            if ("com.elrizo.TigerShroffSongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                boolean destroying = false;

                String uriString = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (currentFile || cache.contains(uriString)) {
                        String pathString = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.TO_PATH");
                        cache.setCached(uriString, true);
                        cache.setStatus(uriString, Status.DOWNLOADED);

                        boolean autoplay = broadcastIntent.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY",
                                false);
                        // An autoplay callback that has been cancelled in the meantime is skipped
                        // without error.
                        if (autoplay) {
                            PendingIntent callback =
                                    broadcastIntent.getParcelableExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY_INTENT");
                            if (callback != null) {
                                try {
                                    callback.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Decided before the URI is taken out of the pending set, since after
                        // removal isPending would return false and the counter would never drop.
                        if (currentFile || isPending(uriString)) {
                            destroying = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(uriString, pathString);

                        // Clamped at zero; the last download to end saves a dirty map and removes
                        // the foreground notification along with its notification.
                        if (destroying) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();

                                stopForeground(true);
                            }
                        }
                    }
                    // Downloaded for another cache file: let the updater record it there
                    if (!currentFile) {
                        // When the current map also holds the URI, the block above has already
                        // updated it, and the updater is started as well to record the file in its
                        // own cache file.
                        String pathString = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.TO_PATH");
                        if (intentFile != null && !intentFile.isEmpty()) {
                            if (uriString != null && !uriString.isEmpty()) {
                                if (pathString != null && !pathString.isEmpty()) {
                                    Intent service = new Intent("com.elrizo.TigerShroffSongs.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null, getApplicationContext(),
                                            AudioCacheUpdater.class);
                                    if (broadcastIntent != null) {
                                        // All downloader extras, including FROM_URI, TO_PATH and
                                        // the autoplay pair, are copied first, then the cache
                                        // name, KEY and PATH are set explicitly.
                                        service.putExtras(broadcastIntent.getExtras());
                                    }
                                    service.putExtra("com.elrizo.TigerShroffSongs.extra.AUDIO_CACHE_FILENAME", intentFile);
                                    service.putExtra("com.elrizo.TigerShroffSongs.extra.KEY", uriString);
                                    service.putExtra("com.elrizo.TigerShroffSongs.extra.PATH", pathString);
                                    ContextCompat.startForegroundService(AudioCacheService.this, service);
                                }
                            }
                        }
                    }
                }
            } else if ("com.elrizo.TigerShroffSongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Only updates the notification; the map's stored progress is not changed here.
                String uriString = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI");
                if (uriString == null || uriString.length() <= 0) {
                } else if (!currentFile && !cache.contains(uriString)) {
                } else {
                    long progress =
                            broadcastIntent.getLongExtra("com.elrizo.TigerShroffSongs.extra.PROGRESS_BYTES", 0);
                    long filesize = broadcastIntent.getLongExtra("com.elrizo.TigerShroffSongs.extra.TOTAL_BYTES", 0);

                    // The shown name is the part after the last '/', or after the last '\\' when
                    // there is no '/': "/music/song.mp3" becomes "song.mp3", and a path with
                    // neither separator is shown whole.
                    String filename = "";
                    String path = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.TO_PATH");
                    if (path != null) {
                        filename = path;
                        int slash = path.lastIndexOf('/');
                        if (slash < 0) {
                            slash = path.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            filename = path.substring(slash + 1);
                        }
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filename)
                            .setProgress((int) filesize, (int) progress, false)
                            .build();
                    // Using the same id as startForeground updates the foreground notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.elrizo.TigerShroffSongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uriString = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI");
                // Cancellations that concern neither the current file, the current map nor a
                // pending URI are ignored.
                if (uriString == null || uriString.length() <= 0) {
                } else if (!currentFile && !cache.contains(uriString) && !isPending(uriString)) {
                } else {
                    // Status is set even for downloads of another file, if the current cache holds
                    // the URI, but counters change only for the current file or a pending URI.
                    if (currentFile || cache.contains(uriString)) {
                        cache.setStatus(uriString, Status.CANCELLED);
                    }
                    if (currentFile || isPending(uriString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        // Same end-of-download bookkeeping as for DOWNLOADED: the last download to
                        // end saves and leaves the foreground.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.elrizo.TigerShroffSongs.FileDownloader.broadcast.ERROR".equals(action)) {
                // Same filtering as CANCELLED; the status becomes ERROR and the counter drops for
                // the current file or a pending URI.
                String uriString = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FROM_URI");
                if (uriString == null || uriString.length() <= 0) {
                } else if (!currentFile && !cache.contains(uriString) && !isPending(uriString)) {
                } else {
                    if (currentFile || cache.contains(uriString)) {
                        cache.setStatus(uriString, Status.ERROR);
                    }
                    String errorMessage = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.ERROR_MESSAGE");
                    // A message from the downloader is passed on with the URI; without one, the
                    // generic error carries no URI.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.elrizo.TigerShroffSongs.extra.FILE", uriString);
                        errorIntent.putExtra("com.elrizo.TigerShroffSongs.extra.ERROR_MESSAGE", errorMessage);

                        localBroadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    if (currentFile || isPending(uriString)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uriString);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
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

    /**
     * Applies loader results. A plain load becomes the current map only if its name is still
     * current, while a merge load from requestLoad is folded into the current map and its file is
     * deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.elrizo.TigerShroffSongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // MERGE_AND_DELETE is the extra requestLoad sets on its loader request.
                    boolean mergeAndDelete =
                            broadcastIntent.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge the loaded cache into the current one, then delete its file
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            // The loaded map takes in the current map's entries and then replaces
                            // it, registered under the current name, so the combined map is saved
                            // under the current file.
                            AudioCacheMap cacheMap = getCache(filename);
                            if (cacheMap != null) {
                                cacheMap.deleteListener = deleteCallback;
                                cacheMap.statusListener = statusListener;
                                if (cacheMap != cache && cache != null) {
                                    cacheMap.mergeFrom(cache);
                                }
                                cache = cacheMap;
                                putCache(currentFilename, cache);

                                // getFileStreamPath gives the file of that name in the app's
                                // private files directory; it is deleted in the background and the
                                // result is ignored.
                                File cacheFile = getFileStreamPath(filename);
                                String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public final void onResult(boolean success) {
                                        }
                                    });
                                    task.execute(path);
                                }
                                // Flagged so requestLoad never asks for the merged and deleted
                                // file again; its registry entry is removed too.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Marks the combined map dirty, so the next saveIfChanged writes
                                // it.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A load for a name that is no longer current is not applied.
                        if (filename.equals(currentFilename)) {
                            // getCache now returns the loaded map, so the placeholder map made by
                            // the first switchToFile call, with any entries added while loading,
                            // is merged into it.
                            switchToFile(filename, true);
                            if (filename.equals(pendingFilename)) {
                                pendingFilename = "";
                            }
                            // Marked dirty because the merged entries may not be in the saved file
                            // yet.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);

                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.elrizo.TigerShroffSongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only a cancel of the load in flight is broadcast and clears loadingFilename.
                String filename = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.elrizo.TigerShroffSongs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // A missing merge file is flagged so requestLoad stops asking for it, while a
                // missing plain load in flight is reported with the generic error.
                String filename = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
                boolean mergeAndDelete = broadcastIntent.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.elrizo.TigerShroffSongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
                boolean mergeAndDelete = broadcastIntent.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.MERGE_AND_DELETE",
                        false);
                // An error on a merge load is dropped without setting the not-found flag, so a
                // later requestLoad tries again.
                if (mergeAndDelete) {
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Acts only on results for savingFilename; each outcome clears it and then starts the load
     * waiting in pendingFilename, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.elrizo.TigerShroffSongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made after the save started stay unsaved.
                    lastSaveTime = saveStartTime;
                    // Re-broadcast as this service's SAVED with the file name.
                    Intent intent = new Intent();
                    intent.setAction("com.elrizo.TigerShroffSongs.AudioCache.broadcast.SAVED");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.elrizo.TigerShroffSongs.extra.FILENAME", filename);

                    localBroadcastManager.sendBroadcast(intent);

                    // Cleared before loadCache runs, so the waiting load is not held up by the
                    // save that just ended.
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.elrizo.TigerShroffSongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // lastSaveTime is left unchanged, so the map stays dirty and a later
                    // saveIfChanged tries again.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.elrizo.TigerShroffSongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // As with a cancel, lastSaveTime is unchanged and the map stays dirty.
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of updater jobs started from DOWNLOADED for another cache file; KEY carries
     * the URI and PATH the file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent broadcastIntent) {
            String action = broadcastIntent.getAction();
            if ("com.elrizo.TigerShroffSongs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.KEY");
                if (uri != null && uri.length() > 0) {
                    String path = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.PATH");

                    // The autoplay callback runs here when the updater's result asks for it.
                    boolean autoplay = broadcastIntent.getBooleanExtra("com.elrizo.TigerShroffSongs.extra.AUTOPLAY",
                            false);
                    if (autoplay) {
                        PendingIntent callback = broadcastIntent.getParcelableExtra(
                                "com.elrizo.TigerShroffSongs.extra.AUTOPLAY_INTENT");
                        if (callback != null) {
                            try {
                                callback.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // A URI still pending, because the current map did not hold it, has its
                    // download ended and counted off here. One already removed in the DOWNLOADED
                    // handler is only broadcast, so no download is counted off twice.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.elrizo.TigerShroffSongs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Only a pending URI is ended and counted off; nothing is broadcast.
                String uri = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();

                        stopForeground(true);
                    }
                }
            } else if ("com.elrizo.TigerShroffSongs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Same as a cancel: only a pending URI is ended and counted off, and no error is
                // broadcast.
                String uri = broadcastIntent.getStringExtra("com.elrizo.TigerShroffSongs.extra.KEY");
                if (uri != null && uri.length() > 0 && isPending(uri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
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
