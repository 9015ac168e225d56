/*
 * Receives download callbacks for one AudioItem on behalf of a Radio195550: a finished download
 * passes the item and its StreamInfo to Radio195550.access$3100, and some status reports store
 * their html text.
 */
package com.renbelix.narodnamuzika;

final class Radio195550$15 implements Downloader.DownloadListener {
   final Radio195550 this$0;
   final AudioItem val$item;

   Radio195550$15(Radio195550 radio, AudioItem item) {
      this.this$0 = radio;
      this.val$item = item;
   }

   @Override
   public final void onDownloaded(StreamInfo streamInfo) {
      Radio195550.access$3100(this.this$0, this.val$item, streamInfo);
   }

   @Override
   public final void onDownloadStatus(String html, int retryCount) {
      // Only codes -3 and -1 store html in trackInfoHtml; -2 and every other value do nothing, and
      // the fall-through into them is empty.
      switch(retryCount) {
      case -3:
      case -1:
         this.this$0.trackInfoHtml = html;
      case -2:
      default:
      }
   }
}
