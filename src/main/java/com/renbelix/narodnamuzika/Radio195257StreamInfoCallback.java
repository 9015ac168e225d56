/*
 * Receives a stream info download for one Radio195257 item; a result goes to the activity's
 * onTrackInfoReady, and some errors keep their HTML.
 */
package com.renbelix.narodnamuzika;

/**
 * Listener tied to one item; track info goes to the activity for that item.
 */
final class Radio195257StreamInfoCallback implements Downloader.DownloadListener {
	final Radio195257 radio;
	final AudioItem item;

	Radio195257StreamInfoCallback(Radio195257 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo info)
	{
		// Passes the item captured at construction with the info, so a late download still reports
		// its own item.
		radio.onTrackInfoReady(item, info);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		// Only codes -3 and -1 keep the html; any other code is ignored.
		if (errorCode == StreamInfoTask.NOT_A_STATUS_PAGE
			|| errorCode == StreamInfoTask.NO_PAGE) {
			// This activity keeps the text in lastBad7Html.
			radio.lastBad7Html = html;
		}
	}
}
