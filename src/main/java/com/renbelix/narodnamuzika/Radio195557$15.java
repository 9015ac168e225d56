/*
 * Passes a stream-info result for one AudioItem on to Radio195557.showTrackInfo, and on failure
 * stores the returned html in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195557$15 implements StreamInfoTask.ResultListener {
    final Radio195557 arg;
    private final AudioItem item;

    Radio195557$15(Radio195557 radio, AudioItem item) {
        arg = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo track) {
        arg.showTrackInfo(item, track);
    }

    @Override
    public final void onFailure(String html, int code) {
        // Any other code changes nothing.
        switch ( code ){
            // keep the returned html for these error codes
            case -3:
            case -1:
                arg.lastBadHtml = html;
                break;
        }
    }
}
