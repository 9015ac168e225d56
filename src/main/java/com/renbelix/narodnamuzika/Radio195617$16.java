package com.renbelix.narodnamuzika;

final class Radio195617$16 implements TrackInfoCallback {
    final Radio195617 radio;
    final AudioItem item;

    Radio195617$16(Radio195617 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog('\u0003');
        Radio195617.access$5200(radio);
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio195617.access$5000(radio);

        radio.showingTrackInfo = true;
        Radio195617.access$5400(radio);
        radio.showDialog('\u0002');
    }
}
