/*
 * Binds a Playlist to RecyclerView rows inflated from the layout resource passed in. Each holder
 * gets its views and its tap and context-menu handlers once, in onCreateViewHolder.
 * onBindViewHolder then refills the title, the description and one state line every time a row
 * comes into view. The state line joins the player state, shown only for the current index, with
 * the cache state read through AudioCacheService, using a middle dot between them. setPlaylist
 * swaps the data and redraws every row.
 */
package com.dev.app.diana.hadda;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a section's track list, one per playlist item. A row shows the track's title and
 * description; the playlist's current track has a bold title and the player's state; a track with a
 * cache record shows its download state and whether it is saved offline. Taps and long presses go
 * to the screen through the two listeners, with the row's position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of the row at position. The screen's onContextItemSelected handles the
     * chosen entry.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    /**
     * Every screen makes this its current cache file (AudioCacheService.setCurrentFile), so its
     * records are the ones the rows show.
     */
    private static final String CACHE_FILE_NAME = "audio_cache.dat";

    /**
     * Keeps the row's three TextViews, so binding does not search the row's view tree again each
     * time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
        }
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayoutRes;
    /**
     * Not final because setPlaylist replaces it; null counts as an empty list in getItemCount and
     * getItem.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is redrawn, since the new playlist may differ at any position.
        notifyDataSetChanged();
    }

    /**
     * The AudioItem at position, or null without a playlist or outside it.
     */
    public Object getItem(int position) {
        if (playlist == null || position < 0 || position >= playlist.size()) {
            return null;
        }
        return playlist.getItem(position);
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the layout's params resolve against it.
        View row = LayoutInflater.from(context).inflate(rowLayoutRes, parent, false);
        // Final so that the two listeners below can read the holder.
        final ViewHolder holder = new ViewHolder(row);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read from the holder at tap time, not captured here, because one
                // holder is rebound to many positions.
                clickListener.onItemClick(holder.getAdapterPosition());
            }
        });
        row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                contextMenuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // RecyclerView binds only positions below getItemCount, so the playlist is non-null here.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);

        holder.title.setText(item.title);
        // The current track's title is bold.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        // An empty description is GONE, not blank, so it takes no space. VISIBLE is set again
        // because a reused holder may have hidden it.
        if (item.description.length() > 0) {
            holder.description.setText(item.description);
            holder.description.setVisibility(View.VISIBLE);
        } else {
            holder.description.setVisibility(View.GONE);
        }

        // For example, the current track playing and saved offline gives the playing string, " ·
        // ", then the cached string. A non-current track with no record gives "", and the state
        // view is hidden.
        String state = join(current ? describePlaybackState(playlist.playbackState) : "", describeCacheRecord(item.uri));
        if (state.length() > 0) {
            holder.state.setText(state);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            holder.state.setVisibility(View.GONE);
        }
    }

    /**
     * The player's state, which the playlist holds for its current track. "" when stopped.
     */
    private String describePlaybackState(AudioService.PlaybackState state) {
        switch (state) {
            case Preparing:
                return context.getString(R.string.audio_row_preparing);
            case Playing:
                return context.getString(R.string.audio_row_playing);
            case Paused:
                return context.getString(R.string.audio_row_paused);
            default:
                // Stopped, and any state not listed, adds nothing to the state line.
                return "";
        }
    }

    /**
     * The track's download state and whether it is saved offline, from its record in the current
     * cache file. "" when the track has no record or neither applies.
     */
    private String describeCacheRecord(String uri) {
        // The cache is looked up for every bound row. A missing cache or an untracked uri gives no
        // text.
        AudioCacheMap cache = AudioCacheService.findCache(CACHE_FILE_NAME);
        if (cache == null || !cache.isTracked(uri)) {
            return "";
        }
        CacheItem record = cache.getItem(uri);
        String text = "";
        // Any other download state adds no text, yet the cached flag can still add its string
        // below.
        switch (record.state) {
            case QUEUED:
                text = context.getString(R.string.audio_row_queued);
                break;
            case DOWNLOADING:
                text = context.getString(R.string.audio_row_downloading);
                break;
            case ERROR:
                text = context.getString(R.string.audio_row_download_error);
                break;
            default:
                break;
        }
        // A record that is DOWNLOADING and cached gives the downloading string, " · ", then the
        // cached string.
        return record.cached ? join(text, context.getString(R.string.audio_row_cached)) : text;
    }

    private static String join(String first, String second) {
        // If either side is empty, the other is returned alone, so no stray separator appears;
        // join("", "") is "".
        if (first.length() == 0) {
            return second;
        }
        return second.length() == 0 ? first : first + " · " + second;
    }
}
