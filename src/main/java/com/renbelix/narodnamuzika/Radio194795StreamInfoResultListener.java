package com.renbelix.narodnamuzika;

final class Radio194795StreamInfoResultListener implements Downloader.DownloadListener {
	final Radio194795 this$0;
	final AudioItem val$item;
	
	Radio194795StreamInfoResultListener(Radio194795 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}
	
	@Override
	public final void onResult(StreamInfo streamInfo) {
		this$0.showTrackInfo(val$item, streamInfo);
	}
	
	@Override
	public final void onError(String error, int errorCode) {
		// Only error codes -3 and -1 keep the error text in lastBadHtml; other errors are dropped.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = error;
		}
	}
}
