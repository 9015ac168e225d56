/*
 * Runnable that shows the activity's track-info dialog for one item using only its title and
 * description, with the other fields left blank.
 */
package com.renbelix.narodnamuzika;

final class Radio194872$17
  implements Runnable
{
  final Radio194872 radio;
  final AudioItem item;

  Radio194872$17(Radio194872 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    Radio194872 activity = this.radio;
    activity.removeDialog(3);
    activity.dismissLoading();
    // Unlike the TrackInfo callback, the views are reset before the fields are set and refreshed.
    this.radio.resetTrackInfoViews();
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    this.radio.refreshTrackInfoViews();
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
