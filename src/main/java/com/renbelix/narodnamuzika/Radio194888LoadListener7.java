/*
 * Receives a stream info download for one Radio194888 item: a result goes to showTrackInfo with
 * that item, and some errors keep their HTML.
 */
package com.renbelix.narodnamuzika;

final class Radio194888LoadListener7 implements Downloader.DownloadListener
{
    Radio194888LoadListener7(Radio194888 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        // Uses the item captured at construction, not whatever is current when the download ends.
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml; other errors are dropped.
        switch (code)
        {
        // Returning here skips the store below the switch.
        default:
            return;

        case StreamInfoTask.NOT_A_STATUS_PAGE: 
        case StreamInfoTask.NO_PAGE: 
            break;
        }
        // Reached only by the two cases that break out of the switch.
        radio.lastBadHtml = html;
    }

    final Radio194888 radio;
    final AudioItem item;
}
