/*
 * Passes a finished download's stream info, with the track it was made for, to the radio's
 * showTrackInfo.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
  final Radio194798 radio;
  final AudioItem item;
  
  TrackInfoDownloadListener(Radio194798 radio, AudioItem i) {
    this.radio = radio;
    this.item = i;
  }

  @Override
  public final void onResult(StreamInfo info) {
    radio.showTrackInfo(item, info);
  }
  
  @Override
  public final void onError(String html, int what) {
    switch (what) {
      // Only codes -3 and -1 store the HTML in lastBadHtml; any other code is ignored.
      case -3: case -1:
        radio.lastBadHtml = html;
        break;
    }
  }
}
