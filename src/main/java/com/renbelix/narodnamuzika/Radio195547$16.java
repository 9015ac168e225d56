package com.renbelix.narodnamuzika;

/**
 * Fills the track-info fields of the held Radio195547 from a TrackInfo plus the AudioItem's title
 * and description, then refreshes the display and shows dialog 2 after removing dialog 3.
 */
final class Radio195547$16
  implements TrackInfoCallback
{
  final Radio195547 this$0;
  final AudioItem val$item;

  Radio195547$16(Radio195547 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void onInfoLoaded(TrackInfo info)
  {
    this.this$0.removeDialog(3);
    this.this$0.resetTrackInfo();
    this.this$0.trackInfoTitle = this.val$item.title;
    // A null info still gets empty strings for artist, album and year.
    if (info != null)
    {
      this.this$0.trackInfoArtist = info.artist;
      this.this$0.trackInfoAlbum = info.album;
      this.this$0.trackInfoYear = info.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.updateInfoDisplay();
    this.this$0.showingTrackInfo = true;
    this.this$0.prepareInfoDialog();
    this.this$0.showDialog(2);
  }
}
