/*
 * Removes dialog 3, fills the Radio195550 track fields from one AudioItem with artist, album, year
 * and shoutcast left empty, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195550$17 implements Runnable {
   final Radio195550 this$0;
   final AudioItem val$item;

   Radio195550$17(Radio195550 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Radio195550.access$5200(this.this$0);
      Radio195550.access$5400(this.this$0);
      // No track info is used on this path; only the item's title and description are filled in.
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackShoutcast = "";
      this.this$0.trackDescription = this.val$item.description;
      Radio195550.access$5000(this.this$0);
      this.this$0.trackInfoShowing = true;
      this.this$0.showDialog(2);
   }
}
