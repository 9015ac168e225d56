/*
 * Passes stream info for an AudioItem on to Radio195537.showTrackInfo; on error codes -1 and -3 it
 * stores the returned HTML in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoResultListener implements ResultListener
{
    final Radio195537 outer;
    final AudioItem item;

    TrackInfoResultListener(Radio195537 _outer, AudioItem _item)
    {
	super();

	outer = _outer;
	item = _item;
    }

    @Override
    public final void onTrackInfo(StreamInfo trackInfos)
    {
	outer.showTrackInfo(item, trackInfos);
    }

    @Override
    public final void onError(String html, int i)
    {
	switch (i)
	{
	    case -3:
	    // Case -3 falls through to the store shared with -1; all other codes are ignored.
	    case -1:
		outer.lastBadHtml = html;
	    default:
		break;
	}
    }
}
