/*
 * Hands a resolved StreamInfo for the captured AudioItem to showTrackInfo; for error codes -3 or
 * -1 it keeps the error text in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194878$15 implements StreamInfoTask.ResultListener
{
	final Radio194878 outer;
	
	final AudioItem item;
	
	Radio194878$15(Radio194878 radio194878, AudioItem audioItem) {
		outer = radio194878;
		item = audioItem;
	}

	@Override
	public final void onItemResolved(StreamInfo trackInfo) {
		outer.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onItemError(String information, int code) {
		if (code == -3 || code == -1)
			outer.lastBadHtml = information;
	}
}
