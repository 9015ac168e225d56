/*
 * Passes a Downloader's outcome for one AudioItem to a Radio194852: a result goes to
 * onDownloadResult, and for error codes -3 or -1 the message is stored in lastBadHtml; any other
 * error code is ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio194852DownloadListener implements Downloader.DownloadListener {
    final Radio194852 activity;
    final AudioItem item;

    Radio194852DownloadListener(Radio194852 radio194852, AudioItem audioitem)
    {
        activity = radio194852;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
        activity.onDownloadResult(item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
            return;
        }
    }
}
