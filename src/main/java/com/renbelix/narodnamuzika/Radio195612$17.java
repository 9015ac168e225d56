/*
 * Runnable that shows the track-info dialog for an AudioItem using only its title and description,
 * blanking artist, album, year and shoutcast.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoTask
  implements Runnable
{
  final Radio195612 this$0;
  final AudioItem val$item;

  ShowTrackInfoTask(Radio195612 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.hideTrackInfoText();
    // displayTrackInfo runs here before the fields are set, whereas TrackInfoLoadedCallback sets
    // them first.
    this.this$0.displayTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
