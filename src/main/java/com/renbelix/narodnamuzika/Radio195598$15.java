/*
 * Passes a resolved stream info for one audio item to Radio195598.access$3100 together with the
 * radio and the item, and keeps the raw result on some lookup errors.
 */
package com.renbelix.narodnamuzika;

/**
 * Receives the result of a track info lookup for an audio item.
 */
final class Radio195598$15 implements StreamInfoTask.ResultListener
{
    final Radio195598 radio;
    final AudioItem item;

    Radio195598$15(Radio195598 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onItemResolved(StreamInfo streamInfo)
    {
        Radio195598.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onResolveError(String result, int statusCode)
    {
        // Only status codes -3 and -1 store the result in lastBadHtml; any other error is ignored.
        if(statusCode == -3 || statusCode == -1)
        {
            radio.lastBadHtml = result;
        }
    }
}
