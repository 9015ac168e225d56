/*
 * When run, removes dialog 3, refreshes the Radio194741 UI, then fills its track fields from the
 * held AudioItem's title and description, blanking artist, album, year and image URL, marks track
 * info available, and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoFallback implements Runnable
{
	final Radio194741 radio;
	final AudioItem item;
	TrackInfoFallback(Radio194741 r, AudioItem ai) { radio = r; item = ai; }
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.updateUI();
		radio.updateTrackInfoDialogState();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackImageUrl = "";
		radio.trackDescription = item.description;
		radio.updateTrackInfo();
		radio.trackInfoAvailable = true;
		radio.showDialog(2);
	}
}
