/*
 * Runnable that dismisses dialog 3, then shows dialog 2 for an AudioItem with only its title and
 * description, blanking the other track-info fields.
 */
package com.renbelix.narodnamuzika;

final class Radio195591$17 implements Runnable {
 final Radio195591 this$0;
 final AudioItem item;
 Radio195591$17(Radio195591 radio, AudioItem audioItem) {
  this.this$0 = radio;
  this.item = audioItem;
 }

 @Override
 public final void run() {
  this.this$0.removeDialog(3);
  this.this$0.clearTrackInfoState();
  // Unlike the TrackInfoCallback path, listeners are notified right after clearing, before the
  // fields are refilled.
  this.this$0.notifyTrackInfoChanged();
  this.this$0.trackInfoTitle = this.item.title;
  this.this$0.trackInfoArtist = "";
  this.this$0.trackInfoAlbum = "";
  this.this$0.trackInfoYear = "";
  this.this$0.trackInfoShoutcast = "";
  this.this$0.trackInfoDescription = this.item.description;
  this.this$0.updateTrackInfoViews();
  this.this$0.trackInfoAvailable = true;
  this.this$0.showDialog(2);
 }
}
