/*
 * Keeps the per-URL cache records behind AudioCacheService and serializes them. Setters create a
 * record on first use through track and report state and cached-flag changes to statusListener.
 * Getters fall back to CacheItem.empty() for unknown URLs. read and write share one binary format,
 * which AudioCacheLoader and AudioCacheSaver use for cache files, and paths derive from the URL
 * under the cache directory's audio folder.
 */
package com.dev.app.diana.hadda;

import com.dev.app.diana.hadda.CacheItem.CacheState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache records of one cache file, one CacheItem per track URL. A URL becomes tracked the
 * first time its state, cached flag, temp path or progress is set. The map is changed on the main
 * thread and read by the cache sync tasks and AudioCacheSaver on worker threads, hence the
 * concurrent map.
 */
public class AudioCacheMap {

    /**
     * Told the outcome of deleting a cached file.
     */
    public interface DeleteCallback {
        void onDeleted(String contentUri, String path, boolean success);
    }

    /**
     * Stands for "no map yet"; AudioCacheService replaces it with a map of its own.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // NOTE: may be null; told of every change of a record's state or cached flag
    AudioCacheListener statusListener;
    /**
     * null for EMPTY and for every map made by read.
     */
    DeleteCallback deleteListener;

    /**
     * ConcurrentHashMap rejects null keys, so isTracked and getItem check for a null URL before
     * looking it up.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    public boolean isTracked(String contentUri) {
        return contentUri != null && items.containsKey(contentUri);
    }

    public CacheItem getItem(String contentUri) {
        CacheItem item = (contentUri != null) ? items.get(contentUri) : null;
        // Never returns null: an untracked or null URL gets CacheItem.empty(), so getState and
        // isCached need no null check.
        return (item != null) ? item : CacheItem.empty();
    }

    public CacheState getState(String contentUri) {
        return getItem(contentUri).state;
    }

    public boolean isCached(String contentUri) {
        return getItem(contentUri).cached;
    }

    /**
     * Cached files live in the "audio" folder of the app's cache directory.
     */
    public String getDirectory() {
        // Relies on the static NetworkState.context already holding a context. The folder itself
        // is not created here.
        return new File(NetworkState.context.getCacheDir(), "audio").getAbsolutePath();
    }

    /**
     * The full path of the cached file of a tracked URL. Any other string is first turned into a
     * file name as a new record's would be; a record's file name is unchanged by that, so passing
     * CacheItem.fileName gives the same path as passing its URL.
     */
    public String getCachePath(String contentUri) {
        // contentUri must not be null here, because ConcurrentHashMap.get rejects a null key.
        CacheItem item = items.get(contentUri);
        String fileName = (item != null) ? item.fileName : toFileName(contentUri);
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    /**
     * A download is written beside its cached file, under the same name ending in ".part", and
     * renamed when it completes.
     */
    public String createTempPath(String contentUri) {
        // Only builds the string, e.g. ".../http___host_a.mp3.part"; setTempPath is what records
        // it.
        return getCachePath(contentUri) + ".part";
    }

    public void setTempPath(String contentUri, String tempPath) {
        // Tracks the URL if it was not tracked yet, without telling the listener.
        track(contentUri).tempPath = tempPath;
    }

    /**
     * Only an actual change is told to the status listener.
     */
    public void setState(String contentUri, CacheState state) {
        CacheItem item = track(contentUri);
        // A URL first tracked here with the state its new record already has is recorded but not
        // reported.
        if (item.state != state) {
            item.state = state;
            notifyStatus(contentUri, item);
        }
    }

    public void setCached(String contentUri, boolean cached) {
        CacheItem item = track(contentUri);
        // Reported through the same listener as state changes, which passes the state, not the
        // flag.
        if (item.cached != cached) {
            item.cached = cached;
            notifyStatus(contentUri, item);
        }
    }

    public void setProgress(String contentUri, int progress) {
        // Never reported, so progress alone does not trigger onStatusChanged.
        track(contentUri).progress = progress;
    }

    /**
     * Takes in every record of the other map; a URL tracked by both gets the other map's record.
     */
    public void copyFrom(AudioCacheMap other) {
        // The CacheItem objects are shared, not copied, so later changes through either map show
        // in both. No listener is told of the records taken in.
        items.putAll(other.items);
    }

    /**
     * Reads records written by write. A download still running when the map was saved is read back
     * as QUEUED, so it is requested again.
     */
    public static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        AudioCacheMap map = new AudioCacheMap(null);
        // A zero or negative count reads no records and gives an empty map.
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String contentUri = in.readUTF();
            // The file name is read back as written, not derived again from the URL.
            CacheItem item = new CacheItem(in.readUTF());
            // An unknown state name makes valueOf throw IllegalArgumentException, which read
            // passes on to its caller.
            item.state = CacheState.valueOf(in.readUTF());
            if (item.state == CacheState.DOWNLOADING) {
                item.state = CacheState.QUEUED;
            }
            item.cached = in.readBoolean();
            item.progress = in.readInt();
            // Put straight into items, so no listener is told. If a URL appears twice, its later
            // record wins.
            map.items.put(contentUri, item);
        }
        return map;
    }

    /**
     * Writes the count of records, then per record its URL, file name, state name, cached flag and
     * progress. The temp path is not kept.
     */
    public void write(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(stream);
        // NOTE: a copy, so the count matches the records even while the map changes
        Map<String, CacheItem> snapshot = new LinkedHashMap<>(items);
        out.writeInt(snapshot.size());
        for (Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            // Stored by name, so renaming or removing a CacheState constant makes older files fail
            // in read.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.cached);
            out.writeInt(item.progress);
        }
        // Flushed but not closed; the caller owns and closes the stream.
        out.flush();
    }

    /**
     * Creates the record on first use with a file name derived from the URL. It sends no
     * notification, so the setters report changes themselves.
     */
    private CacheItem track(String contentUri) {
        CacheItem item = items.get(contentUri);
        if (item == null) {
            item = new CacheItem(toFileName(contentUri));
            items.put(contentUri, item);
        }
        return item;
    }

    private void notifyStatus(String contentUri, CacheItem item) {
        // statusListener may be unset, as it is on every map made by read.
        if (statusListener != null) {
            statusListener.onStatusChanged(contentUri, item.state);
        }
    }

    /**
     * Every character of the URL other than a letter, digit, '.', '-' or '_' becomes '_', e.g.
     * "http://host/a b.mp3" gives "http___host_a_b.mp3". A name made this way is unchanged by it.
     */
    private static String toFileName(String contentUri) {
        // Different URLs can give the same name, e.g. "a b" and "a?b" both become "a_b", and then
        // share one cached file path.
        return contentUri.replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
