/*
 * Track-info callback that closes dialog 3 and fills the owner's trackInfo fields for display in
 * dialog 2. Title and description come from the item, and artist, album and year come from the
 * result, or are empty strings when it is null. The shoutcast field is always cleared and
 * showingTrackInfo is set before the dialog is shown.
 */
package com.renbelix.narodnamuzika;

final class Radio195594$16
        implements TrackInfoCallback {

    final Radio195594 owner;
    final AudioItem item;

    Radio195594$16(Radio195594 host, AudioItem audioitem) {
        owner = host;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        owner.removeDialog(3);
        Radio195594.access$5200(owner);
        owner.trackInfoTitle = item.title;
        if (trackinfo != null) {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio195594.access$5000(owner);
        owner.showingTrackInfo = true;
        Radio195594.access$5400(owner);
        owner.showDialog(2);
    }
}
