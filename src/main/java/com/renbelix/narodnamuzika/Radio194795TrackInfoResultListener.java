package com.renbelix.narodnamuzika;

final class Radio194795TrackInfoResultListener implements TrackInfoCallback {
	final Radio194795 this$0;
	final AudioItem val$item;
	
	Radio194795TrackInfoResultListener(Radio194795 this$0, AudioItem audioitem) {
		this.this$0 = this$0;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		this$0.removeDialog(3);
		this$0.trackInfoScrollY = 0;
		this$0.trackInfoTitle = val$item.title;
		// A null trackinfo leaves artist, album and year as empty strings. Title and description
		// always come from the item.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.showingTrackInfo = true;
		// Dialog 3 is removed first, then dialog 2 shows the text.
		this$0.showDialog(2);
	}
}
