/*
 * Runnable that removes dialog 3 and opens dialog 2 with only the captured track's title and
 * description, leaving artist, album, year and shoutcast blank.
 */
package com.renbelix.narodnamuzika;

final class Radio194747$17
    implements Runnable
{

    @Override
    public final void run()
    {
        _this.removeDialog(3);

        Radio194747.resetTrackInfo(_this);
        Radio194747.prepareTrackInfo(_this);

        _this.trackInfoTitle = val_track.title;
        _this.trackInfoArtist = "";
        _this.trackInfoAlbum = "";
        _this.trackInfoYear = "";
        _this.trackInfoShoutcast = "";
        _this.trackInfoDescription = val_track.description;

        // The fields are all set before this call, so the views show these values.
        Radio194747.updateTrackInfoViews(_this);

        _this.trackInfoShowing = true;
        _this.showDialog(2);

    }

    final Radio194747 _this;
    final AudioItem   val_track;

    Radio194747$17(Radio194747 radio194747, AudioItem audioitem)
    {
        _this = radio194747;
        val_track = audioitem;
    }
}
