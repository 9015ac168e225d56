/*
 * A Runnable that fills a Radio195555's track-info fields from an AudioItem alone: the title and
 * description come from the item, the other fields are cleared. It then marks the info as showing
 * and shows dialog 2.
 */
package com.renbelix.narodnamuzika;

final class ShowTrackInfoRunnable implements Runnable {

	final Radio195555 this$0;
	final AudioItem val$a;

	ShowTrackInfoRunnable(final Radio195555 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Radio195555.access$5200(this$0);
		Radio195555.access$5400(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		// These are cleared so values left from an earlier track are not shown.
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Radio195555.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}

}
