/*
 * Forwards a stream-info result for one AudioItem to the host's showTrackInfo. On error codes -1
 * and -3 it keeps the returned HTML in lastBadHtml; -2 and all other codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class StreamInfoResultListener implements StreamInfoTask.ResultListener {
    final Radio195574 outer;
    final AudioItem item;


    StreamInfoResultListener(final Radio195574 outerInst, final AudioItem item) {
        outer = outerInst;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final StreamInfo result) {
        outer.showTrackInfo(item, result);
    }
    @Override
    public final void onError(final String bad_html, final int err) {
        switch (err) {
            case -1:
            case -3:
                outer.lastBadHtml = bad_html;
                break;
            case -2:
                break;
            default:
                break;
        }
    }
}
