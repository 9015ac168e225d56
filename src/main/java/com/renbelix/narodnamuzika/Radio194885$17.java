/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description, clearing artist,
 * album, year and shoutcast; unlike Radio194885$16, access$5400 runs before the fields are set.
 */
package com.renbelix.narodnamuzika;

final class Radio194885$17 implements Runnable
{
    final Radio194885 this$0;
    final AudioItem val$a;

    Radio194885$17(Radio194885 radio, AudioItem item)
    {
      this$0 = radio;
      val$a = item;
    }

    @Override
    public final void run()
    {
      this$0.removeDialog(3);
      Radio194885.access$5200(this$0);
      Radio194885.access$5400(this$0);
      this$0.trackTitle = val$a.title;
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
      this$0.trackShoutcast = "";
      this$0.trackDescription = val$a.description;
      Radio194885.access$5000(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
    }
}
