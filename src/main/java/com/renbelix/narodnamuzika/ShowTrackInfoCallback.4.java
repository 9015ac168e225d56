/*
 * Fills the track-info fields of Radio195635 once a TrackInfoCallback delivers results. It removes
 * dialog 3 and clears earlier state, copies artist, album and year from results or blanks them
 * when results is null, and takes title and description from the item. It then refreshes and shows
 * dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoCallback implements TrackInfoCallback {
  ShowTrackInfoCallback(Radio195635 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo results) {
    radio.removeDialog(3);
    radio.clearTrackInfoState();
    radio.trackInfoTitle = item.title;
    if(results != null) {
      radio.trackInfoArtist = results.artist;
      radio.trackInfoAlbum = results.album;
      radio.trackInfoYear = results.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }

    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.refreshTrackInfoDialog();
    radio.showDialog(2);
  }

  final Radio195635 radio;
  final AudioItem item;
}
