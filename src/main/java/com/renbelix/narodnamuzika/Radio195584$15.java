/*
 * Listener bound to one audio item: a stream info result is passed with that item to the radio's
 * handleStreamInfo, and on error the html is kept in lastBadHtml only for statuses -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class Radio195584$15 implements StreamInfoTask.ResultListener {
    final Radio195584 radio;
    final AudioItem item;

    Radio195584$15(Radio195584 radio195584, AudioItem audioItem) {
        this.radio = radio195584;
        this.item = audioItem;
    }

    @Override // com.renbelix.narodnamuzika.StreamInfoTask.ResultListener
    public final void onResult(StreamInfo trackInfo) {
        this.radio.handleStreamInfo(this.item, trackInfo);
    }

    @Override // com.renbelix.narodnamuzika.StreamInfoTask.ResultListener
    public final void onError(String html, int status) {
        // Any other error status leaves lastBadHtml unchanged.
        if (status == -3 || status == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
