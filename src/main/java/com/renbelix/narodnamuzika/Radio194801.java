/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService by sending it start-service intents. The AudioService reports back through
 * local broadcasts that AudioServiceReceiver turns into title, time, seek bar and button changes.
 * Radio194801_PlaylistManager loads, expands and saves the playlist in the background. It hands
 * the result over through its static current playlist and a broadcast to PlaylistManagerReceiver.
 * The playlist field is the shared state: syncServicePlaylist, the service connection and
 * playTrack push it into the service, and the service connection may replace it with the service's
 * own object. onStart binds both services and registers the receivers, and onStop undoes each
 * step, so every other method must tolerate audioService and audioCacheService being null.
 */
package com.renbelix.narodnamuzika;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own row-click and
 * context-menu listener for PlaylistAdapter; refreshPlaylistAdapter passes this for both adapter
 * callbacks.
 */
public class Radio194801 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Registered in onStart for the five audio broadcast actions and unregistered in onStop, so it
     * only runs while the activity is started.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // When the service plays a different playlist, every broadcast is dropped here, so
            // another screen's playback never changes this screen's title, buttons or progress.
            if (! isPlayingThisPlaylist())
                return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the exact name of a PlaybackState constant; valueOf
                // throws on any other string and on a missing extra.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // A new track is about to start: show its text, show pause instead of play,
                    // and rewind the seek bar and time so the previous track's position does not
                    // linger.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // The title is cleared on stop unless it currently shows the no_track text,
                    // which is kept so the user still sees that there is nothing to play.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                            statusText.equals(getString(R.string.no_track)) == false)
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing:
                    {
                        // updatePlaybackUi also starts the one-second progressUpdater chain while
                        // the service is playing.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        // While paused, the current time blinks through blinkTimer until a later
                        // state calls stopBlinking.
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // The whole list is notified after any state change so that every row redraws
                // against the new playback state.
                RecyclerView.Adapter adapter = Radio194801.this.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches show the position text, and only the first moves the seek bar; the
                // position defaults to 0 when the extra is missing.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // A null or empty text falls back to the no_track string, so the title view is
                // never left blank by this broadcast.
                if (nowPlayingTitle == null || nowPlayingTitle.length() == 0)
                {
                    nowPlayingTitle = getString(R.string.no_track);
                }
                else
                {
                    // Matches the Stopped case: after a stop the title stays blank, so a text
                    // broadcast that arrives late does not bring back the stopped track's name.
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && statusText.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlayingTitle = "";
                    }
                }
                setTrackTitle(nowPlayingTitle);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                String errorString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                // Only a non-null error message replaces the title; a null extra leaves the
                // current title in place.
                if (errorString != null)
                {
                    setTrackTitle(errorString);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Results of Radio194801_PlaylistManager arrive here; the playlist itself is read from
     * Radio194801_PlaylistManager.getCurrentPlaylist() and not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public PlaylistManagerReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced, so it compares the service
                // against the old playlist; a service with no playlist counts as a match and so
                // takes the new one.
                boolean playingThisPlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingThisPlaylist = true;
                }

                // A loaded playlist starts with the saved repeat mode (off when none is saved)
                // and the shuffle mode.
                String savedRepeat = getAudioPreferences().getString(REPEAT_MODE, null);
                // A saved name must be a RepeatMode constant name, which setRepeatMode always
                // writes with name().
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the current playlist
                Playlist current = Radio194801_PlaylistManager.getCurrentPlaylist();
                // A null current playlist leaves the screen unchanged and sends nothing to the
                // service.
                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Runs before the adapter refresh and while this.playlist already points at
                    // the loaded playlist, so syncServicePlaylist can carry the service's current
                    // track index into it.
                    syncServicePlaylist(playlist);

                    // refresh the recycler - it may be showing tracks which are not in the saved playlist
                    refreshPlaylistAdapter();
                    // Saves the loaded playlist back through the manager with the repeat and
                    // shuffle modes just applied.
                    savePlaylist();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The UI is redrawn only after the service holds the new playlist, because
                    // updatePlaybackUi checks isPlayingThisPlaylist first.
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be used, so a fresh one is built from the resource
                // arrays; its result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingThisPlaylist = false;
                if (audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)))
                {
                    playingThisPlaylist = true;
                }

                // Unlike the loaded case, an expanded playlist always starts with repeat off,
                // whatever is saved in the preferences.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // get the current playlist
                Playlist current = Radio194801_PlaylistManager.getCurrentPlaylist();
                if (current != null)
                {
                    playlist = current;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // No savePlaylist here: expandPlaylist asks the manager to save after
                    // expanding.
                    syncServicePlaylist(playlist);

                    // refresh the recycler - it may be showing tracks which are not in the saved playlist
                    refreshPlaylistAdapter();

                    if (playingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh action is collapsed even when getCurrentPlaylist() returned null, so
                // the spinner never stays on after an expand finishes.
                hideRefreshAction();
            }
            else if ("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // The STATUS extra must be a PlaylistStatus constant name or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        // Only an expand error collapses the refresh action; save and load errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                        {
                            // hide the progress
                            hideRefreshAction();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the share text as the title plus any album, artist and year in parentheses, followed
     * by a shareable uri. For example, title "Song", album "A", no artist and year "1999" give
     * "Song (A, 1999)". With no title, the uri alone is used, and a null item gives an empty
     * title. The result is always passed through the listening_to format string.
     */
    private String buildNowPlayingLabel(AudioItem item)
    {
        String title = "";
        if (item != null)
        {
            String trackTitle = item.title;
            String uri        = item.uri;

            if (trackTitle != null && trackTitle.length() > 0)
            {
                title = trackTitle;

                // append the metadata for the track in parenthesis
                String album      = item.album;
                String artist     = item.artist;
                String year       = item.year;

                // see what we have
                boolean haveAlbum      = album  != null && album.length()  > 0;
                boolean haveArtist     = artist != null && artist.length() > 0;
                boolean haveYear       = year   != null && year.length()   > 0;

                if (haveAlbum || haveArtist || haveYear)
                {
                    title += " (";
                    if (haveAlbum)
                    {
                        title += album;
                        if (haveArtist)
                        {
                            title += ", ";
                            title += artist;
                        }
                        if (haveYear)
                        {
                            title += ", ";
                            title += year;
                        }
                    }
                    else
                    {
                        if (haveArtist)
                        {
                            title += artist;
                            if (haveYear)
                            {
                                title += ", ";
                                title += year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }

                // The uri is appended only when the item reports a shareable uri, separated by a
                // single space from any text before it.
                if (item.hasShareableUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += item.uri;
                }
            }
            else
            {
                if (uri != null && uri.length() > 0)
                {
                    title = item.uri;
                }
            }
        }

        String fmt = getString(R.string.listening_to, title);
        return fmt;
    }

    /**
     * Remembers the request in the pending fields before any dialog or permission prompt, because
     * the answer comes back later in a callback. Ringtone types 1, 2 and 3 map to ringtone,
     * notification and alarm sounds. They are also used as the permission request code so that
     * onRequestPermissionsResult can tell them apart.
     */
    private void requestStorageAndSetRingtone(int ringtoneType, int itemIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = itemIndex;

        // With the permission already granted, the ringtone is set at once and the pending fields
        // are cleared at the end.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // show alert dialog, and then ask for permission
                String message = getString(R.string.file_save_permission_request);
                // The same listener serves both dialog buttons; the which argument tells them
                // apart, and any answer other than positive drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch(which)
                        {
                            case DialogInterface.BUTTON_NEGATIVE:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The request code is read from pendingRingtoneType at click time,
                                // which still holds the type stored on entry unless a cancel
                                // cleared it.
                                ActivityCompat.requestPermissions(Radio194801.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                break;
                            }
                            default:
                            {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            return;
        }

        // Translates this screen's type codes into RingtoneManager constants, which setRingtone
        // and ringtoneTypeName expect; an unknown code does nothing.
        switch(ringtoneType)
        {
            case 1:
            {
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2:
            {
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3:
            {
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
            {
                break;
            }
        }
        // The request is finished, so the pending fields go back to -1 and a later
        // onActivityResult will not repeat it.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age it
     * accepts; callers pass 86400000 ms, which is 24 × 60 × 60 × 1000, one day, or 0. The answer
     * comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.action.LOAD", null, this, Radio194801_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194801_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Keeps the item a metadata task was started for, so that the callback can pair the fetched
     * StreamInfo with the right track.
     */
    private class TrackInfoTaskListener implements TrackInfoTask.Listener
    {
        private AudioItem item;

        public TrackInfoTaskListener(AudioItem item)
        {
            this.item = item;
        }

        @Override
        public void onTrackInfo(StreamInfo trackInfo)
        {
            showTrackInfo(item, trackInfo);
        }
    }

    /**
     * Clears the task references first, so that a cancel of the progress dialog no longer finds a
     * running task. The dialog work is posted to the handler, which was created on the main thread
     * together with the activity.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo value)
    {
        metadataTask = null;
        gettingTrackInfo = null;

        if (this.handler != null)
        {
            this.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // dismiss the progress dialog
                    removeDialog(DIALOG_PROGRESS);

                    // build the formatted track info description now, so that we don't have to repeat this work every time
                    // the dialog gets prepared
                    buildTrackInfo(item, value);
                    // A new item's info always opens scrolled to the top; only a restored dialog
                    // scrolls elsewhere.
                    trackInfoScrollY = 0;

                    // show the dialog
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // view only while the flag is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Turns one fetch result into the strings the track-info dialog shows, so that they can be
     * saved across rotation without fetching again.
     */
    private void buildTrackInfo(AudioItem item, StreamInfo info)
    {
        String shoutcast;
        // This is a reference check against StreamInfo.empty(), the value the lookup paths pass
        // when there is nothing to show.
        if (info != null && info != StreamInfo.empty())
        {
            String newLine = System.getProperty("line.separator");
            // With a song title the dialog title becomes the item title, a blank line, then the
            // song title, separated by the system line separator.
            if (info.getSongTitle().length() > 0)
                trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
            else
                trackInfoTitle = item.title;
            // The stream block has five lines: online when status is non-zero and offline when it
            // is zero, then current and unique listeners, peak listeners, maximum listeners and
            // bitrate.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        // no artist, album or year metadata for online tracks
        trackInfoArtist = "";
        trackInfoAlbum  = "";
        trackInfoYear   = "";

        // The description comes from the playlist item itself and is shown even when no stream
        // info was found.
        trackInfoDescription = item.description;
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, which may be the same
     * object, then stores it under PLAYLIST_MODE so getShuffleMode returns it later. commit()
     * writes synchronously. A null or empty toast message, as the menu items pass, shows nothing.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        // shuffle changed
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        // save shuffle to prefs
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null)
        {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * The service is told through setRepeatMode rather than by changing its playlist directly, and
     * the mode is stored under REPEAT_MODE, where a playlist load reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // set the repeat mode
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        // save it to the prefs
        SharedPreferences audioPreferences = getAudioPreferences();
        if (audioPreferences != null)
        {
            SharedPreferences.Editor editor = audioPreferences.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Both buttons share one click listener and the cancel listener covers back or outside taps,
     * so each caller can clear its pending state on every way out.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder b = new android.support.v7.app.AlertDialog.Builder(this);
        b.setMessage(message);
        b.setPositiveButton(R.string.ok, listener);
        b.setNegativeButton(R.string.cancel, listener);
        b.setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dlg = b.create();
        dlg.show();
    }

    /**
     * Exactly one of play and pause is visible. The pause button appears only when the service is
     * playing and the playlist is this one, so another screen's playback shows play here. Missing
     * button fields are looked up again on each call.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean playing = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Takes a cache file name, lets the cache service turn it into a full path and tests for the
     * file. It is false while the cache service is unbound or the name is null or empty.
     * CacheSyncTask calls it from a background thread.
     */
    private boolean isCurrentTrackCached(String path)
    {
        if (audioCacheService == null)
            return false;

        if (path == null || path.length() == 0)
            return false;

        String cacheFilePath = audioCacheService.getFilePath(path);
        File trackFile = new File(cacheFilePath);

        return trackFile.exists();
    }

    /**
     * A null uri counts as not different, so callers treat it like the last bad uri.
     */
    private boolean isDifferentFromLastBad(String uri)
    {
        return uri != null && uri.equals(lastBadHtml) == false;
    }

    /**
     * False whenever the service is unbound or there is no playlist; otherwise it relies on
     * Playlist.isSamePlaylist rather than object identity.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    // brings the playlist of the audio service in line with the given playlist
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // prepare current playlist
                Playlist.prepare();

                // When the service's playlist is the identical object to this.playlist, no index
                // needs carrying over. Note that this compares with this.playlist and not with
                // newPlaylist.
                if (!servicePlaylist.isIdentical(this.playlist))
                {
                    // A different playlist in the service is left alone: the method returns before
                    // setPlaylist, so loading this screen never takes over another screen's
                    // playback.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // get current track index from the playlist belonging to the audio service
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only when it still points at the service's
                    // current item. Example: the service plays item X at index 4, but the reloaded
                    // list has X at index 6. The identity lookup, or the uri lookup as a fallback,
                    // finds 6, and the new playlist is set to it.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        // current index not valid, try to use current track
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // first try to find exact item
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1)
                            {
                                // try to find item with equal uri
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // if this index is valid, let's set it
                    if (newPlaylist.isValidIndex(currentIndex))
                    {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // restore player state
                newPlaylist.playbackState = audioService.getState();
            }

            // update audio service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; DIALOG_PROGRESS starts the
     * metadata fetch and DIALOG_TRACK_INFO shows its result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS   = 3;

    /**
     * Inflated in onCreateDialog and kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll position.
     */
    private View trackInfoView;
    /**
     * The fields from here to trackInfoDescription are built by buildTrackInfo and saved in
     * onSaveInstanceState, so a rotated activity shows the same dialog without another fetch.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from just before the dialog is shown until OK or cancel; onPrepareDialog fills the view
     * only while it is true.
     */
    boolean showingTrackInfo;

    // metadata stuff
    AudioItem gettingTrackInfo;
    TrackInfoTask metadataTask;
    /**
     * Volatile so that writes from another thread are seen here; isDifferentFromLastBad compares
     * with it, and it is carried through the saved instance state.
     */
    volatile String lastBadHtml;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // shared prefs mode flag
    private static final String PLAYLIST_MODE    = "PLAYLIST_MODE";
    // repeat mode flag
    private static final String REPEAT_MODE      = "REPEAT_MODE";

    /**
     * The preference wins; without one, the current playlist's mode is used, then the service's,
     * and SEQUENTIAL comes last. A stored value must be a ShuffleMode constant name or valueOf
     * throws.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // default is sequential
        String savedMode = getAudioPreferences().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            // do we have the playlist?
            if (this.playlist != null)
            {
                return this.playlist.shuffleMode;
            }
            // try the audio service
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * A named preferences file, so the shuffle and repeat keys outlive this activity; the scroll
     * index and player state go to getPreferences instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        String preferencesName = "com.renbelix.narodnamuzika.AudioActivity";
        return getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    private CacheLoader serviceTask;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean enabled = true;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once
     * by onServiceConnected or refreshPlaylistAdapter, whichever finds both the playlist and the
     * service first.
     */
    private int autoPlayTrack = -1;

    /**
     * When true, track 0 is started once the service and playlist are both ready; each path that
     * acts on it clears it.
     */
    private boolean pendingAutoPlay;

    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Set only when the options menu keeps the refresh item; refreshSpinning remembers a spin that
     * was asked for before the menu existed.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshSpinning;
    /**
     * Set when the playlist comes from the manager, which loads or expands it, rather than being
     * built directly in onCreate; it controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean needRefreshAction;
    /**
     * May be replaced by the service's own playlist object on connect, so that both share one
     * instance.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle, kept across rotation and compared against the no_track
     * string.
     */
    private String statusText;
    private int primaryTextColor = -536870913;
    private int secondaryTextColor = -536870913;
    private int toolbarColor;

    // service stuff
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * serviceBinding is set before bindService and serviceBound on connect, so that onStart never
     * starts a second bind while one is in flight.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;

    // receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;

    // preferences on what actions are allowed
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Blink phase: each blinkTimer tick shows or hides the time and flips it.
     */
    private boolean timerToggle = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * One toast is reused so that quick repeated taps replace the text instead of queuing toasts.
     */
    private Toast toast = null;
    /**
     * -1 until onCreate looks up the default station; the share texts use it for the station name.
     */
    int stationIndex = -1;

    /**
     * -1 means nothing pending; the ringtone type and row are held here across permission dialogs,
     * the settings screen and the permission callback.
     */
    int pendingRingtoneType = -1;
    int pendingTrackIndex   = -1;

    /**
     * Reconciles the cache service's entries with the files on disk and with what the service is
     * playing, and reports whether the list needs redrawing. Its activity field must be set before
     * execute, and the activity's fields are read from the background thread.
     */
    private class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Radio194801 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // The background result is always a Boolean, and rows are redrawn only if the task was
            // not cancelled.
            Boolean needRefresh = (Boolean)result;
            if (isCancelled() == false && needRefresh && activity.recyclerView != null)
            {
                // refresh the recycler
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected Object doInBackground(Object... params)
        {
            Playlist playlist = activity.playlist;
            boolean refreshRecycler = false;

            if (playlist != null && activity.audioCacheService != null)
            {
                boolean downloadAllowed      = NetworkState.isDownloadAllowed();

                if (activity.audioService != null)
                {
                    // find out if we are playing this playlist
                    boolean isMatch = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // this will be the item we are playing, if any
                    AudioItem currentItem = isMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && isCancelled() == false; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        // Items without a cache entry skip the reconciliation here, but may still
                        // get a playback state below.
                        if (activity.audioCacheService.hasItem(uri))
                        {
                            CacheItem tx = activity.audioCacheService.getCacheItem(uri);
                            // A downloaded entry keeps its flag only while its file exists.
                            if (tx.downloaded)
                            {
                                // the file is gone
                                if (!activity.isCurrentTrackCached(tx.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    refreshRecycler = true;
                                }
                            }
                            else if (tx.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                if (activity.isCurrentTrackCached(tx.fileName))
                                {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                refreshRecycler = true;
                            }

                            CacheItem.CacheState itemState = tx.state;

                            // if downloads are allowed, start the queued download
                            if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED)
                            {
                                // Queued downloads start only while downloads are allowed, and only for cacheable,
                                // non-live items.
                                if (item.isDownloadable() && item.type.isLiveStream() == false)
                                {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (isMatch == false || isCurrent == false))
                            {
                                // toggle the cache state to not-playing
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                refreshRecycler = true;
                            }
                        }

                        // if we are playing the item in this playlist
                        if (isMatch && isCurrent)
                        {
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.CacheState.STREAMING;
                                else
                                    newState = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, newState);
                            refreshRecycler = true;
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, only the downloaded flag and the DOWNLOADED
                    // state are reconciled with the files; playback states are left as they are.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && isCancelled() == false; i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.audioCacheService.hasItem(uri) == false)
                            continue;

                        CacheItem tx = activity.audioCacheService.getCacheItem(uri);
                        if (tx.downloaded)
                        {
                            if (activity.isCurrentTrackCached(tx.fileName))
                                continue;
                            activity.audioCacheService.setDownloaded(uri, false);
                        }
                        else
                        {
                            if (tx.state != CacheItem.CacheState.DOWNLOADED)
                                continue;
                            if (activity.isCurrentTrackCached(tx.fileName))
                            {
                                activity.audioCacheService.setDownloaded(uri, true);
                            }
                            else
                            {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                        }
                        refreshRecycler = true;
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            // will tell the main thread if it needs to refresh the recycler
            return new Boolean(refreshRecycler);
        }
    }

    /**
     * textColor -1 means use the toolbar theme's text color; if the theme attribute is missing,
     * the previous primaryTextColor is kept. The secondary color is the theme's accent, falling
     * back to the primary. Both colors are then applied to the play, pause and stop icons and to
     * the title and time texts.
     */
    private void applyToolbarTheme(int textColor)
    {
        if (textColor == -1)
        {
            int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarResId != 0)
            {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarResId));
                primaryTextColor = textColor;
            }
        }
        else
        {
            primaryTextColor = textColor;
        }

        secondaryTextColor = primaryTextColor;
        int toolbarResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarResId != 0)
        {
            secondaryTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarResId), primaryTextColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tview = (TextView)findViewById(R.id.track_title);
        if (tview != null)
        {
            tview.setTextColor(primaryTextColor);
        }

        tview = (TextView)findViewById(R.id.time_current);
        if (tview != null)
        {
            tview.setTextColor(primaryTextColor);
        }

        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The do/while(false) lets each failed check show its toast and break out. The checks run in
     * order: writable external storage, a playlist, a valid row, not a live stream, and a phone
     * radio for ringtones only. ringtoneType must be a RingtoneManager constant, because
     * ringtoneTypeName throws on anything else. The result comes back as a broadcast that
     * SetRingtoneReceiver receives.
     */
    private void setRingtone(int itemIndex, int ringtoneType)
    {
        do
        {
            // make sure that external storage is available for writing
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
            {
                String message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }

            if (playlist == null)
            {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }

            AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (item == null)
            {
                String message = getString(R.string.error_could_not_get_selected_item);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }

            if (item.type.isLiveStream())
            {
                String message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                break;
            }

            // Notification and alarm sounds are still allowed without a phone radio; only the
            // ringtone is refused.
            if (hasPhoneRadio() == false)
            {
                if (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    break;
                }
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            // The item, the playlist folder and the RingtoneManager type are all the service gets.
            startService(intent);
        }
        while(false);
    }

    /**
     * Refreshes time, title and buttons from the service, but only while it plays this playlist.
     * Without a current track it shows 0:00 and leaves the title alone.
     */
    private void updatePlaybackUi()
    {
        // don't do anything if audio service is not bound
        if (audioService == null)
            return;

        // only if we are playing this playlist
        if (isPlayingThisPlaylist() == false)
            return;

        if (audioService.hasCurrentTrack() == false)
        {
            // show no position
            setCurrentTimeText("0:00");
        }
        else
        {
            // set the track title, if necessary
            if (this.trackTitleView == null)
            {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int position = audioService.getPosition();
            // The service reports -1 when it has no position, shown as 0:00.
            String formatted = position != -1 ? TimeFormatter.format(position) : "0:00";
            setCurrentTimeText(formatted);

            // schedule the next update if we are playing
            if (audioService.isPlaying() && timeCurrentView != null)
            {
                // Removing the callback before posting keeps a single progressUpdater chain, even
                // when this runs several times a second.
                timeCurrentView.removeCallbacks(progressUpdater);
                timeCurrentView.postDelayed(progressUpdater, 1000);
            }
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setCurrentTimeText(String text)
    {
        if (this.timeCurrentView == null)
            this.timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (this.timeCurrentView != null)
            this.timeCurrentView.setText(text);
    }

    private void resetProgress()
    {
        if (seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlinking()
    {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    private void stopBlinking()
    {
        // Also shows the time again, because the blink may have stopped on its hidden phase;
        // nothing happens until the time view has been looked up.
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the first fully visible row under listIndex (0 if no row is fully visible);
     * refreshPlaylistAdapter scrolls back to it. The player state and current track are stored
     * too. getPreferences(Context.MODE_PRIVATE) is private to this activity. Nothing is saved before the layout
     * manager exists.
     */
    private void savePlaybackPosition()
    {
        if (this.layoutManager != null)
        {
            int currentIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == -1)
                currentIndex = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", currentIndex);
                    // set player state so that we can restore it when we reload the playlist
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The static current playlist is set before startService because the manager reads the
        // playlist from there and not from the intent.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.action.SAVE", null, this, Radio194801_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194801_playlist.json");
        Radio194801_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void setTrackTitle(String title)
    {
        // statusText is updated even when the view is missing, so that the text survives in the
        // saved state and is shown after rotation.
        this.statusText = title;
        if (this.trackTitleView == null)
        {
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null)
            this.trackTitleView.setText(title);
    }

    /**
     * The index is stored in the playlist first. The item is then looked up through the adapter,
     * and a null item or an unbound service stops here after only the index change. recyclerView
     * must already exist, as set up in onCreate.
     */
    private void playTrack(int index)
    {
        // insure the playlist item is set
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // insure the item is valid
        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = recyclerAdapter != null ? recyclerAdapter.getItem(index) : null;
        if (item != null && audioService != null)
        {
            // set the playlist containing the item which is to be played into the audio service
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // playTrack always turns auto start off before sending the play intent.
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // pass the index of the track
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // force the track title to update the next time we update the UI
            this.trackTitleView = null;

            // bind the service if need be, otherwise update the UI
            if (!serviceBound)
            {
                serviceBinding = true;
                // When the service is not bound, it is bound with the same play intent;
                // onServiceConnected then updates the UI, so updatePlaybackUi is skipped here.
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Toggles the current-time view on every timer tick; the first tick after stopBlinking, with
     * timerToggle false, hides it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(timerToggle ? View.VISIBLE : View.INVISIBLE);
                timerToggle = !timerToggle;
            }
        }
    });

    /**
     * Updates the seek bar and time once and posts itself again after 1000 ms while the service
     * keeps playing, so the chain ends on its own after a pause or stop. A missing seek bar falls
     * back to posting on the time view.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // don't do anything if audio service is not bound
            if (audioService == null)
                return;

            if (seekBar != null)
            {
                int position = audioService.getPosition();
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(this, 1000);
                return;
            }

            int position = audioService.getPosition();
            if (position != -1)
            {
                setCurrentTimeText(TimeFormatter.format(position));
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
                timeCurrentView.postDelayed(this, 1000);
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // we have bound the service
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // we need to update the UI
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // if we are associated to a playlist, we load it into the service and update the ui
            if (playlist != null && audioService != null)
            {
                // check if the service already has a playlist
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this screen's playlist
                // without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(Radio194801.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // For the same playlist the service's object is adopted and the adapter
                    // switched to it, so the list and the service share one current index and
                    // state.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        // retain the playlist that the audio service has
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (recyclerAdapter != null)
                        {
                            recyclerAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit auto-play track wins over pendingAutoPlay, and both are cleared so
                // neither fires again from refreshPlaylistAdapter.
                if (Radio194801.this.autoPlayTrack >= 0)
                {
                    playTrack(Radio194801.this.autoPlayTrack);
                    Radio194801.this.autoPlayTrack = -1;
                    Radio194801.this.pendingAutoPlay = false;
                    return;
                }
                // check if we need to play the 0th track
                if (pendingAutoPlay)
                {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder)
        {
            // Once bound, the cache service is told which shared cache file to use, and
            // mergeAndDeleteCache is called with this screen's own cache file name.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194801_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            serviceTask = null;
        }
    };

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio194801_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Stores the list scroll position and playback state in the activity's preferences each
        // time the screen pauses, for refreshPlaylistAdapter to restore.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Player buttons send intents to the service. prev and next go to the service only while it
     * plays this playlist; otherwise they just move this playlist's current index and redraw the
     * list.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // set the playlist we have into the audio service
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                // tell the audio service to start playback
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist, track index 0 is requested.
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The toggle reads getShuffleMode, so a stored preference decides the current state
            // before the playlist's own mode does.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Undoes onStart in reverse: it saves if needed, cancels the cache sync, unbinds both
     * services, unregisters the three receivers and stops the progress and blink callbacks. The
     * cached title and seek bar views are dropped, so the next updates look them up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // save the expandable playlist unless the manager is already busy with it
        if (playlistExpandable && Radio194801_PlaylistManager.isSavingOrExpanding(this) == false)
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            // serviceBinding is cleared too, so the next onStart binds again.
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        hideRefreshAction();
    }

    @Override
    protected void onStart()
    {
        // Binds both services with BIND_AUTO_CREATE and registers each receiver only when its
        // field is null, so onStart followed by onStop leaves nothing registered twice.
        super.onStart();

        // retrieve the playback mode from preferences
        playbackMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            // create the intent to bind the audio service, with or without creating it
            serviceBinding = true;
            // The bind intent carries the START action and player type, but binding alone does not
            // call onStartCommand.
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // update the ui
        updatePlaybackUi();
    }

    /**
     * Only for a manager-driven playlist: after EXPANDED it expands again, after SAVED it loads a
     * saved playlist up to one day old, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // AdManager.refresh() runs on each restart of an expandable playlist, before the
            // status is read.
            AdManager.refresh();

            // get the playlist status
            PlaylistStatus status = Radio194801_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // load the existing playlist, if not older than one day
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        // A running metadata fetch is cancelled so that its result does not arrive after the
        // activity is gone.
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        gettingTrackInfo = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the pending fetch item, the dialog flag and text, the refresh spinner and the
        // title, so that onCreate can rebuild the same screen after rotation.
        super.onSaveInstanceState(outState);
        if (gettingTrackInfo != null)
        {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // if we are showing the track info, save its scroll position
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // save all description fields, so that we don't have to rebuild them after rotation
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Each dialog is built once and reused until removeDialog; the progress dialog is removed
     * after every fetch, so onPrepareDialog runs its fetch on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            }
            case DIALOG_PROGRESS:
            {
                // present a progress dialog
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running fetch and forgets its item;
                // with no task running, the cancel changes nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (metadataTask != null)
                        {
                            // stop the AsyncTask
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackInfo = null;
                            // dismiss the progress dialog
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return progressDialog;
            }
            default:
            {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * For DIALOG_TRACK_INFO, fills the title and five sections and hides any section whose text is
     * empty; buildTrackInfo always leaves artist, album and year empty, so for its results those
     * sections stay hidden. For DIALOG_PROGRESS, it starts the fetch for gettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            TextView titleView;
            View headingView;
            View lineView;
            TextView infoView;

            if (this.showingTrackInfo && trackInfoView != null)
            {
                titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleView != null)
                {
                    // Without a title, the track_has_no_title text is shown.
                    String nowPlaying = getString(R.string.track_has_no_title);
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                    {
                        nowPlaying = this.trackInfoTitle;
                    }
                    titleView.setText(nowPlaying);
                }

                // artist
                {
                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (infoView != null)
                        {
                            infoView.setText(this.trackInfoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (infoView != null) infoView.setVisibility(View.GONE);
                    }
                }

                // album
                {
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (infoView != null)
                        {
                            infoView.setText(this.trackInfoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (infoView != null) infoView.setVisibility(View.GONE);
                    }
                }

                // year
                {
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (infoView != null)
                        {
                            infoView.setText(this.trackInfoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (infoView != null) infoView.setVisibility(View.GONE);
                    }
                }

                // shoutcast stuff
                {
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (infoView != null)
                        {
                            infoView.setText(trackInfoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (infoView != null) infoView.setVisibility(View.GONE);
                    }
                }

                // description
                {
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                    {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (infoView != null)
                        {
                            infoView.setText(this.trackInfoDescription);
                            infoView.setVisibility(View.VISIBLE);

                            // restore the scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so that it runs after the dialog has been
                                // laid out with the new text; before layout the scroll view cannot
                                // move.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (infoView != null) infoView.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == DIALOG_PROGRESS)
        {
            final AudioItem item = gettingTrackInfo;
            if (item != null)
            {
                // Live streams use StreamInfoTask unless the uri equals lastBadHtml, in which case
                // empty info is shown at once without a network request.
                if (item.type.isLiveStream())
                {
                    // only if the uri is different from the one we last could not retrieve metadata from
                    if (isDifferentFromLastBad(item.uri))
                    {
                        this.gettingTrackInfo = item;
                        TrackInfoTask.Listener listener = new TrackInfoTaskListener(item);

                        // start metadata task
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                        return;
                    }
                    // report no metadata
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                // Non-stream items are read from an app asset when isAsset() is true and otherwise
                // as a remote file, each through its own task that reports to the same listener.
                this.gettingTrackInfo = item;
                final TrackInfoTask.Listener listener = new TrackInfoTaskListener(item);
                // if we have an asset
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    metadataTask = assetInfoTask;
                    try
                    {
                        // open the asset
                        String name = item.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + name : name;
                        // openFd throws IOException when no asset exists at that path; the catch
                        // then reports empty info, so the progress dialog still closes.
                        AssetFileDescriptor afd = getAssets().openFd(path);
                        // retrieve metadata from the asset
                        assetInfoTask.execute(afd);
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        // clear references
                        metadataTask = null;
                        this.gettingTrackInfo = null;
                        // post this back to main thread
                        if (this.handler != null)
                            this.handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // dismiss the progress dialog and show that we have no info
                                    listener.onTrackInfo(StreamInfo.empty());
                                }
                            });
                        return;
                    }
                }

                // retrieve the info for a remote file
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                metadataTask = remoteInfoTask;
                remoteInfoTask.execute(item.uri);
                return;
            }

            // post this back to main thread
            if (this.handler != null)
                this.handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // share item
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // refresh item
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar and overflow items; only those that set itemHandled return true without
     * passing the item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean itemHandled = false;
        int id = item.getItemId();
        switch(id)
        {
            case R.id.goto_current_track:
            {
                // goto_current_track always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;
            }
            case R.id.refresh:
            {
                // save playback position and expand the playlist
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                itemHandled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                }
                break;
            case R.id.share:
            {
                // The share text comes from the service's current track and shareable uri. Failing
                // that, it comes from this playlist's current item, and last from the station
                // name. Example: the service plays "Song" with no shareable uri, so the text is
                // listening_to filled with "Song".
                String nowPlaying = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is not used, so nothing to
                    // play is never shared as a title.
                    if (title != null && title.length() > 0
                            && title.equals(getString(R.string.no_track)) == false)
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (nowPlaying.length() > 0)
                        {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingLabel(this.playlist.getCurrentItem());
                }

                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                itemHandled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
            {
                if (audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            }
            default:
            {
                break;
            }
        }

        return itemHandled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Order matters: toolbar, player controls, list and station index come first. The saved state
     * is restored next. Only then is the playlist chosen, because the track-info flags change how
     * old a saved playlist may be.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194801_activity_title);

        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id from radio_controls.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
                viewStub.setVisibility(View.GONE);
        }

        if (this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        if (this.stopButton == null)
            this.stopButton = (ImageButton)findViewById(R.id.stop);
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);

        // create the recycler
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        // stationIndex is -1 only until the default station is looked up here; share texts use it
        // for the station name.
        if (this.stationIndex == -1)
            this.stationIndex = StationNames.getDefaultIndex(this);

        // were we showing track info?
        boolean showingInfo;

        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingTrackInfo = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch in progress at save time counts as showing info, so the playlist load below
            // does not accept a day-old saved playlist.
            if (this.gettingTrackInfo != null)
                showingInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
            {
                setTrackTitle(this.statusText);
            }
            this.refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        Intent sourceIntent = getIntent();
        // The auto-play extra is read only on a fresh start, so that a rotation does not replay
        // the track.
        if (sourceIntent != null && savedInstanceState == null)
        {
            this.autoPlayTrack = sourceIntent.getIntExtra("AutoPlayTrack", -1);
            sourceIntent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;

        // load the playlist unless the manager is busy with it
        if (Radio194801_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            // An expandable playlist goes through the manager, which loads a saved copy or expands
            // from the resource arrays; otherwise the playlist is built here at once.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194801_track_types, R.array.Radio194801_track_files);
            if (playlistExpandable)
            {
                this.needRefreshAction = true;
                // load the playlist, accepting a saved one of up to one day unless we are showing track info
                loadPlaylist(!this.showingTrackInfo && !showingInfo ? 86400000L : 0L);
            }
            else
            {
                // create the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194801/radio_playlist_586937_236164_194801";
                Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio194801_track_files, R.array.Radio194801_track_titles, R.array.Radio194801_track_descriptions, R.array.Radio194801_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // The built playlist starts with the stored shuffle mode and repeat off.
                tracks.shuffleMode = this.getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                this.playlist = tracks.build();

                // refresh the adapter
                refreshPlaylistAdapter();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // On a fresh start both flags are recomputed; after rotation the restored values
                // are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194801_track_types, R.array.Radio194801_track_files);
            }
            // During a running expand the refresh action is shown; if the menu does not exist yet,
            // refreshSpinning keeps the request.
            if (Radio194801_PlaylistManager.isExpanding(this))
            {
                // show the refresh progress item
                showRefreshAction();
            }
        }

        // allow volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // get current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            this.rotation = display.getRotation();

        // -1 applies the toolbar theme colors until onToolbarSwatchReady supplies real ones.
        applyToolbarTheme(-1);
    }

    /**
     * A color of -1 leaves the controls' background unchanged; the text color is always passed on,
     * and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(textColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Sets a playlist built with this screen's path and modes as the manager's current playlist
     * before the service starts. The manager is given the four resource array ids and the file
     * name, and saves after expanding. Its answer is PLAYLIST_EXPANDED or an ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        // build the intent that will start the service
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194801.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194801_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194801/radio_playlist_586937_236164_194801";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio194801_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194801_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194801_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194801_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194801_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194801_playlist.json");
        // save it after expanding
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // start the service
        startService(intent);

        // show that we are refreshing the list
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the row
     * stored by savePlaybackPosition. Auto play starts only when the service is stopped, or paused
     * on another playlist, so ongoing playback is not interrupted. Example: autoPlayTrack 2 while
     * the service plays another playlist does nothing, yet autoPlayTrack is still reset.
     */
    private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;
        // is there an adapter?
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194801));
        }
        else
        {
            PlaylistAdapter recyclerAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (recyclerAdapter != null)
            {
                recyclerAdapter.setPlaylist(playlist);
            }
        }

        // seek to the saved track index
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int indexToShow = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(indexToShow);
        }

        // handle auto play
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isPlayingThisPlaylist == false))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                if (!pendingAutoPlay)
                    return;
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isPlayingThisPlaylist == false))
                {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * With the menu item present, its action view is expanded now; otherwise refreshSpinning stays
     * true so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction()
    {
        boolean needsRunning;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needsRunning = false;
        }
        else
        {
            needsRunning = true;
        }
        refreshSpinning = needsRunning;
    }

    private void hideRefreshAction()
    {
        // stop the refresh
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Always clears refreshSpinning, so a spin that was still pending is dropped as well.
        refreshSpinning = false;
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onItemClick(int position)
    {
        // A negative row position is ignored.
        if (position < 0)
            return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id selects the action and its item id carries the row position, and
     * onContextItemSelected reads both. Only groups 1, 2, 3, 4 and 6 are added here.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // insure the item is valid
        if (playlist == null || playlist.isValidIndex(position) == false)
            return;
        AudioItem item = playlist.getItem(position);

        if (item == null)
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        else
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }

        // Ringtone also requires a phone radio, matching the check setRingtone makes again.
        if (ringtoneAllowed && hasPhoneRadio())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // get the position
        int position = item.getItemId();
        // An item id of -1 carries no row, so it goes to the superclass.
        if (position == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId())
        {
            // Ringtone-type actions need the system write-settings permission first, which is
            // checked only from API 23 on, and then storage permission through
            // requestStorageAndSetRingtone.
            case 1: // set ringtone
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestStorageAndSetRingtone(1, position);
                    else
                        showWriteSettingsDialog(1, position);
                }
                break;

            case 2: // set notification sound
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStorageAndSetRingtone(2, position);
                    else
                        showWriteSettingsDialog(2, position);
                }
                break;

            case 3: // set alarm sound
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStorageAndSetRingtone(3, position);
                    else
                        showWriteSettingsDialog(3, position);
                }
                break;

            // Shares the selected row rather than the playing track, falling back to the station
            // name when the label is empty.
            case 4: // share
                if (shareAllowed)
                {
                    Intent sendIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem currentItem = this.playlist.getItem(position);
                        if (currentItem != null)
                        {
                            String nowPlaying = buildNowPlayingLabel(currentItem);

                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                        startActivity(sendIntent);
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog then starts the
            // matching fetch.
            case 6: // track info
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        currentItem.type.isLiveStream();
                        gettingTrackInfo = currentItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            // Starts a download that plays when done. The play intent carries the row, playlist
            // id, manager prefix, title and a PendingIntent that reloads the saved playlist. Two
            // separate IdGenerator ids give the two PendingIntents different request codes, so
            // neither replaces the other.
            case 11: // start download
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && currentItem.type.isLiveStream() == false)
                    {
                        int pendingIntentId = IdGenerator.next();

                        Playlist thisPlaylist = this.playlist;
                        String trackName = currentItem.title;

                        Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null)
                            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", thisPlaylist.id);
                        startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194801_PlaylistManager.getPrefix());
                        if (trackName != null && trackName.isEmpty() == false)
                            startIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackName);
                        Intent loadIntent = Radio194801_PlaylistManager.createLoadIntent(this, "Radio194801_playlist.json");
                        startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, startIntent, 0);
                        if (pendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent starts the cache service with the same auto-play
                            // PendingIntent.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(currentItem.uri, false, true, pendingIntent);
                            }
                            else
                            {
                                // fire off an intent that will start the download
                                Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", currentItem.uri);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues without auto play, through the bound service or else a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12: // queue download
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && currentItem.type.isLiveStream() == false)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(currentItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", currentItem.uri);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing is sent.
            case 13: // cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            case 14: // play
            case 15: // play download
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the service plays this playlist and the row is
            // playable, so they never stop another screen's playback.
            case 16: // pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For this playlist's playable row, playback stops and the row's saved progress goes
            // to 0. For any other row only the progress is reset, and only a bound cache service
            // can do that. The list is redrawn when something changed.
            case 18: // clear playback progress
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the row's cached file through the bound cache service, or with a DELETE
            // intent when it is not bound.
            case 19: // delete cache file
                if (playlist != null)
                {
                    AudioItem currentItem = playlist.getItem(position);
                    if (currentItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(currentItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", currentItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Stores the request and, on OK, opens the system write-settings screen for this package with
     * request code 50. onActivityResult checks the permission again and resumes the ringtone flow.
     */
    private void showWriteSettingsDialog(int ringtoneType, int trackIndex)
    {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex   = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex   = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio194801.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default:
                    {
                        pendingRingtoneType = -1;
                        pendingTrackIndex   = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRingtoneType = -1;
                pendingTrackIndex   = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    private boolean canWriteSettings()
    {
        // Before API 23 there is no separate write-settings permission, so this is always true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * The request code is the ringtone type set by requestStorageAndSetRingtone, and the row comes
     * from pendingTrackIndex. A denial or an empty result does nothing, and the pending fields are
     * cleared after every request code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRingtoneType = -1;
        pendingTrackIndex   = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen; returning with the permission resumes the
        // pending request, and returning without it drops the request.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                {
                    requestStorageAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRingtoneType = -1;
                pendingTrackIndex   = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneRadio()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Accepts only the three RingtoneManager types and throws IllegalArgumentException for any
     * other value, so callers must convert this screen's 1–3 codes first.
     */
    private String ringtoneTypeName(int ringtoneType)
    {
        int resourceId;
        switch(ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM:
            {
                resourceId = R.string.alarm_sound;
                break;
            }
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        String name = getString(resourceId);
        return name;
    }
}
