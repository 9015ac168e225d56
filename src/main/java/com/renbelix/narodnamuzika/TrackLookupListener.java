package com.renbelix.narodnamuzika;

/**
 * Listening for the track lookup download to display its result
 * 
 * @see Downloader.DownloadListener
 */
final class TrackLookupListener implements Downloader.DownloadListener {
    
    final Radio195615 radio;
    final AudioItem item;

    TrackLookupListener(Radio195615 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onDownloadComplete(DownloadResult result) {
        
        // display track info
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onDownloadFailed(String url, int statusCode) {

        // failed track info url lookup?
        if (statusCode == -3
                || statusCode == -1) {
            // remember
            radio.lastFailedUrl = url;
        }
    }
    
}
