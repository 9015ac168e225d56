/*
 * Hands resolver results for one audio item back to the radio. A resolved stream goes to
 * Radio194837.access$3100 together with the item.
 */
package com.renbelix.narodnamuzika;

final class TrackResolveListener implements TrackResolver.ResultListener {
	final AudioItem item;
	final Radio194837 radio;
	TrackResolveListener(Radio194837 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

  @Override
  public final void onTrackResolved(StreamInfo track)
  {
    Radio194837.access$3100(this.radio, this.item, track);
  }

  @Override
  public final void onAuthResult(String track, int result)
  {
    // only result codes -3 and -1 record the string
    if ((result != -3) && (result != -1)) {
      // For example, result 0 returns here and lastFailedUrl keeps its earlier value.
      return;
    }
    this.radio.lastFailedUrl = track;
  }
}
