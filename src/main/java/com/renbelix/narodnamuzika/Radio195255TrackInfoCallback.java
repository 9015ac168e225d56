/*
 * Fills the owner's track-info fields for one audio item when a TrackInfo arrives, then shows
 * dialog 2. The title and description always come from the item. Artist, album and year come from
 * trackInfo, or are empty strings when it is null. Buttons are refreshed after showingTrackInfo is
 * set, so they see it as true.
 */
package com.renbelix.narodnamuzika;

final class Radio195255TrackInfoCallback implements TrackInfoCallback {
//==============================================================================
  final Radio195255 owner;
  final AudioItem item;

//------------------------------------------------------------------------------
  Radio195255TrackInfoCallback(Radio195255 owner, AudioItem item) {
//------------------------------------------------------------------------------
    this.owner = owner;
    this.item = item;
  }

//------------------------------------------------------------------------------
  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
//------------------------------------------------------------------------------
    owner.removeDialog(3);
    Radio195255.clearTrackInfoViews(owner);

    owner.trackInfoTitle = item.title;
    
    // A null result still opens the dialog, showing only the item's own title and description.
    if (trackInfo != null) {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;

    } else {

      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";

    }

    // Always blank on this path, even when trackInfo is present.
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;

    Radio195255.setTrackInfoText(owner);
    owner.showingTrackInfo = true;

    Radio195255.updateTrackInfoButtons(owner);

    owner.showDialog(2);
  }
}
