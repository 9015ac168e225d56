/*
 * Stream-info callback for one AudioItem that shows a resolved StreamInfo for it, and keeps the
 * returned text in lastBadHtml on error codes -3 or -1.
 */
package com.renbelix.narodnamuzika;

final class Radio194881$15 implements StreamInfoTask.ResultListener {

    final Radio194881 radio;
    final AudioItem item;

    Radio194881$15(Radio194881 this$, AudioItem itemArg) {radio = this$; item = itemArg;}

    @Override
    public final void onResolved(StreamInfo ti) {
        radio.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String ob, int err) {
        if (err != -3 && err != -1) return;
        radio.lastBadHtml = ob;
    }

}
