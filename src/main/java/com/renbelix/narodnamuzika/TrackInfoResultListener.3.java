/*
 * Passes stream-info results for one audio item on to Radio195552, and keeps some error text.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoResultListener
implements StreamInfoTask.ResultListener
{
    final AudioItem audioItem;
    final Radio195552 radio;
    
    TrackInfoResultListener(final Radio195552 radio, final AudioItem audioItem) {
        this.radio = radio;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onResult(final StreamInfo streamInfo) {
        // Hands the audio item and its stream info to Radio195552.access$3100.
        Radio195552.access$3100(this.radio, this.audioItem, streamInfo);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only error codes -3 and -1 keep the returned text in lastBadHtml; other codes are
        // ignored.
        if (n == -3 || n == -1) {
            this.radio.lastBadHtml = lastBadHtml;
        }
    }
}
