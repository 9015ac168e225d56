/*
 * Passes the result of one item's track info download to its Radio194787 owner; for error codes -1
 * and -3 it keeps the returned html in owner.lastBadHtml, and other errors are dropped.
 */
package com.renbelix.narodnamuzika;

import com.renbelix.narodnamuzika.TrackInfoDownloader.DownloadListener;

final class Radio194787DownloadListener implements DownloadListener
{
	final Radio194787 owner;
	final AudioItem item;

	Radio194787DownloadListener(Radio194787 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(StreamInfo streamInfo)
	{
		owner.showTrackInfo(item, streamInfo);
	}

	@Override
	public final void onError(String html, int errorCode)
	{
		if (errorCode == -3 ||
				errorCode == -1)
		{
			owner.lastBadHtml = html;
		}
	}

}
