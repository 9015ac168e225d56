/*
 * Receives the downloader's outcome for one audio item. Success passes the downloaded info,
 * together with the item, to owner.showTrackInfo. Failure only records the returned text in
 * owner.lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

    final Radio195549 owner;
    final AudioItem currentAudioItem;

    TrackInfoDownloadListener(Radio195549 activity, AudioItem currentItem) {
        owner = activity;
        currentAudioItem = currentItem;
    }

    @Override
    public final void onDownloaded(DownloadedTrackInfo trackInfo) {
        owner.showTrackInfo(currentAudioItem, trackInfo);
    }

    @Override
    public final void onFailed(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned text.
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        owner.lastBadHtml = html;
    }
}
