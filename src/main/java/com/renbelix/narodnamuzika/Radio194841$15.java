/*
 * Listens for the result of fetching track info for one AudioItem: track info is passed with the
 * item to Radio194841.access$3100, and errors with code -3 or -1 store their message in
 * radio.lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194841$15 implements Downloader.DownloadListener {

//	----------------------------------------------------------------------------------
//  Properties
//	----------------------------------------------------------------------------------

    private final Radio194841 radio;
    /**
     * Package-private, unlike radio, so other classes in the package can read it.
     */
    final AudioItem item;

//  -----------------------------------------------------------------------------------
//	Constructor
//	-----------------------------------------------------------------------------------

	Radio194841$15(Radio194841 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

//	-----------------------------------------------------------------------------------
//  Methods
//	-----------------------------------------------------------------------------------

	@Override
	public final void onTrackInfoLoaded(StreamInfo trackInfo) {
		Radio194841.access$3100(radio, item, trackInfo);
	}

	@Override
	public final void onError(String statusMessage, int code) {
		// Any code other than -3 or -1 is ignored.
		switch (code) {
			case -3:
			case -1:
				radio.lastBadHtml = statusMessage;
				break;
		}
	}

}
