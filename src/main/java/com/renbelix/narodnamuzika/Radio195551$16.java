/*
 * Fills the activity's track-info fields for the selected item once lookup finishes. It removes
 * dialog 3 and then shows dialog 2 with the result.
 */
package com.renbelix.narodnamuzika;

final class Radio195551$16 implements com.renbelix.narodnamuzika.TrackInfoCallback
{

    Radio195551$16(Radio195551 radio195551, AudioItem audioitem)
    {
        activity = radio195551;
        selectedItem = audioitem;
    }

    @Override
    public final void onInfoLoaded(TrackInfo trackinfo)
    {
        activity.removeDialog(3);
        activity.clearTrackInfo();
        activity.trackInfoTitle = selectedItem.title;
        // With null info, artist, album and year become empty strings. The title and description
        // still come from the selected item, so the dialog always has them.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = selectedItem.description;
        activity.updateTrackInfoDialog();
        // The showing flag is set before updateTrackInfoState is called and before dialog 2 is
        // shown.
        activity.showingTrackInfo = true;
        activity.updateTrackInfoState();
        activity.showDialog(2);
    }

    final AudioItem selectedItem;
    final Radio195551 activity;
}
