package com.renbelix.narodnamuzika;

/**
 * Anonymous inner class.  Passes on track info results.
 *
 */
final class Radio194808$15 implements StreamInfoTask.ResultListener {
		final Radio194808 radio;
		final AudioItem item;

		Radio194808$15(Radio194808 radio, AudioItem item) {
			this.radio=radio;
			this.item = item;
		}

		@Override
		public final void onResult(StreamInfo trackInfo) {
			// Forwards the result along with the item captured when the request was made.
			Radio194808.access$3100(this.radio, this.item, trackInfo);
		}

		@Override
		public final void onError(String error, int requestType) {
			// Only record the response for request types -3 and -1
			if (requestType == -3 || requestType == -1)
				radio.lastBadHtml = error;
		}
}
