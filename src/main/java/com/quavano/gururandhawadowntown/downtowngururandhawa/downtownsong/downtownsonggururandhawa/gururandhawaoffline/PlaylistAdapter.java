/*
 * Shows each track of a Playlist as a RecyclerView row and marks the current row with the player's
 * state. The adapter reads the shared playlist object at bind time and does not copy it, so rows
 * show a new track list, current index or player state only after setPlaylist or a notify call
 * rebinds them.
 */
package com.quavano.gururandhawadowntown.downtowngururandhawa.downtownsong.downtownsonggururandhawa.gururandhawaoffline;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the track's title and whether it is the playing or paused
 * track. A tap goes to the ItemListener; a long press opens the row's context menu, filled by the
 * ContextListener, whose picks reach the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemListener {
        void onItemClick(int position);
    }

    public interface ContextListener {
        void onItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Public and read directly by the bind methods; assigning it without setPlaylist leaves rows
     * stale until the next notify call.
     */
    public Playlist playlist;

    private final LayoutInflater inflater;
    private final ItemListener itemListener;
    private final ContextListener contextListener;
    private final String playingText;
    private final String pausedText;

    public PlaylistAdapter(Context context, ItemListener itemListener,
            ContextListener contextListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.itemListener = itemListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
        this.playingText = context.getString(R.string.playlist_row_playing);
        this.pausedText = context.getString(R.string.playlist_row_paused);
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full rebind, since any row's title and the current row's marker may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // No playlist shows no rows.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for its layout params but not attached; RecyclerView
        // attaches the row itself.
        return new RowHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        // Read once so the item and the state lookups below use the same playlist.
        Playlist list = playlist;
        AudioItem item = list != null ? list.getItem(position) : null;
        String title = null;
        if (item != null) {
            // An empty or null title falls back to the uri; a position off the list shows no text.
            title = (item.title != null && item.title.length() != 0) ? item.title : item.uri;
        }
        holder.title.setText(title);

        // Only the current track shows the player's state.
        String status = null;
        if (list != null && list.isCurrentIndex(position)) {
            AudioService.PlayerState state = list.playerState;
            // Preparing counts as playing; Stopped and any other state give no status.
            if (state == AudioService.PlayerState.Playing
                    || state == AudioService.PlayerState.Preparing) {
                status = playingText;
            } else if (state == AudioService.PlayerState.Paused) {
                status = pausedText;
            }
        }
        holder.status.setText(status);
        // GONE rather than INVISIBLE, so rows without a status take no space for it.
        holder.status.setVisibility(status != null ? View.VISIBLE : View.GONE);
    }

    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView status;

        RowHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            status = row.findViewById(R.id.row_status);
            row.setOnClickListener(this);
            // Also makes the row long-clickable: a long press shows this context menu.
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemListener != null) {
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row is being
                // removed or laid out, and listeners receive that value unchanged.
                itemListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            if (contextListener != null) {
                // As with clicks, the listener may be handed -1 here.
                contextListener.onItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
