/*
 * Track info callback for one AudioItem that fills the radio's trackInfo fields and swaps dialog 3
 * for dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195606$16 implements TrackInfoCallback {
    final Radio195606 radio;

    final AudioItem val$item;

    Radio195606$16(Radio195606 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        radio.clearTrackInfoDescriptionSetSource();
        // The title always comes from the item, not from the lookup.
        this.radio.trackInfoTitle = this.val$item.title;
        // With no result, the fields become empty strings so values from a previous item are not
        // shown.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        // Always cleared, because neither the item nor the lookup supplies it.
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = val$item.description;
	radio.setTrackInfoDescriptionSource();
        this.radio.showingTrackInfo = true;
	// Listeners are cleared before the dialog opens.
	this.radio.clearListeners();
        this.radio.showDialog(2);
    }
}
