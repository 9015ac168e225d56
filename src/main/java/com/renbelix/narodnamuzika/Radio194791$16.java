/*
 * Callback that removes dialog 3, fills the Radio194791 track fields from the AudioItem and the
 * received TrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194791$16 implements TrackInfoCallback {
  final Radio194791 radio;
  final AudioItem item;

  Radio194791$16(Radio194791 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.radio.removeDialog(3);
    Radio194791.access$5200(this.radio);
    this.radio.trackTitle = this.item.title;
    // A null TrackInfo still shows the dialog, with artist, album and genre set to empty strings
    // instead.
    if (trackInfo != null) {
      this.radio.trackArtist = trackInfo.artist;
      this.radio.trackAlbum = trackInfo.album;
      this.radio.trackGenre = trackInfo.genre;
    } else {
      this.radio.trackArtist = "";
      this.radio.trackAlbum = "";
      this.radio.trackGenre = "";
    }
    this.radio.trackComment = "";
    this.radio.trackDescription = this.item.description;
    Radio194791.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio194791.access$5400(this.radio);
    this.radio.showDialog(2);
  }
}
