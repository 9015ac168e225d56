/*
 * Fills the activity's track info fields for one audio item from the looked-up track info, then
 * removes dialog 3, builds the text, refreshes the view and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194838$16 implements TrackInfoCallback {
     Radio194838$16(Radio194838 radio, AudioItem item) {
          super();
          this.this$0 = radio;
          this.val$audioItem = item;
     }

     final Radio194838 this$0;
     final AudioItem val$audioItem;

     @Override
     public final void onTrackInfo(TrackInfo trackInfo) {
          this.this$0.removeDialog(3);
          this.this$0.resetTrackInfoState();
          this.this$0.trackInfoTitle = this.val$audioItem.title;
          // A null result still shows the dialog, with artist, album and year as empty strings.
          if(trackInfo != null) {
               this.this$0.trackInfoArtist = trackInfo.artist;
               this.this$0.trackInfoAlbum = trackInfo.album;
               this.this$0.trackInfoYear = trackInfo.year;
          } else {
               this.this$0.trackInfoArtist = "";
               this.this$0.trackInfoAlbum = "";
               this.this$0.trackInfoYear = "";
          }

          this.this$0.trackInfoShoutcast = "";
          this.this$0.trackInfoDescription = this.val$audioItem.description;
          // The text is built only after every field, description included, has been set, so it
          // reflects this item.
          this.this$0.buildTrackInfoText();
          this.this$0.showingTrackInfo = true;
          this.this$0.refreshTrackInfoView();
          this.this$0.showDialog(2);
     }
}
