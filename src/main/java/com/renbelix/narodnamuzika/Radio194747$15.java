/*
 * Listener tied to one activity and one track: it hands ready stream info to the activity's
 * showTrackInfo and keeps the HTML of status reports with code -3 or -1 in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194747$15 implements StreamInfoTask.ResultListener
{

	@Override
	public final void onDataReady(StreamInfo trackInfo)
	{

		_this.showTrackInfo(val_track, trackInfo);

	}

	@Override
	public final void onStatusChanged(String html, int code)
	{

		// Any other code leaves lastBadHtml as it was.
		if (code == -3 || code == -1)
		{
			_this.lastBadHtml = html;
		}

	}

	final Radio194747 _this;
	final AudioItem   val_track;

	Radio194747$15(Radio194747 radio194747, AudioItem audioitem)
	{
		_this = radio194747;
		val_track = audioitem;
	}
}
