/*
 * Download listener bound to one Radio195531 and AudioItem: a chosen stream goes to
 * Radio195531.access$3100 with the item, and error codes -3 and -1 store the HTML in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195531$15 implements TrackInfoDownloader.DownloadListener {
	final Radio195531 outer;
	final AudioItem item;

	Radio195531$15(Radio195531 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onItemChosen(StreamInfo track_info) {
		Radio195531.access$3100(outer, item, track_info);
	}

	@Override
	public final void onItemError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			outer.lastBadHtml = html;
			break;
		}
	}
}
