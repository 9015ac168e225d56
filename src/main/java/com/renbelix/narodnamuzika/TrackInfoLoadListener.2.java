/*
 * Forwards a successful stream-info result, together with its item, to showTrackInfoLater; an
 * error is never shown to the user and at most records the raw text.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadListener implements StreamInfoTask.ResultListener {
    final Radio194870 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio194870 _radio, AudioItem _item) {
        radio = _radio;
        item = _item;
    }

    @Override
    public final void onResult(final StreamInfo streamInfo) {
        radio.showTrackInfoLater(item, streamInfo);
    }

    @Override
    public final void onError(final String badHtml, final int errno) {
        // Only error codes -3 and -1 keep the received text
        if ((errno == -3) || (errno == -1)) {
            radio.lastBadHtml = badHtml;
        }
    }
}
