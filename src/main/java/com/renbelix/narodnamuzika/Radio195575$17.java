/*
 * Runnable for one Radio195575 and AudioItem that removes dialog 3 and opens dialog 2 showing only
 * the item's title and description.
 */
package com.renbelix.narodnamuzika;

final class Radio195575$17
    implements Runnable
{
    final Radio195575 owner;
    final AudioItem item;

    Radio195575$17(Radio195575 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio195575.access$5200(owner);
        Radio195575.access$5400(owner);
        owner.trackInfoTitle = item.title;
        // No result is read here, so these fields match the null-result branch of Radio195575$16.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio195575.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
