/*
 * Once a TrackInfo lookup returns, removes dialog 3, fills the activity's trackInfo fields from
 * the item and the result, and opens dialog 2. A null result sets artist, album and year to empty
 * strings instead of null; the shoutcast field is always cleared.
 */
package com.renbelix.narodnamuzika;

final class Radio194742$16 implements TrackInfoCallback
{
    final Radio194742 this$0;
    final AudioItem item;
    
    Radio194742$16(Radio194742 radio194742, AudioItem audioitem)
    {
        this$0 = radio194742;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Radio194742.access$5200(this$0);
        this$0.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio194742.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio194742.access$5400(this$0);
        this$0.showDialog(2);
    }
}
