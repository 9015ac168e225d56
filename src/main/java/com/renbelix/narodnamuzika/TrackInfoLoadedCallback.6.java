/*
 * Takes the TrackInfo result for one AudioItem and copies it into the track-info fields of a
 * Radio194846. The title and description come from the item, and the artist, album and year come
 * from the TrackInfo. It then removes dialog 3 and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio194846 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(final Radio194846 instance, final AudioItem audioItem)
    {
      radio = instance;
      item = audioItem;
    }
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio194846.access$5200(radio);
        radio.trackInfoTitle = item.title;
        // When trackInfo is null, these three fields are set to empty strings, so the dialog still
        // shows the item's own title and description.
        if(trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio194846.access$5000(radio);
        radio.showingTrackInfo = true;
        // Here access$5400 is called after the fields are filled, while ShowTrackInfoTask calls it
        // before setting them.
        Radio194846.access$5400(radio);
        radio.showDialog(2);
    }
}
