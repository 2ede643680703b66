/*
 * Holds a section's tracks and a cursor, and moves the cursor by a repeat mode and a play order.
 * advance and previous use stepOf to turn the cursor into a step of the play order, then use
 * indexAt to turn the new step back into an index; in shuffle order both read the shuffled array.
 * Builder makes the playlist from string arrays, PlaylistExpander makes it on a worker thread with
 * podcast feeds fetched and turned into remote episodes, and PlaylistLoader writes it to a private
 * JSON file and reads it back.
 */
package com.dev.app.diana.hadda;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A section's list of tracks with a cursor (the current index) and the modes that decide where
 * the cursor moves: the repeat mode and the playback order. The screen and AudioService share
 * one Playlist object; the section's playlist manager builds it from the track arrays, expands
 * its podcast feeds, saves it to a file and loads it back.
 *
 * Track types, one per entry of a section's track arrays: "asset" (an MP3 in the APK's assets,
 * under the playlist's folder), "remote" (a remote MP3 URL), "live" (a live stream URL) and
 * "podcast" (an RSS feed URL, replaced by its episodes when the playlist is expanded).
 */
public class Playlist {

    /**
     * OFF and ALL_TRACKS differ only when a completed track is the last of the play order;
     * ONE_TRACK keeps the cursor on a completed track. previous ignores the mode.
     */
    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * SHUFFLE makes advance and previous walk the shuffled array; the items list itself never
     * changes order.
     */
    public enum PlaybackOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    /**
     * Where a playlist's feed tracks are expanded. AUTOMATIC: by the section's playlist manager,
     * when the screen starts without a fresh saved playlist and when it asks for a refresh.
     */
    public enum Source {
        AUTOMATIC
    }

    /**
     * Why the cursor moves on. MANUAL (the next button) always moves to the next track, wrapping
     * after the last. COMPLETED (the player reached the end of the track) follows the repeat
     * mode: ONE_TRACK stays, ALL_TRACKS wraps, OFF stops after the last.
     */
    public enum AdvanceReason {
        MANUAL,
        COMPLETED
    }

    /**
     * There is no constant for "remote": kindOf reads every string not listed here, including
     * null, as STREAM.
     */
    private static final String TRACK_TYPE_ASSET = "asset";
    private static final String TRACK_TYPE_LIVE = "live";
    private static final String TRACK_TYPE_PODCAST = "podcast";

    /** The owning screen's class name; sent as the PLAYLIST_ID extra. */
    public final String id;
    /** The playlist's key, e.g. "Audio471659/playlist_901146_532887_471659". */
    public final String name;
    /**
     * Folder of the bundled tracks inside the APK's assets: the key. An asset item's path is
     * folder + "/" + uri.
     */
    public final String folder;

    /**
     * These default to empty strings, so a fresh playlist writes every key that
     * PlaylistLoader.fromJson requires.
     */
    public String author = "";
    public String description = "";
    public String artwork = "";
    public String type = "";

    public Source source = Source.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    /** The player's state for this playlist, copied from AudioService (rows, saved state). */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Stored as given, not copied. Each caller hands in a list of its own (Builder.build and copy
     * wrap theirs in a new ArrayList), and no method of this class changes it after construction.
     */
    private final List<AudioItem> items;
    /**
     * Shuffled play order (indexes into items), made by shuffle(). Used while playbackOrder is
     * SHUFFLE; made on first use when the order was switched on without a shuffle.
     */
    private int[] shuffled;
    /**
     * setCurrentIndex and a loaded file store any value unchecked. getCurrentItem and shuffle test
     * the value with isValidIndex, and stepOf maps an unknown index to step -1.
     */
    private int currentIndex;

    private Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = name;
        this.items = items;
        // For example, three items start the cursor at 0 and no items at -1.
        this.currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * Called before the service's playlist is compared with a newly loaded one. The comparisons
     * read only the playlists themselves, so there is nothing to prepare.
     */
    public static void prepare() {
    }

