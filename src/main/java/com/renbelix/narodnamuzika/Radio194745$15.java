/*
 * Download listener for one Radio194745 and AudioItem: on success it hands the stream info to
 * showTrackInfo. On an error with code -3 or -1 it keeps the returned HTML in radio.lastBadHtml,
 * and any other code is ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio194745$15 implements Downloader.DownloadListener {

    final Radio194745 radio;

    final AudioItem item;

    Radio194745$15(Radio194745 r, AudioItem i) {
        radio = r;
        item = i;
    }

    @Override
    public final void onSuccess(StreamInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int httpResponseCode) {
        switch (httpResponseCode) {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
            default:
        }
    }

}
