/*
 * Fills the radio's track info fields from the audio item alone and then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoUpdater implements Runnable {
	final AudioItem item;
	final Radio194837 radio;
	TrackInfoUpdater(Radio194837 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio194837.access$5200(this.radio);
    Radio194837.access$5400(this.radio);

    // Artist, album, year and shoutcast are always blanked here. Unlike TrackInfoCallback,
    // access$5400 runs before these fields are set.
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;

    Radio194837.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
