/*
 * Callback for a track-info lookup on one audio item: it closes dialog 3, fills the Radio195593
 * instance's track-info fields and then shows dialog 2.
 */
package com.renbelix.narodnamuzika;

	final class Radio195593$16  implements TrackInfoCallback {

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
	    	this$0.removeDialog(3);
	    	Radio195593.access$5200(this$0);

			this$0.trackInfoTitle = item.title;
			// When no info was loaded, artist, album and year are cleared so that values from an
			// earlier track are not shown; title and description always come from the item.
			if(trackInfo != null) {
				this$0.trackInfoArtist = trackInfo.artist;
				this$0.trackInfoAlbum = trackInfo.album;
				this$0.trackInfoYear = trackInfo.year;
			} else {
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
	    	Radio195593.access$5000(this$0);
	
			this$0.showingTrackInfo = true;
		    Radio195593.access$5400(this$0);

			this$0.showDialog(2);
		}

		Radio195593$16(Radio195593 radio, AudioItem param) {
			super();
			this$0 = radio;
			item = param;
		}

		final Radio195593 this$0;
		final AudioItem item;
	    
	}
