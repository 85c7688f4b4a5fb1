/*
 * Adapts a Playlist to a list view: the count and items come from the playlist, and getView fills
 * a reused or new row from the track at that position, marking the playlist's current index. The
 * adapter reads the playlist live, so setPlaylist, with its notifyDataSetChanged, is what makes
 * rows redraw after the current track or the tracks change.
 */
package com.fenbefen.videolaguanak.sekolahminggu;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * One row per track of a playlist: the title in text1 and the description in text2 of the row
 * layout. The current track's row has a bold title and is selected.
 */
public class PlaylistAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
		inflater = LayoutInflater.from(context);
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/** Shows another playlist, or the same one after it changed. */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// With no playlist the list shows no rows.
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so an id names a row, not a track, and changes when the
		// list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled row when the list view offers one; every field is set below, so
		// nothing of the row's last track remains.
		View row = (convertView != null) ? convertView : inflater.inflate(rowLayout, parent, false);
		AudioItem item = playlist.getItem(position);
		boolean current = playlist.isCurrentIndex(position);
		TextView title = (TextView) row.findViewById(android.R.id.text1);
		TextView description = (TextView) row.findViewById(android.R.id.text2);
		title.setText(item.getTitle());
		// Set in both cases because a recycled row may still be bold from an earlier current
		// track.
		title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		description.setText(item.getDescription());
		row.setSelected(current);
		return row;
	}
}
