/*
 * Receives the result of a stream-info lookup for one audio item: success passes the info to
 * Radio195570.showTrackInfo, and error codes -3 and -1 store the returned HTML in the activity's
 * lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195570$15 implements StreamInfoTask.ResultListener {
    final Radio195570 radio;
    final AudioItem item;

    Radio195570$15(Radio195570 activity, AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    @Override
    public void onTrackInfo(StreamInfo info) {
        Radio195570.showTrackInfo(radio, item, info);
    }

    @Override
    public void onTrackError(String trackInfoHtml, int errorCode) {
        // Any other error code is ignored.
        switch (errorCode) {
            case -3:
            case -1:
            {
                radio.lastBadHtml = trackInfoHtml;
                break;
            }
        }
    }
}
