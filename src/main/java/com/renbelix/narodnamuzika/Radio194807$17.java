/*
 * Shows track info without any lookup result: removes dialog 3, takes only title and description
 * from the item, empties the other fields, and opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194807$17 implements Runnable
{
   final Radio194807 radio;
   final AudioItem item;

   Radio194807$17( Radio194807 radio, AudioItem item )
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void run()
   {
      radio.removeDialog( 3 );
      Radio194807.access$5200( radio );
      // Unlike the lookup callback, access$5400 runs here before the fields are filled rather than
      // after.
      Radio194807.access$5400( radio );
      radio. trackInfoTitle = item.title;
      radio. trackInfoArtist = ""; // NA
      radio. trackInfoAlbum = ""; // NA
      radio. trackInfoYear = ""; // NA
      radio. trackInfoShoutcast = ""; // NA
      radio. trackInfoDescription = item.description;
      Radio194807.access$5000( radio );
      radio.showingTrackInfo = true;
      radio.showDialog( 2 );
   }

}
