/*
 * When a TrackInfo arrives, removes dialog 3, fills the track-info fields and shows dialog 2.
 * Title and description come from the AudioItem; artist, album and year come from the result, or
 * are empty when it is null.
 */
package com.renbelix.narodnamuzika;

final class Radio194878$16 implements TrackInfoCallback
{
	final Radio194878 outer;
	
	final AudioItem item;
	
	Radio194878$16(Radio194878 radio194878, AudioItem audioItem) {
		outer = radio194878;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo t) {
		outer.removeDialog(3);
		outer.hideActionBarProgress();
		outer.trackInfoTitle = item.c;
		if (t != null) {
			outer.trackInfoArtist = t.c;
			outer.trackInfoAlbum = t.d;
			outer.trackInfoYear = t.e;
		} else {
			outer.trackInfoArtist = outer.trackInfoAlbum
					= outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.d;
		outer.makeReadMoreClickable();
		outer.showingTrackInfo = true;
		outer.showAdViewInTrackInfoDialog();
		outer.showDialog(2);
	}
}
