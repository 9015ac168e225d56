/*
 * Shows the track-info dialog for an item when no extra details are available. It removes dialog
 * 3, clears the owner's views, fills in only the item's title and description with the other
 * fields blank, marks info as showing, and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195255NoTrackInfoRunnable implements Runnable {
//==============================================================================
  final Radio195255 owner;
  final AudioItem item;

//------------------------------------------------------------------------------
  Radio195255NoTrackInfoRunnable(Radio195255 owner, AudioItem item) {
//------------------------------------------------------------------------------
    this.owner = owner;
    this.item = item;
  }
  
//------------------------------------------------------------------------------
  @Override
  public final void run() {
//------------------------------------------------------------------------------
    owner.removeDialog(3);
    Radio195255.clearTrackInfoViews(owner);
    // The buttons are refreshed here, before showingTrackInfo becomes true, so they reflect the
    // previous flag value.
    Radio195255.updateTrackInfoButtons(owner);

    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    // All other fields are set to empty strings rather than null, so setTrackInfoText gets defined
    // text for every field.
    owner.trackInfoDescription = item.description;
    Radio195255.setTrackInfoText(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

}
