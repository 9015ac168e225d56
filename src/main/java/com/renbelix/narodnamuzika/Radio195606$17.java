/*
 * Fallback that shows dialog 2 for one AudioItem with only its title and description, blanking
 * artist, album, year and Shoutcast.
 */
package com.renbelix.narodnamuzika;

final class Radio195606$17 implements Runnable {
    final Radio195606 radio;

    final AudioItem val$item;

    Radio195606$17(Radio195606 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.clearTrackInfoDescriptionSetSource();
	// Listeners are cleared before the fields are filled, unlike in Radio195606$16.
	radio.clearListeners();
        this.radio.trackInfoTitle = this.val$item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        // Description still comes from the item even without looked-up details.
        this.radio.trackInfoDescription = val$item.description;
	radio.setTrackInfoDescriptionSource();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
