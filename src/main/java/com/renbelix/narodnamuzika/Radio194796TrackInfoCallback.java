/*
 * Fills the activity's track fields when track info arrives for an AudioItem, then opens dialog 2.
 * Title and description always come from the item, while artist, album and year come from the
 * TrackInfo.
 */
package com.renbelix.narodnamuzika;

final class Radio194796TrackInfoCallback implements TrackInfoCallback {
    // Outer activity
    final Radio194796 activity;
    // Captured method argument
    final AudioItem item;

    Radio194796TrackInfoCallback(Radio194796 radio, AudioItem audioitem) {
        activity = radio;
        item = audioitem;
    }

    // From TrackInfoCallback
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        activity.removeDialog(3);
        Radio194796.access$5200(activity);
        activity.trackTitle = item.title;
        // A null TrackInfo leaves artist, album and year as empty strings, the same values
        // FallbackRunnable uses.
        if (trackinfo != null) {
            activity.trackArtist = trackinfo.artist;
            activity.trackAlbum = trackinfo.album;
            activity.trackYear = trackinfo.year;
        } else {
            String s = "";
            activity.trackAlbum = s;
            activity.trackArtist = s;
            activity.trackYear = s;
        }
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Radio194796.access$5000(activity);
        activity.showingTrackInfo = true;
        // Unlike FallbackRunnable, access$5400 runs here only after every field is set and
        // showingTrackInfo is true.
        Radio194796.access$5400(activity);
        activity.showDialog(2);
    }
}
