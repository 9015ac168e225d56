package com.renbelix.narodnamuzika;

/**
 * Shows the track info dialog with only the item's title and description.
 */
final class EmptyTrackInfoRunnable implements Runnable {

    final Radio195607 owner;
    final AudioItem item;

    EmptyTrackInfoRunnable(final Radio195607 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {

        // close the track info progress dialog
        this.owner.removeDialog(3);

        this.owner.resetTrackInfoDialog();

        // Unlike TrackInfoLoadedCallback, this refresh runs before the fields are assigned and
        // before showingTrackInfo is true.
        this.owner.refreshTrackInfo();

        this.owner.trackInfoTitle = this.item.title;
        // Everything except title and description is blanked with empty strings rather than null.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;

        this.owner.applyTrackInfo();

        // mark the track info as being shown
        this.owner.showingTrackInfo = true;

        // calling show dialog will trigger the onPrepareDialog method in the activity
        // to be called...
        this.owner.showDialog(2);
    }
}
