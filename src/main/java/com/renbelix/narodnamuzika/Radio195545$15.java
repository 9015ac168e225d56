/*
 * Hands a stream info result and the captured item back to the outer object.
 */
package com.renbelix.narodnamuzika;

final class Radio195545$15
		implements StreamInfoTask.ResultListener
{
	final Radio195545 outer;
	
	final AudioItem item;
	
	Radio195545$15(
			Radio195545 outer,
			AudioItem item
	)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamTrackInfo trackInfo)
	{
		this.outer.onTrackInfoTaskComplete(
				this.item, trackInfo
		);
	}
	
	@Override
	public final void onError(String errorString, int httpCode)
	{
		// Only codes -3 and -1 keep the error string on the outer object; any other code is
		// ignored.
		if (httpCode == -3 || httpCode == -1)
		{
			this.outer.lastBadHtml = errorString;
		}
	}
}
