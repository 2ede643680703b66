/*
 * IntentService that saves one registered cache map per request. onStartCommand first puts the
 * service in the foreground. Each queued intent is then handled on the worker thread, which looks
 * up the map, writes it with AudioCacheMap.write and sends one local broadcast naming the file.
 */
package com.dev.app.diana.hadda;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under FILENAME to the app's file of that name and
 * answers SAVED, or ERROR when there is no such map or the file cannot be written. It is started
 * as a foreground service, so it shows a notification while it works.
 */
public class AudioCacheSaver extends IntentService {

    // NOTE: apart from the ids of the other cache services' notifications
    private static final int NOTIFICATION_ID = 4716001;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NOTE: every start through startForegroundService must be answered by startForeground
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.app_name))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build());
        // Passing on to IntentService queues the intent for onHandleIntent. The service stops
        // itself after its last queued intent, which also ends the foreground state.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");
        // With nothing registered under fileName the map is null, and the answer stays ERROR.
        AudioCacheMap map = AudioCacheService.findCache(fileName);
        // ERROR is the default and is replaced only after write succeeds, so any failure below
        // keeps it.
        String action = "com.dev.app.diana.hadda.AudioCacheSaver.broadcast.ERROR";
        if (map != null) {
            // MODE_PRIVATE truncates the existing file, so a write that fails midway can leave a
            // partial file. AudioCacheLoader then hits end of input and answers ERROR.
            try (OutputStream out = new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE))) {
                // Runs on the worker thread while the main thread may still change the map; write
                // copies the entries before writing.
                map.write(out);
                action = "com.dev.app.diana.hadda.AudioCacheSaver.broadcast.SAVED";
            }
            catch (IOException ex) {
                // NOTE: answered as ERROR
            }
        }

        Intent result = new Intent(action);
        // Receivers' filters need CATEGORY_DEFAULT to match, as with AudioCacheLoader's answers.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed; unlike AudioCacheLoader, no MERGE_AND_DELETE flag is sent.
        result.putExtra("com.dev.app.diana.hadda.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
