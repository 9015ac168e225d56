/*
 * Listens to one download made for a single AudioItem on the Radio195541 screen: received track
 * metadata goes to Radio195541.access$3100 along with that item, and a failed load with code -3 or
 * -1 keeps the response text in radio.lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195541$15 implements Downloader.DownloadListener {
    final Radio195541 radio;
    final AudioItem item;

    Radio195541$15(Radio195541 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackResult(StreamInfo metadata) {
        Radio195541.access$3100(radio, item, metadata);
    }

    @Override
    public final void onLoadFailed(String response, int errorCode) {
        // Error codes other than -3 and -1 are ignored.
        switch (errorCode) {
            case -3:
            case -1:
                radio.lastBadHtml = response;
                return;
            default:
                return;
        }
    }
}
