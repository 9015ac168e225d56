/*
 * Shows dialog 2 using only the track's own title and description, after removing dialog 3 and
 * stopping the refresh animation.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoFallbackRunnable implements Runnable {
  final Radio194798 radio;
  final AudioItem item;
  
  TrackInfoFallbackRunnable(Radio194798 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }
  
  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio194798.clearTrackInfoDialogState(radio);
    Radio194798.stopRefreshAnimation(radio);
    radio.trackInfoTitle = item.title;
    // The other fields are blanked so values from an earlier track cannot show; the views are
    // updated only after all six are set.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio194798.updateTrackInfoViews(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
