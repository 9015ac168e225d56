/*
 * Shows the item's info without track details: closes dialog 3, clears old info, keeps only the
 * item's title and description with the other fields empty, and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195259$17 implements Runnable {
	final Radio195259 radio;
	final AudioItem item;

	Radio195259$17(Radio195259 r, AudioItem it) { radio = r; item = it; }

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearInfo();
		radio.adjustPitch();
		radio.infoTitle = item.title;
		radio.infoArtist = "";
		radio.infoAlbum = "";
		radio.infoYear = "";
		radio.infoShoutcast = "";
		radio.infoDescription = item.description;
		radio.removeInfoDuplicates();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

}
