/*
 * Bridges a track-info download to a Radio195573 screen. Stream info that becomes ready is shown
 * for the captured AudioItem, and a resolved file reporting code -3 or -1 is recorded in
 * lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195573$15 implements TrackInfoDownloader.DownloadListener {

    final private Radio195573 radio;
    final private AudioItem  item;

    Radio195573$15(Radio195573 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(StreamInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onFileResolved(String file, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = file;
                break;
        }
    }

}
