/*
 * Binds a Playlist to a RecyclerView using the platform's simple one-line row: each row shows a
 * track's title, and the row at the playlist's cursor is bold and activated. Taps and context-menu
 * requests are forwarded to optional listeners together with the adapter position, and setPlaylist
 * swaps the data and redraws every row.
 */
package com.mivorio.dev230101.app214419;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, with the current track in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu contextMenu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * May be null, and then the adapter reports zero rows and getItem returns null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Refreshes every row because the whole list, and with it the current track, may have
        // changed.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself.
        return new ViewHolder(inflater.inflate(android.R.layout.simple_list_item_1, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // playlist is not null-checked here; RecyclerView binds only positions below getItemCount,
        // which is zero without a playlist.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item != null ? item.title : "");
        // Both branches set the typeface, so a recycled row that was bold is reset to normal.
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    /**
     * A row: a tap plays its track, a long press opens its context menu.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            // text1 is the id of the TextView in simple_list_item_1.
            title = itemView.findViewById(android.R.id.text1);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while a row is being
            // removed, and listeners receive that value unfiltered.
            if (clickListener != null) clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (contextMenuListener != null) contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
