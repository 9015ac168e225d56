package com.renbelix.narodnamuzika;

final class Radio195617$17 implements Runnable {
    final Radio195617 radio;
    final AudioItem item;

    Radio195617$17(Radio195617 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void run() {
        radio.removeDialog('\u0003');
        Radio195617.access$5200(radio);
        Radio195617.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio195617.access$5000(radio);

        radio.showingTrackInfo = true;
        radio.showDialog('\u0002');
    }
}
