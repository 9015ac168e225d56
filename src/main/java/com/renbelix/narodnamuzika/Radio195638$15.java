/*
 * Receives the result of a stream-info request for one AudioItem and passes it to the owning
 * Radio195638 for display.
 */
package com.renbelix.narodnamuzika;

final class Radio195638$15 implements Downloader.ResultListener {
    final Radio195638 outer;
    final AudioItem    item;

    Radio195638$15(Radio195638 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result) {
        this.outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String cause, int errorCode) {
        // Only codes -1 and -3 are kept, storing the cause text in lastTrackInfoHtml; other codes
        // are ignored.
        switch (errorCode) {
            case -3:
            case -1: {
                this.outer.lastTrackInfoHtml = cause;
                break;
            }
        }
    }
}
