package com.renbelix.narodnamuzika;

final class Radio194888$15 implements StreamInfoTask.ResultListener
{
    Radio194888$15(Radio194888 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(TrackInfo2 trackInfo)
    {
        radio.handleTrackInfoSuccess(item, trackInfo);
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
