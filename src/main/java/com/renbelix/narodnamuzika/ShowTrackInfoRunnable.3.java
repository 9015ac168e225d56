/*
 * Shows the item's title and description in dialog 2 with the other fields blanked, removing
 * dialog 3 first. Unlike ShowTrackInfoCallback, it calls appendMessage before the fields are set.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {
	ShowTrackInfoRunnable(Radio194799 parent, AudioItem item) {
		owner = parent;
		this.item = item;
	}
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoMessage();
		owner.appendMessage();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";			
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.assignMessage();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
	final Radio194799 owner;
	final AudioItem item;	
}
