/*
 * Fallback that shows dialog 2 with only the item's title and description after removing dialog 3.
 * Artist, album, year and Shoutcast fields are blanked. This matches the null-result path of the
 * TrackInfoCallback, except the notification is hidden before the fields are set.
 */
package com.renbelix.narodnamuzika;

final class Radio194856$17 implements Runnable {
    final Radio194856 radio;
    final AudioItem item;

    Radio194856$17(Radio194856 radio, AudioItem audioItem) {
		this.radio = radio;
        this.item = audioItem;
    }


    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoModeless();
        radio.hideTrackInfoNotification();

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.notifyShoutcastTrackInfo();

        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
