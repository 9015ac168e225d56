/*
 * Result listener tied to a Radio195594 and an AudioItem. A successful stream-info lookup is
 * handed with the item to Radio195594.access$3100. Errors with code -3 or -1 store their message
 * in lastBadHtml, and any other error code is ignored.
 */
package com.renbelix.narodnamuzika;

final class Radio195594$15
        implements StreamInfoTask.ResultListener {

    final Radio195594 owner;
    final AudioItem item;
    
    Radio195594$15(Radio195594 host, AudioItem audioitem) {
        owner = host;
        item = audioitem;
    }

    @Override
    public final void onResult(StreamInfo streamInfo) {
        Radio195594.access$3100(owner, item, streamInfo);
    }

    @Override
    public final void onError(String s, int i) {
        switch (i) {
        case -3:
        case -1:
            owner.lastBadHtml = s;
            break;

        default:
            break;
        }
    }
}
