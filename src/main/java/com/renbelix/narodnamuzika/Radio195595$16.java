/*
 * Callback that shows the track-info dialog for one AudioItem. It first removes dialog 3, then
 * fills the Radio195595 track-info fields and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195595$16 implements TrackInfoCallback {
	final AudioItem item;
	final Radio195595 radio;

	Radio195595$16(final Radio195595 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(final TrackInfo trackInfo) {
		this.radio.removeDialog(3);
		Radio195595.access$5200(this.radio);
		this.radio.trackInfoTitle = this.item.title;
		// Artist, album and year come from trackInfo, or are set to empty strings when it is null.
		// The title and description always come from the item, and the shoutcast text is always
		// cleared.
		if (trackInfo != null) {
			this.radio.trackInfoArtist = trackInfo.artist;
			this.radio.trackInfoAlbum = trackInfo.album;
			this.radio.trackInfoYear = trackInfo.year;
		}
		else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		Radio195595.access$5000(this.radio);
		this.radio.showingTrackInfo = true;
		Radio195595.access$5400(this.radio);
		this.radio.showDialog(2);
	}
}
