/*
 * Handles fetched track info for one audio item: it closes dialog 3 and cancels the pending
 * request, fills the owner's fields with title and description from the item and artist, album and
 * year from the info, refreshes views, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoCallbackImpl implements TrackInfoCallback {
    final AudioItem item;
    final Radio195586 owner;

    TrackInfoCallbackImpl(Radio195586 radio195586, AudioItem audioitem) {
        super();
        owner = radio195586;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        owner.cancelTrackInfoRequest();
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.updateControls();
        owner.showDialog(2);
    }
}
