/*
 * Shows a Playlist as RecyclerView rows inflated from the given layout, which must contain
 * row_title and row_description. Each RowHolder passes taps and context-menu creation to the
 * adapter's listeners with its current adapter position. The owning screen turns that position
 * back into a track through getItem. The adapter keeps a reference to the playlist rather than a
 * copy, so changes appear only when rows are rebound, for example after setPlaylist.
 */
package com.gardetra.koleksiringtonenokia;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of an audio screen's track list: each shows its track's title and description, and the
 * playlist's current track stands out. A tap
 * reports the row's position to the click listener; a long press opens a context menu that the
 * menu listener fills for that position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    /** Told of a tap on a row. */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /** Fills the context menu of a long-pressed row. */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null, and then the list has no rows.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    /** The AudioItem at that position, or null when there is none. */
    public Object getItem(int position) {
        // Bounds are checked so that a stale position, such as RecyclerView.NO_POSITION (-1),
        // gives null instead of an exception.
        if (this.playlist == null || position < 0 || position >= this.playlist.size()) {
            return null;
        }
        return this.playlist.getItem(position);
    }

    /** Shows another playlist (or the same one changed) in the rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, because the adapter cannot tell what changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(this.inflater.inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = (AudioItem) getItem(position);
        holder.title.setText(item != null ? item.title : null);
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // An empty or null description removes the second line entirely, so single-line rows take
        // no space for it.
        holder.description.setVisibility(TextUtils.isEmpty(description) ? View.GONE : View.VISIBLE);
        // The activated state marks the playlist's current track. The playlist is non-null here,
        // because with no playlist getItemCount is 0 and no row is bound.
        holder.itemView.setActivated(this.playlist.isCurrentIndex(position));
    }

    /** A row's views; it passes the row's taps and long presses on with the row's position. */
    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {

        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            // Both ids must exist in rowLayout, or these fields are null when onBindViewHolder
            // sets their text.
            this.title = row.findViewById(R.id.row_title);
            this.description = row.findViewById(R.id.row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // During layout changes the position can be NO_POSITION (-1). It is passed on as
                // is, and getItem turns it into null.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) {
                contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
