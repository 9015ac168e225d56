/*
 * Lists one station's tracks in a RecyclerView and drives playback by binding to AudioService and
 * AudioCacheService and sending them start intents. The playlist is either built directly from
 * resource arrays or, when those arrays make it expandable, loaded or expanded by
 * Radio194795_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns playback broadcasts into title, time and
 * play/pause button updates. onStart binds both services and registers the receivers, and onStop
 * unbinds and unregisters them. Menu actions cover track info, sharing, downloads, repeat and
 * shuffle modes, and setting ringtones after permission checks.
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
 * Serves as click listener for the on-screen controls and as the item click and context menu
 * listener that PlaylistAdapter calls back with a track position, so taps end in playTrack and
 * long presses end in the handlers of onContextItemSelected.
 */
public class Radio194795 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // Serves both the list of sound files and the playback controls.

    private static final String ACTIVITY_TYPE = "Radio";
    /**
     * Returned unchanged by the overrides isDetailActivity, getHandleCustomWindowColor and
     * isToolbarEnabled, which is how the base activity reads them.
     */
    private static final boolean HANDLE_COLOR = false;
    private static final boolean DETAIL_ACTIVITY = false;
    private static final boolean HAS_TOOLBAR = true;

    /**
     * One checker shared by every instance; isParentReachable asks it about the "material" key for
     * this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean staticFlag = true;
    /**
     * Name of the shared-preferences file behind getPlayerPreferences; it holds the REPEAT_MODE
     * and PLAYLIST_MODE entries, separate from the activity-private preferences used for list
     * position and playback state.
     */
    static final String PLAYER_PREFERENCES_NAME = "com.renbelix.narodnamuzika.AudioActivity";

    /**
     * Value written to AudioService.playerType and sent in PLAYER_TYPE_EXTRA each time this
     * activity hands its playlist to the service or starts it.
     */
    private static final int PLAYER_TYPE_PLAYLIST = 3;
    /**
     * Extras carried by the start intents: the index of the track inside the playlist the service
     * was just given, the player type, and the media URI for cache actions; the file name extra
     * tells Radio194795_PlaylistManager which JSON file to load, save or expand into.
     */
    private static final String TRACK_INDEX_EXTRA = "com.renbelix.narodnamuzika.extra.TRACK_INDEX";
    private static final String PLAYER_TYPE_EXTRA = "com.renbelix.narodnamuzika.extra.PLAYER_TYPE";
    private static final String FROM_URI_EXTRA = "com.renbelix.narodnamuzika.extra.FROM_URI";
    private static final String PLAYLIST_FILENAME_EXTRA = "com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME";

    /**
     * Group ids select the action in onContextItemSelected, while each menu item's own id carries
     * the track position, so one menu entry encodes both what to do and to which row.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_RESUME = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REPLAY = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Request code for the system write-settings screen; it differs from the values 1 to 3 below,
     * which serve both as ringtone-type selectors and as runtime-permission request codes, so
     * onActivityResult and onRequestPermissionsResult keep the two flows apart.
     */
    private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;
    /**
     * Each flag gates both the matching context menu entry and its handler in
     * onContextItemSelected, so a disabled action neither appears nor runs even if its group id
     * arrives.
     */
    private boolean ringtoneAllowed = false;
    private static final int REQUEST_STORAGE_FOR_RINGTONE = 1;
    private boolean notificationAllowed = false;
    private static final int REQUEST_STORAGE_FOR_NOTIFICATION = 2;
    private boolean alarmAllowed = false;
    private static final int REQUEST_STORAGE_FOR_ALARM = 3;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * A ringtone request remembered while the user visits the settings screen or answers a
     * permission prompt; -1 in either field means nothing is pending, and the cancel and
     * completion paths reset both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Local broadcast actions sent back by Radio194795_PlaylistManager; onStart registers
     * PlaylistManagerReceiver for all five, and the receiver branches on which one arrived.
     */
    private static final String PLAYLIST_MANAGER_PLAYLIST_LOADED = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_SAVED = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_MANAGER_PLAYLIST_EXPANDED = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_ERROR = "com.renbelix.narodnamuzika.Radio194795.PlaylistManager.broadcast.ERROR";

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Track whose info is being fetched for the wait dialog; it survives recreation under the
     * "GettingTrackInfo" key, and a non-null value in onCreate makes an expandable playlist load
     * with a max age of 0.
     */
    AudioItem pendingTrack;
    /**
     * Running info lookup; cancelled when the wait dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals it skips the stream-info lookup
     * and shows empty info directly. It is saved and restored across recreation.
     */
    volatile String lastBadHtml;
    private AudioService audioService;

    /**
     * Track to start once both the playlist and the service exist; set from the AutoPlayTrack
     * extra on fresh creation, consumed by refreshAdapter or onServiceConnected, whichever finds
     * both ready first, then reset to -1.
     */
    private int autoPlayIndex = -1;
    private boolean autoPlayPending;
    private boolean resumeFlag;

    private boolean playlistExpandable;

    /**
     * Contents of the track info dialog, filled by showTrackInfo and drawn by onPrepareDialog; all
     * of them are saved in onSaveInstanceState and restored in onCreate so the dialog reappears
     * intact after rotation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private SeekBar seekBar;
    private TextView timeCurrentView;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner made before the refresh menu item existed;
     * onCreateOptionsMenu replays it through showRefreshAction.
     */
    private boolean progressRunning;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioCacheService audioCacheService;

    private String statusText;
    int stationIndex = -1;
    private int toolbarColor;
    private int textColor = -536870913;
    private int iconColor = -536870913;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * audioBinding marks a bindService call still waiting for onServiceConnected, so onStart does
     * not bind twice; audioBound turns true on connection. onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private boolean cacheBound;

    private CacheLoader cacheLoader;
    private CacheSyncTask syncTask;

    /**
     * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAIT = 3;

    /**
     * Single toast reused by showToast, so quickly repeated mode changes replace the shown text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    private boolean blinkState = false;
    /**
     * Each run flips the current-time text between visible and invisible, making the time blink
     * while playback is paused; each place here that stops the timer also sets the view back to
     * VISIBLE.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if( timeCurrentView != null ) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    } );
    /**
     * Created with the activity, so it posts to the main thread; the info lookups use it to remove
     * and show dialogs on that thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Yields "radio_event" from ACTIVITY_TYPE in lower case.
     */
    private static String getAnalyticsEventName() {
        return (ACTIVITY_TYPE.toLowerCase() + "_event");
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if( !"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that reconciles each playlist track's cache record with the files on disk
     * and, when the audio service is bound, with what the service is playing; it returns whether
     * any record was written so onPostExecute can redraw the list once.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Activity whose playlist and services are read; it must be set before execute because
         * doInBackground dereferences it without a check.
         */
        Radio194795 owner;

        @Override
        protected final Object doInBackground( final Object [] params ) {
            boolean needRefresh = false;
            if( owner.playlist != null && owner.audioCacheService != null ) {
                // Read once per pass, so a network change during the loop does not affect this
                // pass.
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                // Playing-state checks need the service; without it only the on-disk
                // reconciliation in the else branch runs.
                if (owner.audioService != null) {
                    final Playlist otherPlaylist = owner.audioService.getPlaylist();
                    // When the service plays another playlist, the !samePlaylist test below turns
                    // any PLAYING or STREAMING mark in this list into STOPPED, whatever item
                    // holds.
                    final boolean samePlaylist = owner.playlist.isSamePlaylist(otherPlaylist);
                    final AudioItem item = (samePlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int itemCount = owner.playlist.size();
                    // isCancelled is checked on each step, so the cancel issued in onStop ends the
                    // pass early.
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        final AudioItem trackItem = owner.playlist.getItem(i);
                        if (trackItem != null) {
                            final String mediaUri = trackItem.uri;
                            final boolean trackSame = trackItem.isSameAs(item);
                            // Tracks with no cache record skip the reconciliation but can still be
                            // stamped with the service's state further down.
                            if (owner.audioCacheService.hasItem(mediaUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(mediaUri);
                                // A pinned item counts as present only when its file exists.
                                // Otherwise it is marked as not downloaded.
                                if (cacheItem.downloaded) {
                                    final boolean hasFile = owner.cachedFileExists(cacheItem.fileName);
                                    if (!hasFile) {
                                        owner.audioCacheService.setDownloaded(mediaUri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    // A record in state DOWNLOADED whose flag is off gets the flag
                                    // set when its file exists, or falls back to NONE when it does
                                    // not; either way the list needs redrawing.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean hasFile = owner.cachedFileExists(cacheItem.fileName);
                                        if (hasFile) {
                                            owner.audioCacheService.setDownloaded(mediaUri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }

                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is put in the download queue only while downloads
                                // are allowed. It must also be downloadable and not a live
                                // stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        owner.audioCacheService.enqueueDownload(trackItem.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !trackSame) {
                                        owner.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STOPPED);
                                        needRefresh = true;
                                    }
                                }
                            }

                            // The service's current track is then stamped from its live state:
                            // STREAMING or PLAYING while playing, PAUSED while paused; when
                            // stopped, its status stays as the steps above left it.
                            if (samePlaylist && trackSame) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service the same downloaded/file reconciliation runs,
                    // but no playing state is touched.
                    int itemCount = owner.playlist.size();
                    for (int i = 0; i < itemCount && !this.isCancelled(); ++i) {
                        final AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            final String mediaUri = item.uri;
                            if (owner.audioCacheService.hasItem(mediaUri)) {
                                final CacheItem cacheItem = owner.audioCacheService.getCacheItem(mediaUri);
                                if (cacheItem.downloaded) {
                                    final boolean hasFile = owner.cachedFileExists(cacheItem.fileName);
                                    if (!hasFile) {
                                        owner.audioCacheService.setDownloaded(mediaUri, false);
                                        needRefresh = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean hasFile = owner.cachedFileExists(cacheItem.fileName);
                                        if (hasFile) {
                                            owner.audioCacheService.setDownloaded(mediaUri, true);
                                        } else {
                                            owner.audioCacheService.setStatus(mediaUri, CacheItem.CacheState.NONE);
                                        }
                                        needRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if( owner.playlist != null ) {
                final AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(needRefresh);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( final Object result ) {
            final Boolean needRefresh = (Boolean)result;
            if( !this.isCancelled() ) {
                if( needRefresh && owner.recyclerView != null ) {
                    RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // True when the cache service has a local file for the given name.
    private boolean cachedFileExists( final String fileName ) {
        // Short-circuits on a missing cache service or a null or empty name, so those cases give
        // false without touching the file system; otherwise the service maps the name to a full
        // path that is checked on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Radio194795_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return ACTIVITY_TYPE; }

    @Override
    protected boolean isDetailActivity() { return DETAIL_ACTIVITY; }

    @Override
    protected boolean getHandleCustomWindowColor() { return HANDLE_COLOR; }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestoreInstanceState( final Bundle state ) {
        super.onRestoreInstanceState(state);
    }

    /**
     * True only while a service reference exists and its playlist counts as the same as this
     * activity's; receivers and controls use it to decide whether service events and commands
     * concern this list.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control bar by view id. Play, pause and stop do nothing until a service
     * reference exists; previous and next fall back to moving the local selection when the service
     * plays something else.
     */
    @Override
    public void onClick( final View view ) {

        if( view == null ) {
            return;
        }

        final int viewId = view.getId();
        if( viewId == R.id.stop ) {

            if( audioService != null ) {
                // Commands reach the service as start intents carrying its own action strings, so
                // they go through the service's start path rather than direct method calls.
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if( viewId == R.id.play ) {

            if( audioService != null ) {

                // The service is given this playlist before the intent, so the track index sent
                // with it refers to this list; with no playlist, index 0 is sent.
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(TRACK_INDEX_EXTRA, (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_PLAYLIST);
                startService(playIntent);

                final String eventName = getAnalyticsEventName();
                final String eventValue = getActivityTitleForAnalytics();
            }
        } else if( viewId == R.id.pause ) {
            if( audioService != null ) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if( viewId == R.id.prev ) {
            // The service moves only when it is on this playlist; otherwise the local selection
            // moves and the rows redraw, without starting playback.
            if( isPlayingThisPlaylist() ) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if( playlist != null ) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if( viewId == R.id.next ) {
            if( isPlayingThisPlaylist() ) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if( playlist != null ) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if( viewId == R.id.indicator_shuffle ) {
            // Toggles: SEQUENTIAL turns into SHUFFLE and any other mode turns into SEQUENTIAL; the
            // new mode is saved and announced by a toast.
            final Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if( viewId == R.id.indicator_repeat ) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the current
            // mode counts as OFF, so the tap still sets ONE_TRACK on the service and in the
            // preferences.
            final Playlist.RepeatMode rptMode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (rptMode) {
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

    @Override
    public void onItemClick( final int trackNum ) {

        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row no longer bound, are
        // ignored.
        if( trackNum < 0 ) {
            return;
        }

        playTrack(trackNum);

        final String eventName = getAnalyticsEventName();
        final String eventValue = getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu. Invalid positions add nothing; each added item stores the
        // position as its id, which onContextItemSelected reads back with getItemId.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires isPhoneCapable, that is, a phone type other than
            // PHONE_TYPE_NONE.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist( final Playlist newPlaylist ) {
        // Needs a service reference and a non-null list. If the service holds no playlist yet, the
        // new one is handed over directly; otherwise the service's current track is first carried
        // into the new list.
        if (audioService != null && newPlaylist != null) {
            final Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // At the call sites the playlist field already points to newPlaylist, so this asks
                // whether the service holds an identical list; if so, no index needs carrying and
                // only the playback state is copied.
                final boolean samePlaylist = audioPlaylist.isIdentical(playlist);
                if (!samePlaylist) {
                    // A service list that is not even the same playlist belongs to other content;
                    // the method returns without touching the service, which keeps its own list.
                    final boolean expandedPlaylist = audioPlaylist.isSamePlaylist(newPlaylist);
                    if (!expandedPlaylist) {
                        return;
                    }

                    // The service's index is kept when its list still has the current item at that
                    // index; otherwise the item is searched in the new list, first as an item,
                    // then by URI. Example: the service plays X at index 4 and the expanded list
                    // holds X at index 6, so 6 is selected. A result of -1 fails isValidIndex and
                    // leaves the new list's index as it was.
                    int newTrackIndex = audioPlaylist.getCurrentIndex();
                    if (newTrackIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newTrackIndex), audioService.getCurrentItem())) {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newTrackIndex = newPlaylist.indexOf(item);
                            if (newTrackIndex == -1) {
                                newTrackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newTrackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(newTrackIndex)) {
                        newPlaylist.setCurrentIndex(newTrackIndex);
                    }
                }
                // Copied so the rows of the new list can show the service's state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_PLAYLIST;
        }
    }

    /**
     * Handles the outcome of load, expand, save and error requests sent to
     * Radio194795_PlaylistManager by loadPlaylist, expandPlaylist and savePlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if( PLAYLIST_MANAGER_PLAYLIST_LOADED.equals(action) ) {

                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one: true when the service has no list or was on this
                // playlist.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Every load takes the saved repeat mode (OFF when none is saved) and the shuffle
                // mode from getShuffleMode.
                final String savedRepeat = getPlayerPreferences().getString("REPEAT_MODE", null);
                // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
                // name.
                final Playlist.RepeatMode repeatMode = ( savedRepeat != null ) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager's static current playlist is the hand-off point; the broadcast only
                // signals that it is ready.
                final Playlist playlistLoaded = Radio194795_PlaylistManager.getCurrentPlaylist();
                if (playlistLoaded != null) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Written back at once, so the saved file carries the modes just applied.
                    savePlaylist();

                    // Puts the service on the new object when it had been on this playlist,
                    // including cases where syncServicePlaylist left it alone.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                    updatePlaybackUi();
                    // A playlist restored into a paused service resumes the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                    }
                }

            } else if( PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED.equals(action) ) {

                // No saved playlist was usable, so it is rebuilt from the resource arrays by
                // expansion; the result arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();

            } else if( PLAYLIST_MANAGER_PLAYLIST_EXPANDED.equals(action) ) {

                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                // Unlike the LOADED branch, an expanded list starts with repeat OFF instead of the
                // saved mode, and it is not saved here because expandPlaylist already asked the
                // manager to save after expanding.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist playlistLoaded = Radio194795_PlaylistManager.getCurrentPlaylist();
                if( playlistLoaded != null ) {
                    playlist = playlistLoaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    }

                }

                // The spinner started by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideRefreshAction();
            } else if( PLAYLIST_MANAGER_PLAYLIST_SAVED.equals(action) ) {

            } else if( PLAYLIST_MANAGER_ERROR.equals(action) ) {

                // The status extra holds a PlaylistStatus name, and valueOf throws if it names
                // none. Only an expansion error changes the screen, by hiding the spinner.
                final String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if( statusString != null ) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {

                        case ERROR_SAVING: {

                            break;
                        }

                        case ERROR_LOADING: {

                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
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
     * Turns playback broadcasts from AudioService into screen updates; onStart registers it for
     * the state, now-playing text, position, track and error actions.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            // Events are dropped while the service is on another playlist, its error messages
            // included, so this screen reflects its own list alone.
            if( !isPlayingThisPlaylist() ) {
                return;
            }

            if( "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action) ) {
                final String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                int _type = intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown name.
                final AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(stateName);
                switch (newPlaybackState) {
                    // Preparing shows the pause button, resets the seek bar and time to zero and
                    // stops any blinking left over from a pause.
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            blinkRunnable.start();
                        }
                        break;
                    // onStop drops the cached seek bar, so it is looked up again before being
                    // reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkRunnable != null) {
                            if (timeCurrentView != null) {
                                blinkRunnable.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        // After a stop the title is blanked unless it already reads as the
                        // no-track text.
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so their play indicators follow the service;
                // recyclerView is assumed set, as onCreate does.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if( "com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action) ) {

                // The seek bar and the time text take the same position value, the text formatted
                // by TimeFormatter; without a seek bar only the text changes.
                if( seekBar != null ) {
                    final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }

            } else if( "com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no-track text. While the service is stopped, a
                // non-empty title is replaced by an empty one unless the current title is the
                // no-track text.
                if( nowPlayingText == null || nowPlayingText.length() == 0 ) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if( audioService != null ) {
                        if( audioService.getState() == AudioService.PlaybackState.Stopped ) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    nowPlayingText = "";
                                }
                            }
                        }
                    }
                }
                setTitleText(nowPlayingText);
            } else if( "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action) ) {
                final String error = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if( error != null ) {
                    setTitleText(error);
                }
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return HAS_TOOLBAR;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible) in the activity's
     * private preferences as listIndex, which refreshAdapter reads back, together with the
     * playlist's playback state and current index. Nothing is saved before the layout manager
     * exists, and commit writes synchronously.
     */
    private void savePlaybackState() {
        if( layoutManager != null ) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if( prefs != null ) {

                SharedPreferences.Editor editor = prefs.edit();
                if( editor != null ) {

                    editor.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        final int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Seeds the manager's current playlist from an expander without resource arrays, then asks the
     * manager service to expand from the four resource arrays and save to the JSON file; the
     * result returns as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner runs until then.
     */
    private void expandPlaylist() {

        final Intent managerIntent = new Intent("com.renbelix.narodnamuzika.Radio194795.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio194795_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194795/radio_playlist_586937_236164_194795";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194795_PlaylistManager.setCurrentPlaylist(expander.build());

        managerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194795_track_files);
        managerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194795_track_titles);
        managerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194795_track_descriptions);
        managerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194795_track_types);
        managerIntent.putExtra(PLAYLIST_FILENAME_EXTRA, "Radio194795_playlist.json");
        managerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(managerIntent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps in the current playlist on later ones,
     * scrolls back to the saved row, then starts a pending auto-play. Does nothing before onCreate
     * has found the recycler view.
     */
    private void refreshAdapter() {

        if( recyclerView == null ) {
            return;
        }

        if( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194795));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if( prefs != null ) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if( playlist != null && audioService != null ) {
            if( autoPlayIndex >= 0 ) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist, so it does not interrupt a playing service; the request is consumed
                // either way.
                if( audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist) ) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayPending = false;
            } else if( autoPlayPending ) {
                final boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if( audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist) ) {
                    playTrack(0);

                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state before the screen is left, so a later
        // refreshAdapter puts the list back where it was.
        savePlaybackState();
        resumeFlag = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final Radio194795 self = this;
        AdManager.loadContentAd(this, (LinearLayout) self.findViewById(R.id.contentAdLayout));
    }

    /**
     * A dominant color of -1 leaves the control bar unchanged; a text color of -1 makes
     * applyToolbarColors fall back to the toolbar theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady( final int dominantColor, final int textColor ) {
        if( dominantColor != -1 ) {
            toolbarColor = dominantColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if( controls != null ) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Resolves the control tint: an explicit color is used as given, while -1 takes the text color
     * of the toolbar_theme attribute, keeping the previous color when that attribute resolves to
     * 0. SRC_IN keeps each icon's shape and replaces its color.
     */
    private void applyToolbarColors(final int textColor) {
        if( textColor == -1 ) {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
            }
        } else {
            this.textColor = textColor;
        }
        this.iconColor = this.textColor;
        int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if( resId != 0 ) {
            iconColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resId), this.textColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if( playIcon != null ) {
            playIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if( pauseIcon != null ) {
            pauseIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if( trackTitle != null ) {
            trackTitle.setTextColor(this.textColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if( currentTime != null ) {
            currentTime.setTextColor(this.textColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if( stopIcon != null ) {
            stopIcon.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Order matters: the control stub is inflated before the play, pause and stop buttons are
     * looked up, because they are looked up in the inflated radio_controls layout.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194795_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if( musicControls != null ) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id declared in its own layout.
            musicControls.setInflatedId(View.NO_ID);
            View controls = musicControls.inflate();
            if( controls == null ) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            playButton.setOnClickListener(this);
        }

        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is assumed present; many later methods use it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( stationIndex == -1 ) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Restores the dialog, status and menu flags written in onSaveInstanceState; the keys must
        // match those written there.
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if( statusText != null ) {
                setTitleText(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // A lookup that was in progress before recreation counts like an open info dialog when the
        // playlist age limit is chosen below.
        boolean trackInfoRecentlyStarted = ( pendingTrack != null );

        final Intent trackIndexIntent = getIntent();
        // The auto-play extra is read only on fresh creation, so a rotation does not restart the
        // requested track.
        if (trackIndexIntent != null && savedInstanceState == null) {
            autoPlayIndex = trackIndexIntent.getIntExtra("AutoPlayTrack", -1);
            final boolean fromNotification = trackIndexIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no second request is made; its
        // broadcast delivers the playlist.
        if (!Radio194795_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194795_track_types, R.array.Radio194795_track_files);
            if( playlistExpandable ) {
                needRefreshAction = true;
                // 0 when an info dialog is showing or was being fetched, otherwise one day:
                // 24*60*60*1000 = 86,400,000 ms. loadPlaylist(true) then sends a max age of 0, and
                // loadPlaylist(false) sends the one-day limit.
                long maxAge = ((showingTrackInfo||trackInfoRecentlyStarted)?0:24*60*60*1000);
                loadPlaylist(maxAge == 0);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );

                expander.path = "Radio194795/radio_playlist_586937_236164_194795";

                expander = expander.withResources( this, R.array.Radio194795_track_files, R.array.Radio194795_track_titles, R.array.Radio194795_track_descriptions, R.array.Radio194795_track_types );
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                refreshAdapter();
            }
        } else {
            // On recreation the restored flags are kept; on fresh creation they are recomputed
            // from the resources.
            if( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194795_track_types, R.array.Radio194795_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion still in progress.
            if( Radio194795_PlaylistManager.isExpanding(this) ) {
                showRefreshAction();
            }
        }

        // Volume is controlled by hardware keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if( display != null ) {
            displayRotation = display.getRotation();
        }

        // Initial colors come from the theme until a toolbar swatch reports its own through
        // onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    /**
     * Asks the manager service to load the saved JSON file, passing the age limit in milliseconds
     * (0 or 86,400,000); the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(boolean fromFile) {
        Intent managerIntent = new Intent("com.renbelix.narodnamuzika.Radio194795.PlaylistManager.action.LOAD", null, this, Radio194795_PlaylistManager.class);
        managerIntent.putExtra(PLAYLIST_FILENAME_EXTRA, "Radio194795_playlist.json");
        managerIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", (long)(fromFile ? 0 : (24*60*60*1000)));
        startService(managerIntent);
    }

    /**
     * The playlist is handed over through the manager's static setter before the SAVE intent
     * starts, since the intent carries only the file name.
     */
    private void savePlaylist() {
        final Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.Radio194795.PlaylistManager.action.SAVE", null, this, Radio194795_PlaylistManager.class);
        serviceIntent.putExtra(PLAYLIST_FILENAME_EXTRA, "Radio194795_playlist.json");
        Radio194795_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the stopped activity restarts, an expandable playlist is refreshed by the manager's
        // last recorded status: EXPANDED triggers a new expansion and SAVED a load with the
        // one-day limit; other statuses do nothing.
        if( playlistExpandable ) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Radio194795_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(false);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // Share is pinned to the action bar or removed from the menu.
        if( shareVisible ) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if( shareItem != null ) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set, and a spinner requested
        // before the menu existed is shown now that the item does.
        if( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {

        // The menu item id carries the track position and the group id the action; an id of -1 or
        // an unhandled group goes to the base class, while handled groups return true.
        final int position = item.getItemId();
        if( position != -1 ) {
            final int groupId = item.getGroupId();

            switch( groupId ) {

                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_RESUME: {
                    playTrack(position);

                    final String eventName = getAnalyticsEventName();
                    final String eventValue = getActivityTitleForAnalytics();
                    break;
                }

                // Stop and pause act only when the service plays this playlist and the chosen row
                // is playable; the intent then stops or pauses whatever the service is playing.
                case CONTEXT_MENU_GROUP_STOP: {
                    if (audioService != null && this.playlist != null) {
                        final boolean thisPlayList = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean playable = thisPlayList && this.playlist.isPlayable(position);
                        if (thisPlayList && playable) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_PAUSE: {
                    if (audioService != null && this.playlist != null) {
                        final boolean thisPlayList = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean playable = thisPlayList && this.playlist.isPlayable(position);
                        if (thisPlayList && playable) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    break;
                }

                // Replay stops playback when this playlist is playing and resets that track's
                // cached progress to 0; when another playlist plays, only the progress is reset.
                // Rows redraw only if something changed.
                case CONTEXT_MENU_GROUP_REPLAY: {
                    boolean shouldRefresh = false;
                    if (audioService != null && this.playlist != null) {
                        final boolean thisPlayList = this.playlist.isSamePlaylist(audioService.getPlaylist());
                        final boolean playable = thisPlayList && this.playlist.isPlayable(position);
                        if (thisPlayList && playable) {
                            audioService.playerType = PLAYER_TYPE_PLAYLIST;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if( audioCacheService != null ) {
                                audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            }
                            shouldRefresh = true;
                        } else if( audioCacheService != null ) {
                            audioCacheService.setProgress(this.playlist.getUri(position), 0);
                            shouldRefresh = true;
                        }
                    }
                    if( shouldRefresh ) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Records the track and shows the wait dialog; onPrepareDialog for DIALOG_WAIT
                // starts the actual lookup.
                case CONTEXT_MENU_GROUP_TRACK_INFO: {
                    if( this.playlist != null ) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if( audioItem != null ) {
                            audioItem.type.isLiveStream();
                            this.pendingTrack = audioItem;
                            this.showDialog(DIALOG_WAIT);
                        }
                    }
                    break;
                }

                // When settings cannot be written yet, the user is sent to the system screen first
                // and onActivityResult resumes the request; otherwise the storage permission step
                // runs at once. Notification and alarm follow the same pattern.
                case CONTEXT_MENU_GROUP_RINGTONE: {
                    if( ringtoneAllowed ) {
                        if( canWriteSettings() ) {
                            requestSetRingtone(REQUEST_STORAGE_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_FOR_RINGTONE, position);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_NOTIFICATION: {
                    if( notificationAllowed ) {
                        if( canWriteSettings() ) {
                            requestSetRingtone(REQUEST_STORAGE_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_FOR_NOTIFICATION, position);
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_ALARM: {
                    if( alarmAllowed ) {
                        if( canWriteSettings() ) {
                            requestSetRingtone(REQUEST_STORAGE_FOR_ALARM, position);
                        } else {
                            requestWriteSettings(REQUEST_STORAGE_FOR_ALARM, position);
                        }
                    }
                    break;
                }

                // Calls the bound cache service directly or, when it is not bound, sends the same
                // request as a start intent.
                case CONTEXT_MENU_GROUP_DELETE: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if( audioCacheService != null ) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                // Only downloadable tracks that are not live streams are queued; the start-intent
                // fallback passes AUTOPLAY false.
                case CONTEXT_MENU_GROUP_DOWNLOAD: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if( audioCacheService != null ) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }

                    break;
                }

                // Builds the play request the cache service fires after the download: a play
                // intent with track index, player type, playlist id, manager prefix and title,
                // plus a pending load intent for the playlist file. Each PendingIntent gets a
                // fresh IdGenerator request code, since PendingIntents for the same service that
                // differ only in extras would otherwise be treated as one.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
                    if (this.playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                            final int requestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;
                            final Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(TRACK_INDEX_EXTRA, position);
                            playIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_PLAYLIST);
                            if( playlist != null ) {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194795_PlaylistManager.getPrefix());
                            if( title != null && !title.isEmpty() ) {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                            }

                            Intent managerLoadIntent = Radio194795_PlaylistManager.createLoadIntent(this, "Radio194795_playlist.json");
                            PendingIntent managerPending = PendingIntent.getService(this, IdGenerator.next(), managerLoadIntent, 0);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", managerPending);

                            PendingIntent pending = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent starts no download and shows an error toast
                            // instead.
                            if( pending != null ) {
                                if( audioCacheService != null ) {
                                    audioCacheService.download(audioItem.uri, false, true, pending);
                                } else {
                                    Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra(FROM_URI_EXTRA, audioItem.uri);
                                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pending);
                                    startService(serviceIntent);
                                }

                                final String eventName = getAnalyticsEventName();
                                final String eventValue = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD: {
                    if (this.playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Shares a text line for the long-pressed track through ACTION_SEND; a missing
                // playlist or item shows an error toast instead.
                case CONTEXT_MENU_GROUP_SHARE: {
                    if( shareAllowed ) {
                        Intent shareIntent = null;
                        if( this.playlist != null ) {
                            final AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                String nowPlayingText = buildNowPlayingText(trackItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }

            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Formats a track for sharing. Example: title "Song", album "Best", no artist, year "1999"
     * gives "Song (Best, 1999)", and a shareable URI is appended after a space. With no title the
     * URI stands alone, and with neither the empty string is used. The result is always wrapped in
     * the listening_to format.
     */
    private String buildNowPlayingText( final AudioItem item ) {
        String nowPlayingText = "";

        if( item != null && item.title != null && item.title.length() > 0 ) {
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;

            final boolean hasAlbum = ( album != null && album.length() > 0 );
            final boolean hasArtist = ( artist != null && artist.length() > 0 );
            final boolean hasYear = ( year != null && year.length() > 0 );

            nowPlayingText = item.title;
            if( hasAlbum || hasArtist || hasYear ) {
                nowPlayingText += " (";
                if( hasAlbum ) {
                    nowPlayingText += album;
                    if( hasArtist ) {
                        nowPlayingText += ", " + artist;
                    }
                    if( hasYear ) {
                        nowPlayingText += ", " + year;
                    }
                } else if( hasArtist ) {
                    nowPlayingText += artist;
                    if( hasYear ) {
                        nowPlayingText += ", " + year;
                    }
                } else if( hasYear ) {
                    nowPlayingText += year;
                }
                nowPlayingText += ")";
            }

            if (item.hasShareableUri()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }
                nowPlayingText += item.uri;
            }
        } else {
            if( item != null && item.uri != null && item.uri.length() > 0 ) {
                nowPlayingText = item.uri;
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public boolean onOptionsItemSelected( final MenuItem item ) {

        // Items left unhandled fall through to the base class, whose answer is returned.
        boolean handled = true;

        switch( item.getItemId() ) {

            case R.id.share: {
                String nowPlayingText = "";
                // With a current track in the service, its now-playing text is used unless empty
                // or the no-track text, and a shareable URI is appended. Otherwise the locally
                // selected track is formatted. When both yield nothing, the station name is
                // shared.
                if( audioService != null && audioService.hasCurrentTrack() ) {
                    nowPlayingText = audioService.getNowPlayingText();
                    if( nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track)) ) {
                        nowPlayingText = getString(R.string.listening_to, nowPlayingText);
                    } else {
                        nowPlayingText = "";
                    }
                    final AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if( nowPlayingText.length() > 0 ) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += playingItem.uri;
                    }
                } else {
                    if( playlist != null && playlist.getCurrentIndex() != -1 ) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            // Shuffle items update the mode and the preferences, then report unhandled so the base
            // class also receives the item.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }

            // Repeat items need a playlist; without one they go to the base class.
            case R.id.repeat_mode_all: {
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_off: {
                if( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }

            // The scroll position is saved before expanding, so the rebuilt list returns to the
            // same row.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();

                final String eventName = getAnalyticsEventName();
                final String eventValue = getActivityTitleForAnalytics();

                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                break;
            }

            default:
                handled = false;
                break;
        }

        if( !handled ) {
            boolean callSuper = super.onOptionsItemSelected(item);
            if( callSuper ) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Applies the mode to the service and the local playlist and persists it under REPEAT_MODE,
     * where the PLAYLIST_LOADED handler reads it back. A toast appears only for a non-empty
     * message; the menu paths pass null.
     */
    private void setRepeatMode( Playlist.RepeatMode repeatMode, String toastMessage ) {

        if( audioService != null ) {
            audioService.setRepeatMode(repeatMode);
        }
        if( playlist != null ) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    /**
     * Writes the mode onto the local playlist and directly onto the service's playlist object, and
     * persists it under PLAYLIST_MODE for getShuffleMode.
     */
    private void setShuffleMode( final Playlist.ShuffleMode shuffleMode, final String toastMessage ) {

        if( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist cachedPlaylist = null;
        if( audioService != null ) {
            cachedPlaylist = audioService.getPlaylist();
        }
        if( cachedPlaylist != null ) {
            cachedPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPreferences();
        if( prefs != null ) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }

        if( toastMessage != null && toastMessage.length() > 0 ) {
            showToast(toastMessage);
        }
    }

    private void showToast( String message ) {
        if( message != null && message.length() > 0 ) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private SharedPreferences getPlayerPreferences() {
        SharedPreferences prefs = this.getSharedPreferences(PLAYER_PREFERENCES_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Precedence: the saved preference, then the local playlist, then the service, then
     * SEQUENTIAL. valueOf throws if the saved text is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode result = ( savedMode != null ) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if( result == null ) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Selects the index locally even when the row has no item. Playback starts only if the adapter
     * yields an item and a service reference exists; the playlist is handed to the service before
     * the play intent so the index refers to it.
     */
    private void playTrack( final int trackNum ) {
        if( playlist != null ) {
            playlist.setCurrentIndex(trackNum);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if( adapter != null ) {
            trackItem = adapter.getItem(trackNum);
        }

        if( trackItem != null ) {
            if( audioService != null ) {

                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_PLAYLIST;
                audioService.setAutoStart(false);

                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra(TRACK_INDEX_EXTRA, trackNum);
                startService(playIntent);

                // Clearing the cached title view makes updatePlaybackUi write the new title, and
                // setTitleText looks the view up again.
                trackTitleView = null;

                // The reference can outlive the unbind done in onStop, so binding is redone here
                // with the same intent, and the connection callback then refreshes the screen
                // instead of the direct call.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view as a spinner when the menu exists; before that,
     * progressRunning records the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    private void hideRefreshAction() {
        if( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Acts only while the service is on this playlist. The title is written only when no title
     * view is cached, and while playing the progress update is rescheduled after 1000 ms, any
     * pending one removed first so a single chain runs.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if( audioService.hasCurrentTrack() ) {
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }
                final int position = audioService.getPosition();
                if( position != -1 ) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if( audioService.isPlaying() ) {
                    if( timeCurrentView != null ) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Keeps the text in statusText, which is saved across recreation and compared with the
     * no-track text by the stop handling.
     */
    private void setTitleText(final String titleString) {
        statusText = titleString;
        if( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if( trackTitleView != null ) {
            trackTitleView.setText(titleString);
        }
    }

    private void setTimeText( final String timeString ) {
        if( timeCurrentView == null ) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if( timeCurrentView != null ) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * The pause button shows only when playing and this playlist is the service's; when both
     * buttons exist, exactly one of them is visible.
     */
    private void updatePlayPauseButtons( final boolean playing ) {

        final boolean showPause = (playing && isPlayingThisPlaylist());
        if( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if( playButton != null ) {
            if( showPause ) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if( pauseButton != null ) {
            if( showPause ) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Creates managed dialogs once per id. The track info dialog gets its contents in
     * onPrepareDialog and clears showingTrackInfo on OK or cancel; the wait dialog is removed with
     * removeDialog when a lookup ends or is cancelled, so it is built afresh next time.
     */
    @Override
    protected Dialog onCreateDialog( final int id ) {
        Dialog dialog = null;

        switch( id ) {

            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick( DialogInterface dialog, int which ) {
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel( DialogInterface dialog ) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }

            case DIALOG_WAIT: {
            	final String progressTitle = getString(R.string.getting_track_info);
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(progressTitle);
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        // Cancelling the wait dialog cancels a running lookup and forgets the
                        // track; without a running task nothing is cleared.
                        if( pendingTrackTask != null ) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_WAIT);
                        }
                    }
                });
                break;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For track info, each section is filled and shown
     * when its text is non-empty and hidden otherwise; for the wait dialog it starts the lookup
     * for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if( id == DIALOG_TRACK_INFO ) {
            // Skips filling when the dialog is no longer meant to be shown or its view was never
            // inflated.
            if( !showingTrackInfo || trackInfoView == null ) {
                return;
            }

            TextView titleText = null;

            titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty title shows the track_has_no_title placeholder instead of hiding the
                // section.
                String titleValue = ( trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                titleText.setText(titleValue);
            }

            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            titleText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
                if( artistHeadingView != null ) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if( artistLineView != null ) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if( titleText != null ) {
                    titleText.setText(trackInfoArtist);
                    titleText.setVisibility(View.VISIBLE);
                }
            } else {
                if( artistHeadingView != null ) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if( artistLineView != null ) {
                    artistLineView.setVisibility(View.GONE);
                }
                if( titleText != null ) {
                    titleText.setVisibility(View.GONE);
                }
            }

            // Album
            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            titleText = (TextView) trackInfoView.findViewById(R.id.album_text);
            if( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
                if( albumHeadingView != null ) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if( albumLineView != null ) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if( titleText != null ) {
                    titleText.setText(trackInfoAlbum);
                    titleText.setVisibility(View.VISIBLE);
                }
            } else {
                if( albumHeadingView != null ) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if( albumLineView != null ) {
                    albumLineView.setVisibility(View.GONE);
                }
                if( titleText != null ) {
                    titleText.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            titleText = (TextView) trackInfoView.findViewById(R.id.year_text);
            if( trackInfoYear != null && trackInfoYear.length() > 0 ) {
                if( yearHeadingView != null ) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if( yearLineView != null ) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if( titleText != null ) {
                    titleText.setText(trackInfoYear);
                    titleText.setVisibility(View.VISIBLE);
                }
            } else {
                if( yearHeadingView != null ) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if( yearLineView != null ) {
                    yearLineView.setVisibility(View.GONE);
                }
                if( titleText != null ) {
                    titleText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            titleText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
                if( shoutcastHeadingView != null ) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if( shoutcastLineView != null ) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if( titleText != null ) {
                    titleText.setText(trackInfoShoutcast);
                    titleText.setVisibility(View.VISIBLE);
                }
            } else {
                if( shoutcastHeadingView != null ) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if( shoutcastLineView != null ) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if( titleText != null ) {
                    titleText.setVisibility(View.GONE);
                }
            }

            final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            titleText = (TextView) trackInfoView.findViewById(R.id.description_text);
            if( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
                if( descriptionHeadingView != null ) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if( descriptionLineView != null ) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if( titleText != null ) {
                    titleText.setText(trackInfoDescription);
                    titleText.setVisibility(View.VISIBLE);
                    final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if( sv != null ) {
                        // Posted so the saved scroll offset is applied after the text has been
                        // laid out.
                        sv.post(new Runnable() {
                            @Override
                            public void run() {
                                sv.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if( descriptionHeadingView != null ) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if( descriptionLineView != null ) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if( titleText != null ) {
                    titleText.setVisibility(View.GONE);
                }
            }
        } else if( id == DIALOG_WAIT ) {

            // Starting the lookup here means a wait dialog restored after recreation restarts it,
            // using the pendingTrack read back from saved state.
            AudioItem item = pendingTrack;
            if( item != null ) {
                if( item.type.isLiveStream() ) {

                    // A stream whose URI matches lastBadHtml skips the network lookup and shows
                    // empty stream info at once.
                    if( isNewBadHtml(item.uri) ) {
                        pendingTrack = item;
                        Radio194795StreamInfoResultListener streamInfoResultListener = new Radio194795StreamInfoResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoResultListener);
                        pendingTrackTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {

                    pendingTrack = item;

                    Radio194795TrackInfoResultListener resultListener = new Radio194795TrackInfoResultListener(this, item);

                    // Asset tracks are opened inside the playlist folder: folder "music" and URI
                    // "a.mp3" give "music/a.mp3"; an empty or missing folder uses the URI alone.
                    if( item.isAsset() ) {
                        AssetInfoTask trackInfoTask = new AssetInfoTask(resultListener);
                        pendingTrackTask = trackInfoTask;
                        try {
                            String assetUri = item.uri;
                            final String folder = ( playlist != null ) ? playlist.folder : null;
                            if( folder != null && !"".equals(folder) ) {
                                assetUri = folder + "/" + assetUri;
                            }
                            trackInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetUri)});
                        } catch( IOException e ) {
                            e.printStackTrace();
                            pendingTrackTask = null;
                            pendingTrack = null;
                            if( handler != null ) {
                                handler.post( new Radio194795AssetLoadFailedRunnable(this, item) );
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask trackInfoTask = new RemoteInfoTask(resultListener);
                        pendingTrackTask = trackInfoTask;
                        trackInfoTask.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no track to look up, a runnable is posted to the main thread instead.
                if( handler != null ) {
                    handler.post( new Radio194795NoPendingTrackRunnable(this) );
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    private boolean isNewBadHtml( final String uri ) {
        boolean result = false;

        if( uri != null ) {
            if( !uri.equals(lastBadHtml) ) {
                result = true;
            }
        }

        return result;
    }

    /**
     * Called by the result listeners with the fetched info. Pending state is cleared at once, and
     * the dialog work is posted to the main thread: the wait dialog is removed, then the info
     * dialog is filled and shown.
     */
    void showTrackInfo(AudioItem item, StreamInfo streamInfo) {
        final AudioItem shownItem = item;
        final StreamInfo shownInfo = streamInfo;

        pendingTrackTask = null;
        pendingTrack = null;

        if( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT);
                    String title = "";
                    String shoutcast = "";
                    // Stream info is used when present and not the StreamInfo.empty() instance,
                    // compared by reference.
                    if (shownInfo != null && shownInfo != StreamInfo.empty() ) {
                        final String eol = System.getProperty("line.separator");
                        if (shownInfo.getSongTitle().length() > 0) {
                            // The song title goes below the track title after a blank line:
                            // "Station" plus two line separators plus the song title.
                            title = shownItem.title + eol + eol + shownInfo.getSongTitle();
                        } else {
                            title = shownItem.title;
                        }
                        // A non-zero status counts as online; the lines for listeners, peak,
                        // maximum and bitrate follow, one per line.
                        final String onlineString = (shownInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline));
                        final String currentListenersString = getString(R.string.metadata_current_listeners, shownInfo.currentListeners, shownInfo.uniqueListeners);
                        final String peakListenersString = getString(R.string.metadata_peak_listeners, shownInfo.peakListeners);
                        final String maxListenersString = getString(R.string.metadata_max_listeners, shownInfo.maxListeners);
                        final String bitrateString = getString(R.string.metadata_bitrate, shownInfo.bitrate);
                        shoutcast = onlineString + eol + currentListenersString + eol + peakListenersString + eol + maxListenersString + eol + bitrateString;
                    } else {
                        title = shownItem.title;
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so the dialog hides those sections, and
                    // the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = shownItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(shownItem.uri);
                }
            });
        }
    }

    private boolean canWriteSettings() {

        boolean result = true;

        // Below API 23 writing system settings needs no separate grant, so the answer is true
        // there.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    private boolean isPhoneCapable() {

        // A missing TelephonyManager counts as capable; only PHONE_TYPE_NONE returns false.
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if( telephonyManager != null ) {
            int phoneType = telephonyManager.getPhoneType();
            if( phoneType == TelephonyManager.PHONE_TYPE_NONE ) {
                return false;
            }
        }

        return true;
    }

    /**
     * Remembers the request, asks for confirmation, and on OK opens the write-settings screen for
     * this package with request code 50, where onActivityResult resumes; refusal or cancel forgets
     * the request.
     */
    private void requestWriteSettings( final int ringtoneType, final int trackIndex ) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick( final DialogInterface dialog, final int which ) {
                switch( which ) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.renbelix.narodnamuzika");
                        intent.setData(uri);
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }

                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel( final DialogInterface dialog ) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data ) {
        // canWriteSettings is checked again rather than resultCode; with the grant in place the
        // remembered request continues to the storage permission step, otherwise it is dropped.
        if( requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE ) {
            boolean result = canWriteSettings();
            if( result ) {
                if( pendingRingtoneType != -1 && pendingTrackIndex != -1 ) {
                    requestSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final DialogInterface.OnClickListener clickListener = listener;
        final DialogInterface.OnCancelListener finalCancelListener = cancelListener;
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(finalCancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * The ringtone type (1 to 3) doubles as the permission request code, so
     * onRequestPermissionsResult maps the answer back to the sound type. With
     * WRITE_EXTERNAL_STORAGE already granted, the sound is set at once and the pending state
     * cleared; otherwise a rationale dialog may come before the system prompt.
     */
    private void requestSetRingtone( final int ringtoneType, final int trackIndex ) {

        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionResult = ContextCompat.checkSelfPermission(this, permission);
        if( permissionResult != PackageManager.PERMISSION_GRANTED ) {

            if( ActivityCompat.shouldShowRequestPermissionRationale(this, permission) ) {

                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( final DialogInterface dialog, final int which ) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio194795.this, new String[] {permission}, pendingRingtoneType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }

                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel( final DialogInterface dialog ) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {permission}, ringtoneType);
            }
        } else {

            switch( ringtoneType ) {
                case REQUEST_STORAGE_FOR_RINGTONE: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case REQUEST_STORAGE_FOR_NOTIFICATION: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case REQUEST_STORAGE_FOR_ALARM: {
                    setRingtoneOfType(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }

                default: {
                    break;
                }

            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult( final int requestCode, final String[] permissions, final int[] grantResults ) {
        // Applies the remembered track for the granted type. The pending state is cleared after
        // any request code, including ones passed to the base class.
        switch( requestCode ) {

            case REQUEST_STORAGE_FOR_RINGTONE: {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_STORAGE_FOR_NOTIFICATION: {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case REQUEST_STORAGE_FOR_ALARM: {
                if( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setRingtoneOfType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }

        }

        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Accepts the three RingtoneManager types; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName( final int type ) {
        int typeNameId = 0;
        switch( type ) {
            case RingtoneManager.TYPE_RINGTONE: {
                typeNameId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                typeNameId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                typeNameId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(typeNameId);
    }

    /**
     * Refuses with a toast when external storage is not mounted, the index is invalid, the track
     * is a live stream, or a ringtone is asked for on a device without phone capability. Otherwise
     * the item, its folder and the type go to SetRingtoneService, which reports back by broadcast.
     */
    private void setRingtoneOfType( final int trackIndex, final int ringtoneType ) {

        String storageState = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(storageState);
        if( !mounted ) {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            return;
        }

        if( playlist != null ) {
            AudioItem trackItem = null;
            if( playlist.isValidIndex(trackIndex) ) {
                trackItem = playlist.getItem(trackIndex);
            }
            if( trackItem != null ) {

                if( !trackItem.type.isLiveStream() ) {

                    if( isPhoneCapable() || ringtoneType != RingtoneManager.TYPE_RINGTONE ) {

                        final Intent setMyRingtone = new Intent(this, SetRingtoneService.class);
                        setMyRingtone.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", trackItem);
                        setMyRingtone.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setMyRingtone.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(setMyRingtone);

                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    String errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless a bind is done or
     * in flight, binds the cache service, and registers the three local receivers; the null checks
     * keep each from being registered twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if( !audioBound && !audioBinding ) {
            audioBinding = true;
            final Intent playingIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            playingIntent.putExtra(PLAYER_TYPE_EXTRA, PLAYER_TYPE_PLAYLIST);
            bindService(playingIntent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if( audioServiceReceiver == null ) {

            IntentFilter messageFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            messageFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            messageFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            messageFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            messageFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if( audioServiceReceiver != null ) {
                broadcastManager.registerReceiver(audioServiceReceiver, messageFilter);
            }
        }

        if( ringtoneReceiver == null ) {

            final IntentFilter messageFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            messageFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver(ringtoneReceiver, messageFilter);
            }
        }

        if( playlistReceiver == null ) {

            final IntentFilter messageFilter = new IntentFilter(PLAYLIST_MANAGER_PLAYLIST_LOADED);
            messageFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_NOT_LOADED);
            messageFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_SAVED);
            messageFilter.addAction(PLAYLIST_MANAGER_PLAYLIST_EXPANDED);
            messageFilter.addAction(PLAYLIST_MANAGER_ERROR);
            messageFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if( playlistReceiver != null ) {
                broadcastManager.registerReceiver(playlistReceiver, messageFilter);
            }
        }

        // Draws the controls from the service as the screen starts; it does nothing while no
        // service reference exists.
        updatePlaybackUi();
    }

    /**
     * On connection the service's playlist is reconciled with the local one: a missing or empty
     * service list receives this playlist, a matching one replaces the local object, and a
     * different one is left alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( final ComponentName name, final IBinder service ) {

            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() ) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunnable != null) {
                        blinkRunnable.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(audioPlaylist)) {
                    // From here on the activity and the service share one playlist object, so
                    // index changes made by either are seen by both.
                    playlist = audioPlaylist;
                    audioService.playerType = PLAYER_TYPE_PLAYLIST;
                    audioService.setAutoStart(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioPlaylist);
                    }
                }

                // Unlike refreshAdapter, this auto-play path does not check whether the service is
                // already playing.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {

                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( final ComponentName name ) {
            // Only the flag is cleared; the service reference stays until onDestroy.
            audioBound = false;
        }
    };

    /**
     * On connection the cache service is first pointed at the shared audio_cache.dat file, then
     * this screen's own cache file is merged into it and deleted.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected( final ComponentName name, final IBinder service ) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Radio194795_cache.dat");
        }

        @Override
        public void onServiceDisconnected( final ComponentName name ) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Refreshes the seek bar and time text from the service position and reschedules itself every
     * 1000 ms while the service is playing, so the chain ends when playback stops. A position of
     * -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if( audioService != null ) {
                if( seekBar != null ) {
                    final int position = audioService.getPosition();
                    if( position != -1 ) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if( audioService.isPlaying() ) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    final int position = audioService.getPosition();
                    if( position != -1 ) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }

                    if( audioService.isPlaying() ) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding, then
        // cancels the sync pass, unbinds both services, unregisters the receivers, stops progress
        // and blinking with the time left visible, and drops cached views so they are looked up
        // again.
        if( playlistExpandable && !Radio194795_PlaylistManager.isSavingOrExpanding(this) ) {
            savePlaylist();
        }

        if( syncTask != null ) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if( audioBound ) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if( audioServiceReceiver != null ) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if( timeCurrentView != null ) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        trackTitleView = null;
        seekBar = null;
        if( blinkRunnable != null ) {
            blinkRunnable.stop();
            if( timeCurrentView != null ) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }

        hideRefreshAction();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        resumeFlag = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {

        // Cancels a running info lookup and drops the pending track and the service reference
        // before the base class tears down.
        if( pendingTrackTask != null ) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The dialog scroll offset is read only while the track info dialog is showing; every key
        // written here matches one read back in onCreate.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        return super.onPrepareOptionsMenu(menu);
    }
}
