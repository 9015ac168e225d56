/*
 * Receives track info download results for one Radio194783 track: a success goes to showTrackInfo,
 * while error codes -3 and -1 keep the returned HTML in the owner's lastBadHtml and any other code
 * is ignored.
 */
package com.renbelix.narodnamuzika;

final class TrackDownloadListener implements TrackInfoDownloader.DownloadListener {
	private final Radio194783 owner;
	private final AudioItem track;
	
	TrackDownloadListener(Radio194783 owner, AudioItem track){
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void onTrackInfo(StreamInfo trackInfo) {
		Radio194783.showTrackInfo(owner, track, trackInfo);
	}
	
	@Override
	public final void onError(String html, int code) {
		switch (code) {
		case -3:
		case -1:
			owner.lastBadHtml = html;
		}
	}
}
