/*
 * Receives a stream info download for one Radio194876 item and passes a result to the activity's
 * showTrackInfo; for errors, only some codes have an effect. The item is fixed at construction, so
 * a late download still reports the item it was started for.
 */
package com.renbelix.narodnamuzika;

/**
 * Listener for one AudioItem: a finished download shows its track info.
 */
final class Radio194876StreamInfoListener implements com.renbelix.narodnamuzika.Downloader.DownloadListener {
    /**
     * Written on error and read on result; the listener never changes which activity it reports
     * to.
     */
    final com.renbelix.narodnamuzika.Radio194876 owner;
    final com.renbelix.narodnamuzika.AudioItem item;
                          
    Radio194876StreamInfoListener(com.renbelix.narodnamuzika.Radio194876 owner, com.renbelix.narodnamuzika.AudioItem item)
    {
        super();
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(com.renbelix.narodnamuzika.StreamInfo streamInfo)
    {
        // Title and description are handled by showTrackInfo; this call only hands over the pair.
        owner.showTrackInfo(item, streamInfo);
    }

    @Override
    public final void onError(String html, int code)
    {
        switch(code)
        {
        // Only codes -1 and -3 store the text in owner.lastBadHtml. Other codes leave it
        // unchanged.
        case StreamInfoTask.NO_PAGE: 
        case StreamInfoTask.NOT_A_STATUS_PAGE: 
            // Both listed cases share this store; break ends the switch.
            owner.lastBadHtml = html;
            break;
        }
    }
}
