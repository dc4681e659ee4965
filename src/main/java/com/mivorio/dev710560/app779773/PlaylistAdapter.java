/*
 * Binds a playlist's tracks to RecyclerView rows. The rows are inflated from a layout id the
 * caller supplies. Taps and context-menu requests go to two listeners, each with the row's adapter
 * position. setPlaylist swaps the playlist and rebinds all rows; while the playlist is null the
 * list has no rows. Each bind asks the playlist whether its row is current and reads the player
 * state then, so a change of current track or pause state shows only on rows bound after it.
 */
package com.mivorio.dev710560.app779773;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each. The current track's row is activated, which tints its
 * mark; the mark is the pause sign while that track is paused and the play sign otherwise.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackViewHolder> {

    public interface OnTrackSelectedListener {
        /**
         * @param position the tapped row, or RecyclerView.NO_POSITION
         */
        void onTrackSelected(int position);
    }

    public interface TrackContextMenuListener {
        /**
         * @param position the row whose menu is being built, or RecyclerView.NO_POSITION
         */
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener trackSelectedListener;
    private final TrackContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * Not final because setPlaylist replaces it. It may be null: getItem and getItemCount guard
     * against that, and onBindViewHolder only runs for positions below getItemCount, which is 0
     * then.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener trackSelectedListener,
            TrackContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.trackSelectedListener = trackSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rather than a finer notification, because the new playlist may
        // differ from the old one in size and in every item.
        notifyDataSetChanged();
    }

    /**
     * Returns null for a position outside the list.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // Worked case: on the current row with playerState Paused the mark is button_pause. On any
        // other row, or in any other state, it is button_play.
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        holder.state.setImageResource(current && playlist.playerState == AudioService.PlaybackState.Paused
                ? R.drawable.button_pause : R.drawable.button_play);
        // Set on every bind, false included, because a recycled holder may still be activated from
        // the row that was current before.
        holder.itemView.setActivated(current);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;

        TrackViewHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, so binding a recycled row does no view
            // search.
            state = (ImageView) itemView.findViewById(R.id.row_state);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            // The holder is itself both listeners, so one object per row serves clicks and
            // long-press menus.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than saved at bind time, so it stays right
            // after items move before the next rebind.
            trackSelectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
