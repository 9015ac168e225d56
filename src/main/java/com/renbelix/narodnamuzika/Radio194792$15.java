/*
 * Receives the result of a track-info request for one AudioItem: a StreamInfo goes to the
 * activity's showTrackInfo, and for error statuses -3 and -1 the message is kept in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194792$15 implements TrackInfoRequest.ResultListener {

	final Radio194792 activity;
	final AudioItem item;

	Radio194792$15(final Radio194792 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo) {
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(final String message, final int status) {
		// Any other status is ignored.
		switch (status) {
			case -3:
			case -1:
				activity.lastBadHtml = message;
				break;

		}
	}

}
