/*
 * Handles one AudioItem's details by removing dialog 3, filling Radio195538's trackInfo fields
 * from the item and the TrackInfo, then showing dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195538$16 implements TrackInfoCallback {
	final Radio195538 this$0;
	final AudioItem item;

	Radio195538$16(Radio195538 radio, AudioItem audioitem) {
		this$0 = radio;
		item = audioitem;
	}

	@Override
	public final void onDetails(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		Radio195538.access$5200(this$0);
		
		this$0.trackInfoTitle = item.title;
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Radio195538.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio195538.access$5400(this$0);
		this$0.showDialog(2);
	}

}
