/*
 * Relays track-info download results for one audio item back to the radio: stream info goes to
 * handleTrackInfo, and some status messages are stored.
 */
package com.renbelix.narodnamuzika;

final class Radio194848$15 implements TrackInfoDownloader.DownloadListener {
    final Radio194848 radio;
    final AudioItem item;
    
    Radio194848$15(final Radio194848 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDownloaded(final StreamInfo streamInfo) {
        radio.handleTrackInfo(item, streamInfo);
    }

    @Override
    public final void onStatus(final String s, int id) {
        // Only ids -1 and -3 record the message in trackInfoError; every other id is ignored.
        switch (id) {
        case -1:
        case -3:
            radio.trackInfoError = s;

        }
    }

}
