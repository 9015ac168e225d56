/*
 * Receives the result of a TrackInfoFetcher request for one AudioItem and hands the stream info to
 * Radio195554.showTrackInfo.
 */
package com.renbelix.narodnamuzika;

final class Radio195554$15 implements TrackInfoFetcher.ResultListener
{
    final Radio195554 this$0;
    final AudioItem val$item;

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        this$0.showTrackInfo(val$item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 store the message in lastBadHtml; every other code is
        // ignored.
        switch (i)
        {
        default:
            return;

        case -3: 
        case -1: 
            break;
        }
        this$0.lastBadHtml = s;
    }

    Radio195554$15(Radio195554 radio195554, AudioItem audioitem)
    {
        this$0 = radio195554;
        val$item = audioitem;
    }
}
