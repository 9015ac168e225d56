/*
 * Runnable that removes dialog 3 and shows dialog 2 for one audio item. It uses only the item's
 * title and description and blanks every other trackInfo field.
 */
package com.renbelix.narodnamuzika;

final class Radio195585$17
  implements Runnable
{
  final Radio195585 radio;
  final AudioItem item;

  Radio195585$17(Radio195585 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio195585.access$5200(this.radio);
    // Here access$5400 runs before the fields are filled and before showingTrackInfo is set.
    Radio195585.access$5400(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio195585.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
