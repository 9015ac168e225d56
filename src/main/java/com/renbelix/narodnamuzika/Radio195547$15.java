/*
 * Listener for a StreamInfoTask that shows resolved stream info for one AudioItem on the held
 * Radio195547, and keeps error HTML only for some codes.
 */
package com.renbelix.narodnamuzika;

final class Radio195547$15
  implements StreamInfoTask.ResultListener
{
  final Radio195547 this$0;
  final AudioItem val$item;

  Radio195547$15(Radio195547 this$0, AudioItem item)
  {
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void onTrackError(String html, int errorCode)
  {
    // Codes -1 and -3 fall through to store the HTML in lastBadHtml; others return.
    switch (errorCode)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.this$0.lastBadHtml = html;
  }

  @Override
  public final void onTrackResolved(StreamInfo trackInfo)
  {
    this.this$0.showTrackInfo(this.val$item, trackInfo);
  }
}
