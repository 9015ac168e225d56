/*
 * Takes a looked-up TrackInfo for one AudioItem and shows it in the track info dialog of
 * Radio195588. The title and description come from the item, while the artist, album and year come
 * from the result.
 */
package com.renbelix.narodnamuzika;

final class Radio195588TrackInfoCallback implements TrackInfoCallback {
	private static final int DIALOG_TRACK_INFO_ID = 2;
	private static final int DIALOG_LOADING_TRACK_INFO_ID = 3;

	private final Radio195588 radio;
	private final AudioItem item;

	Radio195588TrackInfoCallback(Radio195588 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
        radio.removeDialog(DIALOG_LOADING_TRACK_INFO_ID);
        radio.clearTrackInfo();
        radio.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (trackInfo != null) {
        	radio.trackInfoArtist = trackInfo.artist;
        	radio.trackInfoAlbum = trackInfo.album;
        	radio.trackInfoYear = trackInfo.year;
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Prepared only after updateTrackInfoViews has filled the fields, just before the dialog
        // is shown.
        radio.prepareTrackInfoDialog();
        radio.showDialog(DIALOG_TRACK_INFO_ID);
	}

}
