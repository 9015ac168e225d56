/*
 * Callback that, once track info arrives, removes dialog 3, fills the activity's track fields from
 * the item and the returned TrackInfo, marks the info as shown and opens dialog 2. The Radio194882
 * access methods run around these field updates in the order written.
 */
package com.renbelix.narodnamuzika;

final class Radio194882$16 implements TrackInfoCallback
{
    final Radio194882 activity;
    final AudioItem item;
    
    Radio194882$16(final Radio194882 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Radio194882.access$5200(this.activity);
        this.activity.trackTitle = this.item.title;
        // A null TrackInfo gives empty strings rather than nulls for artist, writers and
        // publisher; composer is cleared in both cases.
        if (trackInfo != null) {
            this.activity.trackArtist = trackInfo.artist;
            this.activity.trackWriters = trackInfo.writers;
            this.activity.trackPublisher = trackInfo.publisher;
        }
        else {
            this.activity.trackArtist = "";
            this.activity.trackWriters = "";
            this.activity.trackPublisher = "";
        }
        this.activity.trackComposer = "";
        this.activity.trackAlbumArtwork = this.item.albumArtwork;
        Radio194882.access$5000(this.activity);
        this.activity.trackInfoShown = true;
        Radio194882.access$5400(this.activity);
        this.activity.showDialog(2);
    }
}
