/*
 * Callback for track-info results. It fills the owning Radio194799's track fields from the
 * TrackInfo, or blanks them when it is null. It then removes dialog 3 and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	ShowTrackInfoCallback(Radio194799 parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		owner.clearTrackInfoMessage();
		owner.trackInfoTitle = item.title;
		if(info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";			
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// assignMessage runs once every field is set, and appendMessage runs after it.
		owner.assignMessage();
		owner.showingTrackInfo = true;
		owner.appendMessage();
		owner.showDialog(2);			
	}
	final Radio194799 owner;
	final AudioItem item;
}
