/*
 * When a track-info lookup finishes, removes dialog 3, fills the activity's track-info fields from
 * the item and the result, marks track info as showing, and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194807$16 implements TrackInfoCallback
{
   final Radio194807 radio;
   final AudioItem item;

   Radio194807$16( Radio194807 radio, AudioItem item )
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo( TrackInfo info )
   {
      radio.removeDialog( 3 );
      Radio194807.access$5200( radio );
      radio.trackInfoTitle = item.title;
      // A null result blanks artist, album and year rather than keeping values from an earlier
      // item; title and description always come from the item.
      if ( info != null )
      {
         radio. trackInfoArtist = info.artist;
         radio. trackInfoAlbum = info.album;
         radio. trackInfoYear = info.year;
      }
      else
      {
         radio. trackInfoArtist = "";
         radio. trackInfoAlbum = "";
         radio. trackInfoYear = "";
      }
      radio. trackInfoShoutcast = ""; // NA
      radio. trackInfoDescription = item.description;
      Radio194807.access$5000( radio );
      radio.showingTrackInfo = true;
      Radio194807.access$5400( radio );
      radio.showDialog( 2 );
   }

}
