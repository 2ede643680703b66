/*
 * Holds the state and dialogs a screen uses to show track details. A lookup sets pendingTask and
 * shows dialog 3. A result sets the trackInfo fields, clears the task, removes dialog 3, sets
 * showingTrackInfo and calls showDialog(2), as showStreamStatus does. onCreateDialog inflates the
 * info layout and keeps its root, then onPrepareDialog calls fillTrackInfo to copy the fields into
 * it. The remaining overrides give the base activity fixed answers, false or null apart from the
 * analytics title and type.
 */
package com.dev.app.diana.hadda;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A section screen as far as its track-info callbacks reach it: dialog 3 shows while a track's
 * details are looked up, dialog 2 shows them from the trackInfo fields. The screen has no layout of
 * its own. Sections Audio471651, Audio471653, Audio471660 and Audio471662 are such screens.
 */
public abstract class TrackInfoScreen extends AndromoActivity {
    /**
     * The running track-info lookup, cancelled with dialog 3 and cleared when its result arrives.
     */
    MetadataTask pendingTask;
    /**
     * True while dialog 2 shows; dialog 2 is filled only then.
     */
    boolean showingTrackInfo;
    /**
     * Read by fillTrackInfo each time dialog 2 is prepared; null or empty hides a field.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset restored when dialog 2 is filled; showStreamStatus resets it to 0, so a new
     * track starts at the top.
     */
    int trackInfoScrollY;
    /**
     * Root of dialog 2's layout, set in onCreateDialog; it stays null until then, which
     * fillTrackInfo checks.
     */
    private View trackInfoView;

    /**
     * Shows a live stream's status in dialog 2: the title followed by the song on the stream, and
     * five lines of status, listeners, peak, maximum and bitrate. TrackMetadata.empty() shows the
     * title alone.
     */
    void showStreamStatus(AudioItem item, TrackMetadata metadata) {
        // The lookup is over, so the task is forgotten. Dialog 3 is removed, not just dismissed,
        // so a later showDialog(3) builds it fresh.
        pendingTask = null;
        removeDialog(3);
        // This is a reference comparison, so only the object that empty() returns counts as no
        // data.
        if (metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Two separators put a blank line between the track title and the song description.
            trackInfoTitle = metadata.getDescription().length() > 0 ? item.title + lineSeparator + lineSeparator + metadata.getDescription() : item.title;
            // status 0 reads as offline; any other value reads as online.
            trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSeparator
                    + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSeparator
                    + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Stream status has no tags, so artist, album and year are cleared and their rows hidden.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0;
        // Set before showDialog, because the prepare step fills the dialog only while this is
        // true.
        showingTrackInfo = true;
        showDialog(2);
    }

    /**
     * Fills dialog 2 from the trackInfo fields. An empty field hides its heading, line and text, so
     * a reused dialog never shows an earlier track's values.
     */
    void fillTrackInfo() {
        if (showingTrackInfo && trackInfoView != null) {
            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            // A null or empty title falls back to the no-title string, so the title line always
            // has text.
            title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showField(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            // Copied into a final local for the Runnable, since the field may change before the
            // Runnable runs.
            final int scrollY = trackInfoScrollY;
            // Posted so the scroll runs after layout, when the content height is known.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, scrollY);
                }
            });
        }
    }

    private void showField(int headingId, int lineId, int textId, String value) {
        // null counts as empty.
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView) trackInfoView.findViewById(textId);
        text.setText(value);
        text.setVisibility(visibility);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // Inflated with no parent because the dialog supplies the container; the root is
                // kept for fillTrackInfo.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, null)
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dropped once closed, so that the next showDialog builds it again
                                // and runs onPrepareDialog: the Robolectric host prepares a dialog
                                // only when it builds it.
                                showingTrackInfo = false;
                                removeDialog(2);
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling dialog 3 stops the lookup and drops the dialog, so its next
                        // showDialog builds a fresh one.
                        if (pendingTask != null) {
                            // The null check skips all of this when the result already arrived and
                            // cleared the task.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Other dialog ids pass through to the base class unchanged; only dialog 2 is filled.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            fillTrackInfo();
        }
    }

    /**
     * The screen shows only its dialogs, so it sets no layout.
     */
    @Override
    protected void setContentView() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics gets the activity's current title.
        return getTitle().toString();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return null;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return false;
    }
}
