/*
 * Receives the outcome of a StreamInfoTask for one AudioItem on behalf of a Radio194796 activity.
 * A result is passed with the stored item to Radio194796.access$3100, and for error codes -3 and
 * -1 the string from the task is kept in the activity's lastBadHtml.
 */
package com.renbelix.narodnamuzika;

final class Radio194796DownloadListener implements StreamInfoTask.ResultListener {
    // Outer activity
    final Radio194796 activity;
    // Captured method argument
    final AudioItem item;

    Radio194796DownloadListener(Radio194796 radio, AudioItem audioitem) {
        activity = radio;
        item = audioitem;
    }

    // From StreamInfoTask.ResultListener
    @Override
    public final void onResult(StreamInfo streamInfo) {
        Radio194796.access$3100(activity, item, streamInfo);
    }

    // From StreamInfoTask.ResultListener
    @Override
    public final void onError(String s, int error) {
        // Both codes fall through to the same store; any other error code is ignored.
        switch (error) {
            case -3:
            case -1:
                activity.lastBadHtml = s;
                break;
        }
    }
}
