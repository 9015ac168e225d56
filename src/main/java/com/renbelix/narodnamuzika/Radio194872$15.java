/*
 * Download listener tied to one activity and audio item, which passes loaded stream info to the
 * activity's track-info display.
 */
package com.renbelix.narodnamuzika;

final class Radio194872$15
  implements Downloader.DownloadListener
{
  final Radio194872 radio;
  final AudioItem item;

  Radio194872$15(Radio194872 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(StreamInfo trackInfo)
  {
    this.radio.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML in the activity; other codes are ignored.
    if ((code == -3) || (code == -1))
      this.radio.lastBadHtml = html;
  }
}
