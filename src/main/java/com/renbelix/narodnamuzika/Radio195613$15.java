/*
 * Download listener for one AudioItem: on success it passes the item and the stream info to the
 * owner's showTrackInfo; on error it keeps the HTML in lastBadHtml only for reasons -3 and -1.
 */
package com.renbelix.narodnamuzika;

final class Radio195613$15 implements Downloader.DownloadListener {
  private final Radio195613 owner;
    private final AudioItem item;

    Radio195613$15(final Radio195613 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onSuccess(final StreamInfo result) {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(final String badHtml, final int reason) {
        if ((reason == -3) || (reason == -1)) {
            owner.lastBadHtml = badHtml;
        }
    }

}
