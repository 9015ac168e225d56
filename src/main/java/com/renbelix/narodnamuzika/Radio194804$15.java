/*
 * Relays a stream lookup result for one audio item to the outer activity, keeping the returned
 * HTML for selected failures.
 */
package com.renbelix.narodnamuzika;

final class Radio194804$15
  implements StreamInfoTask.ResultListener
{
  final Radio194804 outer;
  final AudioItem item;

  Radio194804$15(Radio194804 radio, AudioItem item)
  {
    this.outer = radio;
    this.item = item;
  }

  @Override
  public final void onResolved(StreamInfo trackInfo)
  {
    Radio194804.access$3100(this.outer, this.item, trackInfo);
  }

  @Override
  public final void onFailure(String html, int errorCode)
  {
    // Only codes -3 and -1 overwrite lastBadHtml; any other failure leaves the earlier value
    // unchanged.
    if ((errorCode != -3) && (errorCode != -1))
      return;
    this.outer.lastBadHtml = html;
  }
}
