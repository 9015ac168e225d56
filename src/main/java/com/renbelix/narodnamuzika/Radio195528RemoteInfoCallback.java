/*
 * Every track info field is rewritten before showDialog(2), so none keeps a value from an earlier
 * item.
 */
package com.renbelix.narodnamuzika;

/**
 * Tags of one asset or remote item for Radio195528: fills the track info fields, blank when no
 * tags were read, and shows dialog 2 in place of the progress dialog 3.
 */
final class Radio195528RemoteInfoCallback implements TrackInfoCallback
{
	final Radio195528 radio;
	final AudioItem item;

	Radio195528RemoteInfoCallback(Radio195528 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		radio.removeDialog(3);
		radio.trackInfoScrollY = 0;
		radio.trackInfoTitle = item.title;
		// A null info, as RemoteInfoTask passes when the file cannot be read, sets artist, album
		// and year to "".
		radio.trackInfoArtist = info != null ? info.artist : "";
		radio.trackInfoAlbum = info != null ? info.album : "";
		radio.trackInfoYear = info != null ? info.year : "";
		// This tag path has no stream status, so the shoutcast field is always blank.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
