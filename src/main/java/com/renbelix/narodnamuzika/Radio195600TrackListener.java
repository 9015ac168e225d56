package com.renbelix.narodnamuzika;

/**
 * Passes download results and errors for one AudioItem back to the activity.
 */
final class Radio195600TrackListener implements Downloader.DownloadListener
{
	/**
	 * the activity whose UI is to be updated
	 */
	final Radio195600
		activity;
	
	/**
	 * the audioItem whose metadata are being retrieved
	 */
	final AudioItem
		item;
	
	/**
	 * constructer
	 * @param activity
	 * @param item
	 */
	Radio195600TrackListener
	(
		final Radio195600 activity,
		final AudioItem item
	)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onResult(final StreamInfo result)
	{
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(final String htmlResult, int resultFlag)
	{
		/*
		 * keep the html only for the result codes -3 and -1
		 */
		switch (resultFlag)
		{
			// Only codes -3 and -1 keep the HTML; other codes leave lastBadHtml as it was.
			case StreamInfoTask.NOT_A_STATUS_PAGE:
			case StreamInfoTask.NO_PAGE:
				this.activity.lastBadHtml = htmlResult;
				break;
		}
	}
}
