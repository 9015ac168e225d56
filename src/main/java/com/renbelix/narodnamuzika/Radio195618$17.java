/*
 * Shows the track-info dialog for one audio item using only its title and description, blanking
 * artist, album, year and the shoutcast field; dialog 3 is removed before dialog 2 opens.
 */
package com.renbelix.narodnamuzika;

final class Radio195618$17 implements Runnable {
	final Radio195618 this$0;
	
	Radio195618$17(Radio195618 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.item = audioItem;
	}
	
	final AudioItem item;
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoState();
		// Unlike the TrackInfoCallback path, the dialog is prepared here before the fields are
		// filled.
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
