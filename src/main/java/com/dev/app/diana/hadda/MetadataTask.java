/*
 * Base for the background lookups. It fixes AsyncTask's progress type to Void and gives subclasses
 * readBytes, which drains an InputStream into a byte array. A live-stream lookup reports back
 * through the Listener interface.
 */
package com.dev.app.diana.hadda;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A track-info lookup run off the main thread: the status of a live stream ({@link ArtworkTask})
 * or the tags of a bundled or remote MP3 ({@link AssetMetadataTask}, {@link FileMetadataTask}).
 * A screen keeps the running lookup as a MetadataTask while its progress dialog (dialog 3) shows,
 * and cancels it when that dialog is cancelled or the screen goes away. Results reach the screen
 * on the main thread; a cancelled lookup reports nothing.
 */
abstract class MetadataTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Receives the status of a live stream. After a failed lookup it receives
     * {@link TrackMetadata#empty()}, so the screen shows the track's own title alone.
     */
    interface Listener {
        void onMetadataLoaded(TrackMetadata metadata);
    }

    /**
     * Reads the stream to its end and closes it.
     */
    static byte[] readBytes(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // read returns up to 8192 bytes per call and -1 only at the end; for example, a
            // 20,000-byte body may arrive as 8192, 8192 and 3616 bytes.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            // Closing in finally releases the stream even when a read throws; the IOException
            // still reaches the caller.
            in.close();
        }
    }
}
