/*
 * Receives a stream info download for one Radio194795 item: a result goes to showTrackInfo with
 * that item, and some errors keep their text.
 */
package com.renbelix.narodnamuzika;

final class Radio194795StreamInfoResultListener implements Downloader.DownloadListener {
	final Radio194795 activity;
	final AudioItem item;
	
	Radio194795StreamInfoResultListener(Radio194795 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		// The item is the one captured at construction, not whatever plays when the download ends.
		activity.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onError(String error, int errorCode) {
		// Only error codes -3 and -1 keep the error text in lastBadHtml; other errors are dropped.
		if (errorCode == StreamInfoTask.NOT_A_STATUS_PAGE || errorCode == StreamInfoTask.NO_PAGE) {
			activity.lastBadHtml = error;
		}
	}
}
