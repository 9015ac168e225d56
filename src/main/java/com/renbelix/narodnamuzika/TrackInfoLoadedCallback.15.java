package com.renbelix.narodnamuzika;

/**
 * The callback that is called when TrackInfo is loaded, so that the
 * foreground Activity can show the TrackInfo.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    /** The foreground Activity. */
    final Radio195582 owner;
    /** The AudioItem. */
    final AudioItem item;

    /**
     * Initialize the callback.
     *
     * @param activity  The Radio195582 for which to show TrackInfo.
     * @param audioItem The AudioItem that is the subject of the TrackInfo.
     */
    TrackInfoLoadedCallback(final Radio195582 activity, final AudioItem audioItem) {
        owner = activity;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
        owner.removeDialog(3);
        Radio195582.hideProgressDialog(owner);
        owner.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year blank rather than null.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Cleared on every call because these are owner fields that would otherwise keep an
        // earlier track's value.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // All fields are assigned before binding, and the dialog is shown last.
        Radio195582.bindTrackInfoFields(owner);
        owner.showingTrackInfo = true;
        Radio195582.resetDialogState(owner);
        owner.showDialog(2);
    }

}
