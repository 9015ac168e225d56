/*
 * Passes downloaded stream info for the item to context.showTrackInfo; on failure it only records
 * the URL for some error codes.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {

	final Radio195561 context;
	final AudioItem item;
	
	TrackInfoDownloadListener(final Radio195561 context, final AudioItem item) {

		this.context = context;
		this.item = item;
	}

	@Override
	public final void onDownloadComplete(final StreamInfo trackInfo) {
		
		context.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadFailed(final String url, final int errorCode) {

		// Only codes -3 and -1 store the URL in lastBadHtml; every other code is ignored.
		switch(errorCode) {
			case -3 :
			case -1 :
				context.lastBadHtml = url;
				break;
		}
	}

}
