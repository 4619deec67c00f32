/*
 * Binds a Playlist to a RecyclerView: the row count is the track count, and each row shows a title
 * and a state image. Clicks and long presses go to two listeners, with the row's adapter position
 * as the track index. setPlaylist swaps the playlist and rebinds every row; changes to the
 * playlist's index or player state show only after rows are rebound.
 */
package com.MelveFen.MaulidNabiLengkap;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One row per track of the playlist. The current track is shown in bold with the play image while
 * it plays or prepares and the pause image while paused.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder>
{
    public interface TrackClickListener
    {
        // -1 when the row no longer has a position.
        void onTrackClick(int trackIndex);
    }

    public interface TrackContextMenuListener
    {
        void populateTrackContextMenu(ContextMenu menu, int trackIndex);
    }

    static class TrackHolder extends RecyclerView.ViewHolder
    {
        final TextView title;
        final ImageView state;

        TrackHolder(View row)
        {
            super(row);
            this.title = (TextView)row.findViewById(R.id.row_title);
            this.state = (ImageView)row.findViewById(R.id.row_state);
        }
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackContextMenuListener contextMenuListener;
    /**
     * This is package-private and may be null; getItemCount then returns 0, so onBindViewHolder is
     * never reached without a playlist.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener clickListener,
                           TrackContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount()
    {
        return (this.playlist != null) ? this.playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        // Listeners are attached once per holder, not on each bind, and read the position when the
        // event happens, so a recycled row reports its current track.
        final TrackHolder holder = new TrackHolder(this.inflater.inflate(R.layout.audio_track_row, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                PlaylistAdapter.this.clickListener.onTrackClick(holder.getAdapterPosition());
            }
        });
        // A long press opens the row's context menu; its items reach onContextItemSelected.
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()
        {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                PlaylistAdapter.this.contextMenuListener.populateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position)
    {
        AudioItem item = this.playlist.trackAt(position);
        // A null item, from an index past the end, shows an empty title instead of throwing.
        holder.title.setText((item != null) ? item.title : "");

        // Only the row at currentIndex gets bold text and an image; with index -1, no row does.
        boolean current = (position == this.playlist.currentIndex());
        holder.title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);

        int image = 0;

        if (current)
        {
            // Preparing shows the play image just like Playing; Stopped and any other state leave
            // image at 0.
            switch (this.playlist.playerState)
            {
                case Preparing:
                case Playing:
                {
                    image = R.drawable.play;
                    break;
                }
                case Paused:
                {
                    image = R.drawable.pause;
                    break;
                }
                default:
                {
                    break;
                }
            }
        }

        // Resource 0 clears the image. INVISIBLE, unlike GONE, keeps the image's space, so titles
        // sit in the same place in every row.
        holder.state.setImageResource(image);
        holder.state.setVisibility((image != 0) ? View.VISIBLE : View.INVISIBLE);
    }
}
