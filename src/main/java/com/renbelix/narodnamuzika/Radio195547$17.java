/*
 * Shows track info for one AudioItem using only its title and description, with artist, album,
 * year and Shoutcast left empty, then refreshes the display and shows dialog 2 after removing
 * dialog 3.
 */
package com.renbelix.narodnamuzika;

final class Radio195547$17 implements Runnable
{
  final Radio195547 this$0;
  final AudioItem val$item;

  Radio195547$17(Radio195547 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    // Here prepareInfoDialog runs before the fields are filled, unlike in the TrackInfoCallback
    // path.
    this.this$0.prepareInfoDialog();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateInfoDisplay();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
