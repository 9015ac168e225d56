/*
 * A callback that fills a Radio195555's track-info fields from the AudioItem and, when available,
 * a TrackInfo. It then marks the info as showing and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {

	final Radio195555 this$0;
	final AudioItem val$a;

	TrackInfoLoadedCallback(final Radio195555 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Radio195555.access$5200(this$0);
		this$0.trackInfoTitle = val$a.title;
		// A null TrackInfo clears artist, album and year to empty strings, so they never keep
		// values from a previous track.
		if (trackInfo != null) {
			this$0.trackInfoArtist = trackInfo.artist;
			this$0.trackInfoAlbum = trackInfo.album;
			this$0.trackInfoYear = trackInfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Radio195555.access$5000(this$0);
		this$0.showingTrackInfo = true;
		Radio195555.access$5400(this$0);
		this$0.showDialog(2);
	}

}
