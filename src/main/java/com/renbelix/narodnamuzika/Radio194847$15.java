/*
 * Download listener tied to a Radio194847 and one AudioItem. On success it hands the stream info
 * to the outer showTrackInfo for that item. On error codes -3 or -1 it stores the returned HTML in
 * lastBadHtml, and it ignores other codes.
 */
package com.renbelix.narodnamuzika;

final class Radio194847$15
  implements Downloader.DownloadListener
{
  final Radio194847 outer;
  final AudioItem item;

  Radio194847$15(Radio194847 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void onDownloadError(String html, int errorCode)
  {
    if (errorCode == -3 || errorCode == -1)
    {
      this.outer.lastBadHtml = html;
    }
  }

  @Override
  public final void onDownloaded(StreamInfo trackInfo)
  {
    this.outer.showTrackInfo(this.item, trackInfo);
  }
}
