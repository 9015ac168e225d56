/*
 * Forwards download results for one AudioItem to this$0: loaded track info goes to showTrackInfo,
 * and a failure keeps its html only for causes -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class ItemDownloadListener implements Downloader.DownloadListener
{
  final Radio195612 this$0;
  final AudioItem val$item;

  ItemDownloadListener(Radio195612 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfoLoaded(StreamInfo trackInfo)
  {
    this.this$0.showTrackInfo(this.val$item, trackInfo);
  }

  @Override
  public final void onFailure(String html, int cause)
  {
    // Any other cause is ignored, leaving lastBadHtml unchanged.
    if ((cause == -3) || (cause == -1))
    {
      this.this$0.lastBadHtml = html;
      return;
    }
  }
}
