/*
 * Fills the outer Radio195590's track-info fields from a loaded TrackInfo, removing dialog 3 first
 * and showing dialog 2 last. Title and description always come from the captured AudioItem;
 * artist, album and year come from trackInfo, or are empty strings when it is null, and the
 * shoutcast text is always cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio195590$16 implements TrackInfoCallback {
    final Radio195590 outer;
    final AudioItem item;
    
    Radio195590$16(Radio195590 cra, AudioItem audioItem) {
        outer = cra;
        item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfo();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
