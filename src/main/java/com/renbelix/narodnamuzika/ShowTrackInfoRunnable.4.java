/*
 * Shows track info built from the AudioItem alone. It closes dialog 3, blanks the artist, album,
 * year and Shoutcast fields, takes the title and description from the item, then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio194806 owner;
	final AudioItem item;

	ShowTrackInfoRunnable(Radio194806 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.refreshTrackInfoViews();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.applyTrackInfoFields();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
