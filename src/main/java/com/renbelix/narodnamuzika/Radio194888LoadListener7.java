package com.renbelix.narodnamuzika;

final class Radio194888LoadListener7 implements Downloader.DownloadListener
{
    Radio194888LoadListener7(Radio194888 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo trackInfo)
    {
        radio.showTrackInfo(item, trackInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -1 and -3 keep the returned HTML in lastBadHtml; other errors are dropped.
        switch (code)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        radio.lastBadHtml = html;
    }

    final Radio194888 radio;
    final AudioItem item;
}
