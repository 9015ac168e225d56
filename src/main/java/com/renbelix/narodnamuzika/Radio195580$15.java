/*
 * Listener for a StreamInfoTask that hands stream details for one audio item to the Radio195580
 * screen and, for some error codes, keeps the raw HTML on that screen.
 */
package com.renbelix.narodnamuzika;

final class Radio195580$15
    implements StreamInfoTask.ResultListener
{

    final Radio195580 radio;
    final AudioItem item;

    Radio195580$15(Radio195580 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo details)
    {
        radio.showTrackInfo(item, details);
    }

    @Override
    public final void onError(String html, int error)
    {
        // Only codes -3 and -1 store the HTML; every other code is dropped.
        switch(error)
        {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }
}
