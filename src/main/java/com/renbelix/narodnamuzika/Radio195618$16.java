/*
 * Fills the radio screen's track-info fields for one audio item and opens dialog 2 after removing
 * dialog 3.
 */
package com.renbelix.narodnamuzika;

final class Radio195618$16 implements TrackInfoCallback {
	final Radio195618 this$0;
	
	Radio195618$16(Radio195618 radio, AudioItem audioItem) {
		this.this$0 = radio;
		this.item = audioItem;
	}
	
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		this.this$0.resetTrackInfoState();
		this.this$0.trackInfoTitle = this.item.title;
		// Title and description always come from the item; a null trackInfo blanks artist, album
		// and year so values set for an earlier track are overwritten.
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
		this.this$0.trackInfoDescription = this.item.description;
		// Views are refreshed before showingTrackInfo is set and the dialog is prepared and shown.
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
