/*
 * Download listener bound to a Radio194879 and an AudioItem. On success it passes both, along with
 * the StreamInfo, to Radio194879.access$3100; on error it keeps badHtml in lastBadHtml only for
 * error codes -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class Radio194879$15 implements Downloader.DownloadListener {
    final Radio194879 this$0;
    final AudioItem val$audioItem;

    Radio194879$15(final Radio194879 this$0, final AudioItem val$audioItem) {
        this.this$0 = this$0;
        this.val$audioItem = val$audioItem;
    }

    @Override
    public final void onDownloaded(final StreamInfo containerInfo) {
        Radio194879.access$3100(this.this$0, this.val$audioItem, containerInfo);
    }

    @Override
    public final void onError(final String badHtml, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = badHtml;
        }
    }
}
