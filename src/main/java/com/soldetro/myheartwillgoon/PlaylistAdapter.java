/*
 * Binds each track of a Playlist to an audio_list_row view. getItemCount and onBindViewHolder read
 * the playlist field, and setPlaylist replaces that field before redrawing every row. Each
 * TrackHolder registers itself as its row's click and context-menu listener and reports its
 * adapter position to the two listener objects given to the constructor. Rows are recycled, so
 * onBindViewHolder sets the title, state text and background every time, clearing whatever an
 * earlier track left.
 */
package com.soldetro.myheartwillgoon;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per track of a playlist. The current track's row is marked with the playlist's player
 * state; a tap plays a track and a long press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int itemIndex);
    }

    /** Background of the current track's row. */
    private static final int CURRENT_ROW_COLOR = 0x331565C0;

    /**
     * Assigning this field directly, unlike calling setPlaylist, leaves the rows already shown as
     * they are until the next notify call.
     */
    public Playlist playlist;
    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener contextMenuListener;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
                           OnTrackContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null playlist gives no rows, so onBindViewHolder, which reads playlist without a null
        // check, is never reached in that case.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // supplies the layout params.
        return new TrackHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A missing item still gets a blank title, rather than keeping the title the recycled row
        // showed before.
        holder.title.setText(item == null ? "" : item.title);
        boolean current = playlist.isCurrentIndex(position);
        // The state's constant name is shown only on the current row, and never while the player
        // is Stopped.
        holder.state.setText(current && playlist.playerState != AudioService.PlaybackState.Stopped ?
                playlist.playerState.name() : "");
        // Colour 0 is fully transparent, which removes the highlight from recycled rows that are
        // no longer current.
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {

        final TextView title;
        final TextView state;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            state = (TextView) view.findViewById(R.id.row_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the row's position at the moment of the tap, and can be
            // RecyclerView.NO_POSITION while the adapter's data is changing.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
