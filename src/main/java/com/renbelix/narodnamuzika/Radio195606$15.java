/*
 * Download listener bound to one AudioItem that hands track info to the radio for display and
 * keeps the HTML from certain statuses.
 */
package com.renbelix.narodnamuzika;

final class Radio195606$15 implements Downloader.DownloadListener {
    final Radio195606 radio;

    final AudioItem val$item;

    Radio195606$15(Radio195606 radio, AudioItem item) {
        this.radio = radio;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfoReady(StreamInfo trackInfo) {
        // Passes the captured item so the info is shown for the item whose download reported it.
        this.radio.showTrackInfo(this.val$item, trackInfo);
    }

    @Override
    public final void onDownloadStatus(String html, int status) {
        // Only statuses -3 and -1 keep the html in lastBadHtml; all others are ignored.
        switch (status) {
            case -3:
            case -1:
		radio.lastBadHtml = html;
                break;

        }
    }
}
