/*
 * Download callback for one audio item: on completion it passes the radio, the item and the stream
 * info to the radio's access$3100. On failure it keeps the failing HTML in lastBadHtml only for
 * codes -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class Radio195585$15
  implements Downloader.DownloadListener
{
  final Radio195585 radio;
  final AudioItem item;

  Radio195585$15(Radio195585 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onComplete(StreamInfo trackInfo)
  {
    Radio195585.access$3100(this.radio, this.item, trackInfo);
  }

  @Override
  public final void onFailure(String html, int code)
  {
    // Codes -3 and -1 fall through to store the HTML; any other code returns without storing it.
    switch (code)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.lastBadHtml = html;
  }
}
