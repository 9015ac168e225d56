/*
 * Fills the activity's track-info fields for one AudioItem from a TrackInfo callback and then
 * shows dialog 2. Dialog 3 is removed first, and the title and description come from the item. A
 * null TrackInfo leaves artist, album and year empty, and the Shoutcast field is always blanked.
 */
package com.renbelix.narodnamuzika;

final class Radio194792$16 implements TrackInfoCallback {

	final Radio194792 activity;
	final AudioItem item;

	Radio194792$16(final Radio194792 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackinfo) {
		activity.removeDialog(3);
		// Reset track info
		activity.clearTrackInfo();
		// Set track info
		activity.trackInfoTitle = item.title;
		if (trackinfo != null) {
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

}
