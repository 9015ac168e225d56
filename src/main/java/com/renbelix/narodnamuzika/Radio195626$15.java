/*
 * Download listener bound to one Radio195626 and AudioItem: each received track goes to
 * Radio195626.access$3100 with that item, and failure codes -3 and -1 store the HTML in
 * lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195626$15
  implements Downloader.DownloadListener
{
  final Radio195626 radio;
  final AudioItem item;

  Radio195626$15(Radio195626 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrack(StreamInfo trackInfo)
  {
    Radio195626.access$3100(this.radio, this.item, trackInfo);
  }

  @Override
  public final void onFailure(String html, int message)
  {
    switch (message)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = html;
  }
}
