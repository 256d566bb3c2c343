/*
 * Binds a Playlist to RecyclerView rows. Each bind looks up the item's CacheItem in AudioCacheMap
 * and either tints a state icon from its state or passes no icon. Row events report the holder's
 * current adapter position, not the position it was bound with. On a long press the screen's
 * ContextMenuListener fills the menu first, then addRowActions appends its items. Each appended
 * item carries its action in the group id and the row position in the item id, so the screen's
 * selection handler can tell them apart. A null playlist reads as an empty list.
 */
package com.cysatro.laguNatal;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each with its title, description and cache state. A tap and a
 * long press go to the screen; the long-press menu also offers the cache and playback actions that
 * suit the row's cache state (groups 11 to 19).
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the value of getAdapterPosition at tap time, which is RecyclerView.NO_POSITION (-1)
     * while a data change is still pending layout.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Called before addRowActions, so the screen's own items come first in the menu.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    private final int rowLayout;
    /**
     * May be null; getItem and getItemCount then act as if the playlist were empty.
     */
    private Playlist playlist;

    public PlaylistAdapter(final Context context, final ItemClickListener itemClickListener, final ContextMenuListener contextMenuListener, final Playlist playlist, final int rowLayout) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // With no diff of the old and new lists, every visible row is rebound.
        this.notifyDataSetChanged();
    }

    public AudioItem getItem(final int position) {
        return this.playlist != null ? this.playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.playlist != null ? this.playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout parameters.
        return new RowHolder(LayoutInflater.from(this.context).inflate(this.rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = this.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        final CacheItem cacheItem = AudioCacheMap.itemOf(item.url);
        final int color;
        // Active states outrank downloaded: a PAUSED track that is also downloaded gets the
        // playing colour. Only states not listed here reach the default branch, where 0 means no
        // icon.
        switch (cacheItem.state) {
            case QUEUED:
            case DOWNLOADING:
                color = R.color.cache_downloading;
                break;
            case PLAYING:
            case STREAMING:
            case PAUSED:
                color = R.color.cache_playing;
                break;
            case ERROR:
                color = R.color.cache_error;
                break;
            default:
                color = cacheItem.downloaded ? R.color.cache_downloaded : 0;
        }
        // When colour is 0, this passes 0 as the drawable and null as the tint.
        TintableImageView.setTintedImage(holder.state, color != 0 ? R.drawable.ic_cache_state : 0, color != 0 ? ColorStateList.valueOf(ContextCompat.getColor(this.context, color)) : null);
    }

    /**
     * Adds the cache and playback actions of a row to the menu the screen has filled.
     */
    private void addRowActions(final ContextMenu menu, final int position) {
        final AudioItem item = this.getItem(position);
        if (item == null) {
            return;
        }
        final CacheItem cacheItem = AudioCacheMap.itemOf(item.url);
        final CacheItem.CacheState state = cacheItem.state;
        // Group ids 11 to 19 name the action and the item id carries the row position. A
        // downloaded PAUSED track gets 15, 17, 18 and 19. A cacheable track that is not downloaded
        // and in none of the tested states gets 11, 12 and 14.
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        }
        else if (item.isCacheable() && !cacheItem.downloaded) {
            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
        // Exactly one play-type action is added: pause while sound runs, otherwise play from the
        // download if there is one, else plain play.
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
            menu.add(16, position, 0, R.string.audio_context_menu_pause);
        }
        else if (cacheItem.downloaded) {
            menu.add(15, position, 0, R.string.audio_context_menu_play_downloaded);
        }
        else {
            menu.add(14, position, 0, R.string.audio_context_menu_play);
        }
        if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING || state == CacheItem.CacheState.PAUSED) {
            menu.add(17, position, 0, R.string.audio_context_menu_stop);
            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
        if (cacheItem.downloaded) {
            menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView description;
        final TintableImageView state;

        RowHolder(final View view) {
            super(view);
            this.title = (TextView)view.findViewById(R.id.row_title);
            this.description = (TextView)view.findViewById(R.id.row_description);
            this.state = (TintableImageView)view.findViewById(R.id.row_state);
            // The lambdas read getAdapterPosition when the event fires, so a row that moved since
            // binding still reports its current position.
            view.setOnClickListener(v -> PlaylistAdapter.this.itemClickListener.onItemClick(this.getAdapterPosition()));
            view.setOnCreateContextMenuListener((menu, v, menuInfo) -> {
                PlaylistAdapter.this.contextMenuListener.onCreateItemContextMenu(menu, this.getAdapterPosition());
                PlaylistAdapter.this.addRowActions(menu, this.getAdapterPosition());
            });
        }
    }
}
