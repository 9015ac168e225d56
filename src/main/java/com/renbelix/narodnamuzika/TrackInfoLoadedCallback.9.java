/*
 * Turns a TrackInfo result into the owner's track-info fields and then shows dialog 2. Title and
 * description come from the audio item, while artist, album and year come from the result.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio195549 owner;
    final AudioItem currentAudioItem;

    TrackInfoLoadedCallback(Radio195549 activity, AudioItem currentItem) {
        owner = activity;
        currentAudioItem = currentItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.trackInfoTitle = currentAudioItem.title;
        // A null result still shows the dialog, with artist, album and year blank, so the user
        // sees the item's own title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = currentAudioItem.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        // The dialog is prepared only after the fields are filled and the view refreshed, the
        // reverse of the order in ShowTrackInfoRunnable.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
