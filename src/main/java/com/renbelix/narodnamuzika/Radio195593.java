/*
 * Drives a radio player screen: it shows a station playlist in a RecyclerView and sends play,
 * pause, stop, next and previous commands as intents to AudioService. In onStart it binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop unbinds
 * and unregisters them, so service fields and receivers are only live between those two calls. The
 * playlist is either built at once from resource arrays or requested from
 * Radio195593_PlaylistManager, which answers with broadcasts that PlaylistManagerReceiver turns
 * into a new playlist. Shuffle and repeat modes are shared with the service's playlist and kept in
 * shared preferences. Context menu entries start track info lookups, downloads and ringtone,
 * notification or alarm setting, the latter after a chain of permission requests.
 */
package com.renbelix.narodnamuzika;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.text.format.DateUtils;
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

//
// Radio player activity: shows the station playlist and controls
// playback through the audio service.
//
public class Radio195593
        extends AndromoActivity
        implements
            View.OnClickListener,
            PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    // Used by isParentReachable().
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Request codes for permission callbacks.
    private static final int REQUEST_CODE_PERMISSION_RINGTONE = 1;
    /**
     * The ringtone, notification and alarm codes double as the sound-type tag kept in pendingType,
     * so one value selects the sound both in requestSoundPermission and when the answer returns in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_CODE_PERMISSION_ALARM = 3;
    /**
     * Used with startActivityForResult for the system write-settings screen and matched in
     * onActivityResult; it is kept apart from the runtime-permission codes 1 to 3, which go
     * through onRequestPermissionsResult instead.
     */
    private static final int REQUEST_CODE_PERMISSION_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog; they are a separate id space
     * from the request codes, so equal values such as 2 do not collide.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    // Player type sent to the audio service.
    private static final int PLAYER_TYPE_RADIO = 3;
    // Context menu group ids.
    private static final int CTX_MENU_SET_RINGTONE = 1;
    /**
     * Context menu group ids: onCreateItemContextMenu adds entries with one of these as group and
     * the playlist position as item id, and onContextItemSelected switches on the group and uses
     * the item id as the track index. The builder adds the track info, ringtone, notification,
     * alarm and share groups; the other groups are handled on selection as well.
     */
    private static final int CTX_MENU_SET_NOTIFICATION = 2;
    private static final int CTX_MENU_SET_ALARM = 3;
    private static final int CTX_MENU_SHARE = 4;
    private static final int CTX_MENU_TRACK_INFO = 6;
    private static final int CTX_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CTX_MENU_DOWNLOAD = 12;
    private static final int CTX_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CTX_MENU_PLAY = 14;
    private static final int CTX_MENU_RESUME = 15;
    private static final int CTX_MENU_PAUSE = 16;
    private static final int CTX_MENU_STOP = 17;
    private static final int CTX_MENU_RESET_PROGRESS = 18;
    private static final int CTX_MENU_DELETE_DOWNLOADED = 19;
    // Custom frames.
    private View trackInfoView;
    // Track info dialog content.
    int trackInfoScrollY;
    /**
     * The track info fields are filled by showTrackInfo, read by onPrepareDialog to fill the
     * dialog, and written to and read from the saved instance state so the open dialog shows the
     * same text after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * -1 until onCreate takes StationNames' default index; the index gives the station name used
     * as share text when nothing more specific is known.
     */
    int stationIndex = -1;
    /**
     * Item whose info is being fetched. It is set before showDialog(DIALOG_GETTING_TRACK_INFO),
     * cleared when a result is shown or the fetch is cancelled, and saved as a parcelable so a
     * restored activity knows a lookup was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose header query failed; onPrepareDialog skips querying that
     * same uri again, and a successful query resets it to an empty string. It is saved under the
     * key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is open; its OK button and cancel listener reset it, and a
     * restored true value makes onCreate load the playlist file with a maximum age of 0.
     */
    boolean showingTrackInfo;
    // Service parameters and data.
    private LocalBroadcastManager broadcastManager;
    /**
     * A non-null receiver means it is registered: onStart creates and registers a receiver only
     * when its field is null, and onStop unregisters and nulls it, so each receiver is registered
     * at most once.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * Set to null when the cache service disconnects.
     */
    private CacheLoader statusReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;
    // Managing requests for permissions.
    private int pendingType = -1;
    private int pendingIndex = -1;
    // Theme colors.
    private int toolbarColor;
    /**
     * Start as white with alpha 0xdf (about 87 percent opaque) until applyToolbarColor derives
     * them from the toolbar theme or the palette swatch.
     */
    private int controlColor = 0xdfffffff;
    private int controlTint = 0xdfffffff;
    // Toast to display simple messages.
    private Toast toast = null;
    // Status text shown in the track title field.
    private String statusText;
    // Misc current state.
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and reset in onStop; together with serviceBound it keeps
     * onStart from requesting a second bind while the first is still connecting.
     */
    private boolean serviceStarting = false;
    /**
     * True when the track list can be expanded, so the playlist is loaded or expanded by the
     * playlist manager service instead of being built in onCreate; it also controls reloading in
     * onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to be played once both the playlist and the audio service are available;
     * onServiceConnected and refreshPlaylistView reset it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Track to play on start, taken from the "AutoPlayTrack" extra of a fresh launch; -1 means
     * none. Whichever of onServiceConnected and refreshPlaylistView first has both playlist and
     * service consumes it and sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Set when a non-configuration instance is retained and cleared in onPause.
     */
    private boolean resumeAfterRetain;
    /**
     * Display rotation read at the end of onCreate; -1 if no display was available.
     */
    private int lastRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null before the menu exists or when the refresh action was removed;
     * updateRefreshProgress and stopRefreshProgress expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu starts it; it is also saved across configuration changes.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists
     * and it is saved with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * The playlist shown in the list; onServiceConnected may swap it for the service's own
     * instance when both describe the same playlist, so changes made by the service show up here.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Ringtone, notification and alarm entries are left out of the context menu while these flags
     * are false; sharing is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Visibility the blink timer applies on its next run; each run flips it.
     */
    private boolean timeVisible = false;
    /**
     * Created on the thread that constructs the activity, which for an activity is the main
     * thread, so posted runnables can touch views and dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    // ===========================================================================
    // Members
    // ===========================================================================

    // Receives the broadcasts of the audio service and updates the player controls.
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors the audio service's broadcasts on the player controls and the list highlight.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts about another playlist are dropped entirely, so playback started
            // elsewhere does not change these controls.
            final String action = intent.getAction();
            // Only process broadcasts while this playlist is playing.
            if (!isPlayingThisPlaylist())
                return;
            // The STATE extra carries the enum name of the playback state.
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                //
                final String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws for a null or unknown name, so the service must always send
                // the STATE extra with this action.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                //
                switch (state) {
                    //
                    case Preparing:
                        // The now-playing text is shown already while preparing, so the title
                        // changes before audio starts.
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        // Show the pause button, hide the play button.
                        updatePlayControls(true);
                        // Stop blinking the time.
                        if (progressTimer != null && timeView != null) {
                            // Stopping the blink and forcing the time visible is needed because a
                            // stop during the invisible phase would otherwise leave the field
                            // hidden.
                            progressTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    //
                    case Stopped:
                        // Playback stopped - clear seek bar and time.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // here before being reset.
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (progressTimer != null && timeView != null) {
                            progressTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        // Clears the title unless it already shows the "no track" text, which is
                        // left in place; the NOW_PLAYING_TEXT_CHANGED branch applies the same rule
                        // for the stopped state.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    //
                    case Playing:
                        // refreshPlaybackUi also restarts the once-a-second progress updates while
                        // the service is playing.
                        refreshPlaybackUi();
                        // Show the pause button, hide the play button.
                        updatePlayControls(true);
                        if (progressTimer != null && timeView != null) {
                            progressTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    //
                    case Paused:
                        // Show the play button, hide the pause button.
                        updatePlayControls(false);
                        // Blink the time while paused.
                        if (progressTimer != null)
                            progressTimer.start();
                        // The blinking time marks paused playback until a later state or onStop
                        // stops the timer.
                        break;
                    //
                    default:
                        break;
                } // endswitch (state)
                // Update the highlighted item in the playlist.
                RecyclerView.Adapter old = recyclerView.getAdapter();
                // Every row is redrawn so the highlighted row follows the playlist's current index
                // after any state change.
                if (old != null)
                    old.notifyDataSetChanged();
                //
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same position value drives both the seek bar progress and the formatted
                    // time text.
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    // No seek bar currently exists - update just the time field.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
                //
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text falls back to the "no track" string; while stopped, any
                // other new text blanks the title unless it currently reads "no track".
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null
                    && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null
                    && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
            //
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            //
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; broadcasts without a message are ignored.
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
            }
        } // endfunc (onReceive)

    } // endclass (AudioServiceReceiver)

    /**
     * Receiver with an empty onReceive.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        } // endfunc (onReceive)

    } // endclass (AudioCacheServiceReceiver)

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions; neither
     * branch changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            } // endif
        } // end onReceive

    } // endclass (SetRingtoneReceiver)

    /**
     * Takes the results of the playlist manager service: a loaded or expanded playlist replaces
     * the current one, a failed load starts an expansion, and expansion errors stop the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The manager passes the playlist itself through
            // Radio195593_PlaylistManager.getCurrentPlaylist() rather than in the intent; the
            // broadcast only signals that it is ready.
            final String action = intent.getAction();
            //
            if ("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                //
                // Send the loaded playlist to the service if the service has none
                // or is using the same playlist.
                boolean sendToService = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // sendToService is computed before playlist is replaced, so it compares the
                // service's playlist with the playlist shown until now.
                SharedPreferences prefs = getPrefs();
                String savedRepeat = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                // A stored name that is no enum constant makes valueOf throw; with no stored value
                // the repeat mode is OFF.
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                // The shuffle mode is taken from getPlaylistMode and the repeat mode from the saved
                // REPEAT_MODE. Values saved with the file are overwritten here.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio195593_PlaylistManager.getCurrentPlaylist();
                //
                if (newList != null) {
                    // The loaded playlist gets the current shuffle and repeat modes before it
                    // reaches the service.
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Lets the service adopt the new list while keeping its current track where it
                    // can be found in the new list.
                    mergeServicePlaylist(playlist);
                    // Now update the view and save the playlist.
                    refreshPlaylistView();
                    // Saving right away writes the overridden modes back to the playlist file.
                    savePlaylist();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    // Done after the service has the playlist, so isPlayingThisPlaylist can match
                    // and the controls show the current state.
                    refreshPlaybackUi();
                    // Blink the time if playback of this playlist is paused.
                    if (audioService != null && isPlayingThisPlaylist()
                        && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressTimer != null)
                            progressTimer.start();
                    } // endif
                } // endif (newList != null)
                //
            } else if ("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                //
                expandPlaylist();
                //
            } else if ("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                //
                boolean sendToService = audioService != null
                    && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));
                // After an expansion the repeat mode is OFF and the shuffle mode comes from
                // getPlaylistMode; unlike the loaded case nothing is saved here.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newList = Radio195593_PlaylistManager.getCurrentPlaylist();
                //
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (sendToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                } // endif (newList != null)
                // Ends the spinner started by expandPlaylist whether or not a playlist was
                // delivered.
                stopRefreshProgress();
                //
            } else if ("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                //
            } else if ("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra is a PlaylistStatus name; valueOf throws if it is not one. Only
                // an expansion error has a visible effect here.
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    } // endswitch
                } // endif
            } // endif
        } // endfunc (onReceive)

    } // endclass (PlaylistManagerReceiver)

    // Connection to the audio play service.
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // Once bound, the activity takes the service reference, updates the controls, and
        // reconciles its playlist with the service's before handling any pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is expected to be a ServiceBinder; the cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            // Blink the time if playback of this playlist is paused.
            if (audioService != null && isPlayingThisPlaylist()
                && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressTimer != null)
                    progressTimer.start();
            }
            //
            if (playlist != null && audioService != null) {
                // A service with no playlist or an empty one receives this activity's playlist; a
                // service already holding the same playlist keeps it and the activity adopts that
                // instance.
                Playlist svcList = audioService.getPlaylist();
                // If the service's playlist is empty, set it to this one.
                // Otherwise, use the service's instance if it is the same playlist.
                if (svcList != null && svcList.size() != 0) {
                    // Sharing one Playlist object means index and state changes the service makes
                    // appear directly in the adapter's rows.
                    if (playlist.isSamePlaylist(svcList)) {
                        playlist = svcList;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        // Auto-start is turned off in both branches, so binding alone never begins
                        // playback; playback starts only through playTrack or the play button.
                        audioService.setAutoStart(false);
                        PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
                        if (pla != null)
                            pla.setPlaylist(svcList);
                    } // endif
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                } // endif
                // If a track to be played is specified, do so.
                // Otherwise, if autoplay is pending, play the first track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                } // endif
            } // endif (playlist != null)
        } // endfunc (onServiceConnected)

        // Only the bound flag changes; audioService and serviceStarting keep their values.
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        } // endfunc (onServiceDisconnected)

    }; // end class (playbackConnection)

    // Connection to the audio cache service.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Points the cache service at the shared "audio_cache.dat" file, then calls
            // mergeAndDeleteCache with this activity's own cache file name.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195593_cache.dat");
        } // endfunc (onServiceConnected)

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // statusReceiver is dropped together with the cache binding.
            cacheBound = false;
            statusReceiver = null;
        } // endfunc (onServiceDisconnected)

    }; // end class (cacheConnection)

    // ===========================================================================
    // Functions
    // ===========================================================================

    private boolean isPlayingThisPlaylist() {
        // False whenever the service or the playlist is missing; otherwise Playlist.isSamePlaylist
        // decides, and it is also given the service playlist when that is null.
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist());
    } // end isPlayingThisPlaylist

    /**
     * Handles the return from the system write-settings screen started by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the system screen that grants WRITE_SETTINGS.
        if (requestCode == REQUEST_CODE_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The stored type and index resume the interrupted request, which now goes on to
                // the storage permission step.
                if (pendingType != -1 && pendingIndex != -1)
                    requestSoundPermission(pendingType, pendingIndex);
            } else {
                // Permission still missing: the pending request is dropped.
                pendingType = -1;
                pendingIndex = -1;
            } // endif
        } // endif
        super.onActivityResult(requestCode, resultCode, intent);
    } // endfunc

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private static String getAnalyticsEventName() {
        // Lowercases a fixed word, so the result is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    } // endfunc (getAnalyticsEventName)

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    } // endfunc (getActivityTypeForAnalytics)

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195593_activity_title);
    } // endfunc (getActivityTitleForAnalytics)

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * True when the device can make phone calls; a missing TelephonyManager counts as telephony
     * present, while PHONE_TYPE_NONE (no phone radio) gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null)
            || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    } // endfunc (hasTelephony)

    /**
     * Items left unhandled here fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // True when the item was handled here.
        boolean handled;
        //
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Only shows a message; the list is not scrolled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            //
            case R.id.refresh:
                // Saves the scroll position first because expanding replaces the adapter's
                // playlist and refreshPlaylistView then scrolls back to the saved row.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            //
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; otherwise the
                // superclass sees them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            //
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            //
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            //
            case R.id.share:
                // Share text is chosen in order: the service's now-playing text plus the current
                // item's shareable uri, else the local playlist's current item, else the station
                // name. For example nowPlaying "Song A" with a shareable uri gives the
                // listening_to text for "Song A", a space, then the uri.
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    // The "no track" placeholder is not shared as if it were a title.
                    if (nowPlaying != null
                        && nowPlaying.length() > 0
                        && !nowPlaying.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, nowPlaying);
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (text.length() > 0)
                            text = (text + " ");
                        text = (text + current.uri);
                    } // endif
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used when the service has no current track but the local list has a current
                    // index.
                    text = buildNowPlayingText(playlist.getCurrentItem());
                } // endif
                // If there's no description, use the station name.
                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            //
            case R.id.shuffle_mode_off:
                // Shuffle items change the mode but report unhandled, so the superclass also
                // receives them.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            //
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            //
            case R.id.stop:
                if (audioService != null) {
                    // The stop action string comes from the service and the intent targets the
                    // service's own class, so startService delivers it to the running instance.
                    Intent i = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                    startService(i);
                } // endif
                handled = true;
                break;
            //
            default:
                handled = false;
                break;
        } // endswitch

        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    } // endfunc (onOptionsItemSelected)

    /**
     * Runs before every display of a managed dialog; the info dialog is refilled from the stored
     * fields, and preparing the progress dialog starts the fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        //
        super.onPrepareDialog(id, dialog);
        //
        if (id == DIALOG_TRACK_INFO) {
            // Each section (artist, album, year, shoutcast, description) is shown only when its
            // text is non-empty; its heading and divider line are hidden or shown together with
            // the text.
            if (showingTrackInfo && trackInfoView != null) {
                //
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title still shows a "no title" text instead of a blank line.
                    tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title));
                } // endif
                //
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    } // endif
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } // endif
                //
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    } // endif
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } // endif
                //
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    } // endif
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } // endif
                //
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    } // endif
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } // endif
                //
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if (line != null)
                        line.setVisibility(View.VISIBLE);
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Restore the scroll position.
                        final ScrollView scroller = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posted so the scroll runs after the dialog has been laid out;
                            // scrolling earlier would be limited by the not yet measured content
                            // and end at the top.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        } // endif
                    } // endif
                } else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);
                    if (line != null)
                        line.setVisibility(View.GONE);
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                } // endif
                //
            } // endif (showingTrackInfo)
            //
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Three ways to fetch info: a live stream's headers through StreamInfoTask, an asset
            // file through AssetInfoTask, or any other uri through RemoteInfoTask. Each reports to
            // showTrackInfo, failures with empty info.
            final AudioItem trackItem = pendingTrackItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // Don't query a stream again that failed the last time.
                    if (!isNewBadHtml(trackItem.uri)) {
                        showTrackInfo(trackItem, StreamInfo.empty());
                        return;
                    } // endif
                    //
                    // Create a task to get the stream's header info.
                    pendingTrackItem = trackItem;
                    Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                        @Override
                        public void onResult(StreamInfo result) {
                            // A success clears the failure record, so a stream that failed earlier
                            // can be queried again once another succeeds.
                            lastBadHtml = "";
                            showTrackInfo(trackItem, result);
                        } // endfunc (onSuccess)

                        @Override
                        public void onError(String html, int code) {
                            // Recording the failed uri makes the next request for the same stream
                            // skip the network.
                            lastBadHtml = trackItem.uri;
                            showTrackInfo(trackItem, StreamInfo.empty());
                        } // endfunc (onFailure)
                    }; // endclass
                    //
                    StreamInfoTask task = new StreamInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{trackItem.uri});
                    return;
                } // endif (live stream)
                //
                pendingTrackItem = trackItem;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo result) {
                        showTrackInfo(trackItem, result);
                    } // endfunc (onSuccess)

                    public void onFailure(TrackInfo result) {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    } // endfunc (onFailure)
                }; // endclass

                // Items stored in the app's assets are read from there.
                if (trackItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    //
                    try {
                        // The asset path is the playlist folder and the file name joined by a
                        // slash, e.g. folder "Radio195593" and file "a.mp3" give
                        // "Radio195593/a.mp3"; a null or empty folder leaves just "a.mp3".
                        String fileName = trackItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder)
                            ? folder + "/" + fileName
                            : fileName;
                        // AssetManager.openFd throws IOException when the asset is missing or
                        // stored compressed, which leads to the catch block.
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // On failure the fetch state is cleared and the dialog shows empty info,
                        // so the progress dialog does not stay open.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(trackItem, StreamInfo.empty());
                                } // endfunc (run)
                            });
                        } // endif
                        return;
                    }
                } // endif (asset)
                //
                // Retrieve the track info from the remote file.
                RemoteInfoTask task = new RemoteInfoTask(listener);
                // Kept in trackInfoTask so the progress dialog's cancel listener can stop it.
                trackInfoTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            } // endif (trackItem != null)
            //
            if (handler != null) {
                // Removal is posted rather than done at once because this code runs while the
                // dialog is being prepared for display.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    } // endfunc (run)
                });
            } // endif
        } // endif (id == )
        //
    } // endfunc onPrepareDialog

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    } // endfunc (onPrepareOptionsMenu)

    /**
     * Only one permission is requested at a time, so the first grant result decides; the request
     * code picks the sound type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions,
        int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_RINGTONE:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_PERMISSION_NOTIFICATION:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_PERMISSION_ALARM:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSoundFromItem(pendingIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        } // endswitch

        // The pending request is cleared for every code, including ones passed to the superclass.
        pendingType = -1;
        pendingIndex = -1;

    } // endfunc (onRequestPermissionsResult)

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's saved status decides: EXPANDED expands again,
        // SAVED reloads the file if it is at most one day (86,400,000 ms) old, any other status
        // changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195593_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
        } // endif
    } // endfunc

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration-change handover is taking place; onPause clears the mark.
        resumeAfterRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    } // endfunc (onRetainCustomNonConfigurationInstance)

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        // Asks the playlist manager to load the saved playlist if it is not older than maxAge.
        Intent intent = new Intent(
            "com.renbelix.narodnamuzika.Radio195593.PlaylistManager.action.LOAD",
            null,
            this,
            Radio195593_PlaylistManager.class
        );
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195593_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    } // endfunc (loadPlaylistFile)

    /**
     * The time view is looked up on first use and cached; without the view only nothing is shown.
     */
    private void setTimeText(String text) {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setText(text);
    } // endfunc (setTimeText)

    /**
     * The text is kept in statusText even when no view exists yet, so it is saved with the
     * instance state and compared by the stopped-state logic.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        } // endif
    } // endfunc (setTrackTitle)

    /**
     * The item comes from the adapter, so a track can only be played once refreshPlaylistView has
     * installed an adapter; without an adapter or a service nothing is sent.
     */
    private void playTrack(int position) {
        //
        if (playlist != null)
            playlist.setCurrentIndex(position);
        //
        PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (pla != null)
            ? pla.getItem(position)
            : null;
        //
        if (item != null && audioService != null) {
            //
            // Send the current version of the playlist to the player service.
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            Intent i = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
            );
            i.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(i);
            // Forces the title field to be looked up again.
            trackTitleView = null;
            // When not yet bound, the same play intent is used to bind; onServiceConnected then
            // refreshes the controls.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        } // endif (audioService != null)
        //
    } // endfunc (playTrack)

    /**
     * Second step of setting a sound: write access to external storage is needed; the type and
     * index are kept in the pending fields until the answer arrives.
     */
    private void requestSoundPermission(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;

        // Setting a sound requires access to external storage.
        if (ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            //
            // Display an explanation before requesting the permission again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio195593.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType
                                );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        } // endswitch (which)
                    } // endfunc (onClick)
                };
                DialogInterface.OnCancelListener lc;
                lc = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        pendingType = -1;
                        pendingIndex = -1;
                    } // endfunc (onCancel)
                };
                //
                showChoiceDialog(message, l, lc);
                return;
            } // endif (shouldShowRequestPermissionRationale)
            // The answer arrives in onRequestPermissionsResult with the same request code.
            ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
            return;
        } // endif

        // Permission has already been granted.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_RINGTONE:
                setSoundFromItem(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_CODE_PERMISSION_NOTIFICATION:
                setSoundFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_CODE_PERMISSION_ALARM:
                setSoundFromItem(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        } // endswitch (requestCode)
        //
        pendingType = -1;
        pendingIndex = -1;
    } // end requestSoundPermission

    /**
     * Before Android 6.0 (API 23) write-settings access comes with installation, so only newer
     * versions need Settings.System.canWrite.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    } // end canWriteSettings

    /**
     * First step of setting a sound on newer Android: after the user agrees, the system settings
     * screen for this package opens, and onActivityResult continues with requestSoundPermission if
     * access was granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int index) {
        pendingType = requestCode;
        pendingIndex = index;
        //
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The result is checked with canWriteSettings() in onActivityResult().
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri makes the settings screen open the entry of this app
                        // rather than a list of apps.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio195593.this.startActivityForResult(intent,
                            REQUEST_CODE_PERMISSION_WRITE_SETTINGS
                        );
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                } // endswitch (which)
            } // endfunc (onClick)
        };
        DialogInterface.OnCancelListener lc;
        lc = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dlg) {
                pendingType = -1;
                pendingIndex = -1;
            } // endfunc (onCancel)
        };
        showChoiceDialog(message, l, lc);
    } // end requestWriteSettingsPermission

    /**
     * Play sends the playlist and its current index; the other buttons send service actions, or
     * move the local index when the service is busy with another playlist.
     */
    @Override
    public void onClick(View view) {
        // From playback controls.
        if (view == null)
            return;
        Intent intent;
        int id = view.getId();
        //
        switch (id) {
            //
            case R.id.play:
                // Without a bound service the play button does nothing.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    // With no playlist, track 0 is requested.
                    int trackIndex = (playlist != null)
                        ? playlist.getCurrentIndex()
                        : 0;
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                } // endif
                break;
            //
            case R.id.pause:
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                } // endif
                break;
            //
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                } // endif
                break;
            //
            case R.id.prev:
                // When the service plays this playlist, the service moves and its broadcasts
                // update the list; otherwise only the local current index moves and no playback
                // starts.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    // Move back locally and refresh the highlighted item.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // endif
                break;
            //
            case R.id.next:
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()
                    );
                    startService(intent);
                } else if (playlist != null) {
                    // Move forward locally and refresh the highlighted item.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } // endif
                break;
            //
            case R.id.indicator_shuffle:
                // Toggle shuffle mode.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                } // endif
                break;
            //
            case R.id.indicator_repeat:
                // Repeat cycles OFF, then one track, then all tracks, then OFF again; with no
                // playlist the cycle starts from OFF.
                Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
                } // endswitch (repeat)
                break;
            //
            default:
                break;
        } // endswitch (id)
    } // end onClick

    /**
     * The item id is the playlist position and the group id the action; an id of -1 is left to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1)
            return super.onContextItemSelected(item);
        int group = item.getGroupId();
        switch (group) {
            //
            case CTX_MENU_TRACK_INFO:
                // Showing the progress dialog is what starts the lookup, because onPrepareDialog
                // reads pendingTrackItem.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    } // endif
                }
                return true;
            //
            case CTX_MENU_SET_RINGTONE:
                // Setting a sound first needs write-settings access, then storage access; each
                // step asks the user only if access is missing.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestSoundPermission(REQUEST_CODE_PERMISSION_RINGTONE, id);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_RINGTONE, id);
                } // endif
                return true;
            //
            case CTX_MENU_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestSoundPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, id);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_NOTIFICATION, id);
                } // endif
                return true;
            //
            case CTX_MENU_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestSoundPermission(REQUEST_CODE_PERMISSION_ALARM, id);
                    else
                        requestWriteSettingsPermission(REQUEST_CODE_PERMISSION_ALARM, id);
                } // endif
                return true;
            //
            case CTX_MENU_SHARE:
                // Unknown items or a missing playlist produce an error toast instead of a share.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(id);
                        if (trackItem != null) {
                            String text = buildNowPlayingText(trackItem);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null)
                        startActivity(shareIntent);
                } // endif
                return true;
            //
            case CTX_MENU_DOWNLOAD_AND_PLAY:
                // Only downloadable items that are not live streams qualify; the cache service
                // downloads the file and then fires the pending play intent.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    // Proceed only with a cacheable item that isn't a live stream.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator:
                        // PendingIntent.getService returns an existing PendingIntent when the
                        // request code and intent match apart from extras, which would reuse the
                        // extras of an earlier request.
                        int playRequestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = trackItem.title;
                        // Intent that makes the audio service play the downloaded file.
                        Intent playIntent = new Intent(
                            "com.renbelix.narodnamuzika.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class
                        );
                        // The play intent carries everything the service needs to play the track
                        // when this activity is gone: index, player type, playlist id, manager
                        // prefix and title.
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (list != null)
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra(
                            "com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio195593_PlaylistManager.getPrefix()
                        );
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        // Lets the service reload the playlist before playing.
                        Intent loadIntent = Radio195593_PlaylistManager.createLoadIntent(this, "Radio195593_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        //
                        PendingIntent pendingPlay = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (pendingPlay == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        } // endif
                        // A bound cache service is called directly; otherwise the same request
                        // goes as a DOWNLOAD intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                trackItem.uri,
                                false,
                                true,
                                pendingPlay
                            );
                        } else {
                            // Not bound to the cache service: use an intent.
                            Intent cacheIntent = new Intent(
                                "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingPlay);
                            startService(cacheIntent);
                        } // endif (audioCacheService != null)
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    } // endif
                }
                return true;
            //
            case CTX_MENU_DOWNLOAD:
                // Queues a download without autoplay; the intent fallback sends AUTOPLAY false.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                            return true;
                        }
                        // Not bound to the cache service: use an intent.
                        Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    } // endif
                }
                return true;
            //
            case CTX_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null)
                        audioCacheService.cancelDownload(trackItem.uri);
                }
                return true;
            //
            case CTX_MENU_PLAY:
            // Play and resume both restart the track through playTrack, which sends the playlist
            // and index to the service.
            case CTX_MENU_RESUME:
                playTrack(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            //
            case CTX_MENU_PAUSE:
                // Pause and stop act only when the chosen row is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            //
            case CTX_MENU_STOP:
                if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            //
            case CTX_MENU_RESET_PROGRESS:
                // For the service's current track playback stops before the saved progress is
                // zeroed; other tracks only get their progress reset. The list refreshes only if
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean stateChanged = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        // The track is the current one of the service: reset the player first.
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getUri(id), 0);
                        stateChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        stateChanged = true;
                    } // endif
                    // Refresh the list if the item was affected.
                    if (stateChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } // endif
                }
                return true;
            //
            case CTX_MENU_DELETE_DOWNLOADED:
                // A bound cache service deletes the file directly; otherwise a DELETE intent is
                // sent.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(id);
                    if (trackItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                            return true;
                        }
                        // Not bound to the cache service: use an intent.
                        Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                        startService(cacheIntent);
                        return true;
                    } // endif
                }
                return true;
            //
            default:
                return super.onContextItemSelected(item);
        } // endswitch
    } // endfunc (onContextItemSelected)

    /**
     * Share stays visible as an action when shareVisible; refresh is kept only when
     * needRefreshAction, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Initialize 'share'.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                } // endif
            } // endif
        } else {
            menu.removeItem(R.id.share);
        }
        // Initialize 'refresh'.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                updateRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        //
        return super.onCreateOptionsMenu(inflater, menu, false);
    } // endfunc (onCreateOptionsMenu)

    @Override
    protected Dialog onCreateDialog(int id) {
        //
        switch (id) {
            //
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill the same
                // view each time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dlg, int which) {
                            // OK and cancel both mark the dialog closed, so it is not restored
                            // after a configuration change.
                            showingTrackInfo = false;
                        } // endfunc
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dlg) {
                            showingTrackInfo = false;
                        } // endfunc
                    })
                    .create();
            //
            case DIALOG_GETTING_TRACK_INFO:
                // Spinner shown while the track info is retrieved.
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling stops the task and removes the dialog, so the next showDialog
                        // creates a fresh one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        } // endif
                    } // endfunc (onCancel)
                });
                return progressDlg;
            //
            default:
                return super.onCreateDialog(id);
        } // endswitch (id)
    } // endfunc (onCreateDialog)

    /**
     * Order matters: the controls are inflated and the list is set up before the saved state is
     * restored, because restoring the title writes to those views and later steps fill the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195593_activity_title);
        //
        // Inflate the player controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // If inflation yields no view the stub is hidden.
            if (view == null)
                stub.setVisibility(View.GONE);
        } //endif
        //
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        //
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when only item contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        //
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);
        //
        boolean doubleStatus = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)
                savedInstanceState.getParcelable("GettingTrackInfo");
            // True when a track info lookup was under way when the state was saved.
            doubleStatus = pendingTrackItem != null;
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text without waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } // endif (state != null)
        //
        Intent startIntent = getIntent();
        // Read only on a fresh start, so a rotation does not start the track again.
        if (startIntent != null && savedInstanceState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        } // endif
        //
        autoPlayPending = false;
        // If the manager is already loading or expanding, no second request is made; its broadcast
        // will deliver the playlist.
        if (!Radio195593_PlaylistManager.isLoadingOrExpanding(this)) {
            //
            playlistExpandable = Playlist.isExpandable(
                this,
                R.array.Radio195593_track_types,
                R.array.Radio195593_track_files
            );
            //
            if (playlistExpandable) {
                needRefreshAction = true;
                // Load the saved file if it is less than a day old, or always
                // when track info is being restored.
                long maxAge = 1L * 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || doubleStatus)
                    maxAge = 0L;
                loadPlaylistFile(maxAge);
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander helper =
                    new Playlist.PlaylistExpander(this);
                // Same path, resources and modes as expandPlaylist, so both ways produce matching
                // playlists.
                helper.path =
                    "Radio195593/radio_playlist_586937_236164_195593";
                Playlist.PlaylistExpander expander = helper.withResources(this,
                    R.array.Radio195593_track_files,
                    R.array.Radio195593_track_titles,
                    R.array.Radio195593_track_descriptions,
                    R.array.Radio195593_track_types
                );
                expander.expandMode =
                    Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode =
                    getPlaylistMode();
                expander.repeatMode =
                    Playlist.RepeatMode.OFF;
                expander.ownerClassName =
                    getClass().getName();
                playlist =
                    expander.build();
                //
                refreshPlaylistView();
            } // endif (playlistExpandable)

        } else {
            // On a fresh start while the manager is busy, the flags are computed here; after a
            // restore they already came from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio195593_track_types,
                    R.array.Radio195593_track_files
                );
                needRefreshAction = playlistExpandable;
            } // endif
            // A running expansion shows the spinner, or flags it for when the menu is created.
            if (Radio195593_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            } // endif
        } // endif
        //
        // Let the volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
            .getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
        //
        applyToolbarColor(-1);
    } // endfunc (onCreate)

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // endfunc (onDelayedAdLoad)

    @Override
    protected void onDestroy() {
        // Remove any pending info task.
        if (trackInfoTask != null) {
            // Cancelled so its callback does not try to show a dialog for a destroyed activity.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    } // endfunc

    @Override
    protected void onPause() {
        super.onPause();
        // Stores scroll position and playback state each time the activity goes to the background.
        savePlaylistPosition();
        resumeAfterRetain = false;
    } // endfunc

    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        // Only set while a lookup runs; onCreate uses its presence to force the playlist file to
        // be loaded.
        if (pendingTrackItem != null) {
            state.putParcelable("GettingTrackInfo", pendingTrackItem);
        } // endif
        // Keys here must match the names read in onCreate, including the spelling "LastBad7Html".
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the info dialog is open; otherwise the last
        // stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            } // endif
        } // endif
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        state.putBoolean("NeedRefreshAction", needRefreshAction);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    } // endfunc

    /**
     * Binds both services and registers the receivers that onStop removes, then refreshes the
     * controls from whatever state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        //
        playerMode = PodcastPreferences.getPlayerType(this);

        // Binding with BIND_AUTO_CREATE creates the audio service if needed; the START action is
        // only carried by the binding intent.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            Intent intent = new Intent(
                "com.renbelix.narodnamuzika.audio.action.START",
                null,
                this,
                AudioService.class
            );
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        //
        // Register for status broadcasts from the services.
        // They are unregistered in onStop().
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                    audioReceiver,
                    intentFilter
                );
            } // endif
        } // endif

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                    ringtoneReceiver,
                    intentFilter
                );
            } // endif
        } // endif
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195593.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                    playlistReceiver,
                    intentFilter
                );
            } // endif
        } // endif
        //
        refreshPlaybackUi();

    } // endfunc (onStart)

    /**
     * Saves, cancels, unbinds, unregisters and drops view references so a later onStart starts
     * from a clean state.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Save the expandable playlist unless it is being saved already.
        if (playlistExpandable && !Radio195593_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        //
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // serviceStarting is cleared too, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        } // endif

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        //
        // Unregister the broadcast receivers.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        } // endif
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        } // endif
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        } // endif
        //
        if (timeView != null)
            timeView.removeCallbacks(progressRunnable);
        //
        // Remove references to views of the current instance.
        trackTitleView = null;
        seekBar = null;
        if (progressTimer != null) {
            progressTimer.stop();
            if (timeView != null)
                timeView.setVisibility(View.VISIBLE);
        }
        //
        stopRefreshProgress();
    } // endfunc

    @Override
    protected void onUserLeaveHint() {
    } // endfunc

    @Override
    protected void onToolbarSwatchReady(int mainBk, int toolbarText) {

        // -1 means no background color; otherwise the control bar uses the swatch color.
        if (mainBk != -1) {
            toolbarColor = mainBk;
            LinearLayout ctrls = (LinearLayout) findViewById(R.id.music_controls);
            if (ctrls != null)
                ctrls.setBackgroundColor(toolbarColor);
        } // endif

        applyToolbarColor(toolbarText);
    } // end onToolbarSwatchReady

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The parent check is made for the "material" variant.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    } // endfunc (setContentView)

    /**
     * Can be called from task callbacks; all view and dialog work is posted to the main thread
     * handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        // Fills in the track info and shows its dialog.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // With empty info only the item's title is shown and the shoutcast section is
                    // blanked, which hides it.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String nl = System.getProperty("line.separator");
                        String songTitle = info.getSongTitle();
                        // A non-empty song title is added after two line separators, e.g. item
                        // "Radio" and song "Artist - Song" give "Radio", a blank line, then
                        // "Artist - Song".
                        trackInfoTitle = (songTitle.length() > 0)
                            ? item.title + nl + nl + songTitle
                            : item.title;

                        // Shoutcast metadata.
                        trackInfoShoutcast =
                            getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline
                            ) + nl +
                                getString(
                                    R.string.metadata_current_listeners,
                                    Integer.valueOf(info.currentListeners),
                                    Integer.valueOf(info.uniqueListeners)
                                ) + nl +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + nl +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + nl +
                                getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    } // endif
                    // These sections are always emptied here, so onPrepareDialog hides artist,
                    // album and year.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new result opens at the top; only a restored dialog keeps its scroll
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                } // endfunc (run)
            }); // endclass (handler.post)
        } // endif
    } // end showTrackInfo

    // True if the url differs from the one whose track info failed last.
    private boolean isNewBadHtml(String url) {
        // A null url gives false, so it is treated like the last failure and not queried. After a
        // success lastBadHtml is "", so any non-null url gives true.
        return url != null && !url.equals(lastBadHtml);
    } // end isNewBadHtml

    /**
     * Title first, then the non-empty artist, album and year in parentheses joined by ", ", then
     * the uri if shareable. E.g. title "T", artist "A", year "Y" gives "T (A, Y)"; album "B" alone
     * gives "T (B)". Without a title only the uri is used. The result is wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        // Builds the text representing a 'now playing' item.
        String retval = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                retval = title;
                String artist = audioItem.artist,
                    album = audioItem.album,
                    year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0,
                    hasAlbum = album != null && album.length() > 0,
                    hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    retval += " (";
                    if (hasArtist) {
                        retval += artist;
                        if (hasAlbum)
                            retval += ", " + album;
                        if (hasYear)
                            retval += ", " + year;
                    } else {
                        if (hasAlbum) {
                            retval += album;
                            if (hasYear)
                                retval += ", " + year;
                        } else if (hasYear) {
                            retval += year;
                        } // endif
                    } // endif
                    retval += ")";
                } //endif
                // Append the link if it can be shared.
                if (audioItem.hasShareableUri()) {
                    if (retval.length() > 0)
                        retval += " ";
                    retval += audioItem.uri;
                } // endif
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0)
                    retval = audioItem.uri;
            } // endif
        } // endif

        return getString(R.string.listening_to, retval);
    } // endfunc (buildNowPlayingText)

    /**
     * A negative position, such as RecyclerView's NO_POSITION (-1), is ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        // Plays the clicked item.
        if (trackIndex < 0)
            return;
        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    } // endfunc (onItemClick)

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions outside the playlist get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            //
            AudioItem item = playlist.getItem(position);
            // A null item still gets a header but no track info entry.
            if (item == null) {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            } else {
                menu.setHeaderTitle(item.title);
                menu.add(CTX_MENU_TRACK_INFO,
                    position,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info
                );
            } // endif
            //
            if (ringtoneAllowed && hasTelephony())
                menu.add(CTX_MENU_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            //
            if (notificationAllowed)
                menu.add(CTX_MENU_SET_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            //
            if (alarmAllowed)
                menu.add(CTX_MENU_SET_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            //
            if (shareAllowed)
                menu.add(CTX_MENU_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        } //endif
    } // endfunc (onCreateItemContextMenu)

    /**
     * The same listener serves both buttons; it tells them apart by the which argument.
     */
    private void showChoiceDialog(String message,
        DialogInterface.OnClickListener action,
        DialogInterface.OnCancelListener cancelAction) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, action)
            .setNegativeButton(R.string.cancel, action)
            .setOnCancelListener(cancelAction)
            .create().show();
    } // end showChoiceDialog

    /**
     * One Toast instance is reused, so a new message replaces the one on screen instead of
     * queueing behind it; empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    } // end showToast

    /**
     * The mode goes to the local playlist, the service's playlist and the "PLAYLIST_MODE"
     * preference; commit writes synchronously, so getPlaylistMode sees it at once.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = (audioService != null)
            ? audioService.getPlaylist()
            : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    } // end setPlaylistMode

    /**
     * The service gets the mode through its setter, the local playlist through the field, and it
     * is stored as "REPEAT_MODE" for later loads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    } // end setRepeatMode

    // Hands a newly loaded playlist to the audio service, keeping the
    // service's current track if the service plays the same playlist.
    private void mergeServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            // Without a service playlist the new list is handed over unchanged.
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Compared with the playlist field, which both callers have already set to
                // newList; when the service already holds that very object no index search is
                // needed.
                if (!current.isIdentical((Object) playlist)) {
                    // A different playlist is left alone: the method returns before setPlaylist,
                    // so the service keeps what it plays.
                    if (!current.isSamePlaylist(newList))
                        return;
                    int playingIndex = current.getCurrentIndex();
                    // When the service's current index no longer points at its current item, the
                    // item is searched in the new list by equality and then by uri. E.g. the
                    // service plays an item at index 4 that appears at index 2 in the new list, so
                    // newList's current index becomes 2.
                    if (playingIndex == -1
                        || !AudioItem.areSame(current.getItem(playingIndex), audioService.getCurrentItem())) {
                        // Find the item the service is playing in the new playlist.
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playingIndex = newList.indexOf(item);
                            if (playingIndex == -1)
                                playingIndex = newList.indexOfUri(item.uri);
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new list's own current index unchanged.
                    if (newList.isValidIndex(playingIndex))
                        newList.setCurrentIndex(playingIndex);
                } // endif
                // Copying the state lets the list show the row as playing or paused right away.
                newList.playbackState = audioService.getState();
            } // endif (current != null)
            audioService.setPlaylist(newList);
            audioService.playerType = PLAYER_TYPE_RADIO;
        } // endif
    } // end mergeServicePlaylist

    /**
     * False when the cache service is not bound or the name is empty; otherwise the cache service
     * supplies the full path that is checked on disk.
     */
    private boolean cacheFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    } // end cacheFileExists

    private void savePlaylist() {
        Intent intent = new Intent(
            "com.renbelix.narodnamuzika.Radio195593.PlaylistManager.action.SAVE",
            null,
            this,
            Radio195593_PlaylistManager.class
        );
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195593_playlist.json");
        // The playlist is handed over through the manager's static setter before the intent is
        // sent, because the SAVE intent carries only the file name.
        Radio195593_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // endfunc (savePlaylist)

    private void savePlaylistPosition() {
        if (layoutManager != null) {
            // -1 (no row fully visible, e.g. an empty list) is stored as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            // getPreferences uses a file private to this activity, separate from getPrefs' shared
            // file.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        // Playback state name and current index are stored with the scroll
                        // position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    } // endfunc (savePlaylistPosition)

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row
     * and starts any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        //
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter dataAdapter =
                new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio195593);
            recyclerView.setAdapter(dataAdapter);
        } else {
            PlaylistAdapter dataAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (dataAdapter != null) {
                dataAdapter.setPlaylist(playlist);
            } // endif
        } // endif
        // Scroll the list to the saved index.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the row saved by savePlaylistPosition; 0 if nothing was saved.
            int oldIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(oldIndex);
        } // endif
        //
        // Start a pending autoplay unless the service is already playing this playlist.
        if (playlist != null && audioService != null) {
            // Autoplay starts only if the service is stopped, or paused on another playlist;
            // playback of this playlist is not restarted. autoPlayTrack is cleared either way so
            // it runs at most once.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                } // endif
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return early, leaving autoPlayPending unchanged.
                if (!autoPlayPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                } // endif
            } // endif (autoPlayTrack/autoPlayPending)
            autoPlayPending = false;
        } // endif (playlist != null)
    } // endfunc (refreshPlaylistView)

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    } // endfunc (onRestoreInstanceState)

    @Override
    protected void onResume() {
        super.onResume();
    } // endfunc

    /**
     * Holds the PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Order of sources: saved preference, then the playlist's mode, then the service's mode, then
     * SEQUENTIAL. A stored name that is no enum constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {

        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode retval = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (retval == null) {
            if (playlist != null) {
                retval = playlist.shuffleMode;
            } else if (audioService != null) {
                retval = audioService.getShuffleMode();
            } else {
                retval = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return retval;
    } // end getPlaylistMode

    /**
     * With a menu item the spinner (its action view) expands now; without one the flag tells
     * onCreateOptionsMenu to start it.
     */
    private void updateRefreshProgress() {
        // Starts the spinner now, or when the menu item is created.
        boolean start = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            start = false;
        }
        startProgressWhenReady = start;
    } // endfunc (updateRefreshProgress)

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        } // endif
        startProgressWhenReady = false;
    } // endfunc (stopRefreshProgress)

    /**
     * Returns early unless the service plays this playlist, so another playlist's state never
     * appears here.
     */
    private void refreshPlaybackUi() {
        // Updates the playback controls if this playlist is the service's.
        if (audioService == null || !isPlayingThisPlaylist())
            return;
        //
        if (audioService.hasCurrentTrack()) {
            if (trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());
            int position = audioService.getPosition();
            // A position of -1 means none is known and shows "0:00".
            setTimeText((position != -1)
                ? TimeFormatter.format(position)
                : "0:00");
            if (audioService.isPlaying() && timeView != null) {
                // Removing before posting keeps exactly one update loop running even if this is
                // called several times.
                timeView.removeCallbacks(progressRunnable);
                timeView.postDelayed(
                    progressRunnable,
                    1000L
                );
            } // endif
        } else {
            setTimeText("0:00");
        } // endif
        //
        updatePlayControls(audioService.isPlaying());
    } // endfunc (refreshPlaybackUi)

    // Shows the pause button while this playlist is playing, else the play button.
    private void updatePlayControls(boolean isPlaying) {
        // Another playlist's playback shows the play button here. The stop button is never hidden.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        //
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            } // endif
        } // endif

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            } // endif
        } // endif
    } // endfunc (updatePlayControls)

    /**
     * The manager builds the full playlist from the resource arrays, saves it
     * (SAVE_AFTER_EXPANDING) and answers with PLAYLIST_EXPANDED or ERROR; both stop the spinner
     * started at the end.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
            "com.renbelix.narodnamuzika.Radio195593.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(),
            Radio195593_PlaylistManager.class
        );

        // The seed playlist has the same path and modes as the one built in onCreate, without the
        // resource arrays, which travel as ids in the intent.
        Playlist.PlaylistExpander helper =
            new Playlist.PlaylistExpander(this);
        helper.path =
            "Radio195593/radio_playlist_586937_236164_195593";
        helper.expandMode =
            Playlist.ExpandMode.AUTOMATIC;
        helper.shuffleMode =
            getPlaylistMode();
        helper.repeatMode =
            Playlist.RepeatMode.OFF;
        helper.ownerClassName =
            getClass().getName();
        Radio195593_PlaylistManager.setCurrentPlaylist(helper.build());
        //
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195593_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195593_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195593_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195593_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195593_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        //
        updateRefreshProgress();
    }  // end expandPlaylist

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream,
     * ringtone only with telephony; each failure shows a toast and stops. The work itself is done
     * by SetRingtoneService.
     */
    private void setSoundFromItem(int trackIndex, int type) {

        // External storage is required.
        String state = Environment.getExternalStorageState();
        // The toast names the sound type through getSoundTypeName.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(
                    R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)
                ),
                Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG
            ).show();
            return;
        }
        AudioItem item = (playlist.isValidIndex(trackIndex))
            ? playlist.getItem(trackIndex)
            : null;
        if (item == null) {
            Toast.makeText(this,
                R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG
            ).show();
            return;
        }
        // Cannot set live streams as sounds.
        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi,
                Toast.LENGTH_LONG
            ).show();
            return;
        }
        // Let the background service set the sound.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    } // endfunc (setSoundFromItem)

    /**
     * Any type other than the three RingtoneManager constants throws IllegalArgumentException; the
     * callers here pass only those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        } // endswitch
        return getString(resId);
    } // endfunc (getSoundTypeName)

    /**
     * -1 takes the text color from the toolbar theme, leaving controlColor unchanged if the
     * attribute does not resolve; any other value is used as is.
     */
    private void applyToolbarColor(int textColor) {
        // -1 means: take the text color from the toolbar theme.
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(
                this,
                R.attr.toolbar_theme
            );
            if (themeResId != 0) {
                controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            } // endif
        } else {
            controlColor = textColor;
        } // endif
        //
        controlTint = controlColor;
        // The tint is the theme's accent color, falling back to controlColor.
        int toolbarThemeResId = ThemeUtils.resolveAttr(
            this,
            R.attr.toolbar_theme
        );
        if (toolbarThemeResId != 0) {
            controlTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), controlColor);
        } // endif
        //
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN keeps the icon's shape and alpha and replaces its colors with controlColor.
            imageView.setColorFilter(
                controlColor,
                PorterDuff.Mode.SRC_IN
            );
        } // endif
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(
                controlColor,
                PorterDuff.Mode.SRC_IN
            );
        } // endif
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(controlColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(controlColor);
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(
                controlColor,
                PorterDuff.Mode.SRC_IN
            );
        } // endif
    } // endfunc (applyToolbarColor)

    // ===========================================================================
    // Fields
    // ===========================================================================

    // Blinks the time field while playback is paused.
    private BlinkTimer progressTimer = new BlinkTimer(new Runnable() {
        // Each run flips the time view between visible and invisible, so repeated runs make it
        // blink; callers that stop the timer set it visible again.
        @Override
        public void run() {
            if (timeView != null) {
                int vis = (timeVisible) ? View.VISIBLE : View.INVISIBLE;
                timeView.setVisibility(vis);
                timeVisible = !timeVisible;
            } // endif
        } // endfunc (run)
    });

    // Updates the seek bar and time once a second while playing.
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms while the service is playing and stops on its own once
            // playback ends; a position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    } // endif
                    if (audioService.isPlaying())
                        seekBar.postDelayed(
                            progressRunnable,
                            1000L
                        );
                } else {
                    // No seek bar currently exists - update just the time field.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    } // endif
                    if (audioService.isPlaying())
                        timeView.postDelayed(
                            progressRunnable,
                            1000L
                        );
                } // endif
            } // endif
        } // end run
    }; // end progress runnable

    // ===========================================================================
    // Cache status sync
    // ===========================================================================

    // Brings the cache service's item states in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the activity's playlist and services from it.
         */
        Radio195593 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                // Queued downloads are sent again only when the network state allows downloading.
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // With another playlist playing, the empty item stands in for the current one,
                    // so no row counts as current.
                    AudioItem currentItem = playingThis
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded entry whose file is gone loses its mark; an entry
                                // in DOWNLOADED state without the mark gets the mark if the file
                                // exists, else its state becomes NONE.
                                if (cached.downloaded) {
                                    // An entry marked downloaded whose file is missing loses its
                                    // downloaded mark.
                                    if (!activity.cacheFileExists(cached.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cacheFileExists(cached.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cached.state;
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left as it is in any other state.
                            if (playingThis && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded marks are matched to the files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cached = activity.audioCacheService.getCacheItem(uri);
                                if (cached.downloaded) {
                                    if (activity.cacheFileExists(cached.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cached.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cacheFileExists(cached.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes an Object to onPostExecute.
            return new Boolean(changed);
        } // endfunc (doInBackground)

        @Override
        protected final void onCancelled() {
        } // endfunc (onCancelled)

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } // endfunc (onPostExecute)

    } // endclass (CacheSyncTask)

} // endclass (Radio195593)
