/*
 * Download listener bound to one AudioItem of a Radio194874. A finished download's StreamInfo is
 * forwarded with the item to access$3100, and an error keeps badHtml in lastBadHtml only for types
 * -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class Radio194874$15 implements Downloader.DownloadListener {
    final Radio194874 this$0;
    final AudioItem item;

    Radio194874$15(final Radio194874 this$0, final AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final StreamInfo trackInfo) {
        Radio194874.access$3100(this.this$0, this.item, trackInfo);
    }

    @Override
    public final void onError(final String badHtml, final int type) {
        if (type == -3 || type == -1) {
            this$0.lastBadHtml = badHtml;
        }
    }

}
