/*
 * Fills Radio194783's track info fields from a loaded TrackInfo and opens dialog 2. The title and
 * description always come from the track itself, while the artist, album and year come from the
 * result, or are blank when it is null.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	private final Radio194783 owner;
	private final AudioItem track;
	
	TrackInfoLoadedCallback(Radio194783 owner, AudioItem track){
		this.owner = owner;
		this.track = track;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		// Closes dialog 3 and stops the request before writing any field, the same opening as
		// TrackInfoFallbackTask.
		owner.removeDialog(3);
		Radio194783.stopTrackInfoRequest(owner);
		owner.trackInfoTitle = track.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		Radio194783.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		Radio194783.refreshTrackInfoViews(owner);
		owner.showDialog(2);
	}
}
