/*
 * Shows the same track-info dialog as Radio195628$16 when no details are known. It removes dialog
 * 3 and fills only the title and description from the item. The other fields are blanked before
 * dialog 2 is shown; unlike Radio195628$16, it calls access$5400 before filling the fields.
 */
package com.renbelix.narodnamuzika;

final class Radio195628$17 implements Runnable {
	final Radio195628 this$0;
	final AudioItem val$item;
	
	Radio195628$17(Radio195628 radio, AudioItem item) {
		this.this$0 = radio;
		this.val$item = item;
	}
	
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Radio195628.access$5200(this.this$0);
		Radio195628.access$5400(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Radio195628.access$5000(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
