/*
 * Handles one request at a time on the IntentService's worker thread. It reads the track, folder
 * and sound-type extras, builds the MediaStore values, opens the track's bytes, writes them to
 * shared storage and sets the new entry as the default sound. An IOException or SecurityException
 * anywhere in that path ends with ERROR instead of RINGTONE_SET. Both are sent through
 * LocalBroadcastManager, so only receivers in this process hear them.
 */
package com.dev.app.diana.hadda;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound. The track is copied into
 * the shared Ringtones, Notifications or Alarms folder under its own file name, with a MediaStore
 * entry carrying the matching is_ringtone, is_notification or is_alarm flag, and the entry is set as
 * the default sound of its type through RingtoneManager. The screen hears RINGTONE_SET or ERROR.
 *
 * The screen has already refused live streams, a missing external storage and ringtones on a
 * device without a phone, and has obtained the settings and storage permissions.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The track, an AudioItem.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.dev.app.diana.hadda.SetRingtoneService.AUDIO_ITEM";

    /**
     * The playlist's folder inside the app's assets, where its bundled tracks are.
     */
    private static final String EXTRA_AUDIO_FOLDER = "com.dev.app.diana.hadda.SetRingtoneService.AUDIO_FOLDER";

    /**
     * 1 ringtone, 2 notification sound, 4 alarm sound: RingtoneManager's TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final String EXTRA_RINGTONE_TYPE = "com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Result actions. The broadcast carries no extras, only the action and the default category.
     */
    private static final String ACTION_RINGTONE_SET = "com.dev.app.diana.hadda.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_ERROR = "com.dev.app.diana.hadda.SetRingtoneService.ERROR";

    /**
     * Every screen makes this its current cache file, so a track saved offline is found in it.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    private static final String TAG = "SetRingtoneService";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // The sound type falls back to TYPE_RINGTONE when the extra is absent.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String action;
        try {
            // The file name is the uri's last path segment, both for a relative asset name and for
            // a full URL: "sounds/bell.mp3" gives "bell.mp3".
            String fileName = Uri.parse(item.uri).getLastPathSegment();
            String directory = directoryFor(type);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The app's tracks are MP3 files.
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // The copy is flagged only as a sound of the chosen type, not as music.
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            // The track is opened first, so a track that cannot be read leaves no entry behind.
            InputStream in = openTrack(item, folder);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage belongs to MediaStore: the entry names the folder and the file, and
                // the track is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // insert creates the row and its file first; openOutputStream then writes the
                // track into that file.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(uri));
            } else {
                // Older systems take the file as written into the shared folder.
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), fileName);
                // mkdirs creates the shared folder if it is missing. If the folder still cannot be
                // made, FileOutputStream throws an IOException, which leads to ERROR.
                target.getParentFile().mkdirs();
                copy(in, new FileOutputStream(target));
                // DATA gives MediaStore the path of the file just written, so the new row points
                // at it.
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }

            // type chooses which default sound is replaced; uri is the entry made above.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            action = ACTION_RINGTONE_SET;
        } catch (IOException | SecurityException e) {
            Log.e(TAG, "Unable to set " + item.uri + " as sound type " + type, e);
            action = ACTION_ERROR;
        }

        Intent result = new Intent(action);
        // A receiver's filter must also list CATEGORY_DEFAULT to match, because an intent matches
        // only filters that hold all of its categories.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A bundled track comes from the assets (folder/uri), a track saved offline from its cache file,
     * any other from its URL.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE_NAME);
        // Tried in this order: a bundled asset, then the offline copy, then the network. That way
        // a remote track saved offline is not downloaded again.
        if (item.isAsset()) {
            // Asset paths are relative to the assets root: folder "tracks" with uri "a.mp3" opens
            // "tracks/a.mp3".
            return getAssets().open(folder + "/" + item.uri);
        }
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getCachePath(item.uri));
        }
        // The network read runs on the worker thread, so it does not block the screen.
        return new URL(item.uri).openStream();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // try-with-resources closes both streams even when a read or write throws, so callers hand
        // ownership of both streams to copy.
        try (InputStream source = in; OutputStream target = out) {
            // read may return fewer bytes than the buffer holds, so only count bytes are written;
            // -1 marks the end of the stream.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = source.read(buffer)) != -1) {
                target.write(buffer, 0, count);
            }
        }
    }

    private static String directoryFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                // Any other type, including the default TYPE_RINGTONE, goes to Ringtones.
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
