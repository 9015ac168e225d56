package com.renbelix.narodnamuzika;

/**
 * Receives the result of downloading the track info for the given item.
 */
final class TrackDownloadListener implements Downloader.DownloadListener {

    final Radio195607 owner;
    final AudioItem item;

    TrackDownloadListener(final Radio195607 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoDownloaded(final StreamInfo trackInfo) {

        // All handling is left to the owner, paired with the item this listener was created for.
        this.owner.handleDownloadedTrackInfo(this.item, trackInfo);

    }

    @Override
    public final void onDownloadResult(final String html, final int resultCode) {
        // Only result codes -3 and -1 record the html. Any other code keeps the previous
        // lastBadHtml.
        if (resultCode == -3 || resultCode == -1) {
            // record the last bad html we saw
            this.owner.lastBadHtml = html;
        }
    }
}
