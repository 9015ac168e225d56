/*
 * Receives the outcome of a track-info lookup for one audio item: a result is handed to the radio
 * screen, while an error keeps its text only for two codes.
 */
package com.renbelix.narodnamuzika;

final class Radio195614$15 implements TrackInfoTask.ResultListener {
    final Radio195614 outer;
    final AudioItem item;

    Radio195614$15(final Radio195614 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo result) {
        this.outer.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int result) {
        // Any other code leaves trackInfoError unchanged.
        switch (result) {
            case -3:
            case -1:
                this.outer.trackInfoError = html;
                break;
        }
    }
}
