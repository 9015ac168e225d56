/*
 * Track-info callback for one AudioItem: it removes dialog 3, resets the owner's track fields, and
 * fills them from the item (title, description) and the loaded result (artist, album, year), with
 * empty strings when the result is null. It then refreshes the views and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195613$16 implements TrackInfoCallback {
  private final Radio195613 owner;
    private final AudioItem item;

    Radio195613$16(final Radio195613 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackInfo trackInfo) {

        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.trackInfoTitle = item.title;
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
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();

        // Show the Track Info Dialog
        owner.showingTrackInfo = true;
        // The dialog is prepared after the fields are set, so it opens with the values just filled
        // in.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

}
