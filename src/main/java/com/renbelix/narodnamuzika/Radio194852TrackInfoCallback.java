/*
 * Receives the result of a track-info lookup for one AudioItem and fills the Radio194852
 * track-info fields before opening dialog 2. The title and description always come from the item.
 * Artist, album and year come from the TrackInfo, or are blanked when it is null, and the
 * Shoutcast field is always blanked. Unlike Radio194852ShowInfoRunnable, it clears the track-info
 * pointer after the selection is shown, not before.
 */
package com.renbelix.narodnamuzika;

final class Radio194852TrackInfoCallback implements TrackInfoCallback {
    final Radio194852 activity;
    final AudioItem item;

    Radio194852TrackInfoCallback(Radio194852 radio194852, AudioItem audioitem)
    {
        activity = radio194852;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfoSelection();
        activity.showingTrackInfo = true;
        activity.clearTrackInfoPointer();
        activity.showDialog(2);
    }
}
