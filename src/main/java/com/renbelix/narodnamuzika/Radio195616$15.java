/*
 * Passes stream info for one audio item to the radio to display, and stores the message of
 * progress codes -3 and -1 as the radio's last bad response while ignoring other codes.
 */
package com.renbelix.narodnamuzika;

final class Radio195616$15 implements StreamInfoTask.ResultListener
{
    final Radio195616 radio;

    final AudioItem item;

    @Override
    public final void onStreamInfo(StreamInfo streamInfo)
    {
        radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onProgress(String msg, int progress)
    {
        if(progress == -3 || progress == -1)
            radio.lastBadResponse = msg;
    }

    Radio195616$15(Radio195616 radio2, AudioItem audioitem)
    {
        radio = radio2;
        item = audioitem;
    }
}
