/*
 * Passes download results for one audio item to the Radio194802 activity, which shows the track
 * info. For errors with codes -3 or -1, the status text is kept on the activity as lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class TrackDownloadListener implements Downloader.DownloadListener 
{
	final Radio194802 radio;
	final AudioItem item;
	
	TrackDownloadListener(Radio194802 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override public final void onResult(StreamInfo result) { radio.showTrackInfo(item, result); }	
	@Override public final void onError(String status, int error)
	{		
		// Other error codes are dropped without any call to the activity.
		if(error == -3 || error == -1)
			radio.lastBadHtml = status;																
	}			
}
