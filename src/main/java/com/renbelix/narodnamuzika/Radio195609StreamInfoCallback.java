/*
 * Receives a StreamInfoTask's outcome for one item on Radio195609; on failure onError runs first,
 * and onResult still follows with StreamInfo.empty().
 */
package com.renbelix.narodnamuzika;

final class  Radio195609StreamInfoCallback implements Downloader.DownloadListener
{
	final Radio195609 activity;
	final AudioItem item;

	 Radio195609StreamInfoCallback(Radio195609 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo streamInfo)
	{
		activity.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		
        	// Only codes -3 and -1 keep the failure text in lastBadHtml; other failures are
        	// dropped.
        	if ((code == StreamInfoTask.NOT_A_STATUS_PAGE) || (code == StreamInfoTask.NO_PAGE)){
        		// For these codes html is the address asked, so lastBadHtml holds an address.
        		activity.lastBadHtml = html;
        		return;
 		}
		return;
	}
}
