/*
 * Removes dialog 3, resets and prepares the track info state on Radio195561, and fills in only the
 * item's title and description, leaving artist, album, year and shoutcast empty. It then refreshes
 * the views and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio195561 context;
	final AudioItem item;
	
	ShowTrackInfoRunnable(final Radio195561 context, final AudioItem item) {
		
		this.context = context;
		this.item = item;
	}

	@Override
	public final void run() {
		
		context.removeDialog(3);
		
		Radio195561.resetTrackInfoState(context);
		Radio195561.prepareTrackInfoDialog(context);
		
		// The fields are filled before refreshTrackInfoViews so the views show this item and not
		// the values left by the reset.
		context.trackInfoTitle = item.title;
		context.trackInfoArtist = "";
		context.trackInfoAlbum = "";
		context.trackInfoYear = "";
		context.trackInfoShoutcast = "";
		context.trackInfoDescription = item.description;
		
		Radio195561.refreshTrackInfoViews(context);
		
		context.showingTrackInfo = true;
		context.showDialog(2);
	}
}
