/*
 * Forwards a downloaded StreamInfo for its AudioItem to Radio194846, and keeps the HTML of
 * responses with codes -3 or -1 in radio.lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener
{
    final Radio194846 radio;
    final AudioItem item;
    TrackInfoDownloadListener(final Radio194846 instance, final AudioItem audioItem)
    {
        radio=instance;
        item=audioItem;
    }

    @Override
    public final void onTrackInfoDownloaded(StreamInfo trackInfo)
    {
        Radio194846.access$3100(radio, item, trackInfo);
    }

    @Override
    public final void onResponse(String html, int responseCode)
    {
        switch ( responseCode )
        {
            // Both labels share one assignment, and any other code leaves lastBadHtml unchanged.
            case -3:
            case -1: radio.lastBadHtml = html;
        }
    }
}
