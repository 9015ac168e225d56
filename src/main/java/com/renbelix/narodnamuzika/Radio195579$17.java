/*
 * Shows the track-info dialog for an item that has no fetched details. It removes dialog 3, hides
 * the progress indicator, takes the title and description from the item, clears the other fields
 * and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195579$EmptyTrackInfoRunnable implements Runnable {
	final Radio195579 owner;
	final AudioItem item;
	
	Radio195579$EmptyTrackInfoRunnable(Radio195579 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.hideTrackInfoProgress();
		this.owner.updateRefreshAction();

		this.owner.trackInfoTitle = item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		
		this.owner.showDialog(2);
	}
}
