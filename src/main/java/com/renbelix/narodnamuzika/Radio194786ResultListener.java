/*
 * Passes a successful fetch for one item to showTrackInfo. On error it only stores the returned
 * text in lastBadHtml; nothing is shown to the user here.
 */
package com.renbelix.narodnamuzika;

final class Radio194786ResultListener implements TrackInfoFetcher.ResultListener {
    Radio194786ResultListener(Radio194786 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo info) {
        this.outer.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String html, int code) {
        // only codes -1 and -3 keep the returned text
        if (code == -1 || code == -3) {
            this.outer.lastBadHtml = html;
        }
    }

    final Radio194786 outer;
    final AudioItem item;
}
