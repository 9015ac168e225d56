/*
 * Passes the stream info lookup result for one audio item to the radio activity, and keeps the
 * failing URL on some errors.
 */
package com.renbelix.narodnamuzika;

final class Radio194838$15 implements StreamInfoTask.ResultListener {
     Radio194838$15(Radio194838 radio, AudioItem item) {
          super();
          this.this$0 = radio;
          this.val$audioItem = item;
     }

     final Radio194838 this$0;
     final AudioItem val$audioItem;

     @Override
     public final void onResult(StreamInfo trackInfo) {
          this.this$0.showTrackInfo(this.val$audioItem, trackInfo);
     }

     @Override
     public final void onError(String url, int code) {
          // Only codes -3 and -1 set lastBadUrl; any other code leaves it as it was.
          if(code == -3 || code == -1) {
               this.this$0.lastBadUrl = url;
          }

     }
}
