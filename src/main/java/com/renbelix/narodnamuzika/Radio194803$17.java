/*
 * Shows the info dialog for one AudioItem without track data: dialog 3 is removed, title and
 * description come from the item with every other field cleared, and dialog 2 is shown.
 */
package com.renbelix.narodnamuzika;

final class Radio194803$17 implements Runnable {
    Radio194803$17(Radio194803 radio194803, AudioItem item) {
        owner = radio194803;
        this.item = item;
    }

    final Radio194803 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio194803.access$5200(owner);
        Radio194803.access$5400(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoDetails = "";
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        Radio194803.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
