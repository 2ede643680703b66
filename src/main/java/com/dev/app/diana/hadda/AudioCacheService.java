/*
 * Runs an Android service that keeps the current map of audio content URIs to cached files and
 * queues downloads into it. Callers use the AudioCacheApi methods, through the binder or through
 * start-command actions. Downloads go to FileDownloader, whose status broadcasts update the map
 * and are re-broadcast under AudioCache actions. Loading, saving and merging of maps run in
 * AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater, which reach the maps through a static
 * registry keyed by cache file name and report back by local broadcast. A count of active
 * downloads keeps the service in the foreground with a progress notification; when it falls to
 * zero, the map is saved if it changed since the last save and the foreground state ends.
 */
package com.dev.app.diana.hadda;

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

import com.dev.app.diana.hadda.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds one current AudioCacheMap in the cache field, and every AudioCacheApi method reads or
 * changes only that map. Once onDestroy has cleared the field, the methods fall back to neutral
 * results.
 */
public class AudioCacheService
        extends Service
        implements AudioCacheApi {

    /**
     * Acts on downloader results only for URIs the current map tracks, or for downloads stamped
     * with the current cache file name. A finished download stamped with any other file name is
     * still forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String cacheFileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.AUDIO_CACHE_FILENAME");
            // download() writes currentFileName into the download intent. A download queued before
            // setCurrentFile switched files therefore stops matching here and is treated as
            // belonging to another map.
            final boolean isCurrentCache = (cacheFileName != null) && cacheFileName.equals(currentFileName);

            // NOTE: statuses are handled for tracked files
            if ("com.dev.app.diana.hadda.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String contentUri = intent.getStringExtra("com.dev.app.diana.hadda.extra.FROM_URI");
                if (contentUri != null && contentUri.length() > 0) {
                    // Adding the URI again is harmless because pendingDownloads is a set.
                    // Membership is what later lets the outcome broadcast decide whether to lower
                    // activeDownloads.
                    if (isCurrentCache || cache.isTracked(contentUri)) {
                        String cachePath = intent.getStringExtra("com.dev.app.diana.hadda.extra.TO_PATH");
                        cache.setState(contentUri, CacheState.DOWNLOADING);
                        trackPending(contentUri);
                        broadcastDownloading(contentUri, cachePath);
                    }
                }
            }

            if ("com.dev.app.diana.hadda.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String contentUri = intent.getStringExtra("com.dev.app.diana.hadda.extra.FROM_URI");
                if (contentUri != null && contentUri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(contentUri)) {
                        String cachePath = intent.getStringExtra("com.dev.app.diana.hadda.extra.TO_PATH");
                        cache.setCached(contentUri, true);
                        cache.setState(contentUri, CacheState.DOWNLOADED);
                        // The caller's PendingIntent fires only after the map has recorded the
                        // file as cached. A PendingIntent that was cancelled meanwhile is ignored.
                        if (intent.getBooleanExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                }
                                catch (PendingIntent.CanceledException ex) {
                                    // do nothing
                                }
                            }
                        }
                        // Must be worked out before the URI is removed from pendingDownloads just
                        // below. Afterwards isPending would return false, so a download counted by
                        // this service would never lower activeDownloads.
                        final int pendingCount = (isCurrentCache || isPending(contentUri)) ? 1 : 0;
                        // The set is dropped to null once empty. isPending treats null as empty,
                        // and trackPending creates a new set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(contentUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(contentUri, cachePath);
                        if (pendingCount != 0) {
                            activeDownloads--;
                            // Clamping keeps the count at zero or above. When the last counted
                            // download ends, the map is handed to the saver if modified, and
                            // stopForeground(true) also removes the progress notification.
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // NOTE: let the updater record the download in its own cache file
                    if (!isCurrentCache) {
                        String cachePath = intent.getStringExtra("com.dev.app.diana.hadda.extra.TO_PATH");
                        if ((cacheFileName != null) && !cacheFileName.isEmpty()
                                && (contentUri != null) && !contentUri.isEmpty()
                                && (cachePath != null) && !cachePath.isEmpty()
                                ) {
                            // All extras of the downloader broadcast are copied, including
                            // AUTOPLAY and AUTOPLAY_INTENT. AudioCacheUpdaterReceiver reads those
                            // two extras from the updater's SAVED broadcast to fire the autoplay
                            // intent.
                            Intent saveIntent = new Intent("com.dev.app.diana.hadda.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                Bundle extras = intent.getExtras();
                                saveIntent.putExtras(extras);
                            }
                            saveIntent.putExtra("com.dev.app.diana.hadda.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            saveIntent.putExtra("com.dev.app.diana.hadda.extra.KEY", contentUri);
                            saveIntent.putExtra("com.dev.app.diana.hadda.extra.PATH", cachePath);
                            // ContextCompat.startForegroundService uses startForegroundService on
                            // API 26 and later and plain startService below that.
                            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
                        }
                    }
                }
                return;
            }

            if ("com.dev.app.diana.hadda.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String contentUri = intent.getStringExtra("com.dev.app.diana.hadda.extra.FROM_URI");
                if (contentUri != null && contentUri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(contentUri)) {
                        long progress = intent.getLongExtra("com.dev.app.diana.hadda.extra.PROGRESS_BYTES", 0L);
                        long total = intent.getLongExtra("com.dev.app.diana.hadda.extra.TOTAL_BYTES", 0L);
                        String cachePath = intent.getStringExtra("com.dev.app.diana.hadda.extra.TO_PATH");
                        // Only the last path segment is shown, for example /files/audio/a.mp3
                        // becomes a.mp3. A backslash is tried when no slash exists, and a path
                        // with neither separator is shown whole.
                        String fileName = "";
                        if (cachePath != null) {
                            fileName = cachePath;
                            int offset = fileName.lastIndexOf('/');
                            if (offset < 0) {
                                offset = fileName.lastIndexOf('\\');
                            }
                            if (offset >= 0) {
                                fileName = fileName.substring(offset + 1);
                            }
                        }
                        // Reuses the single shared builder, so each update replaces the text and
                        // progress of the same notification id that download() put in the
                        // foreground.
                        Notification notification = getNotificationBuilder()
                                .setContentText(fileName)
                                .setProgress((int) total, (int) progress, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }

            if ("com.dev.app.diana.hadda.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String contentUri = intent.getStringExtra("com.dev.app.diana.hadda.extra.FROM_URI");
                if (contentUri != null && contentUri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(contentUri)) {
                        cache.setState(contentUri, CacheState.CANCELLED);
                        // Only a download counted for this map, either stamped with the current
                        // file or still pending, releases the foreground count. A URI that is
                        // merely tracked only gets its state set.
                        if (isCurrentCache || isPending(contentUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(contentUri);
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
                return;
            }

            if ("com.dev.app.diana.hadda.FileDownloader.broadcast.ERROR".equals(action)) {
                String contentUri = intent.getStringExtra("com.dev.app.diana.hadda.extra.FROM_URI");
                if (contentUri != null && contentUri.length() > 0) {
                    if (isCurrentCache || cache.isTracked(contentUri)) {
                        cache.setState(contentUri, CacheState.ERROR);
                        // A missing or empty message falls back to broadcastError(), whose FILE
                        // extra is the empty string rather than the URI.
                        String message = intent.getStringExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(contentUri, message);
                        }
                        else {
                            broadcastError();
                        }
                        if (isCurrentCache || isPending(contentUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(contentUri);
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
                return;
            }
        }
    }

    /**
     * Handles the end of a save started by startSaver. Results for any file name other than
     * savingFileName are ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.diana.hadda.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    // Recording the save time makes hasUnsavedChanges false until a later status
                    // change moves lastModifiedTime past it.
                    lastSavedTime = System.currentTimeMillis();
                    broadcastSaved(fileName);

                    // Clearing savingFileName lets the next startSaver for this file go ahead.
                    // Then a deferred load, if one is named in pendingFileName, is started and the
                    // name cleared.
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            // A cancelled save leaves lastSavedTime unchanged, so the map still counts as modified
            // and the next saveIfChanged tries again.
            if ("com.dev.app.diana.hadda.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }

            // As with a cancel, a failed save keeps the map marked modified. Listeners get an
            // ERROR broadcast with an empty FILE extra.
            if ("com.dev.app.diana.hadda.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");
                if ((fileName != null) && fileName.equals(savingFileName)) {
                    broadcastError();

                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
                return;
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads that finished for a cache
     * file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dev.app.diana.hadda.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dev.app.diana.hadda.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dev.app.diana.hadda.extra.PATH");
                    if (intent.getBooleanExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            }
                            catch (PendingIntent.CanceledException ex) {
                                // do nothing
                            }
                        }
                    }
                    // A DOWNLOADED broadcast goes out in both branches. Only a key still in
                    // pendingDownloads also lowers activeDownloads, the same way the downloader
                    // receiver does.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
                return;
            }

            // Cancel and error results from the updater send no broadcast of their own. They only
            // release the pending entry and the foreground count.
            if ("com.dev.app.diana.hadda.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dev.app.diana.hadda.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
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
                return;
            }

            if ("com.dev.app.diana.hadda.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dev.app.diana.hadda.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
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
     * Handles two kinds of loader result. A plain load of the current file comes from startLoader.
     * A preload carries MERGE_AND_DELETE, comes from preload(), and folds another file's map into
     * the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dev.app.diana.hadda.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");
                if ((fileName != null) && (fileName.length() > 0)) {
                    // The preloaded map is looked up in the static registry by the loaded file's
                    // name.
                    if (intent.getBooleanExtra("com.dev.app.diana.hadda.extra.MERGE_AND_DELETE", false)) {
                        // NOTE: a preloaded cache is merged and deleted, but make sure it is not current
                        AudioCacheMap preloadCache = findCache(fileName);
                        if (!fileName.equals(currentFileName) && preloadCache != null) {
                            preloadCache.deleteListener = cacheDeleteListener;
                            preloadCache.statusListener = cacheStatusListener;
                            // The current map is merged into the preloaded one through copyFrom.
                            // The preloaded map then becomes current and is registered under
                            // currentFileName, so later saves write it to the current file.
                            if (preloadCache != cache && cache != null) {
                                preloadCache.copyFrom(cache);
                            }
                            cache = preloadCache;
                            registerCache(currentFileName, cache);

                            // NOTE: delete file and remove cache reference
                            File file = getFileStreamPath(fileName);
                            final String oldPath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                    @Override
                                    public void onDeleteFinished(boolean deleted) {
                                    }
                                });
                                task.execute(oldPath);
                            }
                            // Flagging the file in preferences makes preload() skip it from now
                            // on, so a merged file is never loaded twice.
                            markNotFound(AudioCacheService.this, fileName);
                            if (fileName.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }

                            // Bumping lastModifiedTime marks the merged map as unsaved, so the
                            // next saveIfChanged writes it to the current file.
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else {
                        // A result for a file that is no longer current is ignored, so a late load
                        // cannot replace the map of a newer current file. switchCache with update
                        // true adopts the registered map and merges the in-memory one into it when
                        // they are different objects.
                        if (fileName.equals(currentFileName)) {
                            switchCache(fileName, true);
                            if (fileName.equals(pendingFileName)) {
                                pendingFileName = "";
                            }
                            lastModifiedTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);

                            loadingFileName = "";
                        }
                    }
                }
                return;
            }

            if ("com.dev.app.diana.hadda.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");
                // Only the load in progress is reported as cancelled. Clearing loadingFileName
                // lets startLoader request the same file again.
                if ((fileName != null) && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);

                    loadingFileName = "";
                }
                return;
            }

            if ("com.dev.app.diana.hadda.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");

                // For a preload, the missing file is flagged so preload() stops asking for it. For
                // a plain load, the failure is reported only if it is the load in progress.
                if (intent.getBooleanExtra("com.dev.app.diana.hadda.extra.MERGE_AND_DELETE", false)) {
                    // NOTE: file to be merged was not found
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
                return;
            }

            // Preload errors are dropped without flagging the file, so a later preload() tries
            // again.
            if ("com.dev.app.diana.hadda.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");
                if (!intent.getBooleanExtra("com.dev.app.diana.hadda.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        broadcastError();

                        loadingFileName = "";
                    }
                }
            }
        }
    }

    // NOTE: list of preloaded caches
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Puts a map into the process-wide registry under a file name, or removes the entry when the
     * map is null. Empty or null names are ignored. startSaver registers here before handing only
     * the file name to AudioCacheSaver.
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            // Created on first use. The null checks above keep null keys and values out, which a
            // ConcurrentHashMap rejects.
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(fileName, cache);
                }
                else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, or while nothing has been registered.
     */
    public static AudioCacheMap findCache(String fileName) {
        AudioCacheMap cache = null;
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            cache = cacheMaps.get(fileName);
        }
        return cache;
    }

    /**
     * Handed to every map this service creates or adopts. It turns the map's delete results into
     * DELETED broadcasts, or into ERROR broadcasts whose message names the path through the
     * unable_to_delete_file string.
     */
    private AudioCacheMap.DeleteCallback cacheDeleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String contentUri, String path, boolean success) {
            if (success) {
                broadcastDeleted(contentUri, path);
            }
            else {
                broadcastErrorMessage(contentUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Each status change stamps lastModifiedTime, which hasUnsavedChanges compares with
     * lastSavedTime. The change is then re-broadcast as STATUS_CHANGE.
     */
    private AudioCacheListener cacheStatusListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String uri, CacheState status) {
            // NOTE: mark the cache as changed
            lastModifiedTime = System.currentTimeMillis();
            broadcastStatusChange(uri, status);

            // NOTE: may be null
            if (externalListener != null) {
                externalListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Must stay below cacheDeleteListener, because field initializers run in order and the
     * listener would still be null above it. The status listener is attached later, in onCreate.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);
    LocalBroadcastManager broadcastManager;

    private AudioCacheListener externalListener;

    // NOTE: the current cache file
    private String currentFileName = "";
    // NOTE: the cache to load after saving current one
    private String pendingFileName = "";
    // NOTE: detect changes in cache
    private long lastModifiedTime;
    /**
     * Set only when the saver reports SAVED for savingFileName. Both times start at 0, so a new
     * service has no unsaved changes until the first status change.
     */
    private long lastSavedTime;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Name of the file whose save is under way, or empty when none is. It is set in startSaver and
     * cleared by the saver receiver, onCreate and onDestroy.
     */
    private String savingFileName;
    /**
     * Name of the file with a plain load in progress, or empty. Preloads do not set it, so they
     * can run alongside a plain load.
     */
    private String loadingFileName;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * URIs whose download was queued here or reported as started by the downloader, and which have
     * not yet ended. The field is null instead of an empty set.
     */
    private Set<String> pendingDownloads;
    /**
     * Raised once per download queued by download() and lowered by outcome broadcasts for pending
     * URIs. Zero means the service may leave the foreground.
     */
    private int activeDownloads;

    /**
     * Built once and reused, on the audio_cache channel that onCreate creates on API 26 and later.
     * Callers change only the content text and progress before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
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

    /**
     * Example: modified at 1000 and saved at 1200 gives false; a status change at 1300 makes it
     * true again.
     */
    private boolean hasUnsavedChanges() {
        return (lastModifiedTime > lastSavedTime);
    }

    /**
     * Saves the current map to currentFileName. startSaver skips the save when that name is empty
     * or a save of the same file is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * Stores a per-file flag under the key notfound_ plus the file name, in the preferences file
     * named after this class. preload() reads the same key. The method is static so receivers can
     * pass the service as context.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    private void startSaver(String fileName, AudioCacheMap cache) {
        // NOTE: skip if the file name or cache map is missing, or the file is already being saved
        if (fileName != null && fileName.length() > 0 &&
                cache != null && !fileName.equals(savingFileName)) {

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map must be registered before the saver starts, because the intent carries only
            // the file name.
            registerCache(fileName, cache);
            saverIntent.putExtra("com.dev.app.diana.hadda.extra.FILENAME", fileName);

            // Setting the name before starting drops repeat saves of the same file until the saver
            // reports back. A save of a different file is not blocked.
            savingFileName = fileName;
            ContextCompat.startForegroundService(AudioCacheService.this, saverIntent);
        }
    }

    /**
     * When nothing is registered for the name, a fresh empty map becomes current at once and a
     * load fills it in the background. Otherwise the registered map is adopted and wired to this
     * service's listeners. The update flag matters only in the second case.
     */
    private void switchCache(String fileName, boolean update) {
        AudioCacheMap preloadCache = findCache(fileName);
        if (preloadCache == null) {
            cache = new AudioCacheMap(cacheDeleteListener);
            cache.statusListener = cacheStatusListener;

            // Registered before loading, so the loader's result can be matched to this file's map.
            registerCache(fileName, cache);
            startLoader(fileName);
        }
        else {
            preloadCache.deleteListener = cacheDeleteListener;
            preloadCache.statusListener = cacheStatusListener;
            if (update && (cache != null) && (preloadCache != cache)) {
                preloadCache.copyFrom(cache);
            }
            cache = preloadCache;
        }
        // The loader answers later by broadcast, so setting the name after startLoader still lets
        // the LOADED check against currentFileName succeed.
        currentFileName = fileName;
    }

    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Ignores null or empty names and a second request for the file already loading. A load that
     * covers the deferred pendingFileName clears it.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
            // NOTE: create intent and add extras
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.dev.app.diana.hadda.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(loadIntent);
            if (fileName.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * Tells downloads this service counted apart from ones it only tracks. It returns false for a
     * null URI or while the set is null.
     */
    final boolean isPending(String contentUri) {
        return (pendingDownloads != null) &&
                (contentUri != null) &&
                pendingDownloads.contains(contentUri);
    }

    /**
     * Creates a new set after it was dropped to null on emptying. Adding the same URI twice keeps
     * one entry.
     */
    private void trackPending(String contentUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(contentUri);
    }

    //
    // region Broadcasters
    //
    void broadcastStatusChange(String contentUri, CacheState state) {
        // Outgoing broadcasts go through LocalBroadcastManager, so only receivers in this process
        // get them. They carry CATEGORY_DEFAULT, like the filters this service registers for
        // itself.
        Intent intent = new Intent();
        intent.setAction("com.dev.app.diana.hadda.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum constant name, so listeners must turn it back with
        // CacheState.valueOf.
        intent.putExtra("com.dev.app.diana.hadda.extra.STATUS", state.name());
        intent.putExtra("com.dev.app.diana.hadda.extra.FILE", contentUri);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.diana.hadda.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.diana.hadda.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.diana.hadda.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.diana.hadda.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.diana.hadda.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.diana.hadda.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends the ERROR action with an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {
        broadcastError("");
    }

    /**
     * The parameter goes into the FILE extra.
     */
    void broadcastError(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.diana.hadda.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.diana.hadda.extra.FILE", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError. Listeners tell the two apart by the
     * ERROR_MESSAGE extra.
     */
    final void broadcastErrorMessage(String contentUri, String message) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.diana.hadda.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dev.app.diana.hadda.extra.FILE", contentUri);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Uses the same FROM_URI and TO_PATH keys as the download broadcasts, so one receiver can read
     * all of them alike.
     */
    final void broadcastDeleted(String contentUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.diana.hadda.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", contentUri);
        intent.putExtra("com.dev.app.diana.hadda.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String contentUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.diana.hadda.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", contentUri);
        intent.putExtra("com.dev.app.diana.hadda.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String contentUri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.dev.app.diana.hadda.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", contentUri);
        intent.putExtra("com.dev.app.diana.hadda.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    //
    // endregion
    //
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance, through which clients call
        // the AudioCacheApi methods.
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the notification channel, the current map's listeners and the four local receivers.
     * Registration is guarded by null checks that onDestroy resets.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Hands NetworkState the application context rather than the service, so the reference
        // outlives this instance.
        NetworkState.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // NOTE: Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The id must match the audio_cache id used by getNotificationBuilder. Low importance
            // keeps the progress updates silent.
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // NOTE: do not overwrite an existing map
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheDeleteListener);
        }
        // Set here because the field initializer wires only the delete listener.
        cache.statusListener = cacheStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.diana.hadda.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dev.app.diana.hadda.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dev.app.diana.hadda.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dev.app.diana.hadda.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.diana.hadda.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.diana.hadda.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dev.app.diana.hadda.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.diana.hadda.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save running. The field is otherwise null until here.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.diana.hadda.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dev.app.diana.hadda.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dev.app.diana.hadda.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.diana.hadda.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, intentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dev.app.diana.hadda.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dev.app.diana.hadda.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.diana.hadda.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Unregisters all receivers, saves if needed and detaches listeners from the map. After this,
     * the API methods return neutral results.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null below, since startSaver skips a null map. The saver
        // then works from the registry entry that startSaver adds.
        saveIfChanged();

        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }

        // The delete callback in deleteCached checks this null to ignore results that arrive after
        // destruction.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches start actions. Returning START_NOT_STICKY means the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // download() sends this action only to make the service started as well as bound.
        if (action.equals("com.dev.app.diana.hadda.AudioCache.action.START")) {
            // NOTE: nothing to do
        }
        else if (action.equals("com.dev.app.diana.hadda.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If that is also empty,
            // startSaver ignores the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // Without ONLY_IF_CHANGED, the save runs even when nothing changed since the last one.
            boolean saveIfChanged = intent.getBooleanExtra("com.dev.app.diana.hadda.extra.ONLY_IF_CHANGED", false);
            if (!saveIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.dev.app.diana.hadda.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        }
        else if (action.equals("com.dev.app.diana.hadda.AudioCache.action.SET_ITEM")) {
            // NOTE: nothing to do
        }
        else if (action.equals("com.dev.app.diana.hadda.AudioCache.action.DOWNLOAD")) {
            String contentUri = intent.getStringExtra("com.dev.app.diana.hadda.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.dev.app.diana.hadda.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT");
            download(contentUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.dev.app.diana.hadda.AudioCache.action.DELETE")) {
            String contentUri = intent.getStringExtra("com.dev.app.diana.hadda.extra.FROM_URI");
            deleteCached(contentUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind again, when a client
        // binds later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Switching away from a named file first registers and saves the old map, then switches
     * without merging, so the new file's map keeps only its own items. When no file was current,
     * the unnamed in-memory map is merged into the new file's map.
     */
    @Override
    public void setCurrentFile(String fileName) {
        if ((fileName.length() > 0)) {
            if (cache != null) {
                if (!fileName.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        registerCache(currentFileName, cache);
                        saveCache(currentFileName);
                        switchCache(fileName, false);
                    }
                    else {
                        switchCache(fileName, true);
                    }
                }
                return;
            }
            // Reached only after onDestroy has cleared the map. switchCache then creates or adopts
            // a map again.
            switchCache(fileName, false);
        }
    }

    /**
     * Skips files flagged by markNotFound and the current file. The loader's result comes back to
     * the merge branch of AudioCacheLoaderReceiver.
     */
    @Override
    public void preload(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(AudioCacheService.class.getSimpleName(), Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean("notfound_" + fileName, false);
                }
            }
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.dev.app.diana.hadda.extra.FILENAME", fileName);
                loadIntent.putExtra("com.dev.app.diana.hadda.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Each query delegates to the current map. After onDestroy it returns false, the empty string
     * or CacheItem.empty().
     */
    @Override
    public boolean isTracked(String contentUri) {
        if (cache != null) {
            return cache.isTracked(contentUri);
        }
        return false;
    }

    @Override
    public String getCachePath(String contentUri) {
        if (cache != null) {
            return cache.getCachePath(contentUri);
        }
        return "";
    }

    @Override
    public boolean isCached(String contentUri) {
        if (cache != null) {
            return cache.isCached(contentUri);
        }
        return false;
    }

    @Override
    public CacheItem getItem(String contentUri) {
        if (cache != null) {
            return cache.getItem(contentUri);
        }
        return CacheItem.empty();
    }

    @Override
    public boolean requestDownload(String contentUri) {
        return download(contentUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, already on disk, or newly queued. It returns
     * false when offline, for an empty URI, or after onDestroy.
     */
    @Override
    public boolean download(String contentUri, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
        // A pending URI returns at once, without queuing a second download or raising the count.
        if (isPending(contentUri)) {
            return true;
        }

        if (cache != null && contentUri != null && contentUri.length() > 0) {
            // NOTE: skip if file already exists, unless overwriting
            if (!overwrite && cache.isCached(contentUri)) {
                String toPath = cache.getCachePath(contentUri);
                // The cached flag alone is not enough; the file must still exist, otherwise the
                // download goes ahead as if uncached.
                if (new File(toPath).exists()) {
                    // NOTE: signal reception of file having been already downloaded
                    cache.setState(contentUri, CacheState.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.dev.app.diana.hadda.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", contentUri);
                    intent.putExtra("com.dev.app.diana.hadda.extra.TO_PATH", toPath);

                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When offline nothing is queued, the state stays as it was, and false is returned.
            if (NetworkState.isConnected()) {
                cache.setState(contentUri, CacheState.QUEUED);

                // NOTE: temp path for the downloader service
                File file = new File(cache.getDirectory());
                file.mkdirs();
                String tempPath = cache.createTempPath(contentUri);
                cache.setTempPath(contentUri, tempPath);
                // NOTE: queue download
                Intent downloadIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloadIntent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", contentUri);
                downloadIntent.putExtra("com.dev.app.diana.hadda.extra.TO_PATH", cache.getCachePath(contentUri));
                downloadIntent.putExtra("com.dev.app.diana.hadda.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY", autoplay);
                // This stamp lets the receivers recognise the download as this map's even if the
                // map no longer tracks it. After a file switch, it routes the result to
                // AudioCacheUpdater.
                downloadIntent.putExtra("com.dev.app.diana.hadda.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloadIntent.putExtra("com.dev.app.diana.hadda.extra.TIMESTAMP", System.currentTimeMillis());
                // NOTE: what to do when download completes
                if (autoplayIntent != null) {
                    downloadIntent.putExtra("com.dev.app.diana.hadda.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // NOTE: forced off
                downloadIntent.putExtra("com.dev.app.diana.hadda.extra.OVERWRITE", false);

                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.dev.app.diana.hadda.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // The count is raised and the service goes foreground only for a queued download,
                // whose outcome broadcast lowers the count again. Started as well as bound, the
                // service outlives the screens that unbind before the download ends.
                activeDownloads++;
                startService(new Intent("com.dev.app.diana.hadda.AudioCache.action.START", null, this, AudioCacheService.class));
                // NOTE: notify the service having become active
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // NOTE: start foreground even if the download has not started yet
                startForeground(R.id.audio_download_notification, notification);
                startService(downloadIntent);
                // Marks the download as counted, so its outcome broadcast lowers activeDownloads
                // and a repeat request returns early.
                trackPending(contentUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Only asks the downloader to cancel. State and count change when its CANCELLED broadcast
     * arrives.
     */
    @Override
    public void cancelDownload(String contentUri) {
        if (cache != null && contentUri != null && contentUri.length() > 0) {
            CacheState state = cache.getState(contentUri);
            // Items in any other state, such as READY or ERROR, have nothing to cancel and are
            // left alone.
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.dev.app.diana.hadda.FileDownloader.action.CANCEL", null, getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("com.dev.app.diana.hadda.extra.FROM_URI", contentUri);
                intent.putExtra("com.dev.app.diana.hadda.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.dev.app.diana.hadda.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Each setter writes straight to the current map and does nothing after onDestroy.
     */
    @Override
    public void setItemStatus(String contentUri, CacheState state) {
        if (cache != null) {
            cache.setState(contentUri, state);
        }
    }

    @Override
    public void setItemCached(String contentUri, boolean cached) {
        if (cache != null) {
            cache.setCached(contentUri, cached);
        }
    }

    @Override
    public void setItemProgress(String contentUri, int progress) {
        if (cache != null) {
            cache.setProgress(contentUri, progress);
        }
    }

    /**
     * Returns false when offline, when the URI is not marked cached, or after onDestroy. True
     * means deletion was started or the state reset, not that the file is already gone.
     */
    @Override
    public boolean deleteCached(final String contentUri) {
        if (cache != null && contentUri != null && contentUri.length() > 0) {
            if (NetworkState.isConnected()) {
                if (cache.isCached(contentUri)) {
                    // NOTE: delete file and reset state if deleted
                    final String path = cache.getCachePath(contentUri);
                    if (path != null && path.length() > 0) {
                        File file = new File(path);
                        if (file.exists()) {
                            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                @Override
                                public void onDeleteFinished(boolean success) {
                                    if (cache == null) {
                                        // The service was destroyed meanwhile.
                                        return;
                                    }
                                    if (success) {
                                        // After a successful delete, the item is uncached and
                                        // READY, so a later download() fetches it again.
                                        cache.setCached(contentUri, false);
                                        cache.setState(contentUri, CacheState.READY);
                                        broadcastDeleted(contentUri, path);
                                    }
                                    else {
                                        broadcastErrorMessage(contentUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            });
                            task.execute(path);
                        }
                        else {
                            // NOTE: reset state
                            cache.setCached(contentUri, false);
                            cache.setState(contentUri, CacheState.READY);
                        }
                    }
                    return true;
                }
            }
        }
        return false;
    }
}
