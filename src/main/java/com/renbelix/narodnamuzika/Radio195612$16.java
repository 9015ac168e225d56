/*
 * When track info arrives, fills the track-info fields of this$0 from the AudioItem and the
 * result, then replaces dialog 3 with dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback
  implements TrackInfoCallback
{
  final Radio195612 this$0;
  final AudioItem val$item;

  TrackInfoLoadedCallback(Radio195612 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    this.this$0.hideTrackInfoText();
    this.this$0.trackInfoTitle = this.val$item.title;

    // A null result blanks artist, album and year instead of leaving values from an earlier item.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // The shoutcast field is cleared whatever the result.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.resetTrackInfoDialog();
    this.this$0.showingTrackInfo = true;
    this.this$0.displayTrackInfo();
    this.this$0.showDialog(2);
  }
}
