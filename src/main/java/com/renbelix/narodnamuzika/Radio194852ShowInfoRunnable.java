/*
 * A Runnable that shows track info for one AudioItem from its own title and description only. It
 * closes dialog 3 and any open track-info dialog, clears the track-info pointer, blanks the
 * artist, album, year and Shoutcast fields, and then opens dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194852ShowInfoRunnable implements Runnable {
    final Radio194852 activity;
    final AudioItem item;

    Radio194852ShowInfoRunnable(Radio194852 radio194852, AudioItem audioitem)
    {
        activity = radio194852;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.cancelTrackInfoDialog();
        activity.clearTrackInfoPointer();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.showTrackInfoSelection();
        // The flag is set before showDialog(2), so anything that dialog triggers sees that track
        // info is showing.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
