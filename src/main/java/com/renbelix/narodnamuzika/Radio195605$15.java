/*
 * Forwards a resolved stream for the captured audio item to Radio195605.access$3100. On error
 * codes -3 or -1 it stores the passed string in the radio's lastBadHtml; any other error code is
 * dropped.
 */
package com.renbelix.narodnamuzika;

final class Radio195605$15 implements TrackResolver.ResultListener {
    Radio195605$15(Radio195605 radio195605, AudioItem audioItem) {
        this.radio = radio195605;
        this.item = audioItem;
    }

    @Override
    public final void onResolved(StreamInfo str) {
        Radio195605.access$3100(this.radio, this.item, str);
    }

    @Override
    public final void onResolveError(final String str, int errCode) {
        if (errCode == -3) {
            this.radio.lastBadHtml = str;
        } else if (errCode == -1) {
            this.radio.lastBadHtml = str;
        }
    }

    final AudioItem item;
    final Radio195605 radio;
}
