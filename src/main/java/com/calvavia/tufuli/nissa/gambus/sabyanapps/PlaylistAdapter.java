/*
 * Binds each track of a Playlist to a row inflated from the layout resource given to the
 * constructor, reading the title and description from the AudioItem at that position. Each row
 * sends taps to the TrackSelectListener and long presses to the TrackMenuCreator, and the holder
 * then appends the cache and playback entries, using the row position as each item id. The cache
 * is checked through AudioCacheService.findCachedFile on every bind and every menu opening, so the
 * styling and the menu follow the cache whenever rows are rebound. The playlist is the only
 * mutable state, and replacing it redraws every row.
 */
package com.calvavia.tufuli.nissa.gambus.sabyanapps;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a Playlist in rows; a tap selects the track and a long press opens its
 * context menu, with the cache entries for a track that can be downloaded. The current track's
 * title is bold, and a downloaded track's italic.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface TrackSelectListener {
        void onTrackSelected(int position);
    }

    public interface TrackMenuCreator {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackSelectListener selectListener;
    private final TrackMenuCreator menuCreator;
    private final int rowLayoutRes;
    /**
     * May be null; getItem and getItemCount then treat the list as empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackSelectListener selectListener, TrackMenuCreator menuCreator,
            Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.selectListener = selectListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    /**
     * Swaps the whole list and rebinds every row, since no finer change is known.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * Null when no playlist is set; otherwise whatever Playlist.getItem returns for the position.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A track without a title shows its URI instead, so the row still has text.
        holder.title.setText(item.hasTitle() ? item.title : item.uri);
        boolean cached = AudioCacheService.findCachedFile(item.uri) != null;
        // The styles are OR-ed flags and Typeface.NORMAL is 0, so a current track that is also
        // cached gets BOLD | ITALIC, which is BOLD_ITALIC; a track that is neither stays NORMAL.
        holder.title.setTypeface(null, (playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL)
                | (cached ? Typeface.ITALIC : Typeface.NORMAL));
        holder.description.setText(item.description);
        // GONE rather than INVISIBLE, so a row with a null or empty description shrinks to the
        // title alone.
        holder.description.setVisibility(item.description != null && item.description.length() > 0
                ? View.VISIBLE : View.GONE);
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position is read at click time rather than captured at bind time, so the
            // listener gets the row's present place after list changes.
            selectListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The creator's own items come first; the cache and playback entries below follow
            // them.
            menuCreator.onCreateTrackContextMenu(menu, position);
            AudioItem item = getItem(position);
            // Cache entries appear only for cacheable items that are not live; for any other item
            // the menu holds only what the creator added.
            if (item != null && item.isCacheable() && !item.type.isLive()) {
                boolean cached = AudioCacheService.findCachedFile(item.uri) != null;
                // Each pair is a menu group id and its title string: a cached item offers groups
                // 15 and 19, an uncached one 11, 12 and 13.
                int[][] entries = cached
                        ? new int[][] { { 15, R.string.audio_context_menu_play_cached },
                                { 19, R.string.audio_context_menu_delete_cached } }
                        : new int[][] { { 11, R.string.audio_context_menu_download_and_play },
                                { 12, R.string.audio_context_menu_download }, { 13, R.string.audio_context_menu_cancel_download } };
                for (int[] entry : entries) {
                    // The group id tells the handler which action was chosen, and the row position
                    // goes in as the item id so it knows which track.
                    menu.add(entry[0], position, Menu.NONE, entry[1]);
                }
                // Pause, stop and rewind are added for cached and uncached items alike, in groups
                // 16, 17 and 18.
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
        }
    }
}
