/*
 * Passes a fetched StreamInfo for the stored AudioItem to radio.showTrackInfo; on errors it keeps
 * the error text only for certain codes.
 */
package com.renbelix.narodnamuzika;

final class Radio195548$15 implements TrackInfoFetcher.ResultListener
{

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Codes -3 and -1 store the string in radio.lastBadHtml; any other code is ignored.
        if (i == -3 || i == -1)
        {
            radio.lastBadHtml = s;
            return;
        }
    }

    final Radio195548 radio;
    final AudioItem item;

    Radio195548$15(Radio195548 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
