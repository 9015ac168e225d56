/*
 * Relays download callbacks for one audio item to its Radio195599: loaded track info goes to
 * showTrackInfo, and some download errors record the URL.
 */
package com.renbelix.narodnamuzika;

final class Radio195599$15 implements Downloader.DownloadListener
{
    Radio195599$15(Radio195599 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.item = item;
    }

    final Radio195599 this$0;

    final AudioItem item;

    @Override
    public final void onTrackInfoLoaded(StreamInfo trackInfo) {
        Radio195599.showTrackInfo(this$0, item, trackInfo);
    }

    @Override
    public final void onDownloadError(String url, int reason) {
        switch (reason) {
            // Only reasons -3 and -1 set lastBadHtml; any other reason is ignored.
            case -3:
            case -1: {
                this$0.lastBadHtml = url;
                break;
            }
        }
    }
}
