/*
 * Fills dialog 2 with only the item's own title and description, after closing dialog 3, clearing
 * the fields and resetting state; artist, album, year and the Shoutcast field are left empty.
 */
package com.renbelix.narodnamuzika;

final class Radio194843$17 implements Runnable {
  
  final Radio194843 radio;
  final AudioItem item;
  
  Radio194843$17(Radio194843 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  public final void run() {
    radio.removeDialog(3);
    
    radio.clearTrackInfo();
    radio.resetTrackInfoState();
    
    // No track info available yet, use infos from playlist.
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoFields();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
  
}
