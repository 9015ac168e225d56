/*
 * Fills the radio's track info fields from a loaded TrackInfo plus the track's title and
 * description, refreshes the views, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
  final Radio194798 radio;
  final AudioItem item;
  
  TrackInfoLoadedCallback(Radio194798 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    radio.removeDialog(3);
    Radio194798.clearTrackInfoDialogState(radio);
    radio.trackInfoTitle = item.title;
    // A null trackInfo blanks artist, album and year instead of keeping an earlier track's values;
    // title and description always come from the item.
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
    Radio194798.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    Radio194798.stopRefreshAnimation(radio);
    radio.showDialog(2);
  }
}
