/*
 * Shows the track-info dialog using only the item's own title and description, with artist, album,
 * year and shoutcast left blank.
 */
package com.renbelix.narodnamuzika;

final class Radio195551$17 implements Runnable
{

    Radio195551$17(Radio195551 radio195551, AudioItem audioitem)
    {
        activity = radio195551;
        selectedItem = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        // Here updateTrackInfoState runs before the fields are filled and before showingTrackInfo
        // is set, unlike the info-loaded callback.
        activity.updateTrackInfoState();
        activity.trackInfoTitle = selectedItem.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = selectedItem.description;
        activity.updateTrackInfoDialog();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    final AudioItem selectedItem;
    final Radio195551 activity;
}
