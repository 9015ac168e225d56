/*
 * Handles a track-info lookup for one AudioItem by closing dialog 3, refilling the radio's
 * track-info fields and opening dialog 2. Title and description always come from the item, while
 * artist, album and year come from trackInfo, falling back to empty strings when it is null.
 */
package com.renbelix.narodnamuzika;

final class Radio194843$16 implements TrackInfoCallback {
  
  final Radio194843 radio;
  final AudioItem item;
  
  Radio194843$16(Radio194843 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  public final void onTrackInfo(final TrackInfo trackInfo) {
    radio.removeDialog(3);
    
    radio.clearTrackInfo();

    // Title and description come from the playlist item.
    radio.trackInfoTitle = item.title;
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
    radio.updateTrackInfoFields();
    radio.showingTrackInfo = true;
    // Unlike Radio194843$17, the state reset here comes after the fields are filled and
    // showingTrackInfo is set.
    radio.resetTrackInfoState();
    radio.showDialog(2);
  }
  
}
