package com.renbelix.narodnamuzika;

/**
 * Shows the track info dialog with only the AudioItem's own title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {

    /** The foreground Activity. */
    final Radio195582 owner;
    /** The AudioItem. */
    final AudioItem item;

    /**
     * Initialize the runnable.
     *
     * @param activity  The Radio195582 for which to show TrackInfo.
     * @param audioItem The AudioItem that is the subject of the TrackInfo.
     */
    ShowTrackInfoRunnable(final Radio195582 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio195582.hideProgressDialog(owner);
        // Unlike TrackInfoLoadedCallback, the dialog state is reset before the fields are filled.
        // Artist, album, year and shoutcast are always blank here.
        Radio195582.resetDialogState(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // Fields are bound before the flag is set and the dialog is shown.
        Radio195582.bindTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
