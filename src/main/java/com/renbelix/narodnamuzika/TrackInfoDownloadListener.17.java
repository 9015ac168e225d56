package com.renbelix.narodnamuzika;

/**
 * The callback on the success or failure of downloading StreamInfo for display
 */
final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {

    /** The foreground Activity. */
    final Radio195582 owner;
    /** The AudioItem. */
    final AudioItem item;

    /**
     * Initialize the listener.
     *
     * @param activity  The Radio195582 for which to show TrackInfo.
     * @param audioItem The AudioItem that is the subject of the TrackInfo.
     */
    TrackInfoDownloadListener(final Radio195582 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onResult(final StreamInfo info) {
        // Hands the result to the owner together with the item it was requested for.
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String reason, final int responseCode) {
        // Only codes -3 and -1 keep the reason in owner.lastBadHtml. Any other error is ignored
        // and nothing is shown.
        switch (responseCode) {
            case -3:
            case -1:
                owner.lastBadHtml = reason;
                break;
        }
    }

}
