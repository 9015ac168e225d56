/*
 * Passes the result of a stream-info lookup for one item to the radio's showTrackInfo, and on some
 * errors keeps the returned html on the radio.
 */
package com.renbelix.narodnamuzika;

final class Radio194883$15 implements StreamInfoTask.ResultListener
{
    Radio194883$15(Radio194883 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public void onResult(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public void onError(String html, int errorCode)
    {
        // Codes -1 and -3 store the html in lastBadHtml; -2 and any other code fall to the default
        // label and return without storing it.
        switch(errorCode)
        {
        default:
        case -2:
            return;

        case -1:
            radio.lastBadHtml = html;
            return;

        case -3:
            break;
        }
        radio.lastBadHtml = html;
        return;
    }

    final Radio194883 radio;
    final AudioItem item;
}
