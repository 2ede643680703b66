/*
 * IntentService worker that loads one cache file per request on its background thread. The file
 * named by FILENAME is parsed with AudioCacheMap.read, the map is handed to
 * AudioCacheService.registerCache, and one local broadcast reports the outcome. Requests are
 * handled one at a time in arrival order, as IntentService does.
 */
package com.dev.app.diana.hadda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files into an AudioCacheMap, registers the map with
 * AudioCacheService under the file name and answers LOADED. A missing file answers
 * FILE_NOT_FOUND, a damaged one ERROR. Every answer carries FILENAME and MERGE_AND_DELETE as
 * they were asked.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.dev.app.diana.hadda.extra.FILENAME");
        String action;
        // try-with-resources closes the stream on every outcome, including the two error ones.
        try (InputStream in = new BufferedInputStream(openFileInput(fileName))) {
            AudioCacheMap map = AudioCacheMap.read(in);
            // NOTE: registered before LOADED is sent, because AudioCacheService looks it up then
            AudioCacheService.registerCache(fileName, map);
            action = "com.dev.app.diana.hadda.AudioCacheLoader.broadcast.LOADED";
        }
        catch (FileNotFoundException ex) {
            action = "com.dev.app.diana.hadda.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException | IllegalArgumentException ex) {
            // NOTE: a truncated file, or a state name no longer known
            action = "com.dev.app.diana.hadda.AudioCacheLoader.broadcast.ERROR";
        }

        Intent result = new Intent(action);
        // An intent's categories must all appear in a matching filter, so receivers' filters must
        // list CATEGORY_DEFAULT too.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.dev.app.diana.hadda.extra.FILENAME", fileName);
        // The flag defaults to false when the request lacked it and is only echoed back; nothing
        // here merges or deletes.
        result.putExtra("com.dev.app.diana.hadda.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.dev.app.diana.hadda.extra.MERGE_AND_DELETE", false));
        // Each of the three caught outcomes reaches this single send, so a request gets one
        // answer.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
