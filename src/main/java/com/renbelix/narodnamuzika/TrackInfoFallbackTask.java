/*
 * Shows dialog 2 of Radio194783 with only the track's own title and description: it closes dialog
 * 3, stops the pending request, and blanks the artist, album, year and Shoutcast fields.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoFallbackTask implements Runnable {
	private final Radio194783 owner;
	private final AudioItem track;
	
	TrackInfoFallbackTask(Radio194783 owner, AudioItem track){
		this.owner = owner;
		this.track = track;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio194783.stopTrackInfoRequest(owner);
		// The views are refreshed here before the fields are filled, whereas
		// TrackInfoLoadedCallback refreshes them afterwards.
		Radio194783.refreshTrackInfoViews(owner);
		owner.trackInfoTitle = track.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = track.description;
		Radio194783.applyTrackInfo(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
