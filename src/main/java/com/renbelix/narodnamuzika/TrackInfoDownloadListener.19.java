/*
 * Passes a download result for the item to radio.showTrackInfo. On error, codes -3 and -1 keep the
 * returned html in radio.lastBadHtml, while -2 and any other code are ignored.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
  final Radio195635 radio;
  final AudioItem item;

  TrackInfoDownloadListener(Radio195635 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResult(StreamInfo results) {
    radio.showTrackInfo(this.item, results);
  }

  @Override
  public final void onError(String html, int errorType) {
    switch (errorType) {
      case -3:
      case -1:
        radio.lastBadHtml = html;
        break;
      case -2:
      default:
        break;
    }
  }
}