    /**
     * True when one of the section's tracks is a podcast feed, so the playlist must be expanded
     * by the playlist manager before its episodes can be shown.
     */
    public static boolean isExpandable(Context ctx, int trackTypesRes, int trackFilesRes) {
        Resources resources = ctx.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(trackFilesRes);
        // The loop runs over files, so types must be at least as long as files or this throws
        // ArrayIndexOutOfBoundsException; the first feed found ends the scan.
        for (int i = 0; i < files.length; i++) {
            if (kindOf(types[i]) == PlayerType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * The item kind of a track type string; an unknown type is read as a remote file.
     */
    private static PlayerType kindOf(String trackType) {
        // Comparing from the constant side makes a null track type fall through to STREAM instead
        // of throwing.
        if (TRACK_TYPE_ASSET.equals(trackType)) {
            return PlayerType.ASSET;
        } else if (TRACK_TYPE_LIVE.equals(trackType)) {
            return PlayerType.LIVE;
        } else if (TRACK_TYPE_PODCAST.equals(trackType)) {
            return PlayerType.FEED;
        }
        return PlayerType.STREAM;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return items.get(index);
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * The cursor: the track the player plays, or plays next from this screen. -1 only for an
     * empty playlist.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // There is no range check, so a caller may park the cursor anywhere; getCurrentItem and
        // shuffle treat an out-of-range cursor as no item.
        currentIndex = index;
    }

    /**
     * The item at the cursor, or null when the cursor is on no item.
     */
    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /**
     * Index of the first item that is the same track as item (AudioItem.matches), or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins, so when a track appears twice, the later copy is never found.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index of the first item with this uri, or -1. Finds a track whose title changed in a
     * reloaded or expanded copy.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Every stored uri must be non-null; a null argument simply matches nothing.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same playlist: other is this section's playlist (same id), possibly another copy of it.
     * The screens ask this to know whether the service plays their playlist.
     */
    public boolean isSameAs(Playlist other) {
        // Only ids are compared, so two copies with different tracks or cursors still count as the
        // same playlist; this.id must be non-null.
        return other != null && id.equals(other.id);
    }

    /**
     * The very same object, not only the same playlist.
     */
    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /**
     * Same tracks in the same play order. A playlist shuffled just before, or the same object,
     * has the same tracks, so it is not shuffled a second time.
     */
    public boolean hasSameTracks(Playlist other) {
        // The size test comes first so the loop can index other.items without going past its end.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).matches(other.items.get(i))) {
                return false;
            }
        }
        // Arrays.equals counts two null arrays as equal, so two sequential playlists that were
        // never shuffled compare by items alone. copy shares the array, so a copy matches until
        // either one is shuffled again.
        return Arrays.equals(shuffled, other.shuffled);
    }

    /**
     * Makes a new random play order. The current track comes first, so switching shuffle on does
     * not change what plays; the rows keep their order.
     */
    public void shuffle() {
        // For example, with four items and the cursor on 2, order starts as [0, 1, 3], may shuffle
        // to [3, 0, 1], and becomes [2, 3, 0, 1].
        List<Integer> order = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                order.add(i);
            }
        }
        Collections.shuffle(order);
        // With the cursor on no item (-1 or past the end), every index is shuffled and none is put
        // first.
        if (isValidIndex(currentIndex)) {
            order.add(0, currentIndex);
        }
        // A new array is assigned instead of the old one being filled, so a copy that shares the
        // old array keeps its order.
        shuffled = new int[order.size()];
        for (int i = 0; i < shuffled.length; i++) {
            shuffled[i] = order.get(i);
        }
    }

    /**
     * Step of index in the play order.
     */
    private int stepOf(int index) {
        // In sequential order, the step is the index itself.
        if (playbackOrder == PlaybackOrder.SEQUENTIAL) {
            return index;
        }
        // The order is made lazily here, and this is what makes indexAt usable afterwards in
        // shuffle order.
        if (shuffled == null) {
            shuffle();
        }
        for (int step = 0; step < shuffled.length; step++) {
            if (shuffled[step] == index) {
                return step;
            }
        }
        // Reached only when the cursor is on no item; advance then goes to step 0 and previous to
        // the last step.
        return -1;
    }

    /**
     * Index at a step of the play order.
     */
    private int indexAt(int step) {
        // Reads shuffled without a null check, so in shuffle order it must only follow stepOf, as
        // in advance and previous, which creates the array.
        return playbackOrder == PlaybackOrder.SEQUENTIAL ? step : shuffled[step];
    }

    /**
     * Moves the cursor to the next track of the play order (see AdvanceReason).
     *
     * @return the new current index, or -1 when a track that COMPLETED was the last one with
     * repeat OFF; the cursor then stays on it.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }
        // Checked before the step is computed, so on completion ONE_TRACK returns the cursor
        // unmoved, in shuffle order too.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return currentIndex;
        }
        // For example, with three items in sequential order and the cursor on 2, next is 3, past
        // the end. COMPLETED with OFF returns -1 and leaves the cursor on 2; every other case
        // wraps to index 0.
        int next = stepOf(currentIndex) + 1;
        if (next >= items.size()) {
            if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.OFF) {
                return -1;
            }
            next = 0;
        }
        // For example, in shuffle order [2, 0, 1] with the cursor on 1, step 2 + 1 = 3 wraps to
        // step 0, so index 2 plays next.
        currentIndex = indexAt(next);
        return currentIndex;
    }

    /**
     * Moves the cursor to the previous track of the play order; before the first comes the last.
     *
     * @return the new current index, -1 for an empty playlist
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // The repeat mode plays no part here. For example, in sequential order with the cursor on
        // 0 of three items, step -1 wraps to step 2, which is index 2.
        int step = stepOf(currentIndex) - 1;
        if (step < 0) {
            step = items.size() - 1;
        }
        currentIndex = indexAt(step);
        return currentIndex;
    }

    /**
     * A copy with its own item list, cursor and modes.
     */
    public Playlist copy() {
        // The list is new, but its AudioItem objects are the same ones, so a change to an item's
        // fields shows in both playlists.
        Playlist copy = new Playlist(id, name, new ArrayList<AudioItem>(items));
        copy.author = author;
        copy.description = description;
        copy.artwork = artwork;
        copy.type = type;
        copy.source = source;
        copy.repeatMode = repeatMode;
        copy.playbackOrder = playbackOrder;
        // Shared by reference; because shuffle always assigns a fresh array, reshuffling one
        // playlist leaves the other's order alone.
        copy.shuffled = shuffled;
        copy.currentIndex = currentIndex;
        copy.playbackState = playbackState;
        return copy;
    }

    /**
     * Builds a section's playlist on its screen: with fromResources from the four track arrays,
     * or without tracks as the template the playlist manager expands.
     */
    public static class Builder {
        /** The playlist's key (its name and assets folder). */
        public String key;
        /** The playlist's id, the screen's class name. */
        public String id;
        /**
         * build copies these onto the playlist; the playlist's other fields keep their defaults.
         */
        public Source source = Source.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Collects items across fromResources calls; build copies the list, so later calls do not
         * change a playlist already built.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        /**
         * @param ctx the screen; fromResources reads the arrays through the context it is given
         */
        public Builder(Context ctx) {
        }

        /**
         * Adds one item per track of the arrays (same length, same order): file (asset name or
         * URL), title, description and track type, which gives the item's kind. A podcast track
         * stays a feed item; only the playlist manager expands it.
         */
        public Builder fromResources(Context ctx, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = ctx.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(trackTypesRes);
            // Each call appends, so two sets of arrays are concatenated; titles, descriptions and
            // types must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], kindOf(types[i])));
            }
            return this;
        }

        public Playlist build() {
            // key becomes both the name and the assets folder. The cursor starts on 0, or on -1
            // when no tracks were added, and no shuffle order exists until one is first needed.
            Playlist playlist = new Playlist(id, key, new ArrayList<AudioItem>(items));
            playlist.source = source;
            playlist.playbackOrder = playbackOrder;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }

    /**
     * Writes a playlist to one of the app's private files as JSON, with the time it was saved,
     * and reads it back. The playlist managers cancel it by setting state to CANCELLED; a read or
     * write that ends after that leaves the state CANCELLED.
     */
    public static class PlaylistLoader {

        /**
         * READING and SAVING hold while a call runs; DONE and FAILED end a call unless CANCELLED
         * was set meanwhile.
         */
        public enum LoaderState {
            IDLE,
            READING,
            SAVING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * volatile, so a CANCELLED written on one thread is seen by a read or write running on
         * another.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved (ms since the epoch): read by open, set by save. */
        public long timestamp;

        /**
         * The playlist to save, or the one open last read; open replaces it only when the whole
         * file parses.
         */
        private Playlist playlist;

        /** A loader that reads a playlist with open. */
        public PlaylistLoader() {
        }

        /** A loader that saves playlist with save. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        private void finish(LoaderState end) {
            // Keeps CANCELLED sticky, so a caller polling state learns of the cancel even though
            // the file work finished.
            if (state != LoaderState.CANCELLED) {
                state = end;
            }
        }

        /**
         * Reads the playlist saved in the app's file filename and its save time (timestamp).
         *
         * @throws FileNotFoundException when there is no such file
         * @throws IOException when the file cannot be read or is damaged (not a saved playlist)
         */
        public void open(Context ctx, String filename) throws IOException {
            state = LoaderState.READING;
            try {
                // openFileInput throws FileNotFoundException, which is an IOException, when the
                // file is missing. It is caught below, the state is set to FAILED and the
                // exception is rethrown unchanged.
                InputStream in = ctx.openFileInput(filename);
                String text;
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    // Decoded as UTF-8, the charset that save writes.
                    text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
            } catch (JSONException e) {
                // Parse errors become IOException, with the cause kept, so callers handle one
                // exception type.
                finish(LoaderState.FAILED);
                throw new IOException("Damaged playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            // Reached only after a full read and parse.
            finish(LoaderState.DONE);
        }

        /**
         * The playlist read by open.
         */
        public Playlist getPlaylist(Context ctx) {
            // Null for the no-argument loader until open succeeds; for a saving loader, it is the
            // playlist given to the constructor.
            return playlist;
        }

        /**
         * Writes the playlist to the app's file filename, replacing it, with the time now as
         * its save time.
         */
        public void save(Context ctx, String filename) throws IOException {
            state = LoaderState.SAVING;
            try {
                // Taken before writing, so timestamp holds the save time even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name rather than appending to it.
                OutputStream out = ctx.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    // Closed in finally, so a failed write still releases the file.
                    out.close();
                }
            } catch (JSONException e) {
                // Wrapped as in open, so save reports every failure as IOException.
                finish(LoaderState.FAILED);
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            finish(LoaderState.DONE);
        }

        /**
         * Saves the metadata, modes, cursor and each item's fields. The shuffle order and
         * playbackState are not saved, so a loaded playlist starts Stopped and reshuffles on first
         * use.
         */
        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put drops a key whose value is null, and fromJson requires every key, so
            // these fields must be non-null for the file to read back.
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("author", playlist.author);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("type", playlist.type);
            json.put("source", playlist.source.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("playbackOrder", playlist.playbackOrder.name());
            json.put("currentIndex", playlist.currentIndex);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("artist", item.artist);
                entry.put("album", item.album);
                entry.put("year", item.year);
                // The kind is stored by its constant name and read back with PlayerType.valueOf.
                entry.put("kind", item.source.name());
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // getJSONArray, getString and getInt throw JSONException for a missing key, and open
            // reports that as a damaged file.
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<AudioItem>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem item = new AudioItem(entry.getString("uri"), entry.getString("title"),
                        entry.getString("description"), PlayerType.valueOf(entry.getString("kind")));
                item.artist = entry.getString("artist");
                item.album = entry.getString("album");
                item.year = entry.getString("year");
                items.add(item);
            }
            Playlist playlist = new Playlist(json.getString("id"), json.getString("name"), items);
            playlist.author = json.getString("author");
            playlist.description = json.getString("description");
            playlist.artwork = json.getString("artwork");
            playlist.type = json.getString("type");
            // valueOf throws IllegalArgumentException for an unknown name; turning it into
            // JSONException lets open report a damaged file.
            try {
                playlist.source = Source.valueOf(json.getString("source"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            } catch (IllegalArgumentException e) {
                throw new JSONException("Unknown constant: " + e.getMessage());
            }
            // Stored without a range check; getCurrentItem gives null for an index outside the
            // items.
            playlist.currentIndex = json.getInt("currentIndex");
            return playlist;
        }
    }

    /**
     * Builds a section's playlist from its track arrays on the playlist manager's worker thread,
     * replacing each podcast track by the episodes of its RSS feed, fetched over HTTP. The other
     * tracks are kept as they are. cancel() stops it between feeds and between episodes.
     */
    public static class PlaylistExpander {
        /**
         * Copied onto the built playlist; only build reads them.
         */
        public String author = "";
        public String description = "";
        public String artwork = "";
        public String type = "";

        private final String id;
        private final String name;
        /**
         * Held by reference from addTracks, which must be called before build; build indexes the
         * other arrays by files.length.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        /**
         * volatile, because cancel and the state queries may run on a thread other than the one
         * running build.
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * The tracks to expand: the section's four arrays, same length, same order.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** Not started yet. */
        public boolean isPending() {
            // A cancel before build makes the expander neither pending nor running.
            return !started && !cancelled;
        }

        /** Building: fetching feeds. */
        public boolean isRunning() {
            // False again once build has returned, on every path.
            return started && !finished;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public void cancel() {
            // Only sets the flag; build and fetchEpisodes notice it at their next check, and a
            // connection already waiting for data is not interrupted.
            cancelled = true;
        }

        /**
         * @return the expanded playlist, or null when it was cancelled or a feed could not be
         * fetched or read
         */
        public Playlist build() {
            // Set before any work, so isPending turns false as soon as build starts.
            started = true;
            try {
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < files.length; i++) {
                    // Checked before each track, so a cancel during one feed stops the build
                    // before the next track.
                    if (cancelled) {
                        return null;
                    }
                    PlayerType kind = kindOf(trackTypes[i]);
                    if (kind == PlayerType.FEED) {
                        // A feed with no usable items adds nothing, so the playlist can end up
                        // shorter than the arrays.
                        items.addAll(fetchEpisodes(files[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], kind));
                    }
                }
                // fetchEpisodes stops early on a cancel and returns the episodes found so far;
                // this check throws that partial result away.
                if (cancelled) {
                    return null;
                }
                // The cursor starts on 0, or on -1 when nothing was added.
                Playlist playlist = new Playlist(id, name, items);
                playlist.author = author;
                playlist.description = description;
                playlist.artwork = artwork;
                playlist.type = type;
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Set on every exit, including the returns for a cancel.
                finished = true;
            }
        }

        /**
         * The episodes of the RSS feed at feedUrl: one remote item per &lt;item&gt; with an
         * &lt;enclosure url&gt;, titled by its &lt;title&gt; and described by its &lt;description&gt;.
         */
        private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<AudioItem>();
            // feedUrl must be an http or https URL for this cast to hold.
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // getInputStream throws an IOException for an HTTP error status, which build turns
                // into null.
                InputStream in = connection.getInputStream();
                XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
                // A null encoding lets the parser take the charset from the XML declaration.
                parser.setInput(in, null);
                // inItem limits title and description to those inside an item, so the channel's
                // own title and description are skipped.
                boolean inItem = false;
                String title = "";
                String text = "";
                String url = null;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(parser.getName())) {
                            inItem = true;
                            // Reset at the start of each item, so an episode that lacks a tag does
                            // not inherit the previous episode's value.
                            title = "";
                            text = "";
                            url = null;
                        } else if (inItem && "title".equals(parser.getName())) {
                            // nextText leaves the parser on the closing tag, so the next() call
                            // below moves past it.
                            title = parser.nextText().trim();
                        } else if (inItem && "description".equals(parser.getName())) {
                            text = parser.nextText().trim();
                        } else if (inItem && "enclosure".equals(parser.getName())) {
                            // Null when the enclosure has no url attribute.
                            url = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items without an enclosure URL are skipped. For example, an item with
                        // title "Ep 1", no description and one enclosure gives a STREAM item
                        // titled "Ep 1" with description "".
                        if (url != null) {
                            episodes.add(new AudioItem(url, title, text, PlayerType.STREAM));
                        }
                    }
                    event = parser.next();
                }
            } finally {
                // disconnect runs even when parsing throws, releasing the connection.
                connection.disconnect();
            }
            return episodes;
        }
    }
}
