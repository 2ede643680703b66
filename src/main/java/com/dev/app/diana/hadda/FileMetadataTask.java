/*
 * Fetches a remote MP3 on a worker thread, parses its tags with TrackInfo.fromBytes and hands the
 * result, or null, to the callback on the main thread.
 */
package com.dev.app.diana.hadda;

import java.io.IOException;
import java.net.URL;

/**
 * Reads the tags of a remote MP3 from the bytes fetched from its URL. A file that cannot be
 * fetched gives null.
 */
final class FileMetadataTask extends MetadataTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    FileMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        // Only the first URL is read. A malformed URL throws MalformedURLException, which is an
        // IOException, so it also ends in null.
        try {
            // The ID3v1 tag sits in the last 128 bytes, so the whole file is read.
            return TrackInfo.fromBytes(readBytes(new URL(urls[0]).openStream()));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * AsyncTask runs this on the main thread and skips it for a cancelled task, so the callback
     * must accept null but never sees a cancelled lookup.
     */
    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
