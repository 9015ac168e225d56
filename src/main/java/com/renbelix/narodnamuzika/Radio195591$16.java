/*
 * Fills the activity's track-info fields for one AudioItem when the lookup finishes, then replaces
 * dialog 3 with dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195591$16 implements TrackInfoCallback {
 final Radio195591 this$0;
 final AudioItem item;
 Radio195591$16(Radio195591 radio, AudioItem audioItem) {
  this.this$0 = radio;
  this.item = audioItem;
 }

 @Override
 public final void onTrackInfo(TrackInfo info) {
  this.this$0.removeDialog(3);
  this.this$0.clearTrackInfoState();
  TrackInfo localTrackInfo = info;
  this.this$0.trackInfoTitle = this.item.title;
  // A null result still opens dialog 2, with the title and description from the item and blank
  // artist, album and year.
  if (localTrackInfo != null) {
   this.this$0.trackInfoArtist = localTrackInfo.artist;
   this.this$0.trackInfoAlbum = localTrackInfo.album;
   this.this$0.trackInfoYear = localTrackInfo.year;
  } else {
   this.this$0.trackInfoArtist = "";
   this.this$0.trackInfoAlbum = "";
   this.this$0.trackInfoYear = "";
  }
  this.this$0.trackInfoShoutcast = "";
  this.this$0.trackInfoDescription = this.item.description;
  this.this$0.updateTrackInfoViews();
  // The available flag is set before notifyTrackInfoChanged, so listeners see the filled fields.
  this.this$0.trackInfoAvailable = true;
  this.this$0.notifyTrackInfoChanged();
  this.this$0.showDialog(2);
 }
}
