/*
 * Fills the activity's track-info fields for one AudioItem when TrackInfo arrives, then shows
 * them. It removes dialog 3 and clears old values. Artist, album and year are copied from
 * trackinfo, or blanked when it is null, while title and description come from the item. It then
 * refreshes the views, shows the panel and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

/**
 * Fills the track info panel for an AudioItem from the received TrackInfo and shows the track info dialog.
 */
final class Radio195534$16 implements  TrackInfoCallback
{
   final  AudioItem item;

   final  Radio195534 owner;

   Radio195534$16( Radio195534 r,  AudioItem audioitem)
   {
      item = audioitem;
      owner = r;
    
    }

   @Override
   public final void onTrackInfoReceived(TrackInfo trackinfo)
   { 
     
      owner.removeDialog(3);
      owner.clearTrackInfo();
      owner.trackInfoTitle = item.title;
      if(trackinfo != null) {
         owner.trackInfoArtist = trackinfo.artist;
         owner.trackInfoAlbum = trackinfo.album;
         owner.trackInfoYear = trackinfo.year;
      } else
      {
         owner.trackInfoArtist = "";
         owner.trackInfoAlbum = "";
         owner.trackInfoYear = "";
      }
      owner.trackInfoShoutcast = "";
      owner.trackInfoDescription = item.description;
      owner.refreshTrackInfoViews();
      owner.showingTrackInfo = true;
  owner.showTrackInfoPanel();
      owner.showDialog(2);
      
   }

}
