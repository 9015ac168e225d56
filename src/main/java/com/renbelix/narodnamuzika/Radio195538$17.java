/*
 * Shows dialog 2 for an AudioItem using only its title and description, with the other trackInfo
 * fields blanked after dialog 3 is removed.
 */
package com.renbelix.narodnamuzika;

final class Radio195538$17 implements Runnable {
	final Radio195538 this$0;
	final AudioItem item;

	Radio195538$17(Radio195538 radio, AudioItem audioitem) {
		this$0 = radio;
		item = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio195538.access$5200(this$0);
		// Here access$5400 runs before the fields are filled, whereas Radio195538$16 calls it
		// after.
		Radio195538.access$5400(this$0);
		this$0.trackInfoTitle = item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = item.description;
		Radio195538.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
