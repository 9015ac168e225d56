/*
 * Fills the Radio194795 track info fields for one item once a lookup returns, then shows them in
 * dialog 2. Only artist, album and year depend on the result; every call overwrites all the
 * fields, so nothing from an earlier item stays.
 */
package com.renbelix.narodnamuzika;

final class Radio194795TrackInfoResultListener implements TrackInfoCallback {
	final Radio194795 activity;
	final AudioItem item;
	
	Radio194795TrackInfoResultListener(Radio194795 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// removeDialog drops dialog 3 entirely, so a later showDialog(3) builds it anew.
		activity.removeDialog(3);
		// Reset for each new item.
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year as empty strings. Title and description
		// always come from the item.
		if (trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Cleared on every call; this path has no value for it.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.showingTrackInfo = true;
		// Dialog 3 is removed first, then dialog 2 shows the text.
		activity.showDialog(2);
	}
}
