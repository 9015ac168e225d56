/*
 * Receives track-info download results for one AudioItem and hands them to Radio195571: a result
 * is shown through showTrackInfo, and some errors keep the returned HTML.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements TrackInfoDownloader.Listener
{
	final Radio195571 radio;
	final AudioItem item;
	
	TrackInfoDownloadListener(Radio195571 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onDownloaded(DownloadedTrackInfo result)
	{
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String html, int err)
	{
		// Only codes -3 and -1 store the HTML in lastBadHtml; any other error is ignored.
		if(err == -3 || err == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}
