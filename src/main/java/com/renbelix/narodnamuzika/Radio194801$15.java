/*
 * Listener tied to one Radio194801 and one AudioItem. Status codes -3 and -1 keep the returned
 * HTML in radio.lastBadHtml and other codes are ignored, while loaded stream info goes, together
 * with the item, to Radio194801.access$3100.
 */
package com.renbelix.narodnamuzika;

final class Radio194801$15 implements StreamInfoTask.ResultListener {
    final Radio194801 radio;
    final AudioItem item;
    Radio194801$15(Radio194801 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onStatus(String htmlContent, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
                this.radio.lastBadHtml = htmlContent;
                break;
        }
    }

    @Override
    public final void onTrackInfoLoaded(StreamInfo trackInfo) {
        Radio194801.access$3100(this.radio, this.item, trackInfo);
    }
}
