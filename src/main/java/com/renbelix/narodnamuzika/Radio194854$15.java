/*
 * Download listener bound to one radio screen and audio item: results go to
 * Radio194854.onTrackInfoDownloaded, and an error message is kept in lastBadHtml only for two
 * specific status codes.
 */
package com.renbelix.narodnamuzika;

/**
 * Listener for downloaded track info.
 */
final class Radio194854$15 implements Downloader.DownloadListener {
    final Radio194854 radio;
    final AudioItem item;

    Radio194854$15(Radio194854 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public void onResult(DownloadedTrackInfo result) {
        Radio194854.onTrackInfoDownloaded(radio, item, result);
    }

    @Override
    public void onError(String error_message, int status_code) {
        if (status_code == -3 ||
                status_code == -1) {
            radio.lastBadHtml = error_message;
        }
    }
}
