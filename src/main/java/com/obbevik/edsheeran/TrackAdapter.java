/*
 * Shows each playlist track as one TextView row in a RecyclerView. A click reports the row's
 * adapter position to OnTrackSelectedListener. A long press lets ContextMenuListener fill the menu
 * first and then adds download, playback and reset entries chosen from the track and the
 * playlist's playback state. setPlaylist swaps the data and redraws every row.
 */
package com.obbevik.edsheeran;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

  public interface OnTrackSelectedListener {
    void onTrackSelected(int index);
  }

  public interface ContextMenuListener {
    void populateContextMenu(ContextMenu menu, int trackIndex);
  }

  private final Context context;
  private final OnTrackSelectedListener selectedListener;
  private final ContextMenuListener menuListener;
  private final int rowLayoutResId;
  /**
   * May be null, in which case the count is 0 and no row is bound.
   */
  private Playlist playlist;

  public TrackAdapter(Context context, OnTrackSelectedListener selectedListener, ContextMenuListener menuListener,
      Playlist playlist, int rowLayoutResId) {
    this.context = context;
    this.selectedListener = selectedListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.rowLayoutResId = rowLayoutResId;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  public Object getItem(int index) {
    return playlist != null ? playlist.getItem(index) : null;
  }

  @Override
  public int getItemCount() {
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The row layout's root must be a TextView, because it is cast directly.
    return new TrackViewHolder((TextView) LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
  }

  @Override
  public void onBindViewHolder(TrackViewHolder holder, int position) {
    holder.title.setText(playlist.getItem(position).title);
  }

  final class TrackViewHolder extends RecyclerView.ViewHolder
      implements View.OnClickListener, View.OnCreateContextMenuListener {

    final TextView title;

    TrackViewHolder(TextView title) {
      super(title);
      this.title = title;
      title.setOnClickListener(this);
      title.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onClick(View view) {
      selectedListener.onTrackSelected(getAdapterPosition());
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      int index = getAdapterPosition();
      menuListener.populateContextMenu(menu, index);
      AudioItem item = playlist.getItem(index);
      if (item == null) {
        return;
      }
      // Download, cancel and delete entries apply only to remote items that are not live streams.
      boolean cacheable = item.isRemote() && !item.type.isLive();
      // A track counts as active only while it is the current track and playback is not stopped.
      boolean active = playlist.isCurrentTrack(index) && playlist.playbackState != AudioService.PlaybackState.Stopped;
      if (cacheable) {
        // The group id names the action and the item id carries the track index.
        menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
        menu.add(12, index, 0, R.string.audio_context_menu_download);
        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
        menu.add(19, index, 0, R.string.audio_context_menu_delete);
      }
      // Exactly one of play, resume or pause is added: play for an inactive track, resume when
      // paused, pause otherwise.
      if (!active) {
        menu.add(14, index, 0, R.string.audio_context_menu_play);
      }
      else if (playlist.playbackState == AudioService.PlaybackState.Paused) {
        menu.add(15, index, 0, R.string.audio_context_menu_resume);
      }
      else {
        menu.add(16, index, 0, R.string.audio_context_menu_pause);
      }
      if (active) {
        menu.add(17, index, 0, R.string.audio_context_menu_stop);
      }
      // Reset is offered for an active track or a downloadable one.
      if (active || cacheable) {
        menu.add(18, index, 0, R.string.audio_context_menu_reset);
      }
    }
  }
}
