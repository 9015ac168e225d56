/*
 * Passes a downloaded StreamInfo straight to Radio194842.showTrackInfo, and on an error keeps the
 * returned HTML only for certain codes.
 */
package com.renbelix.narodnamuzika;

/**
 * Receives the result of a track info download.
 *
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    private final Radio194842 radio;
    private final AudioItem item;

    TrackInfoDownloadListener(Radio194842 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
        Radio194842.showTrackInfo(radio, item, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML in lastBadHtml; this method does nothing for any
        // other code.
        if(errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = html;
        }
    }
}
