/*
 * Forwards download events for one audio item to the activity: track info goes to showTrackInfo
 * with that item, and only error codes -1 and -3 record the URL in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195619$15 implements Downloader.DownloadListener {
    final Radio195619 activity;
    final AudioItem item;

    Radio195619$15(Radio195619 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(StreamInfo track) {
        activity.showTrackInfo(this.item, track);
    }

    @Override
    public final void onError(String url, int errorCode) {
        if ((errorCode == -1) || (errorCode == -3)) {
            activity.lastBadHtml = url;
        }
    }
}
