/*
 * Callback that, when track info for one item arrives, closes dialog 3, fills the activity's
 * track-info fields from the item and the info, marks track info as showing and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195569$16 implements TrackInfoCallback
{
    final Radio195569 activity;
    final AudioItem item;
    
    Radio195569$16(final Radio195569 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Radio195569.access$5200(this.activity);
        this.activity.trackInfoTitle = this.item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than left over from a previous item.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        }
        else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        Radio195569.access$5000(this.activity);
        this.activity.showingTrackInfo = true;
        Radio195569.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
