/*
 * Relays the result of a stream-info lookup back to the owning Radio195546, pairing the result
 * with the audio item fixed at construction.
 */
package com.renbelix.narodnamuzika;

final class Radio195546$15 implements StreamInfoTask.ResultListener {
    final Radio195546 owner;
    final AudioItem item;

    Radio195546$15(Radio195546 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    
    @Override
    public final void onTrackInfo(StreamInfo trackInfo) {
        owner.onGetTrackInfo(item, trackInfo);
    }

    
    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes record the url; every other error code is ignored.
        if (errorCode == -1 || errorCode == -3) {
            owner.lastBadUrl = url;
        }
    }

}
