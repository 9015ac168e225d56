/*
 * Download listener tied to one AudioItem. It forwards downloaded stream info to the outer
 * showTrackInfo, or stores the failed response text in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195581$15
	implements TrackInfoDownloader.DownloadListener
{
	final Radio195581 outer;
	final	AudioItem		item;
	
	Radio195581$15(Radio195581 radio195581, AudioItem audioItem)
	{
		outer = radio195581;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(StreamInfo trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}
	
	@Override
	public final void onDownloadFailed(String string, int responseCode)
	{	
		// the response is kept only for these codes
		switch (responseCode)
		{
		default:
			return;
		// Both of these cases fall out of the switch to the store below; any other code has
		// already returned.
		case -3:
		case -1:
		}
		outer.lastBadHtml = string;
	}	
}
