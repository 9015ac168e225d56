/*
 * Listener bound to an owner and an AudioItem. Track info is forwarded together with the item to
 * Radio194889.access$3100. An error with code -3 or -1 stores its HTML in owner.lastBadHtml, and
 * all other codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio194889$15 implements Downloader.DownloadListener
{
    @Override
    public final void onTrackInfo(final StreamInfo ti)
    {
        Radio194889.access$3100(this.owner, this.item, ti);
    }

    @Override
    public final void onError(final String html, final int errorCode)
    {
        switch (errorCode)
        {
        case -3:
        case -1:
            this.owner.lastBadHtml = html;
            break;
        
        default:
            break;
        }
    }

    Radio194889$15(final Radio194889 owner, final AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    final Radio194889 owner;
    final AudioItem item;
}
