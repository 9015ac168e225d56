/*
 * Runnable that shows track info built from the audio item alone, with no lookup result. It
 * removes dialog 3 and copies only the item's title and description, then sets showingTrackInfo
 * and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

/**
 * Anonymous inner class.  Shows track info from the audio item only.
 *
 */
final class Radio194808$17 implements Runnable {
		final Radio194808 radio;
		final AudioItem item;

		Radio194808$17(Radio194808 radio, AudioItem item) {
			this.radio=radio;
			this.item = item;
		}

		@Override
		public final void run() {
			radio.removeDialog(3);
			Radio194808.access$5200(radio);
			Radio194808.access$5400(radio);
			radio.trackInfoTitle = this.item.title;
			// These fields are blanked rather than left as they are, so values from a previous
			// track are cleared.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = this.item.description;
			Radio194808.access$5000(radio);
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
}
