/*
 * Fills the owner's track-info fields for one AudioItem from the received TrackInfo, taking title
 * and description from the item, then removes dialog 3 and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194803$16 implements TrackInfoCallback {
    Radio194803$16(Radio194803 radio194803, AudioItem item) {
        owner = radio194803;
        this.item = item;
    }
    final Radio194803 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Radio194803.access$5200(owner);
        owner.infoTitle = item.title;
        // A null trackinfo sets artist, album and details to empty strings instead of keeping
        // earlier values, so a previous track's data is not shown.
        if (trackinfo != null) {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoDetails = trackinfo.details;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoDetails = "";
        }
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        Radio194803.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio194803.access$5400(owner);
        owner.showDialog(2);
    }
}
