/*
 * Download listener for one AudioItem. On success it passes the item and the StreamInfo to
 * Radio195628.access$3100; on error it keeps the HTML only for response codes -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class Radio195628$15 implements Downloader.DownloadListener {
	final Radio195628 this$0;
	final AudioItem val$item;
	
	Radio195628$15(Radio195628 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void onDownloaded(StreamInfo trackInfo) {
		Radio195628.access$3100(this.this$0, this.val$item, trackInfo);
	}
	
	@Override
	public final void onError(String html, int response) {
		if (response == -3 || response == -1) {
			this.this$0.lastBadHtml = html;
		}
	}
}
