/*
 * Listener bound to a Radio194809 and an AudioItem: a result goes to showTrackInfo for that item,
 * error codes -1 and -3 store the message in lastBadPage, and other codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio194809$15 implements Downloader.DownloadListener
{
	final Radio194809 this$0;
	final AudioItem val$a;

	Radio194809$15(Radio194809 radio194809, AudioItem audioitem)
	{
		this$0 = radio194809;
		val$a = audioitem;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		this$0.showTrackInfo(val$a, streamInfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		switch (i)
		{
		case -1:
		case -3:
			this$0.lastBadPage = s;
			// fall through

		case -2:
		default:
			return;
		}
	}
}
