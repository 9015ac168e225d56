/*
 * Shows the track info dialog using only the item's title and description, with artist, album,
 * year and shoutcast cleared. Unlike Radio195564$16, it resets the playback views before
 * refreshing the track info views.
 */
package com.renbelix.narodnamuzika;

final class Radio195564$17 implements Runnable {
    final Radio195564 this$0;
    final AudioItem item;

    Radio195564$17(Radio195564 radio, AudioItem audioitem) {
        this$0 = radio;
        item = audioitem;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio195564.clearTrackInfo(this$0);
        Radio195564.resetPlaybackViews(this$0);
        this$0.trackTitle = item.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = item.description;
        Radio195564.refreshTrackInfoViews(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
