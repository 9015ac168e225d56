/*
 * Handles loaded track info for one AudioItem: removes dialog 3, fills the Radio195550 track
 * fields from the item and the info, and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195550$16 implements TrackInfoCallback {
   final Radio195550 this$0;
   final AudioItem val$item;

   Radio195550$16(Radio195550 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Radio195550.access$5200(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      // A null trackInfo clears artist, album and year to empty strings, while title and
      // description still come from the item.
      if(trackInfo != null) {
         this.this$0.trackArtist = trackInfo.artist;
         this.this$0.trackAlbum = trackInfo.album;
         this.this$0.trackYear = trackInfo.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      // trackInfoShowing is set before showDialog(2), so the flag is already true when the dialog
      // is shown.
      Radio195550.access$5000(this.this$0);
      this.this$0.trackInfoShowing = true;
      Radio195550.access$5400(this.this$0);
      this.this$0.showDialog(2);
   }
}
