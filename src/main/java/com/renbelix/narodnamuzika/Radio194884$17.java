/*
 * Shows dialog 2 with only the track's own title and description, blanking artist, album, year and
 * shoutcast; unlike the result callback, it calls access$5400 before filling the fields.
 */
package com.renbelix.narodnamuzika;

final class Radio194884$17
    implements Runnable
{
     
    Radio194884$17(Radio194884 paramRadio194884, AudioItem paramAudioItem)
    {
       this$0 = paramRadio194884;
       track = paramAudioItem;
    }
    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio194884.access$5200(this$0);
        Radio194884.access$5400(this$0);
        this$0.trackInfoTitle = track.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = track.description;
        Radio194884.access$5000(this$0);
        // The flag is set before showDialog(2), as in the result callback.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    final Radio194884 this$0;
    final AudioItem track;
}
