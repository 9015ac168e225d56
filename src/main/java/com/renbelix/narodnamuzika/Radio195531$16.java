/*
 * Track-info callback that removes dialog 3, fills the trackInfo fields from the item and the
 * returned TrackInfo, marks showingTrackInfo, and then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195531$16 implements TrackInfoCallback {
	final Radio195531 outer;
	final AudioItem item;

	Radio195531$16(Radio195531 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo track_info) {
		outer.removeDialog(3);
		Radio195531.access$5200(outer);
		outer.trackInfoTitle = item.title;
		// A null result blanks artist, album and year, so values left from an earlier track are
		// not shown.
		if (track_info != null) {
			outer.trackInfoArtist = track_info.artist;
			outer.trackInfoAlbum = track_info.album;
			outer.trackInfoYear = track_info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio195531.access$5000(outer);
		outer.showingTrackInfo = true;
		Radio195531.access$5400(outer);
		outer.showDialog(2);
	}

}
