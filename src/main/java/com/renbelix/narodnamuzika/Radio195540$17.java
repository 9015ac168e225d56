/*
 * Runnable that opens the track-info dialog for one AudioItem with no looked-up details: it
 * removes dialog 3 and open info, fills title and description from the item, leaves artist, album
 * and year empty, and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

/*package*/final class Radio195540$17 implements Runnable
{
	final Radio195540	radio;
	final AudioItem		item;

	Radio195540$17(Radio195540 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.closeTrackInfo();
		radio.enableTrackMenuItems();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.setTrackInfoValues();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
