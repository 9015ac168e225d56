/*
 * Receives TrackInfo for an item, closes dialog 3, and fills Radio195561's track info fields with
 * the item's title and description plus artist, album and year. Shoutcast is always left empty. It
 * then refreshes the views, prepares the dialog and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio195561 context;
	final AudioItem item;

	TrackInfoLoadedCallback(final Radio195561 context, final AudioItem item) {
		
		this.context = context;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {

		context.removeDialog(3);
		
		Radio195561.resetTrackInfoState(context);
		context.trackInfoTitle = item.title;
		
		String artist, album, year;
		
		// A null trackInfo leaves artist, album and year empty, so the dialog still opens with the
		// title and description.
		if(trackInfo != null) {
			
			artist = trackInfo.artist;
			album = trackInfo.album;
			year = trackInfo.year;
		}
		else {
			
			artist =  "";
			album = "";
			year = "";
		}

		context.trackInfoArtist = artist;
		context.trackInfoAlbum = album;
		context.trackInfoYear = year;
		
		context.trackInfoShoutcast = "";
		
		context.trackInfoDescription = item.description;
		
		Radio195561.refreshTrackInfoViews(context);
		
		context.showingTrackInfo = true;

		Radio195561.prepareTrackInfoDialog(context);

		context.showDialog(2);
	}

}
