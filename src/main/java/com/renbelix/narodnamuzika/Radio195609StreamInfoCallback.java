package com.renbelix.narodnamuzika;

final class  Radio195609StreamInfoCallback implements Downloader.DownloadListener
{
	final Radio195609 this$0;
	final AudioItem val$a;

	 Radio195609StreamInfoCallback(Radio195609 this$0, AudioItem audioitem)
	{
		this.this$0 = this$0;
		val$a = audioitem;
	}

	@Override
	public final void onResult(StreamInfo trackInfo)
	{
		this$0.showTrackInfo(val$a, trackInfo);
	}

	@Override
	public final void onError(String s, int i)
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
