/*
 * Covers track info end to end and in its parts. The parts are the main playlist screen's
 * track-info entry for bundled, remote, live and status-less rows, TrackInfo.fromBytes on
 * hand-built ID3v2.3, ID3v2.4 and ID3v1 tags, and ArtworkTask's status-page parsing and error path
 * against a local HttpServer. The byte helpers at the end build the tags: frame makes one frame,
 * id3v2 wraps frames in a header with padding and a short audio start, id3v1 makes the fixed
 * 128-byte trailer, and concat joins parts. The screen test counts AsyncTask starts to prove a
 * remembered failure skips a second lookup.
 */
package com.dev.app.diana.hadda;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Only the screen test sets activity; the parsing tests need no screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private Audio471659 activity;

    @Test
    public void trackInfoShowsTagsOfBundledAndRemoteTracksAndTheStreamStatus() throws Exception {
        AtomicInteger lookups = new AtomicInteger();
        // Each AsyncTask start is counted and still run on the real thread pool, so lookups work
        // as usual while the count shows how many began.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            lookups.incrementAndGet();
            AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
        });
        Host host = new Host();
        activity = Robolectric.buildActivity(Audio471659.class).setup().get();
        host.pump(500);

        // Row 0 is the bundled "Morning Light": dialog 3 while its tags are read, then dialog 2.
        Dialog busy = trackInfo(0);
        // Right after the selection the latest dialog is the progress dialog; the tags arrive only
        // after the pump.
        assertTrue(busy instanceof ProgressDialog && busy.isShowing());
        host.pump(1000);
        assertShown("Morning Light", "Hadda Ensemble", "First Light", "2019");

        trackInfo(2);
        host.pump(1000);
        assertShown("Remote Melody", "Guest Singer", "Online Sessions", "2021");

        // Row 4 is the live stream: the title joins the station name and the stream's song, and
        // status lines take the place of the tag rows.
        trackInfo(4);
        host.pump(1000);
        assertEquals("Hadda Radio\n\nHadda Radio - Live Radio", text(R.id.title_text));
        String status = text(R.id.shoutcast_text);
        // The status text doubles as the failure message, so a mismatch shows what was displayed.
        assertTrue(status, status.contains("Listeners: 12 (9 unique)") && status.contains("Bitrate: 128 kbps"));
        assertEquals(View.GONE, view(R.id.artist_text).getVisibility());

        // "Quiet Radio" has no status page: the title alone, and its URL is not asked again.
        trackInfo(5);
        host.pump(1000);
        assertEquals("Quiet Radio", text(R.id.title_text));
        assertEquals(View.GONE, view(R.id.shoutcast_text).getVisibility());
        assertEquals("http://localhost:18765/radio-quiet/stream.mp3", activity.lastBadHtml);
        // Taken after the first Quiet Radio lookup, so any further task would raise it.
        int before = lookups.get();
        trackInfo(5);
        // No pump: with the URL remembered, the title-only dialog needs no background work, and
        // idling the main looper is enough.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Quiet Radio", text(R.id.title_text));
        assertEquals(before, lookups.get());

        // A bundled file that cannot be opened shows its own title alone in the same dialog.
        new Audio471659_TrackInfoFallback(activity, new AudioItem("evening.mp3", "Evening Song", "", PlayerType.STREAM)).run();
        assertEquals("Evening Song", text(R.id.title_text));
    }

    @Test
    public void id3v2TextFramesOfBothVersionsAndTheirEncodings() {
        // A 200-byte frame first: its size reads differently as synchsafe (2.4) and plain (2.3).
        byte[] v23 = id3v2(3, frame(3, "PRIV", new byte[200]),
                frame(3, "TIT2", bytes(1, "Café\0", StandardCharsets.UTF_16)),
                frame(3, "TPE1", bytes(2, "Ünal", StandardCharsets.UTF_16BE)),
                frame(3, "TALB", bytes(0, "Déjà\0Second", StandardCharsets.ISO_8859_1)),
                frame(3, "TYER", bytes(0, "1999", StandardCharsets.ISO_8859_1)));
        // Encoding 1 is UTF-16 with the byte-order mark Java writes, 2 is UTF-16BE without one,
        // and 0 is ISO-8859-1; the trailing NUL is cut, and only Déjà, the first of two
        // NUL-separated values, is kept.
        assertTags(TrackInfo.fromBytes(v23), "Café", "Ünal", "Déjà", "1999");

        // In 2.4 the 200-byte size is written 0,0,1,72; read as a plain number that is 328, so a
        // reader using the wrong rule would land past the start of TIT2.
        byte[] v24 = id3v2(4, frame(4, "PRIV", new byte[200]),
                frame(4, "TIT2", bytes(3, "Ünïcode title", StandardCharsets.UTF_8)),
                frame(4, "TPE1", bytes(3, "Hadda", StandardCharsets.UTF_8)),
                frame(4, "TALB", bytes(1, "Ålbum", StandardCharsets.UTF_16)),
                frame(4, "TDRC", bytes(3, "2021-05-01", StandardCharsets.UTF_8)));
        // TDRC's full date 2021-05-01 yields only the year.
        assertTags(TrackInfo.fromBytes(v24), "Ünïcode title", "Hadda", "Ålbum", "2021");
    }

    @Test
    public void id3v1FillsWhatId3v2LacksAndAFileWithoutTagsGivesEmptyFields() {
        // The ID3v2 tag holds only a title, so artist, album and year must come from the ID3v1
        // trailer while the title stays the v2 one.
        byte[] v2 = id3v2(3, frame(3, "TIT2", bytes(0, "New Title", StandardCharsets.ISO_8859_1)));
        byte[] both = concat(v2, id3v1("Old Title", "Old Artist", "Old Album", "1987"));
        assertTags(TrackInfo.fromBytes(both), "New Title", "Old Artist", "Old Album", "1987");

        // No ID3v2 header at the start, only the frame-sync bytes 0xff 0xfb, so every field comes
        // from the 128-byte trailer.
        byte[] onlyV1 = concat(new byte[]{(byte) 0xff, (byte) 0xfb, 0, 0}, id3v1("T", "A", "B", "2001"));
        assertTags(TrackInfo.fromBytes(onlyV1), "T", "A", "B", "2001");

        // 600 zero bytes hold neither tag, so each field is an empty string rather than null.
        assertTags(TrackInfo.fromBytes(new byte[600]), "", "", "", "");
    }

    @Test
    public void statusPageFieldsInOrderAndAPageThatIsNoStatusPageIsErrorMinus3() throws Exception {
        // Fields are read in the order current listeners, status, peak, maximum, unique, bitrate;
        // everything after the sixth comma, commas included, is the description.
        TrackMetadata m = ArtworkTask.parse("<html><head></head><BODY>7,1,30,200,5,96,Band - Song, Live</BODY></html>");
        assertArrayEquals(new int[]{7, 1, 30, 200, 5, 96},
                new int[]{m.currentListeners, m.status, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate});
        assertEquals("Band - Song, Live", m.getDescription());
        // A body without the numeric fields gives null instead of throwing.
        assertNull(ArtworkTask.parse("<html><body>Server is busy</body></html>"));

        String page = "<html><body>Not a Shoutcast server</body></html>";
        // Port 0 lets the system pick a free port, read back for the URL below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The context at / answers every path with the same page, whichever page the task
        // requests.
        server.createContext("/", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String[] error = new String[2];
        TrackMetadata[] result = new TrackMetadata[1];
        try {
            ArtworkTask task = new ArtworkTask(new ArtworkTask.Callback() {
                @Override
                public void onError(String html, int code) {
                    error[0] = html;
                    error[1] = String.valueOf(code);
                }

                @Override
                public void onMetadataLoaded(TrackMetadata metadata) {
                    result[0] = metadata;
                }
            });
            task.execute("http://127.0.0.1:" + server.getAddress().getPort() + "/radio/stream");
            // get waits for the background part; idling the looper then delivers the callbacks on
            // the main thread.
            task.get();
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Stopped in finally so a failing task does not leave the port bound.
            server.stop(0);
        }
        // onError receives the page body itself and code -3.
        assertArrayEquals(new String[]{page, "-3"}, error);
        // The loaded callback still fires, with the very instance TrackMetadata.empty() returns,
        // hence the == check.
        assertTrue(result[0] == TrackMetadata.empty());
    }

    /**
     * Selects the row's track-info entry. The host's showDialog prepares only a dialog it creates,
     * where Android prepares it on every show, so dialog 2 is first removed to be made afresh.
     */
    private Dialog trackInfo(int row) {
        activity.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(row);
        // Group 6 is the track-info action; the dialog returned is whichever showed first, the
        // progress dialog when a lookup starts.
        item.setGroupId(6);
        activity.onContextItemSelected(item);
        return ShadowDialog.getLatestDialog();
    }

    private View view(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Rejects the progress dialog, so a read made before the lookup ends fails instead of
        // finding no views.
        assertTrue(dialog.isShowing() && !(dialog instanceof ProgressDialog));
        return dialog.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void assertShown(String title, String artist, String album, String year) {
        assertArrayEquals(new String[]{title, artist, album, year},
                new String[]{text(R.id.title_text), text(R.id.artist_text), text(R.id.album_text), text(R.id.year_text)});
    }

    private static void assertTags(TrackInfo info, String title, String artist, String album, String year) {
        assertArrayEquals(new String[]{title, artist, album, year},
                new String[]{info.title, info.artist, info.album, info.year});
    }

    private static byte[] bytes(int encoding, String text, Charset charset) {
        // The first byte is the ID3 text-encoding byte; the text follows in the given charset
        // unchanged.
        return concat(new byte[]{(byte) encoding}, text.getBytes(charset));
    }

    /** A frame: id, size (synchsafe in 2.4, plain in 2.3), two flag bytes, body. */
    private static byte[] frame(int version, String id, byte[] body) {
        int n = body.length;
        // Synchsafe keeps seven bits per byte, so 200 becomes 0,0,1,72; the plain form is four
        // big-endian bytes, 0,0,0,200.
        byte[] size = version == 4
                ? new byte[]{(byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)}
                : new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n};
        // Both flag bytes stay clear.
        return concat(id.getBytes(StandardCharsets.ISO_8859_1), size, new byte[2], body);
    }

    /** A tag of the frames and 20 bytes of padding, then a few bytes of audio. */
    private static byte[] id3v2(int version, byte[]... frames) {
        // The 20 zero bytes after the last frame are padding that ends the frame list.
        byte[] body = concat(concat(frames), new byte[20]);
        int n = body.length;
        // Revision and flags are zero; the size counts frames and padding but not this 10-byte
        // header, and is synchsafe in 2.3 as well.
        byte[] header = {'I', 'D', '3', (byte) version, 0, 0,
                (byte) (n >> 21 & 0x7f), (byte) (n >> 14 & 0x7f), (byte) (n >> 7 & 0x7f), (byte) (n & 0x7f)};
        // The four bytes after the tag begin with the MPEG frame sync, so audio follows the tag.
        return concat(header, body, new byte[]{(byte) 0xff, (byte) 0xfb, 0x50, 0x00});
    }

    private static byte[] id3v1(String title, String artist, String album, String year) {
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(StandardCharsets.ISO_8859_1), 0, tag, 0, 3);
        String[] values = {title, artist, album, year};
        // Title, artist and album get 30 bytes each from offsets 3, 33 and 63, the year 4 bytes
        // from 93; unwritten bytes stay zero and end each value.
        int[] offsets = {3, 33, 63, 93};
        for (int i = 0; i < 4; i++) {
            byte[] value = values[i].getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(value, 0, tag, offsets[i], value.length);
        }
        return tag;
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            // This write overload of ByteArrayOutputStream declares no IOException, unlike
            // write(byte[]).
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }
}
