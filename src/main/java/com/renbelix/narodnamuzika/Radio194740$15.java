/*
 * Receives StreamInfoTask results for one AudioItem and forwards each successful result, together
 * with the radio and the item, to Radio194740.access$3100.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadListener
    implements StreamInfoTask.ResultListener
{
    final Radio194740 radio;
    final AudioItem item;

    TrackInfoLoadListener(Radio194740 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        Radio194740.access$3100(radio, item, streamInfo);
    }

    @Override
    public final void onError(String s, int httpcode)
    {
        // For error codes -3 and -1 the error text is kept in lastBadHtml; all other codes are
        // ignored.
        if(httpcode == -3 || httpcode == -1) {
            radio.lastBadHtml = s;
        }
    }
}
