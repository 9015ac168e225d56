/*
 * Runnable that shows dialog 2 with only the item's title and description, leaving artist, album,
 * year and shoutcast empty. Unlike Radio195594$16, it calls access$5400 before setting the fields
 * rather than after.
 */
package com.renbelix.narodnamuzika;

final class Radio195594$17
        implements Runnable {

    final Radio195594 owner;
    final AudioItem item;

    Radio195594$17(Radio195594 host, AudioItem audioitem) {
        owner = host;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio195594.access$5200(owner);
        Radio195594.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio195594.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
