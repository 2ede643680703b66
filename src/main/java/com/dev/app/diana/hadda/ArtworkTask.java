/*
 * Runs a status lookup for one live stream. doInBackground fetches and parses the server's status
 * page, keeping any failure reason in errorText and errorCode, and onPostExecute hands the
 * listener either the parsed TrackMetadata or, after onError, an empty one. The listener thus gets
 * one onMetadataLoaded call per run.
 */
package com.dev.app.diana.hadda;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Fetches the status of a live stream from its Shoutcast server: the page 7.html beside the
 * stream's URL (stream "http://host:8000/radio/stream.mp3" gives "http://host:8000/radio/7.html").
 * The page's body holds seven comma-separated fields: current listeners, stream status, peak
 * listeners, maximum listeners, unique listeners, bitrate and the song title, which may itself
 * hold commas.
 */
final class ArtworkTask extends MetadataTask<String, TrackMetadata> {

    /**
     * A listener that is also told why a lookup failed, before it receives
     * {@link TrackMetadata#empty()}.
     */
    interface Callback extends MetadataTask.Listener {
        /**
         * Code -1: the page could not be fetched; the text is the stream URL that was asked
         * about, so a screen that keeps it can tell not to ask again. Code -3: the page came but
         * does not hold the seven fields; the text is the page.
         */
        void onError(String html, int code);
    }

    private static final int ERROR_NOT_FETCHED = -1;
    private static final int ERROR_NOT_PARSED = -3;

    private final MetadataTask.Listener listener;
    /**
     * Written on the failure paths of doInBackground and read back in onPostExecute when the
     * result is null.
     */
    private String errorText;
    private int errorCode;

    ArtworkTask(MetadataTask.Listener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first URL is used; further arguments are ignored.
        String streamUrl = urls[0];
        String page;
        try {
            HttpURLConnection connection =
                    (HttpURLConnection) new URL(new URL(streamUrl), "7.html").openConnection();
            // Shoutcast servers answer 7.html with the page only to a browser's user agent.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                page = new String(readBytes(connection.getInputStream()), StandardCharsets.UTF_8);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            // A malformed URL, a refused connection or an HTTP error status all land here, since
            // HttpURLConnection reports an error status as an IOException from getInputStream.
            errorText = streamUrl;
            errorCode = ERROR_NOT_FETCHED;
            return null;
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            // A page that arrived but does not parse is kept whole, so the screen can see what the
            // server sent.
            errorText = page;
            errorCode = ERROR_NOT_PARSED;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            // onError comes first, so a screen records the failure before it handles the empty
            // metadata; a plain Listener only gets the empty value.
            if (listener instanceof Callback) {
                ((Callback) listener).onError(errorText, errorCode);
            }
            metadata = TrackMetadata.empty();
        }
        listener.onMetadataLoaded(metadata);
    }

    /**
     * Reads the seven fields from the text between the page's body tags (the whole page when it
     * has none). Gives null when there are fewer than seven fields or one of the first six is not
     * a whole number. Example: "12,1,40,100,9,128,Artist - Song, Live" gives 12 current, status 1,
     * peak 40, maximum 100, 9 unique, 128 kbit/s and the title "Artist - Song, Live".
     */
    static TrackMetadata parse(String page) {
        String body = page;
        String lower = page.toLowerCase(Locale.US);
        // Tags match in any letter case through the lowercased copy; a missing </body> takes the
        // text to the end of the page.
        int open = lower.indexOf("<body>");
        if (open >= 0) {
            int close = lower.indexOf("</body>", open);
            body = page.substring(open + "<body>".length(), close >= 0 ? close : page.length());
        }
        // The limit of 7 stops splitting after the sixth comma, keeping commas inside the title;
        // an empty body gives one field and so null.
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // Surrounding spaces are allowed; text such as "128k" or a value beyond int range
                // throws NumberFormatException and gives null.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return new TrackMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                numbers[5], fields[6].trim());
    }
}
