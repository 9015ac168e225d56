/*
 * Shows track info for one AudioItem from its own title and description only, blanking artist,
 * album, year and the shoutcast field, then replaces dialog 3 with dialog 2. resetTrackInfoState
 * runs here before the fields are filled.
 */
package com.renbelix.narodnamuzika;

final class Radio195258$17
 implements Runnable
{
	final AudioItem item;
	final Radio195258 radio;

    Radio195258$17(Radio195258 radio, AudioItem audioitem)
    {
    	this.radio = radio;
    	item = audioitem;
    }

    @Override
    public final void run()
    {
    	radio.removeDialog(3);
    	radio.hideTrackInfo();
        radio.resetTrackInfoState();
    	radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.updateTrackInfoText();
    	radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
