/*
 * Passes a StreamInfoTask result for the item to onTrackInfoReceived. On an error with status -1
 * or -3 it keeps the returned HTML in lastBadHtml; other error statuses are ignored.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements StreamInfoTask.ResultListener {

	final Radio194806 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Radio194806 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		owner.onTrackInfoReceived(item, streamInfo);
	}

	@Override
	public final void onError(String html, int status) {
		switch (status) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}

}
