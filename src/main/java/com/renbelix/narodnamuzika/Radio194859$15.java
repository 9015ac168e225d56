/*
 * Receives the stream-info result for one AudioItem on behalf of Radio194859. Track info is passed
 * on with the item, and some failure codes keep the returned HTML.
 */
package com.renbelix.narodnamuzika;

final class Radio194859$15 implements StreamInfoTask.ResultListener {
    final AudioItem item;
    final Radio194859 radio;

    Radio194859$15(Radio194859 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onFailure(String html, int forcedDataSource) {
        // Codes -1 and -3 store the HTML in lastBadHtml; -2 and any other code are ignored.
        switch (forcedDataSource) {
            case -3:
            case -1:
                this.radio.lastBadHtml = html;
                break;
            case -2:
            default:
                return;
        }
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
        Radio194859.access$3100(this.radio, this.item, trackInfo);
    }
}
