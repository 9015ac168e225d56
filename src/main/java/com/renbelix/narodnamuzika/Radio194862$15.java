/*
 * Stream-info listener for Radio194862: a result goes to showTrackInfo for the item, and error
 * codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194862$15 implements StreamInfoTask.ResultListener {

    final Radio194862 activity;
    final AudioItem item;

    Radio194862$15(Radio194862 radio, AudioItem item) {
        this.activity = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int result) {
        switch (result) {
        case -3:
        case -1:
            activity.lastBadHtml = html;
            break;
        }
    }
}
