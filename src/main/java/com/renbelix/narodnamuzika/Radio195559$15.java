/*
 * Handles one download for a given AudioItem: completion passes the item and StreamInfo to
 * Radio195559.access$3100, and error codes -3 and -1 keep the error text.
 */
package com.renbelix.narodnamuzika;

final class Radio195559$15
    implements Downloader.DownloadListener
{

    final Radio195559 this$0;
    final AudioItem val$item;

    Radio195559$15(Radio195559 radio195559, AudioItem audioitem)
    {
        this$0 = radio195559;
        val$item = audioitem;
    }

    @Override
    public final void onDownloadComplete(StreamInfo streamInfo)
    {
        Radio195559.access$3100(this$0, val$item, streamInfo);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Other error codes are ignored, which leaves lastBadHtml unchanged.
        if(i != -3 && i != -1)
        {
            return;
        }
        this$0.lastBadHtml = s;
    }
}
