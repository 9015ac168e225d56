package com.renbelix.narodnamuzika;

/**
 * Runnable that shows the track info dialog with only the title and
 * description of the current {@link AudioItem}.
 */
final class Radio195630$17 implements Runnable
{
	/**
	 * Containing object.
	 */
	private final Radio195630 owner;
	
	/**
	 * Audio item the track info is requested for.
	 */
	private final AudioItem item;

	/**
	 * Create new instance.
	 * 
	 * @param owner
	 *            Containing object.
	 */
	Radio195630$17(Radio195630 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
	    owner.removeDialog(3);
		
	    owner.resetTrackInfoRequest();
		
		// Same steps as Radio195630$16 with no track info. Artist, album, year and Shoutcast are
		// blanked so values from an earlier track do not show.
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}
}
