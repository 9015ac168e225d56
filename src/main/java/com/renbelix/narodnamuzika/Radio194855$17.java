package com.renbelix.narodnamuzika;

/** Anonymous inner class */
final class Radio194855$17 implements Runnable {

	final Radio194855 radio;

	final AudioItem item;


	Radio194855$17(Radio194855 radio2, AudioItem audioItem) {
		radio = radio2;
		item = audioItem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.clearTrackInfo();
		// Here the dialog is prepared before the fields are set, and only the item's title and
		// description are known.
		radio.prepareTrackInfoDialog();

		// prepare the non-shoutcast info we have so far
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		// update each of the views affected by the radio track info...
		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;

		radio.showDialog(2);
	}

}
