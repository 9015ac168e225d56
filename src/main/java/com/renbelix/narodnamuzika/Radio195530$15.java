/*
 * Receives stream info results for one AudioItem on behalf of a Radio195530. A successful result
 * is forwarded together with the item to Radio195530.access$3100. Errors -3 and -1 store their
 * description in lastBadHtml, and any other error code is ignored.
 */
package com.renbelix.narodnamuzika;

// ---------------- interface StreamInfoTask.ResultListener
final class Radio195530$15 implements StreamInfoTask.ResultListener {
    final Radio195530 this$0;
    final AudioItem item;

    Radio195530$15(Radio195530 radio, AudioItem audioItem) {
        this.this$0 = radio;
        item = audioItem;
    }

    // ---------------------- interface StreamInfoTask.ResultListener

    @Override
    public final void onStreamInfoReceived(StreamInfo trackInfo) {
        Radio195530.access$3100(this$0, item, trackInfo);
    }

    // ---------------------- interface StreamInfoTask.ResultListener

    @Override
    public final void onStreamInfoError(String description, int error) {
        if (error == -3) {
            this$0.lastBadHtml = description;
        } else if (error == -1) {
            this$0.lastBadHtml = description;
        }
    }
}
