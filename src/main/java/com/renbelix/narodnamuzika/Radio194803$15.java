/*
 * Forwards a finished stream-info download for one AudioItem to its Radio194803 owner through
 * access$3100, and on error records the message in owner.trackInfoError for some codes.
 */
package com.renbelix.narodnamuzika;

final class Radio194803$15 implements TrackInfoDownloader.DownloadListener {
    Radio194803$15(Radio194803 radio194803, AudioItem item) {
        owner = radio194803;
        this.item = item;
    }

    @Override
    public final void onDownloaded(StreamInfo streamInfo)
    {
        Radio194803.access$3100(owner, item, streamInfo);
    }

    @Override
    public final void onError(String message, int code)
    {
        // Only codes -3 and -1 store the message; -2, -4 and any other code are ignored.
        switch (code) {
            case -2:
            case -4:
            default:
                break;

            case -3:
            case -1:
                owner.trackInfoError = message;
                break;
        }
    }

    private final Radio194803 owner;
    private final AudioItem item;
}
