/*
 * Passes download callbacks for one AudioItem to its Radio195253: track info goes to access$3100
 * with the item, and some error messages are kept in radio.lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195253$15 implements Downloader.DownloadListener {
    final Radio195253 radio;
    final AudioItem item;

    Radio195253$15(Radio195253 this$0, AudioItem audioItem) {
        this.radio = this$0;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfo(StreamInfo trackInfo) {
        Radio195253.access$3100(this.radio, this.item, trackInfo);
    }

    @Override
    public void onDownloadError(String message, int statusCode) {
        // Only these two error codes keep the message
        switch (statusCode) {
            // Both codes fall through to one assignment, so the newest such message overwrites any
            // earlier one.
            case -3:
            case -1:
                this.radio.lastBadHtml = message;
            default:
        }
    }
}
