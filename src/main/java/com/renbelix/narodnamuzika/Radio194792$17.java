/*
 * Shows dialog 2 for one AudioItem with only its title and description, after removing dialog 3
 * and calling clearTrackInfo. Artist, album, year and Shoutcast are blanked. Unlike the TrackInfo
 * callback, it calls prepareTrackInfoDialog before the fields are set.
 */
package com.renbelix.narodnamuzika;

final class Radio194792$17 implements Runnable {

	final Radio194792 activity;
	final AudioItem item;

	Radio194792$17(final Radio194792 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}


	@Override
	public final void run() {
		activity.removeDialog(3);
		// Reset track info
		activity.clearTrackInfo();
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
