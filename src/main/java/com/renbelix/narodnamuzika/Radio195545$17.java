/*
 * Shows the track info dialog for the captured item with only its title and description, leaving
 * artist, album, year and the shoutcast field empty.
 */
package com.renbelix.narodnamuzika;

final class Radio195545$17
		implements Runnable
{
	final Radio195545 outer;
	
	final AudioItem item;
	
	Radio195545$17(
			Radio195545 outer,
			AudioItem item
	)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Closes dialog 3 and stops the update callbacks before the fields are rewritten.
		this.outer.removeDialog(3);
		
		this.outer.removeUpdateCallbacks();
		
		this.outer.clearString();
		
		this.outer.trackInfoTitle =
				this.item.title;
		
		this.outer.trackInfoArtist = "";
		
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		
		this.outer.dismissTrackInfoDialog();
		
		this.outer.showingTrackInfo = true;
		
		this.outer.showDialog(2);
	}
}
