/*
 * Takes the result of a track-info lookup, removes dialog 3 and fills the owning Radio194884's
 * track-info fields, then shows dialog 2; title and description always come from the track, while
 * artist, album and year come from the result.
 */
package com.renbelix.narodnamuzika;

final class Radio194884$16
    implements TrackInfoCallback
{
    Radio194884$16(Radio194884 paramRadio194884, AudioItem paramAudioItem)
    {
        this$0 = paramRadio194884;
        track = paramAudioItem;
    
    }
    @Override
    public final void onResult(TrackInfo paramTrackInfo)
    {
        TrackInfo trackInfo = paramTrackInfo;
        this$0.removeDialog(3);
        Radio194884.access$5200(this$0);
        this$0.trackInfoTitle = track.title;
        // A null result still leads to dialog 2, with artist, album and year set to empty strings
        // rather than null.
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        Radio194884.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio194884.access$5400(this$0);
        this$0.showDialog(2);
    }

    final Radio194884 this$0;
    final AudioItem track;
}
