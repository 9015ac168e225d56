package com.renbelix.narodnamuzika;

/**
 * Shows the track info dialog for one audio item with every looked-up field blank, using only the
 * item's own title and description.
 */
final class Radio194873$17 implements Runnable {
   final Radio194873 radio;
   final AudioItem item;

   Radio194873$17(Radio194873 radio, AudioItem item) {
      super();
      this.radio = radio;
      this.item = item;
   }

   @Override
public final void run() {
      this.radio.removeDialog(3);
      this.radio.stopTrackInfoRequest();
      // Unlike the callback path, the state is refreshed here before the fields change and before
      // showingTrackInfo is set.
      this.radio.refreshTrackInfoState();
      this.radio.infoItemTitle = this.item.title;
      this.radio.infoArtist = "";
      this.radio.infoTitle = "";
      this.radio.infoAlbum = "";
      this.radio.infoComment = "";
      this.radio.infoItemDescription = this.item.description;
      this.radio.updateTrackInfoViews();
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
