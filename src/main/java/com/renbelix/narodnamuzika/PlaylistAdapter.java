/*
 * Binds a Playlist to RecyclerView rows and sends row taps and long presses to the two listeners
 * given at construction. The playlist may be null or be swapped with setPlaylist, which redraws
 * every row; count and item lookup both treat null as an empty list. Each bind reads the
 * playlist's current index and playbackState, so a change in playback shows only after the rows
 * are bound again.
 */
package com.renbelix.narodnamuzika;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The list of a station screen: one row per playlist item with its title, and on the current
 * track's row a mark that shows the playback state. A tap reports the row's position to the
 * ItemClickListener; a long press has the ContextMenuListener fill the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder>
{
	/**
	 * Receives the adapter position as read when the tap happens, not when the row was bound.
	 */
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	/**
	 * Lets the caller add entries to one row's context menu, given that row's position.
	 */
	public interface ContextMenuListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener itemClickListener;
	private final ContextMenuListener contextMenuListener;
	/**
	 * Layout resource inflated for every row; it must hold views with the ids row_title and
	 * row_state.
	 */
	private final int rowLayout;
	/**
	 * Not final: setPlaylist replaces it, and null shows an empty list.
	 */
	private Playlist playlist;

	public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener, Playlist playlist, int rowLayout)
	{
		this.inflater = LayoutInflater.from(context);
		this.itemClickListener = itemClickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * Replaces the whole playlist and has RecyclerView rebind all rows, since no finer change is
	 * known.
	 */
	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item at position, or null when there is none. */
	public AudioItem getItem(int position)
	{
		// Guarded by isValidIndex, so an out-of-range position gives null instead of reaching
		// getItem.
		if (playlist != null && playlist.isValidIndex(position))
		{
			return playlist.getItem(position);
		}
		return null;
	}

	@Override
	public int getItemCount()
	{
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because RecyclerView adds the row itself; the parent is still
		// passed so the row's layout params resolve against it.
		return new ViewHolder(inflater.inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		AudioItem item = getItem(position);
		// A missing item leaves the title empty.
		holder.title.setText(item != null ? item.title : null);
		// Both branches set the visibility because holders are recycled: without the else, a
		// reused row would keep a mark it showed before.
		if (playlist.isCurrentIndex(position))
		{
			holder.state.setImageResource(stateMark(playlist.playbackState));
			holder.state.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the mark's space in the row layout.
			holder.state.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Preparing shares the playing mark; any other state, null included, falls through to the
	 * stopped mark.
	 */
	private static int stateMark(AudioService.PlaybackState state)
	{
		if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
		{
			return R.drawable.row_playing;
		}
		if (state == AudioService.PlaybackState.Paused)
		{
			return R.drawable.row_paused;
		}
		return R.drawable.row_stopped;
	}

	/**
	 * Inner, not static, so its handlers can reach the adapter's listeners; both views are found
	 * once here instead of on every bind.
	 */
	class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final ImageView state;

		ViewHolder(View itemView)
		{
			super(itemView);
			title = (TextView) itemView.findViewById(R.id.row_title);
			state = (ImageView) itemView.findViewById(R.id.row_state);
			itemView.setOnClickListener(this);
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v)
		{
			itemClickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
		{
			contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
		}
	}
}
