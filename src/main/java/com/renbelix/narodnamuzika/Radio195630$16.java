package com.renbelix.narodnamuzika;

/**
 * Callback that fills the track info fields from the received
 * {@link TrackInfo} and the current {@link AudioItem} and shows the track
 * info dialog.
 */
final class Radio195630$16 implements TrackInfoCallback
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
	Radio195630$16(Radio195630 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
	    // Dialog 3 is removed and the request reset before dialog 2 is shown.
	    owner.removeDialog(3);
	    
	    owner.resetTrackInfoRequest();
	    
		// The title and description always come from the audio item. Artist, album and year come
		// from trackInfo, or are blanked when it is null, so values from an earlier track never
		// show.
		owner.trackInfoTitle = item.title;
	    if (trackInfo != null)
	    {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
	    }
	    else
	    {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";	    	
	    }
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		
		owner.updateTrackInfoViews();
		owner.trackInfoShowing = true;
		owner.prepareTrackInfoDialog();		
		owner.showDialog(2);
	}
}
