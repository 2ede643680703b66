/*
 * Runs a tag lookup for one bundled track: doInBackground reads the asset's bytes and parses them
 * with TrackInfo.fromBytes, and onPostExecute passes the result, null included, to the callback.
 */
package com.dev.app.diana.hadda;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the APK's assets from the MP3's own bytes. The screen
 * opens the asset (the playlist's folder, then the file) and hands over its descriptor, which
 * this task closes. A file that cannot be read gives null.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    AssetMetadataTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        try {
            // The descriptor's stream covers this asset only and closes the descriptor with it.
            return TrackInfo.fromBytes(readBytes(files[0].createInputStream()));
        } catch (IOException e) {
            // A read failure is logged and becomes a null result, which the callback must accept.
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        callback.onTrackInfo(trackInfo);
    }
}
