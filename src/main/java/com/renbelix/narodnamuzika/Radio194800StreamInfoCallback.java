/*
 * Receives a stream info download for one Radio194800 item: a result goes to showTrackInfo with
 * that item, and some errors keep their HTML.
 */
package com.renbelix.narodnamuzika;

final class Radio194800StreamInfoCallback implements Downloader.DownloadListener
{
    final Radio194800 outer;
    final AudioItem item;

    Radio194800StreamInfoCallback(Radio194800 radio, AudioItem audioItem)
    {
      this.outer = radio;
      this.item = audioItem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
      // Uses the item captured at construction, not whatever is current when the download ends.
      outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
      // Only codes -3 and -1 store the HTML; any other code leaves the previous lastBadHtml
      // unchanged.
      if ((code == StreamInfoTask.NOT_A_STATUS_PAGE) || (code == StreamInfoTask.NO_PAGE))
        this.outer.lastBadHtml = html;
    }
}
