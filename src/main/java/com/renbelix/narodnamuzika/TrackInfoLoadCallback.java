/*
 * Fills the owner's track-info fields from a TrackInfo lookup plus the item's title and
 * description, then replaces dialog 3 with dialog 2. Views are refreshed after the fields are
 * applied.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadCallback implements TrackInfoCallback {

	final Radio194806 owner;
	final AudioItem item;

	TrackInfoLoadCallback(Radio194806 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with empty artist, album and year fields.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.refreshTrackInfoViews();
		owner.showDialog(2);
	}

}
