/*
 * Download listener tied to one Radio195564 and audio item. It passes track info to
 * Radio195564.showTrackInfo, and keeps the html string in lastBadHtml for error codes -3 and -1;
 * it ignores other codes.
 */
package com.renbelix.narodnamuzika;

final class Radio195564$15 implements BitmovinDownloadTask.DownloadListener {
    final Radio195564 this$0;
    final AudioItem item;

    Radio195564$15(Radio195564 radio, AudioItem audioitem) {
        this$0 = radio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoDownloaded(StreamInfo streamInfo) {
        Radio195564.showTrackInfo(this$0, item, streamInfo);
    }

    @Override
    public final void onDownloadError(String html, int code) {
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = html;
            return;
        } else {
            return;
        }
    }
}
