/*
 * Download listener for one Radio195575 and AudioItem: a result is passed with both to the owner's
 * static access$3100, and errors only store HTML.
 */
package com.renbelix.narodnamuzika;

final class Radio195575$15
    implements TrackInfoDownloader.DownloadListener
{
    final Radio195575 owner;
    final AudioItem item;

    Radio195575$15(Radio195575 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(StreamInfo result)
    {
        Radio195575.access$3100(owner, item, result);
    }

    @Override
    public final void onError(String badHtml, int responseCode)
    {
        // Response codes -3 and -1 overwrite the owner's lastBadHtml; every other code is ignored.
        if(responseCode == -3 || responseCode == -1) {
            owner.lastBadHtml = badHtml;
            return;
        }
    }
}
