/*
 * Receives the result of a track-info fetch for one item: success hands the item and its
 * StreamInfo to the outer showTrackInfo, failure may keep the HTML.
 */
package com.renbelix.narodnamuzika;

final class Radio194805$15 implements TrackInfoFetcher.ResultListener {
  final Radio194805 outer;
  final AudioItem item;

  Radio194805$15(final Radio194805 outer, final AudioItem item) {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(final StreamInfo info) {
    this.outer.showTrackInfo(this.item, info);
  }

  @Override
  public final void onFailure(final String htmlContent, final int responseCode) {
    // Only codes -3 and -1 store the HTML in lastBadHtml; default is empty, so other codes are
    // ignored.
    switch (responseCode) {
      case -3:
      case -1:
        this.outer.lastBadHtml = htmlContent;
      default:
    }
  }
}
