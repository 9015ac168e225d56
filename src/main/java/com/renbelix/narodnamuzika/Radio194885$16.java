/*
 * Track-info callback that closes dialog 3, fills the activity's track fields from the AudioItem
 * and the received TrackInfo, then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio194885$16 implements TrackInfoCallback
{
    final Radio194885 this$0;
    final AudioItem val$a;

    Radio194885$16(Radio194885 radio, AudioItem item)
    {
      this$0 = radio;
      val$a = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
      this$0.removeDialog(3);
      Radio194885.access$5200(this$0);
      this$0.trackTitle = val$a.title;
      // A null TrackInfo blanks artist, album and year instead of leaving values from an earlier
      // track.
      if (trackInfo != null)
      {
        this$0.trackArtist = trackInfo.artist;
        this$0.trackAlbum = trackInfo.album;
        this$0.trackYear = trackInfo.year;
      }
      else
      {
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
      }
      this$0.trackShoutcast = "";
      this$0.trackDescription = val$a.description;
      Radio194885.access$5000(this$0);
      this$0.showingTrackInfo = true;
      Radio194885.access$5400(this$0);
      this$0.showDialog(2);
    }
}
