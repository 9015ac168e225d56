package com.renbelix.narodnamuzika;

	/**
	 * Fallback that closes dialog 3 and shows dialog 2 using only the item's title and
	 * description, with artist, album, year and shoutcast fields cleared.
	 */
	final class Radio195593$17  implements Runnable {

		@Override
		public final void run() {
			this$0.removeDialog(3);
			Radio195593.access$5200(this$0);

			Radio195593.access$5400(this$0);
			this$0.trackInfoTitle = item.title;
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
	    	Radio195593.access$5000(this$0);
	
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}

		Radio195593$17(Radio195593 radio, AudioItem param) {
			super();
			this$0 = radio;
			item = param;
		}

		final Radio195593 this$0;
		final AudioItem item;
	    
	}
