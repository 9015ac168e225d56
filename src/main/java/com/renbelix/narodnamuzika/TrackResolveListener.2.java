/*
 * Handles the result of resolving an item: on success it shows track info with the resolved
 * StreamInfo, and on failure it keeps the returned HTML only for codes -1 and -3.
 */
package com.renbelix.narodnamuzika;

final class TrackResolveListener implements ResultListener {
	final Radio195543 radio;
	final AudioItem item;
	
	TrackResolveListener(Radio195543 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onResolved(StreamInfo streamInfo) {
		radio.showTrackInfo(item, streamInfo);
	}
	
	@Override
	public final void onResolveFailed(String html, int rc) {				
		switch (rc) {
		case -3:
		case -1:
			radio.lastBadHtml = html;
		}	
	}
}
