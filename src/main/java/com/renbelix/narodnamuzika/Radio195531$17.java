/*
 * Fallback that removes dialog 3 and shows dialog 2 with only the item's title and description,
 * after blanking artist, album, year and shoutcast.
 */
package com.renbelix.narodnamuzika;

final class Radio195531$17 implements Runnable {
	final Radio195531 outer;
	final AudioItem item;

	Radio195531$17(Radio195531 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Radio195531.access$5200(outer);
		Radio195531.access$5400(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Radio195531.access$5000(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
