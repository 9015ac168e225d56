/*
 * Receives track info for one AudioItem and shows it in the owning Radio194874. It removes dialog
 * 3, fills the trackInfo fields from the item and from the result, sets showingTrackInfo and shows
 * dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194874$16 implements TrackInfoListener {
    final Radio194874 this$0;
    final AudioItem item;

    Radio194874$16(final Radio194874 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Radio194874.access$5200(this.this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping values left over from an
        // earlier track.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Radio194874.access$5000(this.this$0);
        this.this$0.showingTrackInfo = true;
        Radio194874.access$5400(this.this$0);
        this.this$0.showDialog(2);
    }

}
