/*
 * Download callback bound to one audio item: a successful result shows that item's track info on
 * the owner, and errors with code -3 or -1 store the error text in the owner's lastBadHtml, while
 * other codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio195539$15 implements Downloader.DownloadListener {
	final Radio195539 owner;
	final AudioItem item;
	
	Radio195539$15(Radio195539 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo result) {
		this.owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String e, int errCode) {
		if(errCode == -3 || errCode == -1) {
			this.owner.lastBadHtml = e;
		}
	}

}
