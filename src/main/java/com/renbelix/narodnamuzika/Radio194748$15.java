/*
 * Gets the track-info lookup result for one audio item. On success it passes the item and stream
 * info to Radio194748.access$3100. On failure at abort stage -1 or -3 it stores the message in
 * lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194748$15 implements TrackInfoFinder.ResultListener {

    final Radio194748 radio;
    final AudioItem item;

    Radio194748$15(Radio194748 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(StreamInfo streamInfo) {
        Radio194748.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onFailure(String detailedMsg, int abortStage) {
        // Any other abortStage is ignored and leaves lastBadHtml unchanged.
        switch (abortStage) {
            case -1:
                radio.lastBadHtml = detailedMsg;
                break;
            case -3:
                radio.lastBadHtml = detailedMsg;
                break;
        }
    }
}
