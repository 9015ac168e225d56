/*
 * Shows the track-info dialog for one AudioItem with only its title and description, clearing the
 * artist, album, year and shoutcast fields.
 */
package com.renbelix.narodnamuzika;

final class Radio195554$17
    implements Runnable
{
    final Radio195554 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.closeTrackInfoDialog();
        // Unlike Radio195554$16, this calls paused() before the fields are set rather than after.
        this$0.paused();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.setTrackInfoCopyToClipboardText();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio195554$17(Radio195554 radio195554, AudioItem audioitem)
    {
        this$0 = radio195554;
        val$item = audioitem;
    }
}
