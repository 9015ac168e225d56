package com.renbelix.narodnamuzika;

/**
 * Listener for a track info download started for an {@link AudioItem}.
 */
final class Radio195630$15 implements Downloader.ResultListener
{
	/**
	 * Containing object.
	 */
	private final Radio195630 owner;
	
	/**
	 * Audio item the track info is requested for.
	 */
	private final AudioItem item;
	
	/**
	 * Create new instance.
	 * 
	 * @param owner
	 *            Containing object.
	 */
	Radio195630$15(Radio195630 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(StreamInfo trackInfo)
	{
		owner.onTrackInfoDownloaded(item, trackInfo);
	}

	@Override
	public final void onError(String html, int errorId)
	{
		// Only error ids -3 and -1 keep the returned HTML in owner.lastBadHtml; other errors are
		// dropped here without any report.
		if (errorId == -3 || errorId == -1)
		{
	    	owner.lastBadHtml = html;
		}	
	}
}
