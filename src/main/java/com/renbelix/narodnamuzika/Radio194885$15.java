/*
 * Download listener holding a Radio194885 and the AudioItem being fetched; success hands both,
 * with the stream info, to access$3100.
 */
package com.renbelix.narodnamuzika;

final class Radio194885$15 implements Downloader.DownloadListener
{
    final Radio194885 this$0;
    final AudioItem val$a;

    Radio194885$15(Radio194885 radio, AudioItem item)
    {
      this$0 = radio;
      val$a = item;
    }

    @Override
    public final void onDownloaded(StreamInfo trackInfo)
    {
      Radio194885.access$3100(this$0, val$a, trackInfo);
    }

    @Override
    public final void onError(String html, int errorCode)
    {
      switch (errorCode)
      {
      // Only codes -3 and -1 reach the assignment below; every other code returns early.
      default:
        return;
      case -3:
      case -1:
      }
      this$0.lastBadHtml = html;
    }
}
