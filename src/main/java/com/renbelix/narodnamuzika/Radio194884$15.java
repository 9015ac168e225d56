/*
 * Receives download callbacks for one track: stream info is handed, with the track, to the owning
 * Radio194884, and an error message is stored there only for some codes.
 */
package com.renbelix.narodnamuzika;

final class Radio194884$15 implements Downloader.DownloadListener
{
        Radio194884$15(Radio194884 paramRadio194884, AudioItem paramAudioItem)
        {
            this$0 = paramRadio194884;
            track = paramAudioItem;
        }
    
        @Override
        public final void onTrackInfo(StreamInfo trackInfo)
        {
            Radio194884.access$3100(this$0, track, trackInfo);
        }

        @Override
        public final void onError(String paramString, int paramCode)
        {
            // Only these error codes are remembered.
            if (paramCode != -3 && paramCode != -1)
                return;
            // Any other code, such as -2, returns early and leaves the earlier
            // downloadErrorMessage in place.
            this$0.downloadErrorMessage = paramString;
        }

        final Radio194884 this$0;
        final AudioItem track;
}
