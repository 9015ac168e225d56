/*
 * Receives the result of a StreamInfoTask for one audio item. A successful result is passed to the
 * owner's showTrackInfo along with the item. Error codes -3 and -1 store the returned content in
 * the owner's lastBadHtml. Any other error is ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio195255ResultListener implements StreamInfoTask.ResultListener {
//==============================================================================
  final Radio195255 owner;
  final AudioItem item;
  
//------------------------------------------------------------------------------
  Radio195255ResultListener(final Radio195255 owner, final AudioItem audioItem) {
//------------------------------------------------------------------------------
    this.owner = owner;
    this.item = audioItem;
  }
  
//------------------------------------------------------------------------------
  @Override
  public final void onResult(StreamInfo streamInfo) {
//------------------------------------------------------------------------------
    owner.showTrackInfo(item, streamInfo);
  }

//------------------------------------------------------------------------------
  @Override
  public final void onError(final String content, final int errorCode) {
//------------------------------------------------------------------------------
    if (
      (errorCode == -3) || 
      (errorCode == -1)
    ) {
      // Nothing is shown to the user on this path, and any other error code leaves the earlier
      // lastBadHtml unchanged.
      owner.lastBadHtml = content;
    }
  }
}
