/*
 * Stream-info listener bound to one radio and AudioItem: it hands track info to
 * radio.showTrackInfo, and for error codes -3 and -1 only, it keeps the error message in
 * radio.lastBadHtml, ignoring other errors.
 */
package com.renbelix.narodnamuzika;

/*package*/final class Radio195540$15 implements StreamInfoTask.ResultListener
{
	final Radio195540	radio;
	final AudioItem		item;

	Radio195540$15(Radio195540 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(StreamTrackInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onTrackError(String errorMessage, int errorCode)
	{
		if (errorCode == -3
			|| errorCode == -1)
			radio.lastBadHtml = errorMessage;
	}
}
