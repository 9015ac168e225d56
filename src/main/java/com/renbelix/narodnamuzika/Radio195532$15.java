/*
 * Download listener bound to one audio item: a result is shown as that item's track info, and
 * status codes -1 and -3 store the message in the radio's lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195532$15 implements Downloader.DownloadListener {
    Radio195532$15(Radio195532 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    public final void onResult(StreamInfo trackinfo) {
        radio.showTrackInfo(item, trackinfo);
    }

    public final void onStatusChanged(String s, int i) {
        switch (i) {
            case -1:
            case -3: {
                radio.lastBadHtml = s;
                break;
            }
            
            // All other status codes are ignored.
            default: {
                break;
            }
        }
    }
    
    final Radio195532 radio;
    final AudioItem item;
}
