/*
 * Fills the owner's track-info fields when track info arrives for one AudioItem, using empty
 * strings for artist, album and year when TrackInfo is null. Title and description always come
 * from the AudioItem. It removes dialog 3, stops listening for audio changes and for this
 * callback, refreshes the view and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195254$16 implements TrackInfoCallback {
    Radio195254$16(final Radio195254 f,
            final AudioItem laudioItem) {
            owner = f;
            audioItem = laudioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti) {
        owner.removeDialog(3);
        owner.unregisterAudioChangeListener();
        owner.trackInfoTitle = audioItem.title;
        if (ti != null) {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.unregisterTrackInfoCallback();
        owner.showDialog(2);
    }

    final AudioItem audioItem;
    final Radio195254 owner;
}
