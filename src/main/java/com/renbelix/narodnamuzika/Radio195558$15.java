/*
 * Listener tied to one Radio195558 and AudioItem: track info goes to Radio195558.showTrackInfo,
 * and on error codes -3 or -1 the result text is kept in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195558$15 implements TrackInfoFetcher.ResultListener {
  final Radio195558 radio;
  final AudioItem item;

  Radio195558$15(Radio195558 radio195558, AudioItem item)
  {
    this.radio = radio195558;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(StreamInfo trackInfo)
  {
    Radio195558.showTrackInfo(this.radio, item, trackInfo);
  }

  @Override
  public final void onTrackError(String result, int code)
  {
    if (code != -3 && code != -1) {
      return;
    }
    this.radio.lastBadHtml = result;
  }
}
