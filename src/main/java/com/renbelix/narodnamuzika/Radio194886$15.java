/*
 * Passes downloaded track info for one audio item to the outer activity. A failed download stores
 * its message only for codes -3 and -1.
 */
package com.renbelix.narodnamuzika;

/**
 * Receives the result of a track info download for an audio item.
 */
final class Radio194886$15 implements Downloader.DownloadListener
{
    final Radio194886 outer;
    final AudioItem item;

    Radio194886$15(Radio194886 _pcls, AudioItem audioitem)
    {
        outer = _pcls;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoDownloaded(StreamInfo streamInfo)
    {
        outer.handleQuickTrackInfoTaskResult(item, streamInfo);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        // Other codes return at once and leave the stored error message unchanged.
        switch (i)
        {
	        default:
	            return;
	
	        case -3:
	        case -1:
	        	outer.trackInfoErrorMessage = s;
	        	break;
        }
    }
}
