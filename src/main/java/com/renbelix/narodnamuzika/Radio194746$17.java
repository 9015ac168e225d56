/*
 * Shows the info dialog for the tuned AudioItem using only its playlist title and description,
 * with artist, album, year and Shoutcast text blank.
 */
package com.renbelix.narodnamuzika;

final class Radio194746$17 implements Runnable {
	final Radio194746 this$0;
	final AudioItem val$toTune;
	
	Radio194746$17(Radio194746 this$0, AudioItem audioItem) {
		this.this$0 = this$0;
		this.val$toTune = audioItem;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3); // Remove the looking-up message.
		Radio194746.dismissShoutcastInfoDialog(this.this$0);
		// Here the timer starts before the fields are set and the message is built, unlike the
		// TrackInfoCallback path.
		Radio194746.setTrackInfoDialogTimer(this.this$0);
		this.this$0.trackInfoTitle = this.val$toTune.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$toTune.description; // Try the playlist one.
		Radio194746.createInfoDialogMessage(this.this$0);
		this.this$0.showingTrackInfo = true;

		this.this$0.showDialog(2);
	}
}
