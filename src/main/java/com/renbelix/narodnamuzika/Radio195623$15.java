/*
 * Download listener bound to one AudioItem of a Radio195623. It passes downloaded stream info with
 * that item to Radio195623.access$3100. On an error with code -3 or -1 it stores the given HTML in
 * the owner's lastBadHtml. Any other code leaves lastBadHtml unchanged.
 */
package com.renbelix.narodnamuzika;

final class Radio195623$15 implements Downloader.DownloadListener
{
	
	final /* synthetic */ Radio195623 this$0;
	
	final /* synthetic */ AudioItem item;
	
	 Radio195623$15(final Radio195623 this$0, final AudioItem item)
	{
		super();
		this.this$0 = this$0;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfoDownloaded(final StreamInfo streamInfo)
	{
		Radio195623.access$3100(this.this$0, this.item, streamInfo);
	}
	
	@Override
	public final void onError(final String lastBadHtml, final int n)
	{
		if (n != -3 && n != -1)
		{
			return;
		}
		this.this$0.lastBadHtml = lastBadHtml;
	}
}
