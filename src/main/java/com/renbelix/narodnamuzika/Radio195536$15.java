/*
 * Relays a track-info download to the radio screen: a result shows info for the captured item, and
 * on error codes -1 or -3 the message is stored in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195536$15 implements TrackInfoDownloader.DownloadListener {
    final Radio195536 radio;
    final AudioItem item;

    Radio195536$15(Radio195536 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        this.radio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String msg, int code) {
        if (code == -1 || code == -3) {
            radio.lastBadHtml = msg;
        }
    }
}
