/*
 * Fills dialog 2 with track info for one AudioItem after closing dialog 3: title and description
 * come from the item, the other track fields are blanked, and the views are refreshed.
 */
package com.renbelix.narodnamuzika;

final class Radio194800$17 implements Runnable
{
    final Radio194800 outer;
    final AudioItem item;

    Radio194800$17(Radio194800 radio, AudioItem audioItem)
    {
      this.outer = radio;
      this.item = audioItem;
    }

    @Override
    public final void run()
    {
      outer.removeDialog(3);
      outer.resetTrackDialog();
      outer.prepareTrackDialog();
      outer.trackTitle = this.item.title;
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
      outer.trackShoutcast = "";
      outer.trackDescription = this.item.description;
      outer.updateTrackViews();
      outer.showingTrackInfo = true;
      outer.showDialog(2);
    }
  }
