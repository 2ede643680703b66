/*
 * Artwork task callback: loaded metadata goes to Audio471662.showTrackInfo with the item, while an
 * error only stores its HTML, and only for response codes -3 or -1.
 */
package com.dev.app.diana.hadda;

final class TrackMetadataCallback implements ArtworkTask.Callback {
    final Audio471662 audio;
    final AudioItem item;

    TrackMetadataCallback(Audio471662 activity, AudioItem item) {
        this.audio = activity;
        this.item = item;
    }

    @Override
    public void onMetadataLoaded(TrackMetadata data) {
        Audio471662.showTrackInfo(this.audio, this.item, data);
    }

    @Override
    public void onError(String html, int responseCode) {
        if (responseCode == -3 || responseCode == -1) {
            this.audio.lastBadHtml = html;
        }
    }
}
