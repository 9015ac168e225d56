/*
 * Listener for one item's stream-info lookup: a result is passed with the item to
 * Radio194807.access$3100, and error codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194807$15 implements StreamInfoTask.ResultListener
{
   final Radio194807 radio;
   final AudioItem item;

   Radio194807$15( Radio194807 radio, AudioItem item )
   {
      this.radio = radio;
      this.item = item;
   }

   @Override
   public final void onResult( StreamInfo ti )
   {
      Radio194807.access$3100( radio, item, ti );
   }
   
   @Override
   public final void onError( String html, int errorCode )
   {
      // Any other error code is ignored, leaving lastBadHtml as it was.
      switch ( errorCode )
      {
         case -3:
         case -1:
            radio.lastBadHtml = html;
            break;
      }
   }

}
