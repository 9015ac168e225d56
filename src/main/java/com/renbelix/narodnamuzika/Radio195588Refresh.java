/*
 * Swaps the loading dialog for the track info dialog of one AudioItem. It fills in only the item's
 * title and description and sets the artist, album, year and shoutcast fields to empty strings.
 */
package com.renbelix.narodnamuzika;

final class Radio195588Refresh implements Runnable {
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_LOADING_TRACK_INFO_ID = 3;

	private final Radio195588 radio;
	private final AudioItem item;

	Radio195588Refresh(Radio195588 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
        radio.removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
        radio.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, the reverse of the order in
        // Radio195588TrackInfoCallback.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(DIALOG_TRACK_INFO_ID);
	}

}
