/*
 * When track info for one AudioItem arrives, removes dialog 3 and fills the radio's track-info
 * fields. Title and description come from the item; artist, album and year come from the result,
 * or are empty when it is null. The Shoutcast field is cleared, showingTrackInfo is set and dialog
 * 2 is shown.
 */
package com.renbelix.narodnamuzika;

final class Radio194856$16 implements TrackInfoCallback {
    final Radio194856 radio;
    final AudioItem item;

    Radio194856$16(Radio194856 radio, AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}


	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.clearTrackInfoModeless();
        radio.trackInfoTitle = item.title;
        // A null result still opens dialog 2, with the artist, album and year fields blank.
        if (trackInfo != null) {
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoAlbum = trackInfo.album;
        	radio.trackInfoYear = trackInfo.year;
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.notifyShoutcastTrackInfo();
        radio.showingTrackInfo = true;
        radio.hideTrackInfoNotification();
        radio.showDialog(2);
    }
}
