/*
 * Shows a track's details using only the item's title and description, with the other fields
 * blank: it replaces dialog 3 with dialog 2.
 */
package com.renbelix.narodnamuzika;

	final class ShowTrackInfoRunnable implements Runnable
	{
		private final Radio195620 radio;
		private final AudioItem item;
		
		ShowTrackInfoRunnable(Radio195620 r, AudioItem i)
		{
			this.radio = r;
			this.item = i;
		}
		
		@Override
		public final void run()
		{
			radio.removeDialog(3);
			radio.resetTrackInfoState();
			radio.prepareTrackDialog();
			radio.trackInfoTitle = item.title;
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
			radio.trackInfoShoutcast = "";
			radio.trackInfoDescription = item.description;
			radio.updateTrackInfoViews();
			radio.showingTrackInfo = true;
			radio.showDialog(2);
		}
	}
