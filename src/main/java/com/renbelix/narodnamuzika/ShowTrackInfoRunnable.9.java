/*
 * Fills the owner's track-info fields from the audio item alone, blanking artist, album, year and
 * shoutcast, then refreshes the view and shows dialog 2 after removing dialog 3. The item is held
 * so this work can run later as a Runnable.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {

    final Radio195549 owner;
    final AudioItem currentAudioItem;

    ShowTrackInfoRunnable(Radio195549 activity, AudioItem currentItem) {
        owner = activity;
        currentAudioItem = currentItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = currentAudioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = currentAudioItem.description;
        owner.refreshTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
