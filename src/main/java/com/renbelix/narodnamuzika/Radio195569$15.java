/*
 * Receives the download result for one audio item: success passes the item and stream info to the
 * Radio195569 activity, and an error may store the returned page on it.
 */
package com.renbelix.narodnamuzika;

final class Radio195569$15 implements Downloader.DownloadListener
{
    final Radio195569 activity;
    final AudioItem item;
    
    Radio195569$15(final Radio195569 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final StreamInfo streamInfo) {
        Radio195569.access$3100(this.activity, this.item, streamInfo);
    }
    
    @Override
    public final void onError(final String html, final int errorCode) {
        // Only these error codes keep the received page
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // A later accepted error overwrites any page stored before it.
        this.activity.lastFailedHtml = html;
    }
}
