/*
 * Marks one finished download as cached and DOWNLOADED in a named cache file, on the IntentService
 * worker thread, and reports the outcome by local broadcast. onStartCommand first puts the service
 * in the foreground, then the base class queues the intent for onHandleIntent. That method prefers
 * the map AudioCacheService has registered for the file name and reads the file only when none is
 * registered. The whole map is rewritten each time, so the file always holds every record and not
 * only the changed one.
 */
package com.dev.app.diana.hadda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.dev.app.diana.hadda.CacheItem.CacheState;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download (KEY, the URL) as cached and DOWNLOADED in a cache file other than
 * the current one (AUDIO_CACHE_FILENAME). The map registered under that name is updated if there
 * is one, else the file is read (a missing file starts an empty map); then the map is written to
 * the file. The answer, SAVED or ERROR, carries every extra of the request, so AudioCacheService
 * finds KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT in it.
 */
public class AudioCacheUpdater extends IntentService {

    // NOTE: apart from the ids of the other cache services' notifications
    private static final int NOTIFICATION_ID = 4716002;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NOTE: every start through startForegroundService must be answered by startForeground
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        // The base class queues the intent for the worker thread and stops the service once its
        // queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.dev.app.diana.hadda.extra.KEY");
        String action;
        try {
            // When a map is registered under this name, the change is made to that map rather than
            // to a fresh read of the file.
            AudioCacheMap map = AudioCacheService.findCache(fileName);
            if (map == null) {
                try (InputStream in = new BufferedInputStream(openFileInput(fileName))) {
                    map = AudioCacheMap.read(in);
                }
                catch (FileNotFoundException ex) {
                    // A file that was never written starts an empty map, so the first saved track
                    // creates the file.
                    map = new AudioCacheMap(null);
                }
            }
            map.setCached(key, true);
            map.setState(key, CacheState.DOWNLOADED);
            // MODE_PRIVATE truncates the file, so the full map replaces the old contents.
            try (OutputStream out = new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE))) {
                map.write(out);
            }
            action = "com.dev.app.diana.hadda.AudioCacheUpdater.broadcast.SAVED";
        }
        catch (IOException | IllegalArgumentException ex) {
            // A read or write failure, or an IllegalArgumentException from the map, becomes ERROR;
            // the same extras still go back, so the requester can match the answer.
            action = "com.dev.app.diana.hadda.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
