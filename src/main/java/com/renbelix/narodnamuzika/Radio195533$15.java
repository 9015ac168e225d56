/*
 * Listens for a download about one item: success passes the stream info to radio.showTrackInfo for
 * that item, and a failure with status -3 or -1 keeps the returned HTML in lastBadHtml; other
 * codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio195533$15 implements Downloader.DownloadListener {
    final Radio195533           radio;
	final AudioItem             item;
    
    Radio195533$15 (Radio195533 inst, AudioItem item) {
        this.radio = inst;
		this.item = item;
    }
    
    @Override
	public final void onDownloaded (final StreamInfo info) {
		radio.showTrackInfo(item, info);
	}

    @Override
    public final void onDownloadFailed (String html, int statusCode) {
        switch (statusCode) {
            case -3:
            case -1:
				radio.lastBadHtml = html;
				break;
        }
    }
}
