/*
 * Shows dialog 2 for one AudioItem with only its title and description, blanking artist, album,
 * year and shoutcast. Before that it removes dialog 3, unregisters both the audio-change listener
 * and the track-info callback, and refreshes the owner's track info.
 */
package com.renbelix.narodnamuzika;

final class Radio195254$17 implements Runnable {
    Radio195254$17(final Radio195254 f,
            final AudioItem laudioItem) {
            owner = f;
            audioItem = laudioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.unregisterAudioChangeListener();
        owner.unregisterTrackInfoCallback();
        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;
        owner.updateTrackInfo();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final AudioItem audioItem;
    final Radio195254 owner;
}
