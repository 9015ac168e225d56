/*
 * Passes a downloader result for one audio item on to the radio object, and on error status -3 or
 * -1 records the failing URL in its lastBadUrl.
 */
package com.renbelix.narodnamuzika;

final class Radio195617$15 implements Downloader.ResultListener {
    final Radio195617 radio;
    final AudioItem item;

    Radio195617$15(Radio195617 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo res) {
        Radio195617.access$3100(radio, this.item, res);
    }

    @Override
    public final void onError(String url, int status) {
        if (status == -3 || status == -1) {
            radio.lastBadUrl = url;
        }
    }
}
