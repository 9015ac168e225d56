/*
 * Callback that removes dialog 3, fills the activity's track-info fields from the item and the
 * received info, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195610$16 implements TrackInfoCallback {
	final Radio195610 radio;
	final AudioItem item;
	
	Radio195610$16(Radio195610 radio_, AudioItem item_) {
		radio = radio_;
		item = item_;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info_) {
		
		radio.removeDialog(3);
		Radio195610.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		if (info_ != null) {
			radio.trackInfoArtist = info_.artist;
			radio.trackInfoAlbum = info_.album;
			radio.trackInfoYear = info_.year;
		} else {
			// A null info yields empty strings, never nulls, for these three fields.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		
		// Views are refreshed before the flag is set and the dialog is prepared and shown.
		Radio195610.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio195610.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
