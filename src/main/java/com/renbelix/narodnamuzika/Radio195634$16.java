/*
 * Turns a track-info lookup for one item into the owner's info dialog: it removes dialog 3, resets
 * and fills the track-info fields, refreshes the views, marks info as shown, then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195634$16 implements TrackInfoCallback {

	final AudioItem item;
	
	Radio195634$16(Radio195634 nesting, AudioItem i) {
		owner = nesting;
		item = i;
	}

	public final void onTrackInfo(TrackInfo ti) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blank.
		if (ti != null)
		{
			owner.trackInfoArtist = ti.artist;
			owner.trackInfoAlbum = ti.album;
			owner.trackInfoYear = ti.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.updateTrackInfoState();
		owner.showDialog(2);
		return;
	}

	final Radio195634 owner;
}
