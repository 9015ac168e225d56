package com.renbelix.narodnamuzika;

/**
 * Listener for one AudioItem: a finished download shows its track info.
 */
final class Radio194876StreamInfoListener implements com.renbelix.narodnamuzika.Downloader.DownloadListener {
    final com.renbelix.narodnamuzika.Radio194876 owner;
    final com.renbelix.narodnamuzika.AudioItem val$item;
                          
    Radio194876StreamInfoListener(com.renbelix.narodnamuzika.Radio194876 owner, com.renbelix.narodnamuzika.AudioItem audioitem)
    {
        super();
        this.owner = owner;
        this.val$item = audioitem;
    }

    @Override
    public final void onResult(com.renbelix.narodnamuzika.StreamInfo streamInfo)
    {
        owner.showTrackInfo(val$item, streamInfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -1 and -3 keep the returned text.
        switch(i)
        {
        // Only codes -1 and -3 store the text in owner.lastBadHtml. Other codes leave it
        // unchanged.
        case -1: 
        case -3: 
            owner.lastBadHtml = s;
            break;
        }
    }
}
