package com.renbelix.narodnamuzika;

/**
 * Fills the track info panel with only the title and description of an AudioItem and shows the track info dialog.
 */
final class Radio195534$17 implements Runnable
{
   final  AudioItem item;

   final  Radio195534 owner;

   Radio195534$17( Radio195534 r,  AudioItem audioitem)
   {
      owner = r;
      item = audioitem;
      
   }

   /**
    * Like the TrackInfo callback, but without fetched data, so artist, album and year are always
    * empty.
    */
   @Override
   public final void run()
   {
      owner.removeDialog(3);
      owner.clearTrackInfo();
      owner.showTrackInfoPanel();
      owner.trackInfoTitle = item.title;
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
      owner.trackInfoShoutcast = "";
       owner.trackInfoDescription = item.description;
      // Called after all fields are set, so the views show this item.
      owner.refreshTrackInfoViews();
      owner.showingTrackInfo = true;
      
      owner.showDialog(2);
   }

}
