/*
 * Receives a StreamInfoTask result for one audio item: a StreamInfo is passed on with the radio
 * and item to Radio194887.access$3100, and for error codes -3 and -1 the error string is kept in
 * the radio's lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194887$15 implements StreamInfoTask.ResultListener {
    final Radio194887 radio;
    final AudioItem item;

    Radio194887$15(Radio194887 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Radio194887.access$3100(this.radio, this.item, streamInfo);
    }

    @Override
    public final void onError(String str, int n) {
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = str;
        }
    }
}
