/*
 * Runnable that removes dialog 3, fills the Radio194791 track fields from the AudioItem's title
 * and description alone, leaving artist, album, genre and comment empty, and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194791$17 implements Runnable {
  final Radio194791 radio;
  final AudioItem item;

  Radio194791$17(Radio194791 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    this.radio.removeDialog(3);
    Radio194791.access$5200(this.radio);
    Radio194791.access$5400(this.radio);
    this.radio.trackTitle = this.item.title;
    this.radio.trackArtist = "";
    this.radio.trackAlbum = "";
    this.radio.trackGenre = "";
    this.radio.trackComment = "";
    this.radio.trackDescription = this.item.description;
    Radio194791.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
