/*
 * Track-info callback for the tuned AudioItem: it removes the looking-up dialog, closes any
 * Shoutcast info dialog, fills the activity's trackInfo fields, builds the message, starts the
 * dialog timer and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194746$16 implements TrackInfoCallback {
	final Radio194746 this$0;
	final AudioItem val$toTune;
	
	Radio194746$16(Radio194746 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$toTune = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3); // Remove the looking-up message.
		Radio194746.dismissShoutcastInfoDialog(this.this$0);
		this.this$0.trackInfoTitle = this.val$toTune.title;
		// A null result still shows the dialog, with artist, album and year blank and only the
		// playlist title and description filled.
		if (trackInfo != null) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$toTune.description; // Try the playlist one.
		// The message is built from the fields set above, so those assignments must come first.
		Radio194746.createInfoDialogMessage(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio194746.setTrackInfoDialogTimer(this.this$0);
		this.this$0.showDialog(2);
	}
}
