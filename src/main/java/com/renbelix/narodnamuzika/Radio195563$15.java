/*
 * Listener that ties one AudioItem to a stream-info lookup: results go to Radio195563 together
 * with that item, and selected errors leave their response text on the radio.
 */
package com.renbelix.narodnamuzika;

final class Radio195563$15 implements StreamInfoTask.ResultListener {
 final Radio195563 radio;
 final AudioItem item;

 Radio195563$15(Radio195563 radio, AudioItem item)
 {
   this.radio = radio;
   this.item = item;
 }

 @Override
 public final void onResult(StreamInfo trackInfo)
 {
   Radio195563.access$3100(this.radio, this.item, trackInfo);
 }

 @Override
 public final void onError(String html, int code)
 {
   // keep the response only for error codes -3 and -1
   if ((code != -3) && (code != -1))
     return;
   this.radio.lastBadHtml = html;
 }
}
