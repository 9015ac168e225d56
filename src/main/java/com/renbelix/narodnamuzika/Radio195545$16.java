/*
 * Fills the outer object's track info fields from a lookup result for the captured item, then
 * closes dialog 3 and shows dialog 2 with those fields.
 */
package com.renbelix.narodnamuzika;

final class Radio195545$16
		implements TrackInfoCallback
{
	final Radio195545 outer;
	
	final AudioItem item;
	
	Radio195545$16(
			Radio195545 outer,
			AudioItem item
	)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.outer.removeDialog(3);
		
		this.outer.removeUpdateCallbacks();
		
		this.outer.trackInfoTitle =
				this.item.title;
		
		// A null result leaves artist, album and year empty, while title and description still
		// come from the item.
		if (trackInfo != null)
		{
			this.outer.trackInfoArtist =
					trackInfo.artist;
			
			this.outer.trackInfoAlbum =
					trackInfo.album;
			
			this.outer.trackInfoYear =
					trackInfo.year;
		}
		
		else
		{
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		this.outer.dismissTrackInfoDialog();
		
		this.outer.showingTrackInfo = true;
		
		this.outer.clearString();
		
		this.outer.showDialog(2);
	}
}
