/*
 * Download callback for one item. On completion it passes the stream info and the item to the
 * radio's showTrackInfo. For error types -3 and -1 it keeps the returned HTML in lastBadHtml and
 * ignores every other error type.
 */
package com.renbelix.narodnamuzika;

final class TrackDownloadListener implements Downloader.DownloadListener {
    final Radio194871 radio;
    final AudioItem item;

    TrackDownloadListener(Radio194871 radioArg, AudioItem itemArg) {
        radio = radioArg;
        item = itemArg;
    }

    @Override
    public void onComplete(StreamInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onError(String html, int errorType) {
        // Any error code other than these two leaves lastBadHtml unchanged.
        switch (errorType) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
} // class TrackDownloadListener
