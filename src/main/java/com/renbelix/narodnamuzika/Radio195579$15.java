/*
 * Passes track-info fetch results to the owning Radio195579: a result is shown for the given item,
 * and on error the HTML is kept only for cancel codes -3 and -1.
 */
package com.renbelix.narodnamuzika;

// Callback that receives fetched track information and shows it.
final class Radio195579$TrackInfoResultListener implements TrackInfoFetcher.ResultListener {
	final Radio195579 owner;
	final AudioItem item;

	Radio195579$TrackInfoResultListener(Radio195579 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(StreamInfo trackinfo) {
		owner.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String html, int cancelCode) {
		if (cancelCode == -3 || cancelCode == -1) {
			owner.lastBadHtml = html;
		}
	}
}
