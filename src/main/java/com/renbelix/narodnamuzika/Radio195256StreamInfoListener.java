package com.renbelix.narodnamuzika;

final class Radio195256StreamInfoListener implements Downloader.DownloadListener {
    final Radio195256 radio;
    final AudioItem item;

    Radio195256StreamInfoListener(Radio195256 radio195256, AudioItem audioitem) {
        radio = radio195256;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // Only status codes -3 and -1 store the text. Other codes leave lastBadHtml unchanged.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
