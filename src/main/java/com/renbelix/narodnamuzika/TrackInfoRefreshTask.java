/*
 * Runnable that opens the owner's track info dialog from the item alone: it closes dialog 3,
 * cancels the pending request, fills title and description from the item, blanks artist, album,
 * year and shoutcast, then marks info as shown and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoRefreshTask implements Runnable {
    final AudioItem item;
    final Radio195586 owner;

    TrackInfoRefreshTask(Radio195586 radio195586, AudioItem audioitem) {
        super();
        owner = radio195586;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.updateControls();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
