package com.renbelix.narodnamuzika;

/**
 * Forwards a fetched StreamInfo to radio.showTrackInfo. On error it only records the message.
 */
final class TrackInfoResultListener implements Downloader.ResultListener
{
	private final Radio195620 radio;
	private final AudioItem item;

	TrackInfoResultListener(Radio195620 r, AudioItem i)
	{
		this.radio = r;
		this.item = i;
	}

	@Override
	public final void onResult(final StreamInfo iTrackInfo)
	{
		radio.showTrackInfo(item, iTrackInfo);
	}

	@Override
	public final void onError(String message, int error)
	{
		// Only error codes -3 and -1 store the message in lastBadHtml. Other codes are ignored.
		switch (error)
		{
			case -3:
			case -1:
				radio.lastBadHtml = message;
				return;
		}
	}
}
