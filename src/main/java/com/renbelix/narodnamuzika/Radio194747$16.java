/*
 * Callback that, once track info arrives, removes dialog 3, rebuilds the activity's track-info
 * fields from the captured track plus the loaded artist, album and year, and then shows dialog 2.
 * A null result blanks those three fields instead, so the dialog still opens with the title and
 * description.
 */
package com.renbelix.narodnamuzika;

final class Radio194747$16
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {

            _this.removeDialog(3);

            Radio194747.resetTrackInfo(_this);

            _this.trackInfoTitle = val_track.title;

            if(trackinfo == null)
            {
                _this.trackInfoArtist = "";
                _this.trackInfoAlbum = "";
                _this.trackInfoYear = "";
            } else
            {
                _this.trackInfoArtist = trackinfo.artist;
                _this.trackInfoAlbum = trackinfo.album;
                _this.trackInfoYear = trackinfo.year;
            }

            _this.trackInfoShoutcast = "";
            _this.trackInfoDescription = val_track.description;
            Radio194747.updateTrackInfoViews(_this);
            _this.trackInfoShowing = true;
            // Runs after the views are updated and the showing flag is set.
            Radio194747.prepareTrackInfo(_this);
            _this.showDialog(2);

    }

    final Radio194747 _this;
    final AudioItem   val_track;

    Radio194747$16(Radio194747 radio194747, AudioItem audioitem)
    {
        _this = radio194747;
        val_track = audioitem;
    }
}
