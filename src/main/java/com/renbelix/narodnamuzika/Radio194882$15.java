/*
 * Download listener bound to one Radio194882 activity and one AudioItem: a finished download hands
 * the item and its StreamInfo to Radio194882.access$3100, and certain status codes record an album
 * name on the activity.
 */
package com.renbelix.narodnamuzika;

final class Radio194882$15 implements Downloader.DownloadListener
{
    final Radio194882 activity;
    final AudioItem item;
    
    Radio194882$15(final Radio194882 activity, final AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onDownloaded(final StreamInfo streamInfo) {
        Radio194882.access$3100(this.activity, this.item, streamInfo);
    }
    
    @Override
    public final void onStatus(final String album, final int code) {
        // Only codes -3 and -1 store the album; every other code is ignored.
        if (code == -3 || code == -1) {
            this.activity.trackAlbum = album;
        }
    }
}
