/*
 * Listener tied to one Radio194791 and AudioItem that passes each track-info result, with the
 * item, to Radio194791.access$3100.
 */
package com.renbelix.narodnamuzika;

final class Radio194791$15 implements TrackInfoLoader.ResultListener {
  final Radio194791 radio;
  final AudioItem item;

  Radio194791$15(Radio194791 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void onResult(StreamInfo trackInfo) {
    Radio194791.access$3100(this.radio, this.item, trackInfo);
  }
  
  @Override
  public final void onError(String message, int code) {
    // Only codes -3 and -1 reach the assignment; any other code is ignored.
    switch(code) {
    default:
      return;
    case -3:
    case -1:
    }
    this.radio.trackInfoError = message;
  }
}
