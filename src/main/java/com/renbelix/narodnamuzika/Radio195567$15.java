/*
 * Ties a track-info lookup to one AudioItem: a loaded result goes to the radio's showTrackInfo
 * with that item, and failure codes -3 and -1 store the failed text in lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio195567$15
    implements TrackInfoLookup.ResultListener
{
    private final AudioItem item;
    private final Radio195567 radio;

    Radio195567$15(Radio195567 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackLookupResult result)
    {
        radio.showTrackInfo(item, result);
    }

    @Override
    public final void onFailed(String facebookLink, int responseCode)
    {
        // Only response codes -3 and -1 keep the failed response
        switch (responseCode)
        {
            case -3:
            case -1:
                radio.lastBadHtml = facebookLink;
        }
    }
}
