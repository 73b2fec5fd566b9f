/*
 * Shows a Playlist in a RecyclerView with one row per track, inflated from audio_list_item. A null
 * playlist counts as empty, and setPlaylist swaps the list and rebinds every row. onBindViewHolder
 * fills each row's title and description and puts a state symbol only on the playlist's current
 * index, chosen by the playlist's player state. Each TrackViewHolder listens for clicks and
 * context-menu creation on its own row and passes the row's adapter position to the two listener
 * interfaces. Either listener may be null, and its events are then dropped.
 */
package com.cydevia.lagucoldplay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the track list: each track's title and description, the current track marked with
 * the player's state.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackViewHolder>
{
    public interface OnTrackSelectedListener
    {
        void onTrackSelected(int position) ;
    }

    public interface OnContextMenuCreatedListener
    {
        void onItemContextMenuCreated(ContextMenu menu, int position) ;
    }

    private final LayoutInflater inflater ;
    private final OnTrackSelectedListener trackSelectedListener ;
    private final OnContextMenuCreatedListener contextMenuListener ;
    /**
     * May be null, which gives zero rows and null items.
     */
    private Playlist playlist ;

    public TrackListAdapter(Context context, OnTrackSelectedListener trackSelectedListener, OnContextMenuCreatedListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context) ;
        this.trackSelectedListener = trackSelectedListener ;
        this.contextMenuListener = contextMenuListener ;
        this.playlist = playlist ;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist ;
        // Every row is rebound because both the row count and the marked current row can change
        // with a new playlist.
        notifyDataSetChanged() ;
    }

    public AudioItem getItem(int position)
    {
        return playlist != null ? playlist.getItem(position) : null ;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0 ;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only so the row's layout params are applied.
        return new TrackViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false)) ;
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position)
    {
        AudioItem item = getItem(position) ;
        // A null item leaves the row's texts empty rather than keeping a recycled row's old text.
        holder.nameView.setText(item != null ? item.title : "") ;
        holder.descriptionView.setText(item != null ? item.description : "") ;
        // The mark starts empty so a recycled holder that once showed the current track loses its
        // symbol.
        String mark = "" ;
        if (playlist != null && position == playlist.getCurrentIndex())
        {
            // Playing, Paused and Preparing each get their own symbol, and every other state
            // shares the default one.
            switch (playlist.playerState)
            {
                case Playing: mark = "\u25B6" ; break ;
                case Paused: mark = "\u2016" ; break ;
                case Preparing: mark = "\u2026" ; break ;
                default: mark = "\u25A0" ; break ;
            }
        }
        holder.stateView.setText(mark) ;
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView stateView ;
        final TextView nameView ;
        final TextView descriptionView ;

        TrackViewHolder(View itemView)
        {
            super(itemView) ;
            stateView = itemView.findViewById(R.id.track_state) ;
            nameView = itemView.findViewById(R.id.track_name) ;
            descriptionView = itemView.findViewById(R.id.track_description) ;
            // The holder is its row's listener for its whole life, so these are set only once,
            // when the view is created.
            itemView.setOnClickListener(this) ;
            itemView.setOnCreateContextMenuListener(this) ;
        }

        @Override
        public void onClick(View view)
        {
            // The position is read when the click happens, so it follows later changes to the
            // data; while an update is pending RecyclerView can report NO_POSITION (-1), which is
            // passed on as it is.
            if (trackSelectedListener != null) trackSelectedListener.onTrackSelected(getAdapterPosition()) ;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            // Runs when the row is long-pressed, and the listener fills the menu for that row's
            // position.
            if (contextMenuListener != null) contextMenuListener.onItemContextMenuCreated(menu, getAdapterPosition()) ;
        }
    }
}
