package com.renbelix.narodnamuzika;

/**
 * Fills the Radio194873 track info fields for one audio item from the lookup result, after closing
 * dialog 3 and stopping the request, then shows dialog 2.
 */
final class Radio194873$16 implements TrackInfoCallback {
   final Radio194873 radio;
   final AudioItem item;

   Radio194873$16(Radio194873 radio, AudioItem item) {
      super();
      this.radio = radio;
      this.item = item;
   }

   @Override
public final void onTrackInfo(TrackInfo trackInfo) {
      this.radio.removeDialog(3);
      this.radio.stopTrackInfoRequest();
      this.radio.infoItemTitle = this.item.title;
      // A null result blanks artist, title and album, but the item's title and description still
      // fill their own fields.
      if (trackInfo != null) {
         this.radio.infoArtist = trackInfo.artist;
         this.radio.infoTitle = trackInfo.title;
         this.radio.infoAlbum = trackInfo.album;
      } else {
         this.radio.infoArtist = "";
         this.radio.infoTitle = "";
         this.radio.infoAlbum = "";
      }
      this.radio.infoComment = "";
      this.radio.infoItemDescription = this.item.description;
      // Views are refreshed only after every field is set, and dialog 2 opens last so it shows the
      // new values.
      this.radio.updateTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.refreshTrackInfoState();
      this.radio.showDialog(2);
   }
}
