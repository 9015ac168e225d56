/*
 * Fills the owner's track-info fields from a TrackInfo callback, removes dialog 3, hides the
 * progress indicator and shows dialog 2. A null TrackInfo still opens the dialog, with artist,
 * album and year set to empty strings. The title and description always come from the AudioItem,
 * and the Shoutcast field is always cleared.
 */
package com.renbelix.narodnamuzika;

// Callback that receives track information and shows it in a dialog.
final class Radio195579$TrackInfoCallbackListener implements TrackInfoCallback {
	final Radio195579 owner;
	final AudioItem item;
	
	Radio195579$TrackInfoCallbackListener(Radio195579 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.owner.removeDialog(3);

		this.owner.hideTrackInfoProgress();
		
		this.owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.updateRefreshAction();
		
		this.owner.showDialog(2);
	}
}
