/*
 * Passes a download result for one AudioItem on to its Radio195633 through access$3100, and on
 * error codes -3 or -1 stores the returned HTML in lastBadHtml; any other error code is ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio195633$15 implements Downloader.DownloadListener {
    final /* synthetic */ Radio195633 this$0;
    final /* synthetic */ AudioItem val$item;

    Radio195633$15(Radio195633 radio, AudioItem item) {
        this.this$0 = radio;
        this.val$item = item;
    }

    @Override
    public final void onResult(final StreamInfo trackInfo) {
        Radio195633.access$3100(this.this$0, this.val$item, trackInfo);
    }

    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        this.this$0.lastBadHtml = lastBadHtml;
    }
}
