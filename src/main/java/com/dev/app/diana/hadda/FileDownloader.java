/*
 * Queues download and cancel requests on one IntentService worker and streams each HTTP response
 * into a temporary file. A cancel skips the queue: onStartCommand records it in a static map at
 * once, and the worker checks that map before starting and after every read, comparing timestamps.
 * A download is skipped when it is cancelled, or when the target exists without OVERWRITE;
 * otherwise the status and MIME type are checked, the body is copied with throttled progress
 * broadcasts, and the temp file is renamed into place.
 */
package com.dev.app.diana.hadda;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one download at a time. The bytes go to TO_PATH plus
 * ".part" (the temp path AudioCacheMap.createTempPath gives) and the file is renamed to TO_PATH
 * once complete, so TO_PATH only ever holds a whole file. Each step is broadcast as DOWNLOADING,
 * PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR (ERROR_MESSAGE);
 * every broadcast carries all the extras of the request (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
 * AUTOPLAY, AUTOPLAY_INTENT), which is how AudioCacheService matches and finishes it.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.dev.app.diana.hadda.FileDownloader.action.CANCEL";

    // NOTE: PROGRESS is broadcast at most this often
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * The TIMESTAMP of the latest CANCEL per URL. A download is cancelled by a CANCEL of its URL
     * stamped at or after its own request, whether it is running or still queued; later requests
     * of the same URL are not.
     */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // NOTE: recorded at once, while the worker may be busy with the download to cancel
        if (ACTION_CANCEL.equals(intent.getAction())) {
            recordCancel(intent);
        }
        // The base class then queues the intent as well, so a CANCEL reaches the worker a second
        // time.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (ACTION_CANCEL.equals(intent.getAction())) {
            recordCancel(intent);
        }
        else {
            download(intent);
        }
    }

    private static void recordCancel(Intent intent) {
        // A missing TIMESTAMP counts as now, which cancels every request of that URL made up to
        // this moment.
        cancelTimes.put(intent.getStringExtra("com.dev.app.diana.hadda.extra.FROM_URI"),
                intent.getLongExtra("com.dev.app.diana.hadda.extra.TIMESTAMP", System.currentTimeMillis()));
    }

    private static boolean isCancelled(String fromUri, long requestTime) {
        Long cancelTime = cancelTimes.get(fromUri);
        // Example: a request stamped 1000 is cancelled by a CANCEL stamped 1000 or 1500 but not by
        // one stamped 900, and a new request stamped 2000 runs again.
        return cancelTime != null && cancelTime >= requestTime;
    }

    private void download(Intent request) {
        String fromUri = request.getStringExtra("com.dev.app.diana.hadda.extra.FROM_URI");
        String toPath = request.getStringExtra("com.dev.app.diana.hadda.extra.TO_PATH");
        // Without TIMESTAMP the request counts as made when the worker reaches it, so any earlier
        // cancel of this URL no longer applies.
        long requestTime = request.getLongExtra("com.dev.app.diana.hadda.extra.TIMESTAMP", System.currentTimeMillis());
        File target = new File(toPath);
        File partial = new File(toPath + ".part");

        // Checked before any network work, so a request cancelled while still queued gets
        // CANCELLED without opening a connection.
        if (isCancelled(fromUri, requestTime)) {
            broadcast("com.dev.app.diana.hadda.FileDownloader.broadcast.CANCELLED", request);
            return;
        }
        // NOTE: without OVERWRITE a file already at TO_PATH counts as downloaded
        if (!request.getBooleanExtra("com.dev.app.diana.hadda.extra.OVERWRITE", false) && target.exists()) {
            broadcast("com.dev.app.diana.hadda.FileDownloader.broadcast.DOWNLOADED", request);
            return;
        }
        broadcast("com.dev.app.diana.hadda.FileDownloader.broadcast.DOWNLOADING", request);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            // A 15 s limit for connecting and for each read, so a stalled server ends in an
            // IOException and an ERROR broadcast.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", request.getStringExtra("com.dev.app.diana.hadda.extra.ACCEPT_HEADER"));
            int code = connection.getResponseCode();
            // Only 200 is accepted; any other final status, such as 404 or 206, ends in an ERROR
            // that names the code and the URL.
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(request, "HTTP " + code + ": " + fromUri);
                return;
            }
            // NOTE: e.g. an HTML error page served in place of the audio file
            String mimeType = connection.getContentType();
            if (mimeType != null) {
                // Parameters are cut off, so "text/html; charset=utf-8" is compared as
                // "text/html".
                mimeType = mimeType.split(";")[0].trim();
                if (request.getStringArrayListExtra("com.dev.app.diana.hadda.extra.UNACCEPTABLE_MIME_TYPES").contains(mimeType)) {
                    broadcastError(request, mimeType + ": " + fromUri);
                    return;
                }
            }

            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 makes the first chunk always send a PROGRESS.
            long lastProgressTime = 0;
            boolean cancelled = false;
            // The .part file sits next to TO_PATH, so creating its folder also creates the
            // target's folder, and the final rename stays within one directory.
            partial.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partial)) {
                byte[] buffer = new byte[16384];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Checked after each read, so a cancel stops the copy within one chunk of up
                    // to 16 KB.
                    if (isCancelled(fromUri, requestTime)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // Example: chunks arriving 0, 200 and 600 ms after the first send PROGRESS
                    // only at 0 and at 600 ms.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgressTime = now;
                        Intent progress = result("com.dev.app.diana.hadda.FileDownloader.broadcast.PROGRESS", request);
                        progress.putExtra("com.dev.app.diana.hadda.extra.PROGRESS_BYTES", done);
                        // NOTE: left out when the server does not tell the length
                        if (total > 0) {
                            progress.putExtra("com.dev.app.diana.hadda.extra.TOTAL_BYTES", total);
                        }
                        LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                    }
                }
            }

            if (cancelled) {
                // The partial bytes are removed, and TO_PATH is left as it was.
                partial.delete();
                broadcast("com.dev.app.diana.hadda.FileDownloader.broadcast.CANCELLED", request);
                return;
            }
            // With OVERWRITE an old file may be here; it is removed before the rename, so TO_PATH
            // does not exist between the two steps.
            target.delete();
            if (!partial.renameTo(target)) {
                partial.delete();
                broadcastError(request, "Unable to write " + toPath);
                return;
            }
            broadcast("com.dev.app.diana.hadda.FileDownloader.broadcast.DOWNLOADED", request);
        }
        catch (IOException ex) {
            // Any network or file error drops the partial bytes; ERROR_MESSAGE carries the
            // exception's text.
            partial.delete();
            broadcastError(request, ex.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied onto the broadcast; the result's own extras are added
        // after this.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(result(action, request));
    }

    private void broadcastError(Intent request, String message) {
        Intent error = result("com.dev.app.diana.hadda.FileDownloader.broadcast.ERROR", request);
        error.putExtra("com.dev.app.diana.hadda.extra.ERROR_MESSAGE", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(error);
    }
}
