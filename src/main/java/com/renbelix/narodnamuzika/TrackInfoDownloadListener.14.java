/*
 * Connects a track-info download for one AudioItem to the radio screen: a successful result goes
 * to showTrackInfo together with the item, while errors only update lastBadHtml and show nothing.
 */
package com.renbelix.narodnamuzika;

import com.renbelix.narodnamuzika.TrackInfoLoader.DownloadListener;

final class TrackInfoDownloadListener implements DownloadListener {
	final Radio195566 radio;

	final AudioItem item;

	TrackInfoDownloadListener(final Radio195566 parRadio, final AudioItem parItem) {
		radio = parRadio;
		item = parItem;
	}

	@Override
	public final void onDownloaded(final StreamInfo parTrackInfo) {
		radio.showTrackInfo(item, parTrackInfo);
	}

	@Override
	public final void onError(final String parHtml, final int parCode) {
		// Only the pages of errors -3 and -1 are kept
		if (parCode == -3
				|| parCode == -1) {
			radio.lastBadHtml = parHtml;
		}
	}
}
