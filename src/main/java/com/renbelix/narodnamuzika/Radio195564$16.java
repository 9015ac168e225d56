/*
 * Fills the Radio195564 track fields when track info arrives. The title and description always
 * come from the audio item; artist, album and year come from the TrackInfo, or are empty when it
 * is null, and the shoutcast field is cleared. It removes dialog 3, refreshes the track views,
 * marks track info as showing, resets the playback views and then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195564$16 implements TrackInfoCallback {
    final Radio195564 this$0;
    final AudioItem item;

    Radio195564$16(Radio195564 radio, AudioItem audioitem) {
        this$0 = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Radio195564.clearTrackInfo(this$0);
        this$0.trackTitle = item.title;
        if (trackinfo != null) {
            this$0.trackArtist = trackinfo.artist;
            this$0.trackAlbum = trackinfo.album;
            this$0.trackYear = trackinfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Radio195564.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        Radio195564.resetPlaybackViews(this$0);
        this$0.showDialog(2);
    }
}
