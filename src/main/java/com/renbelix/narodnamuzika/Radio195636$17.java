/*
 * Shows the track-info dialog for one audio item with only its title and description, leaving the
 * artist, album, year and shoutcast fields blank.
 */
package com.renbelix.narodnamuzika;

final class Radio195636$17 implements Runnable {
    final /* synthetic */ Radio195636 owner;
    final /* synthetic */ AudioItem audioItem;

    Radio195636$17(Radio195636 radio, AudioItem audioItem2) {
        this.owner = radio;
        this.audioItem = audioItem2;
    }

    @Override
	public final void run() {
        this.owner.removeDialog(3);
        Radio195636.clearTrackInfo(this.owner);
        // Here the dialog is prepared before the fields are set; refreshTrackInfoViews below then
        // pushes the new values into the views.
        Radio195636.prepareTrackInfoDialog(this.owner);
        Radio195636 radio = this.owner;
        AudioItem audioItem = this.audioItem;
        radio.trackInfoTitle = audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = audioItem.description;
        Radio195636.refreshTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
