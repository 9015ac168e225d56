/*
 * Forwards a StreamInfoTask result for one AudioItem to the radio's showTrackInfo; on error codes
 * -3 or -1 it keeps the raw response text in radio.lastBadHtml, and other codes are ignored.
 */
package com.renbelix.narodnamuzika;

/* Callback for the results of a StreamInfoTask */
final class Radio194843$15 implements StreamInfoTask.ResultListener {

  final Radio194843 radio;
  final AudioItem item;
  
  Radio194843$15(Radio194843 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  public final void onResult(final StreamInfo streamInfo) {
    radio.showTrackInfo(item, streamInfo);
  }

  public final void onError(String http, int error) {
    switch (error) {
    case -3:
    case -1:
      radio.lastBadHtml = http;
      break;
    }
  }
  
}
