/*
 * Keeps an in-memory map of cached audio items for the selected cache file, starts downloads and
 * deletions for its entries, and stores or loads whole maps through separate loader, saver and
 * updater services. Those services, and the downloader, report back through local broadcasts that
 * the four inner receivers turn into status changes, counter updates and broadcasts of their own.
 * A static registry keyed by cache-file name holds the maps, so a map can be handed to another
 * service by file name alone. The active-download count and the pending-URI set keep the service
 * in the foreground while downloads run; the last one to finish triggers a save if anything
 * changed. Status changes stamp lastChangeTime, and a confirmed save stamps lastSaveTime, so
 * comparing the two decides whether a save is due.
 */
package com.cyvinex.akoncollectionalbum;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Also receives every item status change of the current map through statusListener, which it
 * rebroadcasts and forwards to the optional listener field.
 */
public class AudioCacheService extends Service implements CacheListener {
    /**
     * Sent by statusListener for each item change, with the status as the enum constant name and
     * the item URI as extras.
     */
    public final static String STATUS_CHANGE_BROADCAST = "com.cyvinex.akoncollectionalbum.AudioCache.broadcast.STATUS_CHANGE";

    /**
     * Name of the private SharedPreferences file that holds the "notfound_" flags read by
     * mergeAndDelete.
     */
    private final static String APP_PREFS_NAME = "AudioCacheService";

    /**
     * Name of the cache file that cacheMap belongs to. It starts empty, and while it is empty
     * selectCache merges the in-memory map into the first file selected.
     */
    private String currentFile = "";
    /**
     * File whose loader is running, or empty when none; startLoader uses it to avoid starting a
     * second load of the same file, and every loader outcome for it clears it.
     */
    private String loadingFile;
    /**
     * File whose load waits for the running save; every saver outcome for the saving file starts a
     * loader for it and then clears it.
     */
    private String pendingFile = "";
    /**
     * File whose save is running, or empty; only saver replies naming this file are acted on.
     */
    private String savingFile;

