/*
 * Receives the outcome of a stream-info lookup for one AudioItem: a result is passed with that
 * item to Radio195562.access$3100, error codes -3 and -1 keep the returned html in
 * radio.lastBadHtml, and other codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio195562$15 implements StreamInfoTask.ResultListener
{
    Radio195562$15(Radio195562 radio, AudioItem audiofile)
    {
        this.radio = radio;
        this.item = audiofile;
    }

    @Override
    public final void onResult(StreamInfo info)
    {
        Radio195562.access$3100(radio, item, info);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
        case -3:
        case -1:
            radio.lastBadHtml = html;
            break;
        }
    }

    final Radio195562 radio;
    final AudioItem item;
}
