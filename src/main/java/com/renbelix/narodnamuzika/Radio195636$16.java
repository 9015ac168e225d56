/*
 * Fills the owner's track-info fields for one audio item when its track info arrives, then
 * replaces dialog 3 with dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195636$16 implements TrackInfoCallback {
    final /* synthetic */ Radio195636 owner;
    final /* synthetic */ AudioItem audioItem;

    Radio195636$16(Radio195636 radio, AudioItem audioItem2) {
        this.owner = radio;
        this.audioItem = audioItem2;
    }

    @Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Radio195636.clearTrackInfo(this.owner);
        Radio195636 radio = this.owner;
        AudioItem audioItem = this.audioItem;
        radio.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with artist, album and year left blank; the title
        // and description always come from the audio item.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = audioItem.description;
        Radio195636.refreshTrackInfoViews(this.owner);
        // The flag is set and the dialog prepared after the views are refreshed, so showDialog(2)
        // displays the filled-in values.
        this.owner.showingTrackInfo = true;
        Radio195636.prepareTrackInfoDialog(this.owner);
        this.owner.showDialog(2);
    }
}
