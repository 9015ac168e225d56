/*
 * Receives a StreamInfoTask's outcome for one live item on Radio195528; StreamInfoTask calls
 * onError before onResult, and onResult always follows, with StreamInfo.empty() on failure.
 */
package com.renbelix.narodnamuzika;

/**
 * Stream info of one live item for Radio195528: the result goes to the dialog, and codes -1 and
 * -3 keep the answer in lastBadHtml.
 */
final class Radio195528StreamInfoCallback implements Downloader.DownloadListener
{
	final Radio195528 radio;
	final AudioItem item;

	Radio195528StreamInfoCallback(Radio195528 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int code)
	{
		if (code == StreamInfoTask.NOT_A_STATUS_PAGE || code == StreamInfoTask.NO_PAGE)
		{
			// For these two codes the html argument is the address that was asked.
			radio.lastBadHtml = html;
		}
	}
}
