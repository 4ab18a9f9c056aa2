/*
 * Binds each playlist position to a TextView row that shows the item's title, in bold for the
 * current index. Clicks and long-press menus report the row's adapter position to the two
 * listeners. setPlaylist swaps the whole list and redraws every row, and a null playlist shows no
 * rows.
 */
package com.evretec.notification.sounds;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the titles of a playlist, the current track in bold.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.Holder> {

	public interface TrackClickListener {
		void onTrackSelected(int track);
	}

	public interface TrackContextMenuListener {
		void onCreateTrackContextMenu(ContextMenu menu, int position);
	}

	static class Holder extends RecyclerView.ViewHolder {
		Holder(View view) {
			super(view);
		}
	}

	private final LayoutInflater inflater;
	private final TrackClickListener clickListener;
	private final TrackContextMenuListener menuListener;
	/**
	 * May be null; getItemCount then reports 0, so onBindViewHolder is never reached.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, TrackClickListener clickListener,
			TrackContextMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.menuListener = menuListener;
		this.playlist = playlist;
	}

	public AudioItem getItem(int position) {
		return playlist == null ? null : playlist.getItem(position);
	}

	/**
	 * Shows another playlist and redraws.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist == null ? 0 : playlist.size();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		final Holder holder = new Holder(inflater.inflate(R.layout.audio_track_row, parent, false));
		// getAdapterPosition is RecyclerView.NO_POSITION (-1) for a row that is being removed, so
		// listeners may receive -1.
		holder.itemView.setOnClickListener(v -> clickListener.onTrackSelected(holder.getAdapterPosition()));
		// The items added here reach Activity.onContextItemSelected.
		holder.itemView.setOnCreateContextMenuListener(
				(menu, v, info) -> menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition()));
		return holder;
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		// The row layout's root must be a TextView, or this cast throws.
		TextView view = (TextView) holder.itemView;
		view.setText(playlist.getItem(position).title);
		// Bold follows the index only at bind time. After the current index changes, rows must be
		// rebound, for example through setPlaylist, before the bold moves.
		view.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
	}
}
