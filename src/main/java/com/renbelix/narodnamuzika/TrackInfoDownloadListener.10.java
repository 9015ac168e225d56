/*
 * Passes a finished download for one item to radio.onTrackInfoDownloaded. On error it stores the
 * failing URL in radio.lastBadHtml for the two listed status codes, replacing any earlier value.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Radio195260 radio;
    final AudioItem item;

    TrackInfoDownloadListener(Radio195260 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        radio.onTrackInfoDownloaded(item, result);
    }

    @Override
    public final void onError(String url, int status) {
        // Only the -3 and -1 error codes are remembered
        if (status != -3 && status != -1) {
            return;
        }
        radio.lastBadHtml = url;
    }
}
