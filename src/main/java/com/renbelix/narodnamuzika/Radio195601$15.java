/*
 * Receives a StreamInfoTask result for one AudioItem on behalf of a Radio195601: a loaded
 * StreamInfo goes with the item to Radio195601.access$3100, and some failures record the URL in
 * lastBadUrl.
 */
package com.renbelix.narodnamuzika;

final class Radio195601$15 implements StreamInfoTask.ResultListener {
    final Radio195601 outer;
    final AudioItem item;

    Radio195601$15(Radio195601 radio, AudioItem item) {
        this.outer = radio; this.item = item; }  

    @Override public final void onTrackError(String url, int errorCode) {
        // Only error codes -1 and -3 store the URL; any other code returns with lastBadUrl
        // unchanged.
        switch (errorCode) {
            case -3:
            case -1: break;

            default:
                return;
        }

        this.outer.lastBadUrl = url;
    }

    @Override public final void onTrackLoaded(StreamInfo trackInfo) {
        Radio195601.access$3100(this.outer, this.item, trackInfo);
    }
}
