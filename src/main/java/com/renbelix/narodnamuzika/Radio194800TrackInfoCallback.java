/*
 * Fills Radio194800's track fields for one item once a lookup returns, then replaces dialog 3 with
 * dialog 2. This activity's fields are named trackTitle, trackArtist and so on, not trackInfo…;
 * the scroll field keeps the trackInfoScrollY name.
 */
package com.renbelix.narodnamuzika;

final class Radio194800TrackInfoCallback implements TrackInfoCallback
{
    final Radio194800 outer;
    final AudioItem item;

    Radio194800TrackInfoCallback(Radio194800 radio, AudioItem audioItem)
    {
      this.outer = radio;
      this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      // removeDialog drops dialog 3 entirely, so a later showDialog(3) builds it anew.
      outer.removeDialog(3);
      // Reset for each new item.
      outer.trackInfoScrollY = 0;
      // Title always comes from the item, even when trackInfo has data.
      outer.trackTitle = this.item.title;
      // With no track info, the fields are blanked so values from the previous track do not carry
      // over.
      if (trackInfo != null)
      {
        this.outer.trackArtist = trackInfo.artist;
        this.outer.trackAlbum = trackInfo.album;
        this.outer.trackYear = trackInfo.year;
      }
      else
      {
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
      }
      // Always cleared; this path never fills it.
      this.outer.trackShoutcast = "";
      // Description also comes from the item, never from trackInfo.
      this.outer.trackDescription = this.item.description;
      // Set before the dialog is shown, so code that runs while it shows sees the flag already
      // set.
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
    }
  }
