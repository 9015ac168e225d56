/*
 * Runnable for Radio194795 that opens the track info dialog for an item with no looked-up data, so
 * artist, album, year and shoutcast stay empty.
 */
package com.renbelix.narodnamuzika;

final class Radio194795AssetLoadFailedRunnable implements Runnable {
	final Radio194795 activity;
	final AudioItem item;
	
	Radio194795AssetLoadFailedRunnable(Radio194795 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description.
		activity.removeDialog(3);
		// Reset to 0 for each item, as on the lookup path.
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
