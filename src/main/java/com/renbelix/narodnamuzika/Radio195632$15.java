/*
 * Receives the stream info lookup for one audio item and hands the resolved track, with that item,
 * to the owning Radio195632.
 */
package com.renbelix.narodnamuzika;

final class Radio195632$15 implements StreamInfoTask.ResultListener
{
    Radio195632$15(Radio195632 this$0, AudioItem audioitem)
    {
        outer = this$0;
        item = audioitem;
    }

    @Override
    public final void onItemResolved(StreamInfo track)
    {
        outer.prepareNextAudioMetaData(item, track);
    }

    @Override
    public final void onError(String errorMsg, int errorCode)
    {
        // Only error codes -3 and -1 store the message in lastBadHtml; all other codes are
        // ignored.
        if (errorCode != -3 && errorCode != -1)
        {
            return;
        }
        outer.lastBadHtml = errorMsg;
    }

    final Radio195632 outer;
    final AudioItem item;
}
