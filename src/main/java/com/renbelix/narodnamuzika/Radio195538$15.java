/*
 * Listener for one AudioItem's track-info lookup: results go with the item to
 * Radio195538.access$3100; error codes -3 and -1 keep the text in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195538$15 implements TrackInfoLookup.ResultListener {
	final Radio195538 this$0;
	final AudioItem item;

	Radio195538$15(Radio195538 radio, AudioItem audioitem) {
		this$0 = radio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(StreamInfo info) {
		Radio195538.access$3100(this$0, item, info);
	}

	@Override
	public final void onError(String s, int i) {
		if (i == -3 || i == -1) {
			this$0.lastBadHtml = s;
			return;
		}
	}
}
