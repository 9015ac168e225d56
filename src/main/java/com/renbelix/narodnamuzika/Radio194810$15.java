/*
 * Passes the stream-info result of a track lookup for one AudioItem to the Radio194810 activity,
 * and on certain error codes keeps the returned text.
 */
package com.renbelix.narodnamuzika;

final class Radio194810$15 implements TrackInfoLookup.ResultListener
{
	final Radio194810 this$0;
	final AudioItem val$item;
	
    Radio194810$15(Radio194810 radio194810, AudioItem audioitem)
    {
        this.this$0 = radio194810;
        val$item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        Radio194810.access$3100(this$0, val$item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only these result codes keep the returned text.
        if (i != -3 && i != -1)
        {
            return;
        }
        // Any other error code leaves the previous lastBadHtml value unchanged.
        this$0.lastBadHtml = s;
    }
}
