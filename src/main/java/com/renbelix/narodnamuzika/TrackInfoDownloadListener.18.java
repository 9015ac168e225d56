/*
 * Passes a completed download's stream info, together with the item it was made for, to the
 * owner's showTrackInfo.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements DownloadListener {
    final AudioItem item;
    final Radio195586 owner;

    TrackInfoDownloadListener(Radio195586 radio195586, AudioItem audioitem) {
        super();
        owner = radio195586;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(StreamInfo streamInfo) {
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String s, int i) {
        // only error codes -1 and -3 keep the error text
        switch (i) {
            default:
                return;

            case -1:
            case -3:
                break;
        }
        // A later error with one of those codes overwrites the stored text; this listener shows
        // nothing itself.
        owner.lastErrorHtml = s;
    }
}
