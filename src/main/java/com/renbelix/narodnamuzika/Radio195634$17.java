/*
 * Shows the owner's info dialog for one item without looked-up data, taking title and description
 * from the item and blanking the other fields.
 */
package com.renbelix.narodnamuzika;

final class Radio195634$17
	implements java.lang.Runnable {

	final AudioItem item;
	
	Radio195634$17(Radio195634 nesting, AudioItem i) {
		owner = nesting;
		item = i;
	}

	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// Here the state update runs before the fields are filled and before showingTrackInfo is
		// set.
		owner.updateTrackInfoState();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		return;
	}

	final Radio195634 owner;
}
