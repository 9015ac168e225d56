/*
 * Receives the result of a track info lookup for one captured AudioItem: a result is passed to
 * showTrackInfo on the Radio194863 instance, and error codes -3 and -1 keep the returned HTML in
 * lastBadHtml, while any other code is ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio194863$15 implements TrackInfoLoader.ResultListener
{
	@Override
    public final void onResult(final StreamInfo trackInfo)	{
		this$0.showTrackInfo(val$item, trackInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode)	{
		switch(errorCode)
		{
			case -3:
			case -1:
				this$0.lastBadHtml = html;
		}
	}

	final Radio194863 this$0;
	final AudioItem val$item;

	Radio194863$15(final Radio194863 radio194863, final AudioItem audioitem) {
		this$0 = radio194863;
		val$item = audioitem;
	}
}
