/*
 * Download listener tied to one Radio195258 and one AudioItem: track info goes to showTrackInfo
 * for that item, and errors with code -3 or -1 store the message text in lastBadHtml, while any
 * other code is ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio195258$15
 implements Downloader.DownloadListener
{
	final Radio195258 radio;
	final AudioItem item;
	
    Radio195258$15(Radio195258 radio, AudioItem audioitem)
    {
    	this.radio = radio;
    	item = audioitem;
    }

    @Override
    public final void onTrackInfo(StreamInfo streamInfo)
    {
    	radio.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i != -3 && i != -1)
        {
            return;
        } else
        {
        	radio.lastBadHtml = s;
            return;
        }
    }
}
