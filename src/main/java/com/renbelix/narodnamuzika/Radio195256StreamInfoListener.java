/*
 * Receives a stream info download for one Radio195256 item: a result goes to showTrackInfo with
 * that item, and some errors keep their text.
 */
package com.renbelix.narodnamuzika;

final class Radio195256StreamInfoListener implements Downloader.DownloadListener {
    final Radio195256 radio;
    final AudioItem item;

    Radio195256StreamInfoListener(Radio195256 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        // Uses the item captured at construction, not whatever is current when the download ends.
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code) {
        // Only status codes -3 and -1 store the text. Other codes leave lastBadHtml unchanged.
        if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.NO_PAGE)
            radio.lastBadHtml = html;
    }
}
