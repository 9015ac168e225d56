/*
 * Runnable that shows dialog 2 for one AudioItem without looked-up details, after removing dialog
 * 3: title and description come from the item, other fields are blank.
 */
package com.renbelix.narodnamuzika;

final class Radio195626$17
  implements Runnable
{
  final Radio195626 radio;
  final AudioItem item;

  Radio195626$17(Radio195626 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio195626.access$5200(this.radio);
    // Unlike Radio195626$16, access$5400 runs here before the trackInfo fields are filled.
    Radio195626.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio195626.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
