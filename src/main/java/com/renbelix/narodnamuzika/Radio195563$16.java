package com.renbelix.narodnamuzika;

/**
 * Fills the radio's track-info fields for one AudioItem when the lookup finishes, then shows
 * dialog 2. Title and description always come from the item.
 */
final class Radio195563$16 implements TrackInfoCallback {
 final Radio195563 radio;
 final AudioItem item;

 Radio195563$16(Radio195563 radio, AudioItem item)
 {
   this.radio = radio;
   this.item = item;
 }

 @Override
 public final void onTrackInfo(TrackInfo trackInfo)
 {
   this.radio.removeDialog(3);
   Radio195563.access$5200(this.radio);

   this.radio.trackInfoTitle = this.item.title;
   // A null result still opens the dialog, with artist, album and year set to empty strings.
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
   Radio195563.access$5000(this.radio);

   this.radio.showingTrackInfo = true;
   Radio195563.access$5400(this.radio);
   this.radio.showDialog(2);
 }
}
