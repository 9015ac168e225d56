/*
 * Result listener that passes a resolved stream's info, together with its AudioItem, to
 * showTrackInfo on the outer Radio195590, and on an error may store the message in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195590$15 implements StreamInfoTask.ResultListener {
    final Radio195590 outer;
    final AudioItem item;
    
    Radio195590$15(Radio195590 cra, AudioItem audioItem) {
        outer = cra;
        item = audioItem;
    }
    
    @Override
    public final void onStreamResolved(StreamInfo info) {
        outer.showTrackInfo(item, info);
    }
    
    @Override
    public final void onStreamError(String message, int errorCode) {
        // only these error codes keep the message
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        outer.lastBadHtml = message;
    }
}
