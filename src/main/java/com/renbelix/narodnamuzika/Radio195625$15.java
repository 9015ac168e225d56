/*
 * Relays one track's download outcome to the radio: results go to showTrackInfo, and some errors
 * keep the metadata.
 */
package com.renbelix.narodnamuzika;

import com.renbelix.narodnamuzika.Downloader.DownloadListener;

final class Radio195625$15
	implements DownloadListener
{
	final Radio195625 radio;
	final AudioItem track;
	
	Radio195625$15(Radio195625 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}
	
	
	@Override
	public final void onResult(DownloadResult downloadResult)
	{
		radio.showTrackInfo(track, downloadResult);
	}
	
	
	@Override
	public final void onError(String currMetadata, int result)
	{
		// Only codes -3 and -1 store it; other codes are ignored.
		if (result == -3 || result == -1)
		{
			radio.lastBadHtml = currMetadata;
		}
	}
}
