/*
 * Fills the radio's track info fields from the audio item and the loaded info. It removes dialog 3
 * first and calls showDialog(2) last, after showingTrackInfo is set.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoCallback implements TrackInfoListener {
	final AudioItem item;
	final Radio194837 radio;
	TrackInfoCallback(Radio194837 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}


  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio194837.access$5200(this.radio);

    this.radio.trackInfoTitle = this.item.title;

    // A null trackInfo leaves artist, album and year as empty strings rather than null. Shoutcast
    // is cleared in both cases.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;

    Radio194837.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio194837.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
