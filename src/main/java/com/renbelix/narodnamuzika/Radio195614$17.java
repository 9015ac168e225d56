/*
 * Shows the track-info dialog for one item using only its title and description. Artist, album,
 * year and shoutcast are cleared so older values do not show.
 */
package com.renbelix.narodnamuzika;

final class Radio195614$17 implements Runnable {
    final Radio195614 outer;
    final AudioItem item;

    Radio195614$17(final Radio195614 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.hideImageButtons();
        this.outer.registerSensorListener();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.setTrackInfoFields();
        // The flag is set just before showDialog(2), the same order used when a lookup result
        // arrives.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