    /**
     * Time of the latest item status change, or of a load or merge that needs saving.
     */
    private long lastChangeTime;
    /**
     * Start time of the last save that was confirmed, compared with lastChangeTime by hasChanged.
     */
    private long lastSaveTime;
    /**
     * Taken when a save starts and copied to lastSaveTime only when that save is confirmed, so
     * changes made while it runs still count as unsaved.
     */
    private long saveStartTime;

    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Registry of maps by cache-file name, shared by every instance because it is static; created
     * on the first putCache with a usable name and never cleared as a whole.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Set in onCreate; each broadcast helper and receiver needs it, so none may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Turns the map's delete results into a DELETED broadcast on success or an ERROR broadcast
     * with a message that names the target path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener () {

        @Override
        public final void onDeleteResult(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * The map this instance works on. It starts without a status listener; onCreate attaches one,
     * and onDestroy sets it to null, after which the query methods return their defaults.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and each
     * progress update.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URIs whose downloads this service is waiting on; null rather than empty when none, and each
     * completion handler sets it back to null once its last entry is removed.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads this service is waiting on; it stays in the foreground while this is above zero,
     * and each decrement is clamped so it never goes below zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;

    public AudioCacheService() {
        super();
    }

    /**
     * Registers a map under a cache-file name, or removes the entry when the map is null; a null
     * or empty name changes nothing and does not create the registry.
     */
    public static void putCache(String file, AudioCacheMap cacheMap) {
        if ((file != null) && (file.length() > 0)) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cacheMap != null) {
                    caches.put(file, cacheMap);
                } else {
                    caches.remove(file);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when no map is
     * registered under the name.
     */
    public static AudioCacheMap getCache(String file) {
        AudioCacheMap map = null;

        if ((file != null) && (file.length() > 0)) {
            if (caches != null) {
                map = caches.get(file);
            }
        }
        return map;
    }

    /**
     * Saves the map of the current file, and does so only when some change is newer than the last
     * confirmed save.
     */
    private void saveIfChanged() {
        if (hasChanged()) {
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Writes a persistent flag for the cache file that makes later mergeAndDelete calls skip it;
     * apply writes it without waiting for the disk.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under the file name and starts the saver service with only that name, so
     * the map reaches the saver through the registry. A null map or empty name does nothing, and a
     * second request while the same file is saving is dropped. Example: a change at 1000, a save
     * started at 1005 and a change at 1010 leave lastSaveTime at 1005 after SAVED, so hasChanged
     * stays true and a later save picks up the 1010 change.
     */
    private void startSaver(String file, AudioCacheMap cacheMap) {
        if ((file != null) && (file.length() > 0) && (cacheMap != null)) {
            if (!file.equals(savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                putCache(file, cacheMap);

                intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME", file);
                savingFile = file;
                saveStartTime = System.currentTimeMillis();

                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts the loader service for a file unless a load of that same file is running; the reply
     * arrives in AudioCacheLoaderReceiver. A load for a different file replaces loadingFile, so
     * only the newest load's failure or cancel is reported.
     */
    final void startLoader(String file) {
        if ((file != null) && (file.length() > 0)) {
            if (!file.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);

                intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME", file);
                loadingFile = file;

                startService(intent);
                // A load that starts here satisfies any waiting request for the same file.
                if (file.equals(pendingFile)) {
                    pendingFile = "";
                }
            }
        }
    }

    private boolean hasChanged() {
        // A save is due only when some status change is newer than the last confirmed save. Both
        // stamps use currentTimeMillis, and lastSaveTime is set only when the saver reports SAVED
        // for the file it was asked to write, to the time that save started.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Makes the named file current. With no registered map, a blank one is made, registered and
     * filled by starting a loader, and the loader's LOADED reply calls this method again with
     * merge set. With a registered map, that map is given this service's listeners and, when merge
     * is set and it is another object, the present map's entries are merged into it before it
     * becomes current.
     */
    private void setCurrentCache(String file, boolean merge) {
        AudioCacheMap cacheMap = getCache(file);

        if (cacheMap == null) {
            // Not in memory yet: create a blank cache and load it.
            AudioCacheMap previous = this.cacheMap;
            this.cacheMap = new AudioCacheMap(mapListener);
            this.cacheMap.statusListener = statusListener;
            if (merge) {
                // When merging, the entries of the map being replaced are carried into the blank
                // one, so they are not lost while the load runs.
                this.cacheMap.merge(previous);
            }
            AudioCacheService.putCache(file, this.cacheMap);

            startLoader(file);
        } else {
            // A registered map may carry other listeners or none; these two lines route its events
            // through this service.
            cacheMap.deleteListener = mapListener;
            cacheMap.statusListener = statusListener;
            if (merge) {
                if (this.cacheMap != null) {
                    // The identity check keeps a map from being merged into itself.
                    if (cacheMap != this.cacheMap) {
                        cacheMap.merge(this.cacheMap);
                    }
                }
            }
            this.cacheMap = cacheMap;
        }
        currentFile = file;
    }

    /**
     * Runs on every status change of the current map: it marks the cache as changed, which makes
     * hasChanged true until a later save is confirmed, then broadcasts the change and passes it on
     * to listener when one is set.
     */
    private CacheListener.StatusListener statusListener = new CacheListener.StatusListener() {

        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent ();
            intent.setAction(STATUS_CHANGE_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyvinex.akoncollectionalbum.extra.STATUS", status.name());
            intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FILE", uri);
            broadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Reports a cancelled load or save of a cache file.
     */
    final void broadcastCancelled(String file) {

        Intent intent = new Intent ();
        intent.setAction("com.cyvinex.akoncollectionalbum.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a finished download with its source URI and local path.
     */
    final void broadcastDownloaded(String srcUri, String destPath) {

        Intent intent = new Intent ();
        intent.setAction("com.cyvinex.akoncollectionalbum.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI", srcUri);
        intent.putExtra("com.cyvinex.akoncollectionalbum.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports a deleted local copy with its source URI and the path removed.
     */
    final void broadcastDeleted(String srcUri, String destPath) {

        Intent intent = new Intent ();
        intent.setAction("com.cyvinex.akoncollectionalbum.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI", srcUri);
        intent.putExtra("com.cyvinex.akoncollectionalbum.extra.TO_PATH", destPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports an error with an empty FILE extra and no message, for failures that carry no
     * details.
     */
    final void broadcastError() {

        Intent intent = new Intent ();
        intent.setAction("com.cyvinex.akoncollectionalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports an error about a file or URI with a readable message.
     */
    final void broadcastErrorMessage(String file, String message) {

        Intent intent = new Intent ();
        intent.setAction("com.cyvinex.akoncollectionalbum.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinex.akoncollectionalbum.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports that a cache file was loaded or merged.
     */
    final void broadcastLoaded(String file) {

        Intent intent = new Intent ();
        intent.setAction("com.cyvinex.akoncollectionalbum.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Builds the notification once, on the "audio_cache" channel that onCreate creates; later
     * calls reuse the builder, so settings made for one notification, such as progress, remain on
     * the next build unless changed.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {

            notificationBuilder = new NotificationCompat.Builder (getApplicationContext(), "audio_cache")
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
     * Saves the live map when the file is current and the registered map otherwise; a file with
     * neither gets no save, because startSaver ignores a null map.
     */
    private void saveCache(String file) {
        startSaver(file, currentFile.equals(file) ? cacheMap : getCache(file));
    }

    /**
     * The set is made on first use; adding a URI that is already there leaves it unchanged.
     */
    private void addPending (String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * False for a null URI or when nothing is pending.
     */
    final boolean isPending(String uri) {
        return (pendingDownloads != null) && (uri != null) && (pendingDownloads.contains(uri));
    }

    /**
     * Queues a download with no overwrite, no autoplay and no callback.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when its cached file exists, or when the
     * downloader was started; it returns false for a null or empty URI, with no map, or without
     * network. The download counter rises first and is lowered again when nothing became pending,
     * so a call that starts nothing leaves the count as it was. Example: with the count at 0, a
     * cached URI raises it to 1, goes foreground, then drops it to 0, saves if the READY status
     * changed anything, and leaves the foreground.
     */
    public final boolean download(String uri, boolean overwrite, boolean play, PendingIntent pendingIntent) {
        boolean result = false;

        if (isPending(uri)) {
            // No need to queue up additional downloads for the same URI.
            return true;
        }

        // Make sure we keep the service around while downloading occurs.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // The count rises and the service goes foreground before the checks below. A URI already
        // in cache, a missing network or an empty URI starts no download, so the count is lowered
        // again at the end.
        activeDownloads++;
        // Uses the same notification id as the progress updates, so those updates replace this
        // notification.
        startForeground(R.id.audio_download_notification, notification);

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            boolean cached = false;
            // With overwrite set, the cache check is skipped and the item is downloaded again.
            if (!overwrite && cacheMap.isCached(uri)) {
                String localUri = cacheMap.getPath(uri);
                // An entry marked as cached whose file is gone falls through to a fresh download.
                if (new File(localUri).exists()) {
                    // Item is already in cache.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.cyvinex.akoncollectionalbum.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI", uri);
                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.TO_PATH", localUri);
                    broadcastManager.sendBroadcast(intent);
                    cached = true;
                    result = true;
                }
            }

            if (!cached) {
                // Only download if networking is available.
                if (NetworkUtil.isNetworkAvailable()) {

                    // Create the cache directory, if necessary.
                    cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);
                    // Any result of mkdirs is ignored, including false when the directory already
                    // exists.
                    new File(cacheMap.getDirectory()).mkdirs();
                    // The path is stored in the map and read back, so the downloader gets the
                    // value the map holds.
                    String localUri = cacheMap.createPath(uri);
                    cacheMap.setPath(uri, localUri);
                    localUri = cacheMap.getPath(uri);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI", uri);
                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.TO_PATH", localUri);
                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.AUTOPLAY", play);
                    // Tells the downloader's replies which cache file this download belongs to, so
                    // the receiver can tell replies for the current file from those for another.
                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.TIMESTAMP", System.currentTimeMillis());
                    if (pendingIntent != null) {
                        intent.putExtra("com.cyvinex.akoncollectionalbum.extra.AUTOPLAY_INTENT", pendingIntent); // must be Parcelable
                    }

                    // The overwrite argument only decides whether the cache check above runs; the
                    // downloader receives false here in every case.
                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.OVERWRITE", false);

                    // MIME types we'll never accept.
                    ArrayList<String> mimeList = new ArrayList<> ();
                    // An HTML reply, such as an error page, is refused instead of being saved as
                    // audio.
                    mimeList.add("text/html");
                    intent.putStringArrayListExtra("com.cyvinex.akoncollectionalbum.extra.UNACCEPTABLE_MIME_TYPES", mimeList);

                    startService(intent);

                    // The URI stays pending until a downloader or updater reply for it removes it.
                    addPending(uri);
                    result = true;
                }
            }
        }
        // Reached only when this call started no download, since a URI pending on entry returned
        // earlier; the decrement undoes the increment above.
        if (!isPending(uri)) {
            if (--activeDownloads <= 0) {
                activeDownloads = 0;
                // Time to do a save.
                saveIfChanged();
                stopForeground(true);
            }
        }
        return result;
    }

    /**
     * Removes the local copy of a cached item; it acts only when the network is available and the
     * URI is cached. It returns true once those checks pass, even when the path is empty or the
     * deletion later fails, whose outcome is reported by broadcast from the callback.
     */
    public final boolean delete(final String uri) {
        boolean result = false;

        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            if ((NetworkUtil.isNetworkAvailable()) && cacheMap.isCached(uri)) {
                final String path = cacheMap.getPath(uri);
                result = true;
                if (path != null && path.length() > 0) {
                    // An existing file is deleted by FileDeleter and its callback resets the item;
                    // a missing file resets the item at once, with no broadcast.
                    if (new File(path).exists()) {
                        new FileDeleter(
                                new FileDeleter.DeleteCallback() {
                                    @Override
                                    public final void onComplete(boolean result) {
                                        if (result) {
                                            cacheMap.setDownloaded(uri, false);
                                            cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                }
                        ).execute(path);
                    } else {
                        cacheMap.setDownloaded(uri, false);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Without a map, as after onDestroy, a default item is returned instead of null.
     */
    public final CacheItem getItem(String uri) {
        if (cacheMap != null) {
            return cacheMap.getItem(uri);
        }
        return CacheItem.createDefault();
    }

    /**
     * True when the current map has any entry for the URI, whatever its download state.
     */
    public final boolean isLoaded(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.hasItem(uri);
        }
        return result;
    }

    public final boolean isCached(String uri) {
        boolean result = false;
        if (cacheMap != null) {
            result = cacheMap.isCached(uri);
        }
        return result;
    }

    /**
     * Returns an empty string when there is no map.
     */
    public final String getFilePath(String uri) {
        String path = "";
        if (cacheMap != null) {
            path = cacheMap.getPath(uri);
        }
        return path;
    }

    /**
     * Switches to another cache file; file must be non-null, and an empty name or the file already
     * current changes nothing. The outgoing map is registered and saved before the switch, and the
     * new file starts without merging. When no file was current yet, the entries gathered so far
     * are merged into the selected file's map instead. Example: after downloads with no file
     * chosen, selecting "a" carries those entries into the map for "a".
     */
    public final void selectCache(final String file) {
        if (file.length() > 0) {
            boolean merge = false;
            if (cacheMap != null) {
                if (file.equals(currentFile)) {
                    // Do nothing.
                    return;
                }
                // Save the current map.
                if (currentFile != null && currentFile.length() > 0) {
                    putCache(currentFile, cacheMap);
                    saveCache(currentFile);
                    merge = false;
                } else {
                    merge = true;
                }
            }
            setCurrentCache(file, merge);
        }
    }

    /**
     * Starts a loader in merge mode for another cache file; the LOADED reply folds that file's map
     * into the current one and deletes the file. Files flagged by markNotFound and the current
     * file are skipped. loadingFile is not set, so this load neither blocks nor is blocked by
     * startLoader.
     */
    public final void mergeAndDelete(final String file) {
        if (file.length() > 0) {
            SharedPreferences prefs;
            boolean notFound = false;

            if (file.length() > 0) {
                prefs = getSharedPreferences(APP_PREFS_NAME, Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + file, false);
                }
            }
            if (!notFound) {
                if (!file.equals(currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);

                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME", file);
                    intent.putExtra("com.cyvinex.akoncollectionalbum.extra.MERGE_AND_DELETE", true);

                    startService(intent);
                }
            }
        }
    }

    /**
     * Each of the next three setters does nothing without a map; a status change fires
     * statusListener.
     */
    public final void setDownloaded(String uri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(uri, downloaded);
        }
    }

    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Sends a cancel request only for items that are queued or downloading; the downloader's
     * CANCELLED reply then sets the status and releases the counters.
     */
    public final void cancelDownload(String uri) {
        if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheStatus status = cacheMap.getStatus(uri);
            if ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent intent = new Intent("com.cyvinex.akoncollectionalbum.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI", uri);
                intent.putExtra("com.cyvinex.akoncollectionalbum.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.cyvinex.akoncollectionalbum.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Optional receiver of every status change after it has been broadcast; null means none.
     */
    private CacheListener.StatusListener listener;

    /**
     * Each bind returns a new ServiceBinder for this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Create the binder that allows clients to access the service
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Sets up the broadcast manager first, since every receiver registration below needs it. Then
     * the channel, a map with the status listener, and the four receivers follow; each receiver is
     * registered only if not already present.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        IntentFilter filter;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the id here must match the one used in
        // getNotificationBuilder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance with no lights, vibration or badge keeps download progress quiet, and
            // the notification is hidden on the lock screen.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // A missing or shared EMPTY map is replaced by a fresh one, so the listener set next never
        // lands on the shared instance.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        if (fileDownloaderReceiver == null) {
            filter = new IntentFilter("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                broadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            filter = new IntentFilter("com.cyvinex.akoncollectionalbum.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyvinex.akoncollectionalbum.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyvinex.akoncollectionalbum.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the marker so the first startSaver call is not taken for a repeat.
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            filter = new IntentFilter("com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears the marker so the first startLoader call is not taken for a repeat.
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            filter = new IntentFilter("com.cyvinex.akoncollectionalbum.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyvinex.akoncollectionalbum.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyvinex.akoncollectionalbum.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters all receivers, starts a save of the current map if anything changed, then
     * detaches the listeners so the map, which stays in the registry, no longer calls into this
     * instance.
     */
    @Override
    public void onDestroy() {

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // The map is registered by startSaver, so the saver service can still reach it after this
        // instance is gone.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, which must be non-null, as must the intent; an unknown
     * action does nothing. START_NOT_STICKY means the system does not restart the service after a
     * kill.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.cyvinex.akoncollectionalbum.AudioCache.action.START")) {
            // Do nothing.
        } else if (action.equals("com.cyvinex.akoncollectionalbum.AudioCache.action.SAVE_CACHE")) {
            // SAVE_CACHE falls back to the current file. With ONLY_IF_CHANGED set, the save runs
            // only when hasChanged is true; that flag covers all changes, not just those of the
            // named file.
            boolean onlyIfChanged = false;
            String filename = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && (currentFile != null) && (currentFile.length() > 0)) {
                // Default to the current file if no filename provided.
                filename = currentFile;
            }
            onlyIfChanged = intent.getBooleanExtra("com.cyvinex.akoncollectionalbum.extra.ONLY_IF_CHANGED", onlyIfChanged);
            if (!onlyIfChanged || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cyvinex.akoncollectionalbum.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");

            if ((filename == null || filename.length() == 0) && (currentFile != null) && (currentFile.length() > 0)) {
                // Default to the current file if no filename provided.
                filename = currentFile;
            }
            // LOAD_CACHE falls back to the current file; an empty name starts nothing.
            startLoader(filename);
        } else if (action.equals("com.cyvinex.akoncollectionalbum.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cyvinex.akoncollectionalbum.AudioCache.action.DOWNLOAD")) {
            // DOWNLOAD takes the same options as download(); the download result is not reported
            // back.
            String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyvinex.akoncollectionalbum.extra.OVERWRITE", false);
            boolean play = intent.getBooleanExtra("com.cyvinex.akoncollectionalbum.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvinex.akoncollectionalbum.extra.AUTOPLAY_INTENT"); // must be Parcelable
            download(uri, overwrite, play, pendingIntent);
        } else if (action.equals("com.cyvinex.akoncollectionalbum.AudioCache.action.DELETE")) {
            // DELETE passes the URI to delete(), which ignores null or empty values.
            String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI");

            delete(uri);
        }

        // If we get killed, after returning from here, don't restart.
        return START_NOT_STICKY;
    }

    /**
     * Applies downloader replies to the current map. A reply counts as current when its cache-file
     * name equals currentFile; otherwise the current map is updated only when it already holds the
     * URI. DOWNLOADED replies for another file are also passed on to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String file = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.AUDIO_CACHE_FILENAME");
            // A missing file name makes the reply not current.
            boolean current = (file != null && file.equals(currentFile));

            if ("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (current || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.TO_PATH");

                        // Now downloading and storing...
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADING);
                        // A download reported here becomes pending even if download() did not
                        // start it; the clamp to zero in the completion branches keeps the count
                        // from going negative for such a download.
                        addPending(uri);
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.cyvinex.akoncollectionalbum.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        downloadingIntent.putExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI", uri);
                        downloadingIntent.putExtra("com.cyvinex.akoncollectionalbum.extra.TO_PATH", path);
                        broadcastManager.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (current || cacheMap.hasItem(uri)) {
                        String path = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.TO_PATH");

                        cacheMap.setDownloaded(uri, true);
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                        // The autoplay callback is sent only when the request asked for it; a
                        // cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.cyvinex.akoncollectionalbum.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvinex.akoncollectionalbum.extra.AUTOPLAY_INTENT"); // must be Parcelable
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Computed before the URI is removed from the pending set, which would
                        // make isPending false.
                        boolean active = (current || isPending(uri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (active) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Time to do a save.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the block above already handled the URI because the current
                    // map held it, so a reply for another file updates both.
                    if (!current) {
                        // For other cache files, let AudioCacheUpdater record the download.
                        String path = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.TO_PATH");

                        if ((file != null) && !file.isEmpty()
                                && (uri != null) && !uri.isEmpty()
                                && (path != null) && !path.isEmpty()) {
                            Intent serviceIntent = new Intent("com.cyvinex.akoncollectionalbum.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

                            if (intent != null) {
                                // The forwarded intent carries every extra of the reply, then
                                // overrides the file, key and path; the updater's reply returns to
                                // AudioCacheUpdaterReceiver.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.cyvinex.akoncollectionalbum.extra.AUDIO_CACHE_FILENAME", file);
                            serviceIntent.putExtra("com.cyvinex.akoncollectionalbum.extra.KEY", uri);
                            serviceIntent.putExtra("com.cyvinex.akoncollectionalbum.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }

                }
            } else if ("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (current || cacheMap.hasItem(uri)) {
                        long bytesDownloaded = intent.getLongExtra("com.cyvinex.akoncollectionalbum.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.cyvinex.akoncollectionalbum.extra.TOTAL_BYTES", 0);
                        // The notification text is the last path segment, split on '/' or, when
                        // none is present, on '\\'; for example "/data/cache/song.mp3" becomes
                        // "song.mp3", and a name with neither separator is shown whole.
                        String filename = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.TO_PATH");
                        String abbrev = "";
                        int index = -1;

                        if (filename != null) {
                            index = filename.lastIndexOf('/');
                            if (index < 0) {
                                index = filename.lastIndexOf('\\');
                            }
                            abbrev = filename;
                            if (index >= 0) {
                                abbrev = filename.substring(index + 1);
                            }
                        }
                        // Both byte counts default to 0 when missing and are narrowed to int for
                        // the progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(abbrev)
                                .setProgress((int) bytesTotal, (int) bytesDownloaded, false)
                                .build();

                        // Reuses the foreground notification id, so the progress replaces the
                        // notification shown by download().
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (current || cacheMap.hasItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.CANCELLED);
                        // The counters are touched only for current-file replies or pending URIs,
                        // so a cancel for a download not tracked here leaves them alone.
                        boolean active = (current || isPending(uri));

                        if (active) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Time to do a save.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.cyvinex.akoncollectionalbum.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FROM_URI");

                if ((uri != null) && (uri.length() > 0)) {
                    if (current || cacheMap.hasItem(uri)) {
                        cacheMap.setStatus(uri, CacheItem.CacheStatus.ERROR);
                        String error = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.ERROR_MESSAGE");
                        // A reply with a message passes it on with the URI; one without falls back
                        // to the generic error broadcast.
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.cyvinex.akoncollectionalbum.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.cyvinex.akoncollectionalbum.extra.ERROR_MESSAGE", error);
                            errorIntent.putExtra("com.cyvinex.akoncollectionalbum.extra.FILE", uri);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }
                        boolean active = (current || isPending(uri));

                        if (active) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(uri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                // Time to do a save.
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads in cache files other than
     * the current one. A SAVED reply fires the autoplay callback if requested and reports the
     * download; for a URI still pending, every outcome also releases it and lowers the count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cyvinex.akoncollectionalbum.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.KEY");

                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.PATH");

                    if (intent.getBooleanExtra("com.cyvinex.akoncollectionalbum.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.cyvinex.akoncollectionalbum.extra.AUTOPLAY_INTENT"); // must be Parcelable
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The URI may no longer be pending if the downloader's DOWNLOADED reply
                    // already removed it; then only the broadcast below is sent.
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Time to do a save.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        AudioCacheService.this.broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.cyvinex.akoncollectionalbum.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.KEY");

                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Time to do a save.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cyvinex.akoncollectionalbum.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.KEY");

                if ((uri != null) && (uri.length() > 0)) {
                    if (isPending(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            // Time to do a save.
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies. A merge-mode load folds the loaded file into the current map; a
     * normal load for the current file installs the loaded map; failures and cancels are reported
     * only for the load being tracked in loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            String file;

            if ("com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                file = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");
                if ((file != null) && (file.length() > 0)) {
                    // Merge mode: the current map's entries are merged into the loaded file's
                    // registered map, which then becomes current and is registered under the
                    // current file name. The other file's stored copy is deleted, flagged as not
                    // found and dropped from the registry, so it is merged only once.
                    if (intent.getBooleanExtra("com.cyvinex.akoncollectionalbum.extra.MERGE_AND_DELETE", false)) {
                        boolean delete = false;

                        if (file.length() > 0) {
                            if (!file.equals(currentFile)) {
                                AudioCacheMap map = getCache(file);

                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;

                                    if (map != cacheMap) {
                                         if (cacheMap != null) {
                                             map.merge(cacheMap);
                                         }
                                    }
                                    cacheMap = map;
                                    // Store the merged map under the current file.
                                    AudioCacheService.putCache(currentFile, cacheMap);

                                    // getFileStreamPath resolves the name inside the app's private
                                    // files directory, where the cache file is stored.
                                    File cacheFile = getFileStreamPath(file);
                                    final String fileName = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        // Delete the AudioCacheMap file, too.
                                        new FileDeleter(
                                                new FileDeleter.DeleteCallback() {
                                                    @Override
                                                    public final void onComplete(boolean result) {
                                                        // The result is not needed here.
                                                    }
                                                }
                                        ).execute(fileName);
                                    }

                                    // Skip this file in later merges.
                                    markNotFound(AudioCacheService.this, file);

                                    if (caches != null) {
                                        caches.remove(file);
                                    }
                                    delete = true;
                                }
                            }
                        }
                        // Nothing is stamped or broadcast when no registered map was found or the
                        // file is current.
                        if (delete) {
                            // Mark as needing save.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                        }
                    } else if (file.equals(currentFile)) {
                        // Installs the registered map for the current file, merging in the map
                        // used while loading, and stamps a change so the merged result is saved
                        // later.
                        setCurrentCache(file, true);
                        if (file.equals(pendingFile)) {
                            pendingFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(file);
                        loadingFile = "";
                    } else if (file.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }

            } else if ("com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                file = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");
                // A cancel for a load other than the tracked one is ignored.
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            } else if ("com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                file = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyvinex.akoncollectionalbum.extra.MERGE_AND_DELETE", false);

                // In merge mode a missing file is flagged so later mergeAndDelete calls skip it,
                // with no broadcast; otherwise an error is reported only for the tracked load.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);

                } else {
                    if ((file != null) && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            } else if ("com.cyvinex.akoncollectionalbum.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                file = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cyvinex.akoncollectionalbum.extra.MERGE_AND_DELETE", false);

                // Errors in merge mode are dropped without a broadcast or flag, so the same file
                // may be tried again.
                if (!mergeAndDelete) {
                    if ((file != null) && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles saver replies; only those naming the file being saved are acted on. Each outcome
     * clears savingFile and starts the waiting load, if any.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cyvinex.akoncollectionalbum.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");
                if (file != null) {
                    if (file.equals(savingFile)) {
                        // Only a confirmed save moves lastSaveTime, and only to when it started;
                        // cancelled or failed saves leave hasChanged true, so the next save
                        // trigger tries again.
                        lastSaveTime = saveStartTime;
                        Intent savedIntent = new Intent();
                        savedIntent.setAction("com.cyvinex.akoncollectionalbum.AudioCache.broadcast.SAVED");
                        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        savedIntent.putExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME", file);
                        broadcastManager.sendBroadcast(savedIntent);
                        savingFile = "";
                        if ((pendingFile != null) && (pendingFile.length() > 0)) {
                            startLoader(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.cyvinex.akoncollectionalbum.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");
                if (file != null) {
                    if (file.equals(savingFile)) {
                        broadcastCancelled(file);
                        savingFile = "";
                        if ((pendingFile != null) && (pendingFile.length() > 0)) {
                            startLoader(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            } else if ("com.cyvinex.akoncollectionalbum.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.cyvinex.akoncollectionalbum.extra.FILENAME");
                if (file != null) {
                    if (file.equals(savingFile)) {
                        broadcastError();
                        savingFile = "";
                        if ((pendingFile != null) && (pendingFile.length() > 0)) {
                            startLoader(pendingFile);
                            pendingFile = "";
                        }
                    }
                }
            }
        }
    }
}
