/*
 * Binds each track of the current Playlist to a row, whose state line joins the player's state,
 * which applies only to the playlist's current index, with the track's entry in the AudioService
 * cache map. Each ViewHolder registers itself for clicks and context-menu creation, and turns its
 * adapter position into the track index that goes to the listeners and becomes the menu item id.
 * The playlist may be null or replaced through setPlaylist; every reader then sees zero rows or
 * null items.
 */
package com.mivorio.dev385961.app781303;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of the radio's track list: title, description and what is happening to the track
 * (playing, paused, downloading, downloaded). A tap selects the track. A long press opens its
 * context menu: the activity adds its entries, then this adapter the player and download entries
 * that apply, in the groups the activity's onContextItemSelected handles (11-19), with the track
 * index as item id.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
    public interface OnItemSelectedListener
    {
        void onPlaylistItemSelected(int index);
    }

    public interface OnCreateContextMenuListener
    {
        void onCreatePlaylistContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final OnItemSelectedListener itemSelectedListener;
    private final OnCreateContextMenuListener contextMenuListener;
    /**
     * Null means an empty list: getItemCount gives 0 and getItem gives null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemSelectedListener itemSelectedListener,
            OnCreateContextMenuListener contextMenuListener, Playlist playlist)
    {
        this.context = context;
        this.itemSelectedListener = itemSelectedListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        // Every row is rebound, so titles and state lines are read again from the new playlist and
        // the cache.
        notifyDataSetChanged();
    }

    /** The track at index, or null. */
    public AudioItem getItem(int index)
    {
        return playlist != null ? playlist.getItem(index) : null;
    }

    @Override
    public int getItemCount()
    {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.radio_playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // playlist is not null here, since with a null playlist getItemCount is 0 and no row is
        // bound.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        String state = getStateText(position, item);
        holder.state.setText(state);
        // A stopped track with no cache entry gets "", and its state line is removed from the
        // layout rather than left blank.
        holder.state.setVisibility(state.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** The player's state while this is its track, else Stopped. */
    private AudioService.State getPlayerState(int index)
    {
        // Only the playlist's current index carries the shared playerState; any other index, or a
        // null state, counts as Stopped.
        AudioService.State state = playlist.isCurrentIndex(index) ? playlist.playerState : null;
        return state != null ? state : AudioService.State.Stopped;
    }

    /** The track's entry in the radio screen's cache, or null. */
    private static CacheItem getCacheItem(AudioItem item)
    {
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
        // Looked up again on every call, so a row shows the cache as it is at bind time; a missing
        // cache map, a null uri or an unknown uri all give null.
        return cache != null && item.uri != null && cache.hasEntry(item.uri) ? cache.getItem(item.uri) : null;
    }

    private static boolean isDownloading(CacheItem cacheItem)
    {
        return cacheItem != null && (cacheItem.status == CacheItem.CacheStatus.QUEUED
                || cacheItem.status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Builds the state line from a player part and a download part. Queued and downloading are
     * checked before cached, and cached before ERROR, so an entry with cached set shows as
     * downloaded unless it is queued or downloading.
     */
    private String getStateText(int index, AudioItem item)
    {
        String play = "";
        switch (getPlayerState(index)) {
            case Preparing:
                play = context.getString(R.string.playlist_item_loading);
                break;
            case Playing:
                play = context.getString(R.string.playlist_item_playing);
                break;
            case Paused:
                play = context.getString(R.string.playlist_item_paused);
                break;
            default:
                break;
        }
        String cache = "";
        CacheItem cacheItem = getCacheItem(item);
        if (cacheItem != null) {
            if (cacheItem.status == CacheItem.CacheStatus.QUEUED) {
                cache = context.getString(R.string.playlist_item_queued);
            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADING) {
                cache = context.getString(R.string.playlist_item_downloading);
            } else if (cacheItem.cached) {
                cache = context.getString(R.string.playlist_item_downloaded);
            } else if (cacheItem.status == CacheItem.CacheStatus.ERROR) {
                cache = context.getString(R.string.playlist_item_download_failed);
            }
        }
        // Example: a playing track that is downloaded gives the playing text, " · " and the
        // downloaded text; a paused track with no cache entry gives the paused text alone.
        return play.length() > 0 && cache.length() > 0 ? play + " · " + cache : play + cache;
    }

    /** Adds the player and download entries that apply to the track at index. */
    private void addPlayerEntries(ContextMenu menu, int index)
    {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) return;
        CacheItem cacheItem = getCacheItem(item);
        boolean downloading = isDownloading(cacheItem);
        boolean cached = cacheItem != null && cacheItem.cached;
        // Download entries appear only for a downloadable, non-live track that is neither cached
        // nor queued or downloading; a queued track gets the cancel entry instead.
        if (item.isDownloadable() && !item.type.isLiveStream() && !cached && !downloading) {
            menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
            menu.add(12, index, 0, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        }
        // Exactly one of play, resume and pause is added: Stopped gives play, Paused gives resume,
        // and Preparing or Playing give pause.
        AudioService.State state = getPlayerState(index);
        if (state == AudioService.State.Stopped) {
            menu.add(14, index, 0, R.string.audio_context_menu_play);
        } else if (state == AudioService.State.Paused) {
            menu.add(15, index, 0, R.string.audio_context_menu_resume);
        } else {
            menu.add(16, index, 0, R.string.audio_context_menu_pause);
        }
        if (state != AudioService.State.Stopped) {
            menu.add(17, index, 0, R.string.audio_context_menu_stop);
        }
        // Reset progress is offered while the track is active, or when it is stopped with a cache
        // entry whose progress is above 0 and which is neither cached nor downloading; for example
        // stopped, progress 30, not cached and idle adds it.
        if (state != AudioService.State.Stopped || cacheItem != null && cacheItem.progress > 0 && !cached && !downloading) {
            menu.add(18, index, 0, R.string.audio_context_menu_reset_progress);
        }
        if (cached) {
            menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
        }
    }

    /**
     * Holds one row's three text views and listens for its clicks and context menu, so the
     * handlers read the row's current adapter position rather than the position it was bound at.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
    {
        final TextView title;
        final TextView description;
        final TextView state;

        ViewHolder(View view)
        {
            super(view);
            title = (TextView) view.findViewById(R.id.playlist_item_title);
            description = (TextView) view.findViewById(R.id.playlist_item_description);
            state = (TextView) view.findViewById(R.id.playlist_item_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view)
        {
            // getAdapterPosition can be RecyclerView.NO_POSITION while the row is being removed or
            // the data set changes; the listener receives it as it is.
            if (itemSelectedListener != null) itemSelectedListener.onPlaylistItemSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
        {
            int index = getAdapterPosition();
            // The activity's entries are added first, and both callers use the same index.
            if (contextMenuListener != null) contextMenuListener.onCreatePlaylistContextMenu(menu, index);
            addPlayerEntries(menu, index);
        }
    }
}
