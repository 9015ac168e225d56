/*
 * Shows the track-info dialog for one audio item using only its title and description, with
 * artist, album, year and shoutcast cleared to empty strings. It matches the TrackInfo callback's
 * null-result path, except that enableNextPage runs before the fields are set.
 */
package com.renbelix.narodnamuzika;

final class Radio195539$17 implements Runnable {
	final Radio195539 owner;
	final AudioItem item;
	
	Radio195539$17(Radio195539 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideHeaderProgress();
		this.owner.enableNextPage();
		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = item.description;
		this.owner.showAds();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}

}
