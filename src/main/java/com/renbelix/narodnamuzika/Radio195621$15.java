/*
 * Hands a loaded track-info result for one audio item, together with that item, to the owning
 * Radio195621 through access$3100.
 */
package com.renbelix.narodnamuzika;

final class Radio195621$15 implements TrackInfoLoader.ResultListener
{
  final Radio195621 outer;

  final AudioItem item;

  Radio195621$15(Radio195621 radio, AudioItem audioItem)
  {
    this.outer = radio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(StreamInfo trackInfo)
  {
    Radio195621.access$3100(this.outer, this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only error codes -3 and -1 keep the returned html; other errors are ignored.
    if ((code == -3) || (code == -1))
      this.outer.lastBadHtml = html;
  }
}
