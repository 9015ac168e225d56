/*
 * Receives a download result for one AudioItem on behalf of Radio194742. Success passes the item
 * and StreamInfo to Radio194742.access$3100; failure codes -3 and -1 store the message in
 * lastBadHtml, and any other code is ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio194742$15 implements Downloader.DownloadListener
{
    final Radio194742 this$0;
    final AudioItem item;
    
    Radio194742$15(Radio194742 radio194742, AudioItem audioitem)
    {
        this$0 = radio194742;
        item = audioitem;
    }
    
    @Override
    public final void onComplete(StreamInfo streamInfo)
    {
        Radio194742.access$3100(this$0, item, streamInfo);
    }
    
    @Override
    public final void onFailed(String s, int i)
    {
        switch(i)
        {
        default:
            return;

        case -3:
        case -1:
            this$0.lastBadHtml = s;
            return;
        }
    }
}
