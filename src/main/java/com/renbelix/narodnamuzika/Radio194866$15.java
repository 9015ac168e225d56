/*
 * Receives Downloader results for one AudioItem and passes a loaded StreamInfo, together with the
 * item, to Radio194866.access$3100.
 */
package com.renbelix.narodnamuzika;

final class Radio194866$15 implements Downloader.DownloadListener {

    @Override
    public final void onPlaylistLoaded(StreamInfo info) {
    	Radio194866.access$3100(this.radio, this.item, info);
    }

    @Override
    public final void onLoadError(String html, int errorType) {
        // Only error types -3 and -1 keep the page in radio.lastBadHtml; other errors are ignored
        // here.
        switch (errorType) {
            case -3:
            case -1:
            	this.radio.lastBadHtml = html;
            	break;
            default:    
                break;
        }
    }
    
    final AudioItem item;
    final  Radio194866 radio;

    Radio194866$15(final  Radio194866 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }
}
