package com.renbelix.narodnamuzika;

/**
 * Fills in the track info fields from the given track info and shows the
 * track info dialog.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

    final Radio195607 owner;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio195607 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo) {

        // close the track info progress dialog
        this.owner.removeDialog(3);

        this.owner.resetTrackInfoDialog();

        // Title and description come from the item, so they are shown even when trackInfo is null.
        this.owner.trackInfoTitle = this.item.title;

        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            // A null trackInfo still opens the dialog, with empty strings instead of nulls.
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // Always cleared, because it is never filled from trackInfo.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        // All fields are assigned before applyTrackInfo and refreshTrackInfo run.
        this.owner.applyTrackInfo();

        // mark the track info as being shown
        this.owner.showingTrackInfo = true;

        this.owner.refreshTrackInfo();

        // calling show dialog will trigger the onPrepareDialog method in the activity
        // to be called...
        this.owner.showDialog(2);
    }
}
