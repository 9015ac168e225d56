/*
 * Shows the track-info dialog for one audio item with only its title and description, the other
 * fields blank, after removing dialog 3.
 */
package com.renbelix.narodnamuzika;

final class Radio195599$17 implements Runnable {

    final Radio195599 owner;
    final AudioItem item;

    Radio195599$17(Radio195599 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);

        Radio195599.clearTrackInfo(this.owner);
        // Here prepareTrackInfoDialog runs before the fields are filled, whereas the
        // TrackInfoCallback path calls it after updateTrackInfoView.
        Radio195599.prepareTrackInfoDialog(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Radio195599.updateTrackInfoView(this.owner);

        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }

}
