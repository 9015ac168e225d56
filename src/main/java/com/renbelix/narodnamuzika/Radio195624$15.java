/*
 * Listener tied to one Radio195624 and one AudioItem: a finished download goes to
 * Radio195624.access$3100 along with that item. A failure keeps its text in the outer lastBadHtml
 * only for error codes -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class Radio195624$15 implements TrackInfoDownloader.DownloadListener {

    Radio195624$15(Radio195624 radio195624, AudioItem audioItem) {
        this.outer = radio195624;
        this.audioItem = audioItem;
    }

    @Override
    public final void onDownloadComplete(DownloadedTrackInfo trackInfo) {
        Radio195624.access$3100(outer, audioItem, trackInfo);
    }

    @Override
    public final void onDownloadFailed(String s, int i) {
        switch (i) {
            // Only these error codes keep the returned text.
            case -3:
            case -1:
                outer.lastBadHtml = s;
                break;

            default:
                break;
        }
    }

    private final Radio195624 outer;
    private final AudioItem audioItem;
}
