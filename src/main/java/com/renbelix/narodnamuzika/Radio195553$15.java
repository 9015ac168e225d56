/*
 * Passes download-resolution results for one audio item back to the Radio195553 that owns it: a
 * resolved stream is forwarded along with the item.
 */
package com.renbelix.narodnamuzika;

final class Radio195553$15 implements Downloader.DownloadListener {
    final Radio195553 this$0;
    final AudioItem val$a;

    Radio195553$15(Radio195553 radio, AudioItem item) {
        this$0 = radio;
        val$a = item;
    }

    @Override
    public final void onItemResolved(StreamInfo trackInfo) {
        Radio195553.access$3100(this$0, val$a, trackInfo);
    }

    @Override
    public final void onResolveError(String html, int errorCode) {
        // Only error codes -3 and -1 store the returned HTML on the owner; any other code leaves
        // lastBadHtml as it was.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this$0.lastBadHtml = html;
    }
}
