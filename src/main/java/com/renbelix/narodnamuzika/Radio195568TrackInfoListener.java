/*
 * Receives a StreamInfoTask's outcome for one item on Radio195568; onError runs first on failure,
 * and onResult always follows, with StreamInfo.empty() when the request failed.
 */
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
	public final void onError(final String html, final int code) {
		// Only codes -3 and -1 keep the HTML in lastBadHtml. Other codes are ignored.
		switch (code) {
		    case StreamInfoTask.NOT_A_STATUS_PAGE:
		    case StreamInfoTask.NO_PAGE:
		    	// For these codes the html argument is the address asked, not a page.
		    	radio.lastBadHtml = html;
		    	break;
			    
			default:
				break;
		}
	}
}
