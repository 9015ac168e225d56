/*
 * Listener bound to one Radio194790 activity and audio item: received stream info is passed to
 * Radio194790.showTrackInfo, and errors can only update the activity's lastBadUrl.
 */
package com.renbelix.narodnamuzika;

final class Radio194790$15 implements StreamInfoTask.ResultListener {
    final Radio194790 activity;
    final AudioItem audioItem;

    Radio194790$15(Radio194790 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoReceived(StreamInfo cachedTrackInfo) {
        Radio194790.showTrackInfo(activity, audioItem, cachedTrackInfo);
    }

    @Override
    public final void onError(String urlStr, int playerError) {
        // Codes -1 and -3 store the failing URL; -2 and any other code are ignored.
        switch (playerError) {
            case -3:
            case -1:
                activity.lastBadUrl = urlStr;
                return;
            case -2:
            default:
                return;
        }
    }
}
