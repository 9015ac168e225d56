/*
 * Listens to a download started for one AudioItem and reports back to the Radio195551 activity.
 * Stream info goes to onTrackInfoDownloaded together with that item.
 */
package com.renbelix.narodnamuzika;

final class Radio195551$15 implements com.renbelix.narodnamuzika.Downloader.DownloadListener
{

    Radio195551$15(Radio195551 radio195551, AudioItem audioitem)
    {
        activity = radio195551;
        itemToDownload = audioitem;
    }

    @Override
    public final void onItemLoaded(StreamInfo streamInfo)
    {
        activity.onTrackInfoDownloaded(itemToDownload, streamInfo);
    }

    @Override
    public final void onFilePath(String s, int i)
    {
        switch (i)
        {
		// Only codes -1 and -3 reach the assignment below and store the string in lastBadHtml; any
		// other code returns without storing it.
		case -1:
        	break;
        case -3:
        	break;
        default:
        	return;
        }
        activity.lastBadHtml = s;
    }

    final AudioItem itemToDownload;
    final Radio195551 activity;
}
