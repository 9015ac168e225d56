/*
 * A download listener for one AudioItem that forwards a successful DownloadResult, together with
 * the item, to Radio195555.access$3100. On failure it at most records the URL in lastBadUrl.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Radio195555 this$0;
	final AudioItem val$a;

	TrackInfoDownloadListener(final Radio195555 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onDownloaded(final DownloadResult result) {
		Radio195555.access$3100(this$0, val$a, result);
	}

	@Override
	public final void onError(final String url, final int errorNumber) {
		// Only these error codes remember the failing url.
		switch (errorNumber) {
			case -3:
			case -1:
				// Any other error number is ignored; nothing else is reported.
				this$0.lastBadUrl = url;
				break;
		}
	}

}
