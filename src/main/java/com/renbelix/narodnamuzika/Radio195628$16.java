/*
 * Fills the track-info fields of Radio195628 for one AudioItem and shows dialog 2 after removing
 * dialog 3. Title and description come from the item, and artist, album and year come from
 * trackInfo. The Shoutcast field is cleared, and the access methods run before showingTrackInfo is
 * set and the dialog is shown.
 */
package com.renbelix.narodnamuzika;

final class Radio195628$16 implements TrackInfoCallback {
	final Radio195628 this$0;
	final AudioItem val$item;
	
	Radio195628$16(Radio195628 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// trackInfo may be null, in which case the details are left empty
		this.this$0.removeDialog(3);
		Radio195628.access$5200(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		if (null != trackInfo) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio195628.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		Radio195628.access$5400(this.this$0);
		this.this$0.showDialog(2);
	}
}
