/*
 * Shows track details for one AudioItem without any looked-up info. Only the item's title and
 * description are filled in, and artist, album, year and shoutcast fields are blanked. Unlike the
 * callback version, access$5400 runs before the fields are set; afterwards dialog 2 is shown.
 */
package com.renbelix.narodnamuzika;

// ---------------- Runnable
final class Radio195530$17 implements Runnable {
    final Radio195530 this$0;
    final AudioItem item;

    Radio195530$17(Radio195530 radio, AudioItem audioItem) {
        this.this$0 = radio;
        item = audioItem;
    }

    // ----------------------------- Runnable

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio195530.access$5200(this$0);
        Radio195530.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio195530.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
