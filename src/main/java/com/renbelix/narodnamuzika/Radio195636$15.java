/*
 * Receives the stream-info result for one audio item and passes it with that item to
 * Radio195636.showTrackInfo.
 */
package com.renbelix.narodnamuzika;

final class Radio195636$15 implements StreamInfoFetcher.DownloadListener {
    final /* synthetic */ Radio195636 owner;
    final /* synthetic */ AudioItem audioItem;

    Radio195636$15(Radio195636 radio, AudioItem audioItem2) {
        this.owner = radio;
        this.audioItem = audioItem2;
    }

    @Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
        Radio195636.showTrackInfo(this.owner, this.audioItem, streamInfo);
    }

    @Override
	public final void onError(final String badHtml, final int errorCode) {
        // Only error codes -3 and -1 store the returned HTML in the owner's lastBadHtml; any other
        // code is ignored.
        if(errorCode != -3 && errorCode != -1) {
            return;
        }
        this.owner.lastBadHtml = badHtml;
    }
}
