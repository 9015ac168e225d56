/*
 * Receives the outcome of a StreamInfoTask for one AudioItem: track info is passed to
 * radio.setTrackInfo for that item, and on errors with response code -3 or -1 the returned html is
 * kept in radio.lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194856$15 implements StreamInfoTask.ResultListener {
    final Radio194856 radio;
    final AudioItem item;

    Radio194856$15(Radio194856 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }


    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
    	radio.setTrackInfo(item, trackInfo);
    }


    @Override
    public final void onError(String html, int responseCode) {
        // Any other response code is ignored and leaves lastBadHtml unchanged.
        if (responseCode != -3 && responseCode != -1) {
            return;
        }

        radio.lastBadHtml = html;
    }
}
