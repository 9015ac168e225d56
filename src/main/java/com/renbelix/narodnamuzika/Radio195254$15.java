/*
 * Passes a StreamInfoTask result for one AudioItem to its Radio195254 owner; on failure it keeps
 * the bad text in owner.lastBadHtml, but only for filter -3 or -1.
 */
package com.renbelix.narodnamuzika;

final class Radio195254$15 implements StreamInfoTask.ResultListener {
	 Radio195254$15(final Radio195254 r, final AudioItem ai) {
			owner = r;
			audioItem = ai;
		}

		@Override
		public final void onResult(StreamInfo info) {
			owner.setTrackInfo(audioItem, info);
		}

		@Override
		public final void onFailure(String badInfo, int filter) {
			if (filter != -3 && filter != -1) {
				return;
			}
			owner.lastBadHtml = badInfo;
		}

		final AudioItem audioItem;
		final Radio195254 owner;
}
