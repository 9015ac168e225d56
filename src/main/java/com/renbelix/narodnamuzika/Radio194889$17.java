/*
 * Runnable that fills the owner's track-info fields from the AudioItem alone, setting the title
 * and description and blanking the rest, then shows dialog 2. Unlike Radio194889$16, it calls
 * access$5400 before setting the fields rather than after.
 */
package com.renbelix.narodnamuzika;

final class Radio194889$17 implements Runnable
{

    Radio194889$17(Radio194889 radio, AudioItem audioitem)
    {
        owner = radio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio194889.access$5200(owner);
        Radio194889.access$5400(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio194889.access$5000(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Radio194889 owner;
    final AudioItem item;
}
