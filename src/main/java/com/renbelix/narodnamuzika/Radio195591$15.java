/*
 * Download listener for one AudioItem: a result goes to showTrackInfo, while error codes -3 and -1
 * store the HTML in lastBadHtml and other codes are ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio195591$15 implements Downloader.DownloadListener {
 final Radio195591 this$0;
 final AudioItem item;
 Radio195591$15(Radio195591 radio, AudioItem audioItem) {
  this.this$0 = radio;
  this.item = audioItem;
 }

 @Override
 public final void onResult(StreamInfo result) {
  this.this$0.showTrackInfo(this.item, result);
 }

 @Override
 public final void onError(String html, int code) {
  switch (code) {
  case -3:
  case -1:
   this.this$0.lastBadHtml = html;
   break;
  }
 }
}
