/*
 * Download listener for one audio item: it keeps the response text in radio.lastBadHtml only for
 * status codes -3 and -1, and passes any received stream info, with the item, to access$3100.
 */
package com.renbelix.narodnamuzika;

final class Radio195535$15
	implements Downloader.DownloadListener
{
    final Radio195535 radio;
    final AudioItem item;
    
    Radio195535$15(Radio195535 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
    
    @Override
    public final void onResponse(String html, int statusCode)
    {
        if (statusCode != -3 && statusCode != -1)
        return;
        radio.lastBadHtml = html;
    }
    
    @Override
    public final void onTrackInfo(StreamInfo info)
    {
        Radio195535.access$3100(radio, item, info);
    }
}
