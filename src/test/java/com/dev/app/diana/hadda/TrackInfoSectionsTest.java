/*
 * Checks four track-info screens the same way: each screen is built, then its metadata, error,
 * tag, fallback and failure callbacks are invoked directly with fixed values. After each call, the
 * shown dialog or toast is compared with what those values should produce. The assert helpers read
 * views of the latest dialog, and closeDialog2 dismisses it between results so each check sees the
 * dialog built for the newest result. The error callback is checked only through the field its
 * screen stores, and the failure callback through the latest toast.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Sections Audio471651, 53, 60 and 62: each screen starts, and each of its track-info callbacks
 * shows its result in dialog 2 (the failure one its toast).
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoSectionsTest {

    /**
     * A live item: its title and description, not tag values, fill the dialog's title and
     * description lines.
     */
    private static final AudioItem ITEM = new AudioItem("http://localhost:18765/live", "Radio", "Talk all day", PlayerType.LIVE);
    /**
     * Each status line gets a distinct number: 12 current listeners with 20 unique, 30 peak, 100
     * maximum and 128 kbps, and Night Song joins the title.
     */
    private static final TrackMetadata STATUS = new TrackMetadata(12, 1, 30, 100, 20, 128, "Night Song");
    /**
     * Its own title is never shown; the dialog keeps the item's title, Radio, as assertTags
     * checks.
     */
    private static final TrackInfo TAGS = new TrackInfo("Tagged", "The Artist", "The Album", "1999");

    @Test
    public void audio471651ShowsEachResultInDialog2() {
        Audio471651 activity = Robolectric.buildActivity(Audio471651.class).setup().get();
        new Audio471651_TrackMetadataCallback(activity, ITEM).onMetadataLoaded(STATUS);
        assertLiveStatus();
        closeDialog2();
        // The error stores the failing URI on the screen; no dialog is checked or closed after it,
        // and the tag result follows straight on.
        new Audio471651_TrackMetadataCallback(activity, ITEM).onError(ITEM.uri, -1);
        assertEquals(ITEM.uri, activity.lastBadHtml);
        new Audio471651_TrackInfoLoadedCallback(activity, ITEM).onTrackInfo(TAGS);
        assertTags();
        closeDialog2();
        new Audio471651_TrackInfoFallback(activity, ITEM).run();
        assertTitleOnly();
        closeDialog2();
        // The failure shows only its toast and no dialog, so it comes last and needs no close.
        new Audio471651_TrackInfoFailure(activity).run();
        assertToast();
    }

    @Test
    public void audio471653ShowsEachResultInDialog2() {
        Audio471653 activity = Robolectric.buildActivity(Audio471653.class).setup().get();
        new Audio471653_TrackMetadataCallback(activity, ITEM).onMetadataLoaded(STATUS);
        assertLiveStatus();
        closeDialog2();
        new Audio471653_TrackMetadataCallback(activity, ITEM).onError(ITEM.uri, -1);
        // The same URI lands in this screen's own field.
        assertEquals(ITEM.uri, activity.lastHtml);
        new Audio471653_TrackInfoLoadedCallback(activity, ITEM).onTrackInfo(TAGS);
        assertTags();
        closeDialog2();
        new Audio471653_TrackInfoFallback(activity, ITEM).run();
        assertTitleOnly();
        closeDialog2();
        new Audio471653_TrackInfoFailure(activity).run();
        assertToast();
    }

    @Test
    public void audio471660ShowsEachResultInDialog2() {
        Audio471660 activity = Robolectric.buildActivity(Audio471660.class).setup().get();
        new Audio471660_TrackMetadataCallback(activity, ITEM).onMetadataLoaded(STATUS);
        assertLiveStatus();
        closeDialog2();
        new Audio471660_TrackMetadataCallback(activity, ITEM).onError(ITEM.uri, -1);
        assertEquals(ITEM.uri, activity.lastTrackInfoHtml);
        new Audio471660_TrackInfoLoadedCallback(activity, ITEM).onTrackInfo(TAGS);
        assertTags();
        closeDialog2();
        new Audio471660_TrackInfoFallback(activity, ITEM).run();
        assertTitleOnly();
        closeDialog2();
        new Audio471660_TrackInfoFailure(activity).run();
        assertToast();
    }

    @Test
    public void audio471662ShowsEachResultInDialog2() {
        Audio471662 activity = Robolectric.buildActivity(Audio471662.class).setup().get();
        // This screen takes the unprefixed callback classes, with the same calls in the same
        // order.
        new TrackMetadataCallback(activity, ITEM).onMetadataLoaded(STATUS);
        assertLiveStatus();
        closeDialog2();
        new TrackMetadataCallback(activity, ITEM).onError(ITEM.uri, -1);
        assertEquals(ITEM.uri, activity.lastBadHtml);
        new TrackInfoLoadedCallback(activity, ITEM).onTrackInfo(TAGS);
        assertTags();
        closeDialog2();
        new TrackInfoFallback(activity, ITEM).run();
        assertTitleOnly();
        closeDialog2();
        new TrackInfoFailure(activity).run();
        assertToast();
    }

    /** The title with the song on the stream, and the five status lines; no tags. */
    private static void assertLiveStatus() {
        // Lines are joined with the platform separator, so the expected text matches on any host.
        String nl = System.getProperty("line.separator");
        // The item's title, an empty line, then the song from the status.
        assertEquals("Radio" + nl + nl + "Night Song", text(R.id.title_text));
        assertEquals("Stream is online" + nl + "Listeners: 12 (20 unique)" + nl + "Peak listeners: 30" + nl
                + "Maximum listeners: 100" + nl + "Bitrate: 128 kbps", text(R.id.shoutcast_text));
        // A status result keeps the tag rows hidden.
        assertFalse(shown(R.id.artist_text));
        assertEquals("Talk all day", text(R.id.description_text));
    }

    /** The tags, and no stream status from the earlier result. */
    private static void assertTags() {
        // The title comes from the item, not from the tag's own title.
        assertEquals("Radio", text(R.id.title_text));
        assertEquals("The Artist", text(R.id.artist_text));
        assertEquals("The Album", text(R.id.album_text));
        assertEquals("1999", text(R.id.year_text));
        assertTrue(shown(R.id.year_heading));
        assertFalse(shown(R.id.shoutcast_text));
    }

    /**
     * A fallback shows only the item's title and description, with the artist row and its heading
     * hidden.
     */
    private static void assertTitleOnly() {
        assertEquals("Radio", text(R.id.title_text));
        assertFalse(shown(R.id.artist_text));
        assertFalse(shown(R.id.artist_heading));
        assertEquals("Talk all day", text(R.id.description_text));
    }

    /** The user closes dialog 2 with its OK button before asking for the next track's info. */
    private static void closeDialog2() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the dismissal before the next callback shows the dialog
        // again.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertToast() {
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
    }

    private static String text(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails when the result left no showing dialog, instead of reading views of a closed one.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(int id) {
        // Counts both GONE and INVISIBLE as hidden.
        return ShadowDialog.getLatestDialog().findViewById(id).getVisibility() == View.VISIBLE;
    }
}
