/*
 * Receives the result of a stream info download for one audio item. On success it passes the item
 * and the stream info to Radio195597.showTrackInfo. On failure codes -3 and -1 it stores the
 * returned text in lastBadHtml, and it ignores any other code.
 */
package com.renbelix.narodnamuzika;

final class Radio195597$15
        implements Downloader.DownloadListener
{

    Radio195597$15(Radio195597 radio, AudioItem audioitem)
    {
        this$0 = radio;
        val$item = audioitem;
    }

    @Override
    public final void onDownloaded(StreamInfo streamInfo)
    {
        Radio195597.showTrackInfo(this$0, val$item, streamInfo);
    }

    @Override
    public final void onDownloadFailed(String s, int i)
    {
        switch(i)
        {
        case -2:
        default:
            return;

        case -3:
        case -1:
            this$0.lastBadHtml = s;
            break;
        }
    }

    final Radio195597 this$0;
    final AudioItem val$item;
}
