package com.renbelix.narodnamuzika;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Radio195596$17 implements Runnable {

    final Radio195596 radio;
    final AudioItem item;

    Radio195596$17(Radio195596 radio1, AudioItem audioItem)
    {
        radio = radio1;
        item = audioItem;
    }

	@Override
	public void run() {
		// Same dialog sequence as Radio195596$16 but with no looked-up info, so every field except
		// title and description is empty.
		radio.removeDialog(3);
		Radio195596.access$5200(radio);
		Radio195596.access$5400(radio);
		
		// cause the track info dialog to be displayed
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio195596.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
