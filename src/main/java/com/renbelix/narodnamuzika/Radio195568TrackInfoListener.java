package com.renbelix.narodnamuzika;

/**
 * Passes parsed track info on to the radio.
 */
final class Radio195568TrackInfoListener implements Downloader.DownloadListener
{
	final Radio195568 radio;
	final AudioItem item;

	Radio195568TrackInfoListener(final Radio195568 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamInfo parsedInfo) { 
		radio.showTrackInfo(item, parsedInfo);
	}
	
	@Override
	public final void onError(final String html, final int exceptionId) {
		// Only ids -3 and -1 keep the HTML in lastBadHtml. Other ids are ignored.
		switch (exceptionId) {
		    case -3:
		    case -1:
		    	radio.lastBadHtml = html;
		    	break;
			    
			default:
				break;
		}
	}
}
