/*
 * Receives the outcome of a StreamInfoTask: a result shows track info for item on radio, while an
 * error with status code -3 or -1 keeps the returned HTML in radio.lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195602$15 implements com.renbelix.narodnamuzika.StreamInfoTask.ResultListener {
     Radio195602$15(Radio195602 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String lastBadHtml, int statusCode)
    {
        if(statusCode == -3 || statusCode == -1)
            radio.lastBadHtml = lastBadHtml;
    }

    @Override
    public final void onResult(StreamInfo streamInfo)
    {
    radio.showTrackInfo(item, streamInfo);
    }

    final Radio195602 radio;
    final AudioItem item;
}
