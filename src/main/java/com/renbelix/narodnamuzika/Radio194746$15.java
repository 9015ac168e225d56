/*
 * Download listener tied to a Radio194746 instance and the AudioItem being tuned: a finished
 * download passes the Shoutcast info to parseAndShowShoutcastInfo, while a failure keeps the
 * returned HTML for status codes -1 and -3.
 */
package com.renbelix.narodnamuzika;

final class Radio194746$15 implements Downloader.DownloadListener {
	final Radio194746 this$0;
	final AudioItem val$toTune;
	
	Radio194746$15(Radio194746 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$toTune = audioItem;
	}
	
	@Override
	public final void onDownloaded(ShoutcastInfo trackInfo) {
		Radio194746.parseAndShowShoutcastInfo(this.this$0, this.val$toTune, trackInfo);
	}

	@Override
	public final void onFailure(String html, int statusCode) {
		// Any other status code leaves lastBadHtml as it was.
		switch (statusCode) {
		default:
			break;
		case -1:
			this.this$0.lastBadHtml = html;
			break;
		case -3:
			this.this$0.lastBadHtml = html;
			break;
		}
	}
}
