/*
 * Handles the result of a track-info download for one AudioItem held by a Radio195604 instance.
 */
package com.renbelix.narodnamuzika;

/**
 * Forwards a downloaded StreamInfo for the item it was created with.
 */
final class Radio195604$15 implements TrackInfoDownloader.DownloadListener {
    final Radio195604 radio;
    final AudioItem item;

    Radio195604$15(Radio195604 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onSuccess(StreamInfo info) {
        Radio195604.access$3100( radio, this.item, info);
    }

    @Override
    public final void onError(String lastBadHtml, int n) {
        // Only error codes -3 and -1 store lastBadHtml on the radio; every other code is ignored.
        switch (n) {
            case -3:
            case -1: {
                this.radio.lastBadHtml = lastBadHtml;
            }
        }
    }
}
