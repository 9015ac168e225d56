/*
 * Callback that, when track info arrives, removes dialog 3 and fills the activity's track-info
 * fields: title and description from the audio item, artist, album and year from the result. It
 * then sets showingTrackInfo and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

/**
 * Anonymous inner class.  Shows track info results.
 *
 */
final class Radio194808$16 implements TrackInfoCallback {
		final Radio194808 radio;
		final AudioItem item;

		Radio194808$16(Radio194808 radio, AudioItem item) {
			this.radio=radio;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo info) {
			radio.removeDialog(3);
			Radio194808.access$5200(radio);
			radio.trackInfoTitle = this.item.title;
			if (info != null){
				radio.trackInfoArtist = info.artist;
				radio.trackInfoAlbum = info.album;
				radio.trackInfoYear = info.year;
			} else {
				radio.trackInfoArtist = "";
				radio.trackInfoAlbum = "";
				radio.trackInfoYear = "";
			}
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = this.item.description;
			Radio194808.access$5000(radio);
			radio.showingTrackInfo = true;
			Radio194808.access$5400(radio);
			radio.showDialog(2);
		}
}
