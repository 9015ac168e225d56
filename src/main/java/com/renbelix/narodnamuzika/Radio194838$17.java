/*
 * Shows the track info dialog for one audio item with only its title and description, leaving
 * artist, album, year and shoutcast empty.
 */
package com.renbelix.narodnamuzika;

final class Radio194838$17 implements Runnable {
     Radio194838$17(Radio194838 radio, AudioItem item) {
          super();
          this.this$0 = radio;
          this.val$audioItem = item;
     }

     final Radio194838 this$0;
     final AudioItem val$audioItem;

     @Override
     public final void run() {
          this.this$0.removeDialog(3);
          this.this$0.resetTrackInfoState();
          // The view is refreshed right after the reset, before the fields are filled, unlike the
          // callback that refreshes after building the text.
          this.this$0.refreshTrackInfoView();
          this.this$0.trackInfoTitle = this.val$audioItem.title;
          this.this$0.trackInfoArtist = "";
          this.this$0.trackInfoAlbum = "";
          this.this$0.trackInfoYear = "";
          this.this$0.trackInfoShoutcast = "";
          this.this$0.trackInfoDescription = this.val$audioItem.description;
          this.this$0.buildTrackInfoText();
          this.this$0.showingTrackInfo = true;
          this.this$0.showDialog(2);
     }
}
