package com.renbelix.narodnamuzika;

final class Radio194795AssetLoadFailedRunnable implements Runnable {
	final Radio194795 this$0;
	final AudioItem val$item;
	
	Radio194795AssetLoadFailedRunnable(Radio194795 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}
	
	@Override
	public final void run() {
		// Shows dialog 2 with only the item's title and description.
		this$0.removeDialog(3);
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
