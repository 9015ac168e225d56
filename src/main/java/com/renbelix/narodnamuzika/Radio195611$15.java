/*
 * Listener for one AudioItem's track-info download: on success it passes the stream info to
 * Radio195611.showTrackInfo, and on error codes -3 or -1 it keeps the returned text in
 * lastBadHtml.
 */
package com.renbelix.narodnamuzika;

import com.renbelix.narodnamuzika.TrackInfoDownloader.DownloadListener;

final class Radio195611$15
 implements DownloadListener
{
    final Radio195611 radio;
    final AudioItem item;

    @Override
    public final void onSuccess(StreamInfo streamInfo)
    {
        Radio195611.showTrackInfo(radio, item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }

    Radio195611$15(Radio195611 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }
}
