/*
 * Forwards a fetched StreamInfo for one AudioItem to the radio for display; on error, only codes
 * -3 and -1 keep the bad HTML.
 */
package com.renbelix.narodnamuzika;

final class Radio194744$15 implements TrackInfoFetcher.ResultListener
{
	final Radio194744 radio;
	final AudioItem item;

	Radio194744$15(Radio194744 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override public final void onResult(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override public final void onError(String badHtml, int errCode)
	{
		if (errCode == -3 || errCode == -1) radio.lastBadHtml = badHtml;
	}
}
