/*
 * Fills the Radio195638 track-info fields from an AudioItem and an optional TrackInfo, renders
 * them, shows the panel, and replaces dialog 3 with dialog 2.
 */
package com.renbelix.narodnamuzika;

final class Radio195638$16 implements TrackInfoCallback {
    final Radio195638 outer;
    final AudioItem item;

    Radio195638$16(Radio195638 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

	@Override
	public final void onTrackInfo(TrackInfo state)
	{
		this.outer.removeDialog(3);
        this.outer.updateTrackInfoDisplay();
        this.outer.trackInfoTitle = this.item.c;
		// A null state still shows the panel, with empty artist, album and year so that values
		// from an earlier track are not kept.
		if (state != null)
		{
			this.outer.trackInfoArtist = state.c;
			this.outer.trackInfoAlbum = state.d;
			this.outer.trackInfoYear = state.e;
		}
		else
		{
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.d;
        // Rendering comes after every field is set, so the display uses the new values.
        this.outer.renderTrackInfo();
        this.outer.showingTrackInfo = true;
        this.outer.showTrackInfoPanel();
        this.outer.showDialog(2);
    }
}
