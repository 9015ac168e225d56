/*
 * Passes downloaded stream info for one item to the radio activity and keeps the HTML from some
 * status reports.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener
{
	final Radio194789 radio;
	final AudioItem item;
	
	TrackInfoDownloadListener(final Radio194789 radio, final AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoDownloaded(StreamInfo info)
	{
		this.radio.showTrackInfo(this.item, info);
	}
	
	@Override
	public final void onStatus(final String html, int status)
	{
		// Only statuses -3 and -1 store the HTML in lastBadHtml; every other status is ignored.
		switch (status) {
			case -3:
			case -1:
				this.radio.lastBadHtml = html;
				break;
		}
	}
}
