/*
 * Shows one radio station's playlist in a RecyclerView and drives its playback through a bound
 * AudioService, with a bound AudioCacheService tracking downloaded files. onStart binds both
 * services and registers local broadcast receivers for player state, ringtone results and playlist
 * manager events; onStop saves, unbinds and unregisters them, so the broadcast-driven UI code runs
 * only between those two calls. The playlist is either built directly from resource arrays or,
 * when it is expandable, loaded or expanded by Radio195610_PlaylistManager, whose broadcasts
 * replace the activity's playlist and hand it to the service. Shuffle and repeat choices live in a
 * shared preferences file, the list position in per-activity preferences, and track-info dialog
 * content in the saved instance bundle. Context menu actions for ringtones pass through the
 * write-settings and storage permission steps before SetRingtoneService is started.
 */
package com.renbelix.narodnamuzika;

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
 * Acts as its own click listener for the player buttons and as the PlaylistAdapter's item-click
 * and context-menu listener, so taps on rows arrive in onItemClick and long presses build their
 * menu in onCreateItemContextMenu.
 */
public class Radio195610 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Built with the looper of the thread that constructs the activity, which is the main thread,
     * so track-info callbacks that may arrive from background tasks post their dialog work here to
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    private static boolean enabled = true;

    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // returns a string array containing class names
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.renbelix.narodnamuzika.R.string.Radio195610_activity_title);
    }

    /**
     * The same literal feeds getEventName, which lowercases it into "radio_event".
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and applied to the
     * music controls container; it stays 0 until a swatch other than -1 arrives.
     */
    private int toolbarColorAlt;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved
     * under "StatusText", restored in onCreate, and compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;

    // Audio service
    private AudioService audioService;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers one only when
     * its field is null, and onStop unregisters and nulls it, so the pair never registers the same
     * receiver twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop so a sync still running cannot refresh the adapter after the
     * activity has stopped.
     */
    private PlaylistSyncTask syncTask;
    private AudioCacheService audioCacheService;

    /**
     * Set as soon as a bind to AudioService is issued, before onServiceConnected runs, so onStart
     * and playTrack do not issue a second bind while the first is still pending; onStop resets it
     * after unbinding.
     */
    private boolean bindRequested = false;

    String trackInfoShoutcast;
    /**
     * Codes 1 to 3 serve both as the runtime permission request code and as the key that selects
     * the RingtoneManager type once permission is granted.
     */
    static final int REQUEST_RINGTONE = 1;
    static final int REQUEST_NOTIFICATION_SOUND = 2;
    static final int REQUEST_ALARM_SOUND = 3;
    /**
     * Activity result code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult cannot confuse it with a permission request.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * -1 means nothing is pending; otherwise this holds the request code and the next field the
     * playlist position, both waiting for the user to answer a permission prompt or return from
     * the settings screen.
     */
    private int pendingPermissionRequestCode = -1;
    private int pendingPermissionSubCode = -1;

    // player mode
    private PlayerType playlistMode = PlayerType.STREAM;

    /**
     * Records the request code and position first, then, if storage permission is already granted,
     * maps the code to a ringtone type and calls setRingtone at once before clearing the pending
     * pair. Otherwise it leaves the pair set and either shows a rationale dialog or asks the
     * system directly, and onRequestPermissionsResult finishes the job. Example:
     * REQUEST_NOTIFICATION_SOUND with position 4 and permission granted calls setRingtone(4,
     * TYPE_NOTIFICATION).
     */
    private void requestRingtonePermission(int requestCode, final int position) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionSubCode = position;
        // the return value tells us if permissions are granted
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (pendingPermissionRequestCode) {
                case REQUEST_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared only after the synchronous path has run, so a later permission callback has
            // nothing left to replay.
            pendingPermissionRequestCode = -1;
            pendingPermissionSubCode = -1;
        } else {
            // presently we don't have permission: decide whether to show an explanation or ask for permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The positive button re-issues the request with the stored code; the negative
                // button, any other button and a cancel all clear the pending pair so a stray
                // result cannot set a ringtone.
                showConfirmDialog(getString(com.renbelix.narodnamuzika.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored field rather than the requestCode parameter, so
                                // the request uses whatever code is pending when the user taps,
                                // which is the one set at the top unless another request replaced
                                // it first.
                                ActivityCompat.requestPermissions(Radio195610.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequestCode = -1;
                                pendingPermissionSubCode = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequestCode = -1;
                        pendingPermissionSubCode = -1;
                    }
                });
            } else {
                // no explanation needed; request permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
    }

    /**
     * Writes the shuffle mode into the activity's playlist and into the service's playlist, which
     * can be a different object, then stores the enum name under "PLAYLIST_MODE" so
     * getPlaylistMode and later playlist builds pick it up. A null or empty message changes the
     * mode silently, as the options menu does; the shuffle button passes a message and shows it as
     * a toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk synchronously on this thread and returns once the value is
                // stored.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter while the activity's playlist field is set
     * directly; the enum name stored under "REPEAT_MODE" is read back when a PLAYLIST_LOADED
     * broadcast arrives, whereas the expanded path resets repeat to OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Display rotation captured in onCreate; -1 until then or when no display is returned.
     */
    private int startRotation = -1;

    /**
     * Both buttons share one click listener, so the listener must switch on the button id;
     * dismissing with back or a touch outside reaches the cancel listener instead of the click
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder
                .setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        dialog.show();
    }

    /**
     * The pause button appears only when the caller says audio is playing and this activity's
     * playlist is the one the service holds; otherwise play is shown. Example: the service playing
     * a playlist from another screen leaves the play button visible here. Buttons are looked up
     * lazily because they may not exist when the fields are first read.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlaybackActive()) {
            // hide play and show pause
            if (playButton == null) {
                playButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // hide pause and show play
            if (playButton == null) {
                playButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Stores the pending code and position, then asks the user to open the system write-settings
     * screen; the pair is kept while that screen is open so onActivityResult can continue with
     * requestRingtonePermission once writing is allowed, and is cleared on negative, other buttons
     * or cancel.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingPermissionRequestCode = requestCode;
        pendingPermissionSubCode = position;
        showConfirmDialog(getString(com.renbelix.narodnamuzika.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings screen on this app's own entry rather
                        // than the full list.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequestCode = -1;
                        pendingPermissionSubCode = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionRequestCode = -1;
                pendingPermissionSubCode = -1;
            }
        });

    }

    /**
     * A single Toast reused by showToast so a quick series of messages replaces the visible text
     * instead of queueing one toast per call.
     */
    private Toast toast = null;

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created once with empty text; the text is set on each call before show.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // stream info dialog fields
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of the track-info dialog; onPrepareDialog hides each
     * row whose string is null or empty, and onSaveInstanceState stores them so the dialog can be
     * rebuilt after a restart.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value in saved state marks a fetch that was in
     * progress, and the wait dialog's onPrepareDialog starts a task for it.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task; cancelled when the wait dialog is cancelled or the activity is
     * destroyed, and cleared when results arrive.
     */
    TrackInfoTask pendingTrackInfoTask;
    /**
     * Compared with an item's URI by isNewHtml; when they match, a live stream skips the network
     * fetch and the dialog shows the title alone. volatile makes a write from one thread visible
     * to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * -1 until onCreate chooses the default from StationNames; the share actions use it to name
     * the station when no track text exists.
     */
    int stationIndex = -1;
    /**
     * True when the track resources need expanding through the playlist manager; it selects the
     * load path in onCreate, the save in onStop and the reload in onRestart, and is kept across
     * restarts.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or adapter setup starts track 0 if nothing of this
     * playlist is paused, and then clears the flag.
     */
    private boolean autoPlayPending;

    /**
     * Partly transparent white defaults used until applyToolbarColors resolves colors from the
     * toolbar theme.
     */
    private int toolbarColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * Set when the framework asks for a retained non-configuration instance and cleared in the
     * next onPause.
     */
    private boolean retainingInstance;

    /**
     * Both bound flags are set in the connection callbacks and cleared on disconnect or when
     * onStop unbinds.
     */
    private boolean audioServiceBound = false;
    private boolean audioCacheBound;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheConnectionHolder;

    /**
     * Gates for the context menu: the ringtone, notification and alarm entries start disabled and
     * share starts enabled, and onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Null until onCreateOptionsMenu keeps the refresh action; refreshInProgress remembers a
     * progress request made before the item exists, and needRefreshAction decides whether the item
     * stays in the menu.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * The playlist this screen shows; it can be replaced by the service's own instance when both
     * describe the same list, so changes made through either are seen by both.
     */
    private Playlist playlist;
    private boolean shareMenuVisible = true;

    /**
     * On connection, takes the service from the binder, refreshes the controls and restarts the
     * blinking time if this playlist is paused. It then reconciles playlists: a non-empty service
     * playlist that matches this one is adopted; a service with no or an empty playlist receives
     * this one; a different non-empty playlist is left alone. A pending autoplay runs last, with
     * an explicit track index taking precedence over track 0.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            audioServiceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlaybackActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if (playlist != null) {
                if (audioService != null) {
                    Playlist currentPlaylist = audioService.getPlaylist();
                    if (currentPlaylist != null && currentPlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(currentPlaylist)) {
                            // current service is using the same list so use it from now on
                            playlist = currentPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(currentPlaylist);
                            }
                        }
                    } else {
                        // The service had nothing to play, so it takes this screen's playlist
                        // without starting playback.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // The index from the "AutoPlayTrack" intent extra is used once and reset to
                    // -1, so a reconnect after onStop/onStart does not play it again.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioServiceBound = false;
        }
    };

    /**
     * On connection the cache points at the shared "audio_cache.dat" file first and then merges
     * this screen's own cache file into it and deletes that file, so later cache lookups for this
     * playlist go through the shared file.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            audioCacheBound = true;
            String dataFilename = "audio_cache.dat";
            audioCacheService.setCurrentFile(dataFilename);
            audioCacheService.mergeAndDeleteCache("Radio195610_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            audioCacheBound = false;
            // The holder is dropped along with the bound flag when the cache service goes away.
            cacheConnectionHolder = null;
        }
    };

    /**
     * -1 means no track was requested; onCreate fills it from the launching intent only on first
     * creation.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Background reconciliation of cache entries against files on disk and against what the
     * service is playing; the caller must set the radio field before execute, because
     * doInBackground dereferences it. It returns a Boolean that is true when any entry changed,
     * and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class PlaylistSyncTask extends AsyncTask {

        Radio195610 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no playlist or no bound cache service there is nothing to compare, so the task
            // reports no change.
            if (radio.playlist == null || radio.audioCacheService == null) {
                return new Boolean(changed);
            }
            // Read once per run, so a change in network state mid-scan does not affect items
            // already visited.
            boolean downloadAllowed = NetworkState.isDownloadAllowed();
            if (radio.audioService != null) {
                // When the service is playing a different playlist, every row is compared against
                // AudioItem.empty(), so no row is treated as the current track.
                boolean playlistPlaying = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                AudioItem currentTrack = playlistPlaying ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int n = radio.playlist.size();
                // isCancelled is checked before each item, so the cancel(true) issued in onStop
                // stops the scan between items.
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String text = audioItem.uri;
                    boolean currentTrackFlag = audioItem.isSameAs(currentTrack);
                    if (radio.audioCacheService.hasItem(text)) {
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(text);
                        // A downloaded flag is cleared unless the cached file named by the item
                        // still exists on disk.
                        if (cacheItem.downloaded) {
                            // A downloaded flag survives only when the entry names a file that
                            // exists. A DOWNLOADED state without the flag is resolved the other
                            // way: an existing file sets the flag, a missing one resets the state
                            // to NONE. Example: an entry with state DOWNLOADED and a deleted file
                            // becomes NONE and marks the run as changed.
                            boolean streamAvailable = radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!streamAvailable) {
                                radio.audioCacheService.setDownloaded(text, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean offlineAvailable = radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (offlineAvailable) {
                                radio.audioCacheService.setDownloaded(text, true);
                            } else {
                                radio.audioCacheService.setStatus(text, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                        CacheItem.CacheState cacheState = cacheItem.state;
                        // Entries still marked PLAYING or STREAMING that are not this playlist's
                        // current track are reset to STOPPED, so only one row shows an active
                        // state.
                        if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                            // queued items only begin downloading if they are downloadable and not live streams
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                radio.audioCacheService.enqueueDownload(audioItem.uri);
                            }
                        } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                            if (!playlistPlaying || !currentTrackFlag) {
                                radio.audioCacheService.setStatus(text, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                    }
                    // The current track's entry follows the service: playing from a stream gives
                    // STREAMING, playing a local file gives PLAYING, paused gives PAUSED, and a
                    // stopped service leaves the entry unchanged. This runs whether or not the
                    // item already had a cache entry.
                    if (playlistPlaying && currentTrackFlag) {
                        if (radio.audioService.isPlaying()) {
                            // mark playing audioItem depending on whether is streaming or playing local sound
                            if (radio.audioService.isStreaming()) {
                                radio.audioCacheService.setStatus(text, CacheItem.CacheState.STREAMING);
                            } else {
                                radio.audioCacheService.setStatus(text, CacheItem.CacheState.PLAYING);
                            }
                            changed = true;
                        } else if (radio.audioService.isPaused()) {
                            radio.audioCacheService.setStatus(text, CacheItem.CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // Without a bound audio service only the file checks run; no playback state is
                // touched.
                int n = radio.playlist.size();
                for (int i = 0; i < n && !isCancelled(); i++) {
                    AudioItem audioItem = radio.playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String text = audioItem.uri;
                    if (radio.audioCacheService.hasItem(text)) {
                        CacheItem cacheItem = radio.audioCacheService.getCacheItem(text);
                        if (cacheItem.downloaded) {
                            boolean streamAvailable = radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (!streamAvailable) {
                                radio.audioCacheService.setDownloaded(text, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean offlineAvailable = radio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(radio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                            if (offlineAvailable) {
                                radio.audioCacheService.setDownloaded(text, true);
                            } else {
                                radio.audioCacheService.setStatus(text, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast holds because doInBackground returns a Boolean on every path.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives the outcome broadcasts of SetRingtoneService through LocalBroadcastManager; it is
     * registered in onStart for RINGTONE_SET and ERROR and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the results of the playlist manager service: a loaded playlist, a request to expand
     * instead, an expanded playlist, or an error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the playlist this screen showed until now: true when the service has no playlist
                // or plays that same one.
                boolean playNow = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                SharedPreferences preferences = getPlayerPreferences();
                String savedRepeatMode = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                // A missing preference gives OFF; a stored name that is not a RepeatMode constant
                // makes valueOf throw IllegalArgumentException.
                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                // The manager exposes its result through a static holder; a null result leaves
                // this screen unchanged.
                Playlist playlist = Radio195610_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio195610.this.playlist = playlist;
                    Radio195610.this.playlist.repeatMode = repeatMode;
                    Radio195610.this.playlist.shuffleMode = playlistMode;
                    // The service is updated before the adapter so the list redraws against the
                    // service's current index, and the playlist is then saved back through the
                    // manager with the restored modes.
                    updateServicePlaylist(Radio195610.this.playlist);
                    setupAdapter();
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(Radio195610.this.playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlaybackActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is expanded from resources; that
                // shows refresh progress and is answered later by PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The expanded path resets repeat to OFF and does not save here, because
                // expandPlaylist asked the manager to save after expanding; progress is hidden
                // even when the result is null.
                boolean playNow = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode playlistMode = getPlaylistMode();
                Playlist playlist = Radio195610_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio195610.this.playlist = playlist;
                    Radio195610.this.playlist.repeatMode = repeatMode;
                    Radio195610.this.playlist.shuffleMode = playlistMode;
                    updateServicePlaylist(Radio195610.this.playlist);
                    setupAdapter();
                    if (playNow) {
                        audioService.setPlaylist(Radio195610.this.playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            } else if ("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must be a PlaylistStatus name; only ERROR_EXPANDING hides progress,
                // because only expansion shows it, while saving and loading errors leave the UI as
                // it is.
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless this screen's playlist is the one the service plays, so
     * playback started elsewhere does not move these controls. TRACK_CHANGED is in the filter but
     * matches none of the branches below.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaybackActive()) return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or
                // unknown text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows play, stops blinking and
                    // forces the time visible, and clears the title unless it already shows the
                    // no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(com.renbelix.narodnamuzika.R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and resets position to zero for the new track.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing goes through refreshPlaybackUi, which restarts the one-second
                    // position polling.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (timeCurrentView != null) {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // Paused starts the blink timer so the time view flashes while playback is
                    // held.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                // refresh the list when play state changes
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(com.renbelix.narodnamuzika.R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Builds the controls and list, restores dialog and refresh state, then picks one playlist
     * path: wait for a manager that is already busy, load or expand through the manager, or build
     * the playlist directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(com.renbelix.narodnamuzika.R.string.Radio195610_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(com.renbelix.narodnamuzika.R.id.music_controls);
        if (viewStub != null) {
            // The stub is inflated before the buttons are looked up below, so findViewById can see
            // the views it brings in; NO_ID lets the inflated root keep the id from its own
            // layout.
            viewStub.setLayoutResource(com.renbelix.narodnamuzika.R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(com.renbelix.narodnamuzika.R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // which skips a layout pass on each update.
        recyclerView = (RecyclerView) findViewById(com.renbelix.narodnamuzika.R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Always -1 on a new instance, so the station comes from StationNames' default.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // true when the track info dialog was showing or being loaded before the restart
        boolean trackInfoPending;
        // Restores the track-info dialog state; a saved pending item also counts as pending, so
        // the wait dialog's fetch can restart.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // These keys must match the ones written in onSaveInstanceState exactly, including
            // "LastBad7Html", or values come back null.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // Restored so onCreateOptionsMenu can show refresh progress again once the menu
            // exists.
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Read only on first creation, so a rotation does not replay the requested track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // While the manager is busy no second request is sent; a fresh start only works out
        // whether the list is expandable so the refresh action appears, and progress shows only
        // during expansion, whose result arrives as a broadcast.
        if (Radio195610_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // Chained assignment: both flags receive the same isExpandable result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195610_track_types, R.array.Radio195610_track_files);
            }
            if (Radio195610_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195610_track_types, R.array.Radio195610_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; when the track-info dialog was showing or loading, 0 is
                // passed as the maximum age instead.
                long maxAge = ((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
                loadPlaylist(maxAge);
            } else {
                // create Playlist and populate adapter
                Playlist.PlaylistExpander b;
                // Non-expandable lists are built directly from the resource arrays with the saved
                // shuffle mode and repeat OFF, and the adapter is attached at once.
                Playlist.PlaylistExpander expander;
                b = new Playlist.PlaylistExpander(this);
                b.path = "Radio195610/radio_playlist_586937_236164_195610";
                expander = b.withResources(this, R.array.Radio195610_track_files, R.array.Radio195610_track_titles, R.array.Radio195610_track_descriptions, R.array.Radio195610_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }

        // Media volume plus/minus keys will control music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.renbelix.narodnamuzika.R.id.contentAdLayout));
        // Rotation at creation time is kept in startRotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            startRotation = display.getRotation();
        }
        // -1 tells applyToolbarColors to read the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Dialogs managed through showDialog. The track-info dialog keeps its inflated view in
     * trackInfoView for onPrepareDialog, and both OK and cancel clear showingTrackInfo so a
     * restart does not reopen it. Cancelling the wait dialog cancels the running task and removes
     * the dialog, so the next request builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(com.renbelix.narodnamuzika.R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_WAIT_TRACK_INFO:
                ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setMessage(getString(com.renbelix.narodnamuzika.R.string.getting_track_info));
                waitDialog.setIndeterminate(true);
                waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTrackInfoTask != null) {
                            pendingTrackInfoTask.cancel(true);
                            pendingTrackInfoTask = null;
                            pendingTrackItem = null;
                            // Removal happens only when a task existed.
                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                        }
                    }
                });
                return waitDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * May be called from a background task, so the pending references are cleared at once and all
     * view and field work is posted to the main-thread handler. The title joins the item title and
     * the stream's song title with a blank line between; for example "Station" and "Song" give
     * "Station", an empty line, then "Song". Artist, album and year are blanked so those rows
     * hide.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTrackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_TRACK_INFO);
                    String statusText = "";
                    String lineSeparator = System.getProperty("line.separator");

                    // Only a real StreamInfo adds the listener and bitrate lines. The empty
                    // instance shows the item title alone.
                    if (info != null && info != StreamInfo.empty()) {
                        // combine status and listeners text
                        if (info.getSongTitle().length() > 0) {
                            // set title text
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A nonzero status selects the online text, zero the offline text,
                        // followed by the listener counts, peak, maximum and bitrate on separate
                        // lines.
                        statusText = getString(info.status != 0 ? com.renbelix.narodnamuzika.R.string.metadata_status_online : com.renbelix.narodnamuzika.R.string.metadata_status_offline) + lineSeparator
                                + getString(com.renbelix.narodnamuzika.R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(com.renbelix.narodnamuzika.R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(com.renbelix.narodnamuzika.R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(com.renbelix.narodnamuzika.R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";

                    trackInfoAlbum = "";

                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;

                    // display results
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Runs before each managed dialog is shown. For track info it fills the rows from the
     * trackInfo fields; for the wait dialog it starts the fetch that will later replace it with
     * the track-info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog is not meant to show or its view was never
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) return;
                TextView titleText = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(com.renbelix.narodnamuzika.R.string.track_has_no_title));
                }
                // Each field has a heading, a divider and a text view that are shown or hidden
                // together; a null or empty value hides all three. The same pattern repeats for
                // album, year, stream status and description.
                View artist_heading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_heading);
                View artist_line = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_line);
                TextView artist_text = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.VISIBLE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.VISIBLE);
                    }
                    if (artist_text != null) {
                        artist_text.setText(trackInfoArtist);
                        artist_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artist_heading != null) {
                        artist_heading.setVisibility(View.GONE);
                    }
                    if (artist_line != null) {
                        artist_line.setVisibility(View.GONE);
                    }
                    if (artist_text != null) {
                        artist_text.setVisibility(View.GONE);
                    }
                }
                View album_heading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_heading);
                View album_line = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_line);
                TextView album_text = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.VISIBLE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.VISIBLE);
                    }
                    if (album_text != null) {
                        album_text.setText(trackInfoAlbum);
                        album_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (album_heading != null) {
                        album_heading.setVisibility(View.GONE);
                    }
                    if (album_line != null) {
                        album_line.setVisibility(View.GONE);
                    }
                    if (album_text != null) {
                        album_text.setVisibility(View.GONE);
                    }
                }
                View year_heading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_heading);
                View year_line = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_line);
                TextView year_text = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.VISIBLE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.VISIBLE);
                    }
                    if (year_text != null) {
                        year_text.setText(trackInfoYear);
                        year_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (year_heading != null) {
                        year_heading.setVisibility(View.GONE);
                    }
                    if (year_line != null) {
                        year_line.setVisibility(View.GONE);
                    }
                    if (year_text != null) {
                        year_text.setVisibility(View.GONE);
                    }
                }
                View shoutcast_heading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_heading);
                View shoutcast_line = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_line);
                TextView shoutcast_text = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setText(trackInfoShoutcast);
                        shoutcast_text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcast_heading != null) {
                        shoutcast_heading.setVisibility(View.GONE);
                    }
                    if (shoutcast_line != null) {
                        shoutcast_line.setVisibility(View.GONE);
                    }
                    if (shoutcast_text != null) {
                        shoutcast_text.setVisibility(View.GONE);
                    }
                }
                View description_heading = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_heading);
                View description_line = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_line);
                TextView description_text = (TextView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.VISIBLE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.VISIBLE);
                    }
                    if (description_text != null) {
                        description_text.setText(trackInfoDescription);
                        description_text.setVisibility(View.VISIBLE);

                        // Posted so the scroll runs after the description has been laid out;
                        // scrolling earlier would clamp against an empty content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // restore the saved scroll position
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (description_heading != null) {
                        description_heading.setVisibility(View.GONE);
                    }
                    if (description_line != null) {
                        description_line.setVisibility(View.GONE);
                    }
                    if (description_text != null) {
                        description_text.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_WAIT_TRACK_INFO:
                // Live streams query stream info by URI; other items read tags from an asset file
                // or a remote file.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    boolean isLiveStream = item.type.isLiveStream();
                    if (isLiveStream) {
                        // A URI equal to lastBadHtml skips the fetch and shows the title alone.
                        if (!isNewHtml(item.uri)) {
                            showTrackInfo(item, StreamInfo.empty());
                            break;
                        }
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(item, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        pendingTrackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // Tags are packed in the order title, album, artist, year; a null
                                // result only removes the wait dialog and shows nothing.
                                final String[] tags = info == null ? null : new String[] { info.title, info.album, info.artist, info.year };
                                pendingTrackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                                            if (tags == null || tags.length < 4) {
                                                return;
                                            }
                                            // An empty or null tag title falls back to the item
                                            // title.
                                            trackInfoTitle = tags[0] != null && tags[0].length() > 0 ? tags[0] : item.title;
                                            trackInfoAlbum = tags[1];
                                            trackInfoArtist = tags[2];
                                            trackInfoYear = tags[3];
                                            // Cleared so the stream-status row stays hidden for
                                            // files.
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = item.description;
                                            trackInfoScrollY = 0;

                                            // display results
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTrackInfoTask = task;
                            try {
                                String assetPath = item.uri;
                                // Asset paths are relative to the playlist folder; for example
                                // folder "music" and URI "a.mp3" open "music/a.mp3", while a null
                                // or empty folder uses the URI alone.
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + '/' + assetPath;
                                }
                                // openFd throws IOException when the asset is missing or cannot be
                                // opened as a file descriptor, such as a compressed asset.
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // On failure the pending state is cleared and the wait dialog is
                                // removed through the handler, so the user is not left waiting.
                                pendingTrackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_WAIT_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            pendingTrackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item the wait dialog is removed by a posted runnable, which
                    // runs after this prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_WAIT_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Polls the service position once per second while it plays, rescheduling itself on whichever
     * view it updated, and stops rescheduling once isPlaying is false. A position of -1 shows
     * "0:00"; the seek bar is also set to -1, which SeekBar clamps to its minimum of 0.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int timeCurrent = audioService.getPosition();
                    if (timeCurrent != -1) {
                        seekBar.setProgress(timeCurrent);
                        String text = TimeFormatter.format(timeCurrent);
                        setCurrentTimeText(text);
                    }
                    else {
                        seekBar.setProgress(timeCurrent);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int timeCurrent = audioService.getPosition();
                    if (timeCurrent != -1) {
                        String text = TimeFormatter.format(timeCurrent);
                        setCurrentTimeText(text);
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Track Playing Indicator
     */

    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (timeCurrentView != null) {
                    if (blinkVisible) {
                        timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        });

    /**
     * Flipped on each blink tick, so alternate ticks show and hide the time view; after stopping
     * the timer, callers force the view VISIBLE because the last tick may have left it hidden.
     */
    private boolean blinkVisible = false;


    /**
     * Before API 23 there is no runtime write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Devices reporting PHONE_TYPE_NONE get false, which hides the ringtone menu entry and makes
     * setRingtone refuse TYPE_RINGTONE.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // return true if we don't have access to the telephony manager
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * -1 resolves the toolbar text color from the toolbar theme attribute; if that attribute is
     * missing the current toolbarColor stays. The accent color is derived from the same theme,
     * while the play, pause and stop icons and the title and time text are tinted with
     * toolbarColor. SRC_IN keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, com.renbelix.narodnamuzika.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        accentColor = toolbarColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, com.renbelix.narodnamuzika.R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarColor);
        }
        ImageView playView = (ImageView) findViewById(com.renbelix.narodnamuzika.R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.renbelix.narodnamuzika.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarColor);
        }
        TextView timeView = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarColor);
        }
        ImageView stopView = (ImageView) findViewById(com.renbelix.narodnamuzika.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid, that the item is not a live stream and, for TYPE_RINGTONE, that the device has
     * telephony; each failure shows a long toast and returns. On success the item, the playlist
     * folder and the type go to SetRingtoneService, whose result comes back as a local broadcast.
     */
    private void setRingtone(int position, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(com.renbelix.narodnamuzika.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.renbelix.narodnamuzika.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(com.renbelix.narodnamuzika.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only alarm, ringtone and notification have names; any other type throws
     * IllegalArgumentException, and every call in this class passes one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = com.renbelix.narodnamuzika.R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = com.renbelix.narodnamuzika.R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = com.renbelix.narodnamuzika.R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * statusText is updated even when no title view exists, so the saved state still carries the
     * last title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(com.renbelix.narodnamuzika.R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the playlist cursor, takes the row's item from the adapter, and needs both an item and
     * a service to go on. It hands the playlist to the service and starts a play intent with the
     * index. trackTitleView is nulled so the next refreshPlaybackUi reads the title again, because
     * refreshPlaybackUi only sets the title when that field is null. When the service is not bound
     * yet, it binds with the same intent and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(position) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // pass playlist index as override index
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION saved as 0, and the playlist's playback
     * state and current index; setupAdapter scrolls back to "listIndex".
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == RecyclerView.NO_POSITION) {
                firstCompletelyVisibleItemPosition = 0;
            }
            // Per-activity preferences hold the list position and player state. Shuffle and repeat
            // live in the shared file from getPlayerPreferences.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate most UI updates use: true only when a service is bound and it holds a playlist that
     * matches this screen's.
     */
    private boolean isPlaybackActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The intent carries only the file name, so the playlist travels through the manager's static
     * holder, which must be set before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.action.SAVE", null, this, Radio195610_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195610_playlist.json");
        Radio195610_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the age limit decides
     * when a saved file counts as too old.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.action.LOAD", null, this, Radio195610_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195610_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // The intent uses the application context, and the resource array ids go in extras for the
        // manager to expand. The expander result placed in the static holder carries the path,
        // modes and owner. SAVE_AFTER_EXPANDING makes the manager write the file, so the
        // PLAYLIST_EXPANDED handler does not save again.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195610_PlaylistManager.class);
        Playlist.PlaylistExpander b = new Playlist.PlaylistExpander(this);
        b.path = "Radio195610/radio_playlist_586937_236164_195610";
        b.expandMode = Playlist.ExpandMode.AUTOMATIC;
        b.shuffleMode = getPlaylistMode();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.ownerClassName = getClass().getName();
        Radio195610_PlaylistManager.setCurrentPlaylist(b.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195610_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195610_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195610_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195610_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195610_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on first use and swaps the playlist into it afterwards, then restores
     * the saved scroll position. With a bound service it also runs a pending autoplay: && binds
     * tighter than ||, so playback starts when the service is stopped, or paused on a different
     * playlist. Example: the service paused on this same playlist starts nothing, keeping the
     * paused track ready to resume.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195610));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // restore list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // play the requested track unless this playlist is already paused in the service
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrack(autoPlayTrackIndex);
                }
                // clear for next time
                autoPlayTrackIndex = -1;
            } else {
                if (!autoPlayPending) {
                    // With no autoplay pending it returns before the flag reset below.
                    return;
                }
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playing) {
                    playTrack(0);
                }
            }
            // clear for next time
            autoPlayPending = false;
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action, which
     * onContextItemSelected reads back. The track-info entry appears only when the row has an
     * item, and the ringtone entry also needs telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.renbelix.narodnamuzika.R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed) {
                menu.add(2, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundAllowed) {
                menu.add(3, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, com.renbelix.narodnamuzika.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the menu item: the id is the playlist position and the group selects the action; an
     * id of -1 is not from the playlist rows and goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info goes through the wait dialog, whose onPrepareDialog starts the fetch for
        // pendingTrackItem.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingTrackItem = item;
                    showDialog(DIALOG_WAIT_TRACK_INFO);
                }
            }
            return true;
        }
        switch (groupId) {
            // Cases 1 to 3 check their flag again; when writing system settings is allowed they go
            // straight to the storage permission step, otherwise the write-settings screen comes
            // first and onActivityResult continues afterwards.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, position);
                    }
                }
                return true;
            case 2:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                return true;
            case 3:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, position);
                    }
                }
                return true;
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // An empty label falls back to a station line built from stationIndex.
                            String trackText = buildTrackLabel(item);
                            String text = trackText.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : trackText;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            // Download then play: builds a service PendingIntent that plays this row in
            // AudioService, carrying the playlist id, the manager prefix, the title and a nested
            // PendingIntent that reloads the saved playlist file. It becomes the cache service's
            // autoplay intent, passed either through the bound service or as an extra on a
            // DOWNLOAD intent. Fresh IdGenerator request codes keep each PendingIntent distinct,
            // because with flags 0 an intent matching an earlier one, extras aside, would return
            // that earlier PendingIntent.
            case 11: {
                if (playlist == null) {
                    return true;
                }
                AudioItem item = playlist.getItem(position);
                if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                    return true;
                }
                int requestCode = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = item.title;
                Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                }
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195610_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                }
                Intent loadIntent = Radio195610_PlaylistManager.createLoadIntent(this, "Radio195610_playlist.json");
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this, com.renbelix.narodnamuzika.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                if (audioCacheService != null) {
                    audioCacheService.download(item.uri, false, true, playPendingIntent);
                } else {
                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(downloadIntent);
                }
                break;
            }
            // Queues the file for download, through the bound cache service when available and
            // otherwise as a DOWNLOAD intent with autoplay off; live streams and non-downloadable
            // items are skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; without it the selection is consumed with
            // no effect.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            // Both groups play the selected row and then fall through to the trailing analytics
            // calls.
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause and stop act only when the selected row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            // Resets the saved progress to zero; when the row is the track playing, playback is
            // stopped first. The list redraws only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        updated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Deletes the cached file, through the bound service or a DELETE intent.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Reached only through the break in cases 11, 14 and 15; every other case returns earlier.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    boolean showingTrackInfo;

    /**
     * A null URI counts as not new, so a live stream with no URI shows the title alone.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Expanding the refresh action view shows its progress; before the menu exists the request is
     * remembered and replayed from onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else {
            // show the progress once the refresh action exists
            refreshInProgress = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu creation does not show stale
     * progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Acts only while this playlist is active in the service. The title is re-read only when
     * trackTitleView was cleared, as playTrack and onStop do. removeCallbacks runs before
     * postDelayed so repeated calls keep a single polling chain instead of stacking several.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasCurrentTrack()) {
                String title;
                if (trackTitleView == null) {
                    title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int timeCurrent = audioService.getPosition();
                String text = (timeCurrent != -1) ? TimeFormatter.format(timeCurrent) : "0:00";
                setCurrentTimeText(text);
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            // determine if we should show play or pause button
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // hands the loaded playlist to the audio service, keeping the current track position
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the same track when its playlist is replaced. When the service's
        // list is not identical to this screen's, which callers have already set to newPlaylist,
        // and not the same playlist as the new one, it returns untouched. Otherwise the service
        // list's index is kept if its item is the one playing, or else the playing item is
        // searched in the new list by item and then by URI. Example: index -1 with the playing
        // item at position 5 of the new list sets index 5. The playback state is copied across
        // before the swap.
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                if (!currentPlaylist.isIdentical(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found stays -1 and fails this check, so the new list keeps its
                    // own current index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and plays its current index, or index 0 without a
        // playlist. Previous and next command the service while this playlist is active, and
        // otherwise only move the local cursor and redraw. Shuffle toggles between SEQUENTIAL and
        // SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
        // toast.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == com.renbelix.narodnamuzika.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == com.renbelix.narodnamuzika.R.id.pause) {
                if (audioService != null) {
                    // send a pause command to the audio service
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == com.renbelix.narodnamuzika.R.id.stop) {
                if (audioService != null) {
                    // send a stop command to the audio service
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                if (isPlaybackActive()) {
                    // send a previous command to the audio service
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.next) {
                if (isPlaybackActive()) {
                    // send a next command to the audio service
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode tempMode = getPlaylistMode();
                if (tempMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    tempMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(tempMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    tempMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(tempMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode tempMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (tempMode) {
                    case OFF:
                        tempMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(tempMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        tempMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(tempMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        tempMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(tempMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * A named file rather than per-activity preferences, so any screen opening the same name
     * shares its shuffle and repeat settings.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the player type, binds the audio service unless a bind is bound or pending, binds the
     * cache service, registers the three receivers, and refreshes the controls from whatever
     * service state is already known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playlistMode = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;
            // The START action with PLAYER_TYPE 3 is the binding intent; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!audioCacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195610.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is still saving or expanding, cancels the
     * sync task, unbinds both services and unregisters the receivers. It then stops position
     * polling, drops cached views so the next refresh looks them up and sets the title again,
     * stops blinking with the time left visible, and hides refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio195610_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
        }

        if (audioCacheBound) {
            unbindService(audioCacheServiceConnection);
            audioCacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshProgress();
    }


    /**
     * Cancels any info fetch and drops the service reference before the superclass tears down, so
     * late callbacks see no service.
     */
    @Override
    protected void onDestroy() {
        if (pendingTrackInfoTask != null) {
            pendingTrackInfoTask.cancel(true);
            pendingTrackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }


    /**
     * Saves the list position on every pause, so a rotation or return scrolls back to the same
     * row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Marks that the framework is keeping a retained instance across a configuration change;
     * onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows share as an always-visible action with its icon, or removes it. The refresh action
     * stays only when needRefreshAction is set, and a progress request made before the menu
     * existed is replayed once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(com.renbelix.narodnamuzika.R.id.contentAdLayout));
    }

    /**
     * Lowercases the literal, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Keys must match those read in onCreate. The scroll offset is read live from the dialog and
     * written only while it is showing; otherwise no offset is stored and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.renbelix.narodnamuzika.R.id.scrollview);
            if (scrollView != null) {
                // save the scroll position so it can be restored when the dialog is prepared
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Coming back from a stop, an expandable list is brought up to date: an EXPANDED status starts
     * a new expansion, and SAVED reloads the file with a 24-hour (86400000 ms) age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195610_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Decides by asking canWriteSettings again rather than by resultCode. When writing is now
     * allowed and a request is pending, it moves on to the storage permission step; when not, the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequestCode != -1 && pendingPermissionSubCode != -1) {
                    requestRingtonePermission(pendingPermissionRequestCode, pendingPermissionSubCode);
                }
            } else {
                pendingPermissionRequestCode = -1;
                pendingPermissionSubCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The code chooses the ringtone type and the pending position chooses the track; an empty
     * result array, which the system returns when the request is interrupted, sets nothing. The
     * pending pair is cleared afterwards in every case, including denial.
     */
    @Override
    public void onRequestPermissionsResult(int code, String permissions[], int[] results) {
        switch (code) {
            case REQUEST_RINGTONE:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionSubCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionSubCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_SOUND:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPermissionSubCode, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(code, permissions, results);
                break;
        }
        pendingPermissionRequestCode = -1;
        pendingPermissionSubCode = -1;
    }

    /**
     * Order of precedence: the saved preference, then the playlist's mode, then the service's
     * mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getPlayerPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (playlistMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return playlistMode;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the controls background unchanged; the text color goes to
        // applyToolbarColors, where -1 means reading it from the theme.
        if (swatchColor != -1) {
            toolbarColorAlt = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(com.renbelix.narodnamuzika.R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColorAlt);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout, which holds the ViewStub, the RecyclerView and the ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handled actions return true directly. The shuffle cases leave handled false, so those items
     * are also offered to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        switch (id) {
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, com.renbelix.narodnamuzika.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(playlistMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(playlistMode, null);
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                // With a current service track, shares the listening_to text around the
                // now-playing title, unless it equals no_track, followed by the item URI when it
                // is shareable. Otherwise it shares the label of the playlist's current item, and
                // with no text at all, the station name.
                String trackText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // share currently playing track
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(com.renbelix.narodnamuzika.R.string.no_track))) {
                        trackText = getString(com.renbelix.narodnamuzika.R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = buildTrackLabel(playlist.getCurrentItem());
                }
                // With no track text the share falls back to the station name at index
                // stationIndex.
                String nowPlayingText = trackText.length() == 0 ? getString(R.string.listening_to, StationNames.getName(Radio195610.this, stationIndex)) : trackText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                // Stop is sent only with a bound service, but the item counts as handled either
                // way.
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return handled;
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty fields, appends the URI when it is
     * shareable, and wraps the result in the listening_to string. Example: title "Song", album
     * "A", no artist, year "Y" gives "Song (A, Y)". An empty title uses the URI alone, and a null
     * item gives an empty name inside the wrapper.
     */
    private String buildTrackLabel(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String genre = item.album;
                String subgenre = item.artist;
                String author = item.year;
                boolean hasGenre = (genre != null && genre.length() > 0);
                boolean hasSubgenre = (subgenre != null && subgenre.length() > 0);
                boolean hasAuthor = (author != null && author.length() > 0);
                if (hasGenre || hasSubgenre || hasAuthor) {
                    title += " (";
                    if (hasGenre) {
                        title += genre;
                        if (hasSubgenre) {
                            title += ", " + subgenre;
                        }
                        if (hasAuthor) {
                            title += ", " + author;
                        }
                    } else if (hasSubgenre) {
                        title += subgenre;
                        if (hasAuthor) {
                            title += ", " + author;
                        }
                    } else if (hasAuthor) {
                        title += author;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    // add spacing if the title is not empty
                    name = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    name = title;
                }
            } else {
                // use the uri if the title is empty
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Ids used with showDialog and removeDialog; onCreateDialog passes any other id to the
     * superclass, so these must stay distinct from the ids it handles.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT_TRACK_INFO = 3;

}
