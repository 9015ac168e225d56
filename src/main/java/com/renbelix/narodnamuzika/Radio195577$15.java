package com.renbelix.narodnamuzika;

/**
 * Receives results from a StreamInfoTask started for one audio item and forwards them to the outer
 * activity.
 */
final class Radio195577$15 implements StreamInfoTask.ResultListener
{
	final Radio195577 outer;
	final AudioItem item;



	Radio195577$15(Radio195577 outerIn, AudioItem itemIn)
	{
		outer = outerIn;
		item = itemIn;
	}

	/**
	 * Called by the StreamInfoTask object with the track info it received.
	 * 
	 * @param trackInfo A StreamInfo object containing the track info.
	 */
	@Override
	public final void onTrackInfo(StreamInfo trackInfo)
	{
		outer.showTrackInfo(item, trackInfo);
	}

	/**
	 * Called by the StreamInfoTask object with a raw response and a result code;
	 * the response is kept for codes -3 and -1.
	 */
	@Override
	public final void onResponseError(String html, int responseCode)
	{
		// Only codes -3 and -1 store the response. All other codes are ignored.
		if (responseCode == -3 || responseCode == -1)
		{
			outer.lastBadHtml = html;
		}
	}

}
