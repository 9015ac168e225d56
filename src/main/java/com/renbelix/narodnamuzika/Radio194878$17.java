/*
 * Shows dialog 2 with only the AudioItem's title and description, all other track-info fields
 * empty, after removing dialog 3 and hiding the action-bar progress.
 */
package com.renbelix.narodnamuzika;

final class Radio194878$17 implements Runnable
{
	final Radio194878 outer;
	
	final AudioItem item;
	
	Radio194878$17(Radio194878 radio194878, AudioItem audioItem) {
		outer = radio194878;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.hideActionBarProgress();
		outer.showAdViewInTrackInfoDialog();
		outer.trackInfoTitle = item.c;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.d;
		outer.makeReadMoreClickable();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
