/*
 * Shows dialog 2 for an AudioItem without loaded track info: it removes dialog 3, resets the
 * owner's fields, keeps only the item's title and description, and refreshes the views.
 */
package com.renbelix.narodnamuzika;

final class Radio195613$17 implements Runnable {
  private final Radio195613 owner;
    private final AudioItem item;

    Radio195613$17(final Radio195613 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
        
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, the reverse of the order used
        // when track info has loaded.
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;

        owner.updateTrackInfoViews();

        // Show the Track Info Dialog
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
