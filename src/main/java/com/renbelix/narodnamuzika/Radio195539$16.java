/*
 * Handles a track-info lookup for one audio item by removing dialog 3, hiding header progress,
 * filling the owner's track-info fields and showing dialog 2. Title and description always come
 * from the item; artist, album and year come from the result, or become empty strings when it is
 * null.
 */
package com.renbelix.narodnamuzika;

final class Radio195539$16 implements TrackInfoCallback {
	final Radio195539 owner;
	final AudioItem item;
	
	Radio195539$16(Radio195539 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this.owner.removeDialog(3);
		this.owner.hideHeaderProgress();
		this.owner.trackInfoTitle = item.title;
		if(result != null) {
			this.owner.trackInfoArtist = result.artist;
			this.owner.trackInfoAlbum = result.album;
			this.owner.trackInfoYear = result.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast field is cleared in both cases.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.showAds();
		this.owner.showingTrackInfo = true;
		this.owner.enableNextPage();
		this.owner.showDialog(2);
	}
}
