package com.renbelix.narodnamuzika;

/**
 * Shows the track-info dialog for one AudioItem without any looked-up data: title and description
 * come from the item, and artist, album, year and shoutcast are cleared.
 */
final class Radio195563$17 implements Runnable {
 final Radio195563 radio;
 final AudioItem item;

 Radio195563$17(Radio195563 radio, AudioItem item)
 {
   this.radio = radio;
   this.item = item;
 }

 @Override
 public final void run()
 {
   this.radio.removeDialog(3);
   Radio195563.access$5200(this.radio);
   Radio195563.access$5400(this.radio);

   this.radio.trackInfoTitle = this.item.title;
   this.radio.trackInfoArtist = "";
   this.radio.trackInfoAlbum = "";
   this.radio.trackInfoYear = "";
   this.radio.trackInfoShoutcast = "";
   this.radio.trackInfoDescription = this.item.description;
   Radio195563.access$5000(this.radio);

   this.radio.showingTrackInfo = true;
   this.radio.showDialog(2);
 }
}
