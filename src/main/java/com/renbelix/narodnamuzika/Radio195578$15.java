/*
 * Receives the outcome of a track-info download for one AudioItem: a result is passed to
 * Radio195578.onTrackInfoDownloaded, and for status -3 or -1 the error response is kept in
 * lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195578$15 implements TrackInfoDownloader.DownloadListener
{
    private final Radio195578 radio;
    private final AudioItem item;

    Radio195578$15(Radio195578 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo result)
    {
        Radio195578.onTrackInfoDownloaded(radio, item, result);
    }

    @Override
    public final void onError(String response, int status)
    {
        if (status == -3 || status == -1)
        {
            radio.lastBadHtml = response;
        }
    }
}
