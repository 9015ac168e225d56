/*
 * Fills the activity's track fields from the AudioItem alone and opens dialog 2. Title and
 * description come from the item, while album, artist, year and shoutcast are set to empty
 * strings.
 */
package com.renbelix.narodnamuzika;

final class Radio194796FallbackRunnable implements Runnable {
    // Outer activity
    final Radio194796 activity;
    // Captured method argument
    final AudioItem item;

    Radio194796FallbackRunnable(Radio194796 radio, AudioItem audioitem) {
        activity = radio;
        item = audioitem;
    }

    // From Runnable
    @Override
    public final void run() {
        // Dialog 3 is removed and the access$5200 and access$5400 helpers run before any field is
        // set; access$5000 runs after all of them.
        activity.removeDialog(3);
        Radio194796.access$5200(activity);
        Radio194796.access$5400(activity);
        activity.trackTitle = item.title;
        String s = "";
        activity.trackAlbum = s;
        activity.trackArtist = s;
        activity.trackYear = s;
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Radio194796.access$5000(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
