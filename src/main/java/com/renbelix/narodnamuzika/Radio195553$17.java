/*
 * Shows track info for one audio item without loaded details: it closes dialog 3, takes the title
 * and description from the item, blanks the other fields and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195553$17 implements Runnable {
    final Radio195553 this$0;
    final AudioItem val$a;

    Radio195553$17(Radio195553 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio195553.access$5200(this$0);
        // Unlike the loaded-details callback, this calls access$5400 before the fields are filled.
        Radio195553.access$5400(this$0);
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        Radio195553.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
