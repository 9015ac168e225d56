package com.renbelix.narodnamuzika;

final class  Radio195609$15 implements Downloader.DownloadListener
{
	final Radio195609 this$0;
	final AudioItem val$a;

	 Radio195609$15(Radio195609 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$a = audioitem;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo)
	{
		Radio195609.showTrackInfo(this$0, val$a, trackInfo);
	}

	@Override
	public final void onDownloadFailed(String s, int i)
	{
		
        	// Only codes -3 and -1 keep the failure text in lastBadHtml; other failures are
        	// dropped.
        	if ((i == -3) || (i == -1)){
        		this$0.lastBadHtml = s;
        		return;
 		}
		return;
	}
}
