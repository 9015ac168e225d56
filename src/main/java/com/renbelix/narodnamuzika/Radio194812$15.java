/*
 * Receives the stream info lookup for one audio item and hands a successful result to Radio194812
 * together with the item.
 */
package com.renbelix.narodnamuzika;

final class Radio194812$15 implements StreamInfoTask.ResultListener {
    final Radio194812 radio;
    final AudioItem item;

    Radio194812$15(Radio194812 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Radio194812.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in lastBadHtml; any other code is ignored.
        if (code != -3 && code != -1) {
            return;
        }
        radio.lastBadHtml = message;
    }
}
