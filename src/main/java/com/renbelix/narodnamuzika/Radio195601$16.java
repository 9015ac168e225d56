/*
 * Fills a Radio195601's trackInfo fields when track details arrive for an AudioItem, then shows
 * dialog 2. Title and description always come from the item, while artist, album and year come
 * from the TrackInfo.
 */
package com.renbelix.narodnamuzika;

final class Radio195601$16 implements TrackInfoCallback {
    final Radio195601 outer;
    final AudioItem item;

    Radio195601$16(final Radio195601 radio, final AudioItem item) {
        this.outer = radio;
        this.item = item; }
   
    @Override public final void onDetailsLoaded(final TrackInfo track) {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        outer.removeDialog(3);
        
        Radio195601.access$5200(outer);

        outer.trackInfoTitle = item.title;
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            // Empty strings are used when no TrackInfo arrives, so nothing from an earlier track
            // is left in these fields.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        Radio195601.access$5000(outer);

        // showingTrackInfo is set before showDialog(2).
        outer.showingTrackInfo = true;
        
        Radio195601.access$5400(outer);

        outer.showDialog(2);
    }
}
