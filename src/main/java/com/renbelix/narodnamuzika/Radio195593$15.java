/*
 * Receives a StreamInfoTask result for one audio item: track info is handed to the Radio195593
 * instance together with the item, and for error codes -1 and -3 the returned HTML is stored in
 * its lastBadHtml field.
 */
package com.renbelix.narodnamuzika;

	final class Radio195593$15  implements StreamInfoTask.ResultListener {

		@Override
		public final void onError(String lastBadHtml1, int code1) {
	        switch(code1) {
		        case -1:
		        case -3:
		        	this$0.lastBadHtml = lastBadHtml1;
			        break;
		        // Every other error code is ignored.
		        default:
			        break;
	        }
		}

		@Override
		public final void onTrackInfo(StreamInfo trackInfo) {
			Radio195593.access$3100(this$0, item, trackInfo);
		}

		Radio195593$15(Radio195593 radio, AudioItem param) {
			super();
			this$0 = radio;
			item = param;
		}

		final Radio195593 this$0;
		final AudioItem item;
	    
	}
