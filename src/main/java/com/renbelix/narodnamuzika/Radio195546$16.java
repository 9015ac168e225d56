/*
 * Fills the owner's track-info fields for one audio item from a lookup result, then removes dialog
 * 3 and shows dialog 2 once the text is set and showingTrackInfo is true.
 */
package com.renbelix.narodnamuzika;

final class Radio195546$16 implements TrackInfoCallback {
    final Radio195546 owner;
    final AudioItem item;

    Radio195546$16(Radio195546 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.showShoutcastText();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // so values from an earlier track are not kept.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.setTrackInfoText();
        owner.showingTrackInfo = true;
        owner.saveTrackInfoObjects();
        owner.showDialog(2);
    }

}
