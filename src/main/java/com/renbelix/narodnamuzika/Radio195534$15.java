package com.renbelix.narodnamuzika;

/**
 * Passes the track info received for an AudioItem on to the activity, and keeps the page text of failed requests.
 */
final class Radio195534$15 implements TrackInfoFetcher.ResultListener
{
   final  Radio195534 owner;

   final  AudioItem item;

   Radio195534$15( Radio195534 r,  AudioItem audioitem)
   {
      owner = r;
      item = audioitem;
       
      
   }

   /**
    * Hands the result to the owner together with the item it was requested for.
    */
   @Override
   public final void onResult(StreamInfo streamInfo)
   { 	  
      owner.showTrackInfo( item,  streamInfo);
      
   }

   @Override
   public final void onError(String s, int i)
   { 
      // only the error codes -3 and -1 keep the page text
      if(	i == -3 || i == -1) {
         // Overwrites any earlier stored page text.
         owner.lastBadHtml = s;}
   
 
   }

}
