/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * with an AudioCacheService bound alongside for cached files and downloads. onStart binds both
 * services and registers local broadcast receivers. The playback receiver updates the title, time
 * text, seek bar and play/pause buttons, but only while the service is playing this activity's
 * playlist. The playlist is either built straight from resource arrays or, when it is expandable,
 * obtained from Radio194841_PlaylistManager, which loads a cached JSON file or expands and saves
 * one and reports back through PLAYLIST_* broadcasts. Context menu entries set a track as a
 * ringtone after runtime permission checks, share it, fetch its info in a background task shown
 * through managed dialogs, or manage its download. onStop unbinds, unregisters and saves an
 * expandable playlist, so every start and stop pair must stay balanced.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Activity that lists and plays the radio playlist.
 */
public class Radio194841 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so all instances share one checker; isParentReachable is its only user and passes
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    // Playlist
    protected RecyclerView recyclerView;

    // Intents
    private static final String EXTRA_TRACK_INDEX = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Both ids go through the managed showDialog path: id 3 shows a spinner while onPrepareDialog
     * runs a TrackInfoTask, and id 2 shows what showTrackInfo stored in the trackInfo fields.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Shared preferences
    private static final String ACTIVITY_PREFS_NAME = "com.renbelix.narodnamuzika.AudioActivity";
    /**
     * These three keys go into getPreferences, which is private to this activity. REPEAT_MODE and
     * PLAYLIST_MODE go into the ACTIVITY_PREFS_NAME file instead. refreshPlaylistView reads
     * listIndex back to restore the scroll position.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

    // Services
    private AudioService audioService;
    /**
     * Stays null until cacheConnection connects and goes back to being unusable after onStop. The
     * download and delete paths fall back to starting AudioCacheService with an intent when it is
     * null.
     */
    private AudioCacheService audioCacheService;

    // Broadcast receivers
    private AudioServiceReceiver audioReceiver;
    /**
     * Each receiver field is non-null exactly while it is registered. onStart creates and
     * registers it only when the field is null, and onStop unregisters it and clears the field,
     * which prevents double registration.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Tasks
    private CacheSyncTask cacheSyncTask;
    
    // Track info task, dialog and saved state
    private View trackInfoView;
    /**
     * The trackInfo fields hold the text shown by DIALOG_TRACK_INFO. showTrackInfo fills them,
     * onPrepareDialog displays them, and onSaveInstanceState and onCreate carry them across
     * recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. When it is non-null, preparing DIALOG_GETTING_TRACK_INFO
     * starts a task for it. Cancelling the dialog, delivering a result or destroying the activity
     * clears it.
     */
    AudioItem pendingTrackItem;
    /**
     * Held so the running fetch can be cancelled from the dialog's cancel listener or from
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info fetch failed, used by isNewBadHtml to skip refetching
     * it. It is volatile because it is written from a task listener, so the UI thread sees the
     * write.
     */
    volatile String lastBadHtml;

    // Saved state
    private static final String PENDING_TRACK = "GettingTrackInfo";
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate. The reads fall back to
     * defaults (null, false, 0), so a renamed key silently loses its value on the next recreation.
     */
    private static final String TRACK_INFO_DIALOG = "ShowingTrackInfo";
    private static final String BAD_HTML = "LastBad7Html";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private static final String EXTRA_REFRESH_ACTION = "StartProgressWhenActionReady";
    private static final String EXTRA_ENABLE_REFRESH = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    
    // Current activity state
    int stationIndex = -1;									// Station index used for the share text
    /**
     * Holds the ringtone type code (1 ringtone, 2 notification, 3 alarm) and the track index while
     * a permission request is pending. -1 means none. Both fields are always set together and
     * reset together.
     */
    private int pendingRequestCode = -1;					// Deferred permission request code
    private int pendingTrackIndex = -1;						// Deferred permission request track index
	private String statusText;								// Status text
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause, so it is true only
     * between those two calls.
     */
    private boolean configChanging;							// True if between onRetainCustomNonConfigurationInstance and onPause

    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded by the
     * playlist manager. That choice decides between a cached or expanded list and a list built
     * directly in onCreate.
     */
    private boolean playlistExpandable;						// True if the playlist has to be expanded
    private MenuItem refreshMenuItem;						// Refresh button
    /**
     * Set when the refresh animation is requested before the options menu exists.
     * onCreateOptionsMenu replays it once refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;					// True if we want to start the refresh button animation when it becomes available
    private boolean needRefreshAction;						// True if the refresh action should be shown

    /**
     * Overwritten from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    
    /**
     * One toast is reused, so rapid shuffle or repeat toggles replace its text instead of queuing
     * a toast per tap.
     */
    private Toast statusToast = null;
    
    /**
     * Both colors are recomputed by applyThemeColors, which runs from onCreate and again from
     * onToolbarSwatchReady.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * Rotation of the default display, captured in onCreate. It stays -1 if no display is
     * returned.
     */
    private int lastRotation = -1;
    /**
     * Flipped on each blink tick, so the time text alternates between visible and invisible while
     * paused.
     */
    private boolean blinkVisible = false;
    
    // Playlist
    private Playlist playlist;
    /**
     * Consumed by onServiceConnected or refreshPlaylistView, whichever first has both a playlist
     * and a service, and then reset to -1 so the track starts at most once.
     */
    private int autoPlayTrackIndex = -1;					// Index of item to start playing immediately (if positive)
	private boolean autoPlayFirst;							// True to play first track when the playlist is loaded/expanded
	protected LinearLayoutManager layoutManager;
	/**
	 * serviceBound is set when the connection arrives. serviceBinding is set as soon as
	 * bindService is called, so onStart does not bind twice while a connection is pending. onStop
	 * clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
    /**
     * Switches for the context menu entries. With the values given here, only the share entry and
     * the info entry appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;

    // Cache progress
    private CacheLoader progressHelper;
    /**
     * Looked up lazily (resetSeekBar finds it by id) and cleared in onStop. The receiver and
     * progressUpdater fall back to updating only the time text when it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Player controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned, or
     * removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * All receivers are registered through this manager, so only broadcasts sent in-process
     * through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;	// Local broadcast manager
    private int toolbarColor;
    /**
     * True while the track info dialog is meant to be visible. It is saved across recreation and
     * cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;


    /**
     * A class that receives notifications from the service
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Deliver broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Reads the action before the playlist check, although every branch below depends on
        	// that check passing.
        	String action = intent.getAction();
            // Every broadcast is dropped unless the bound service is playing this playlist. This
            // includes the time before binding, when audioService is null. updatePlaybackUi in
            // onServiceConnected catches up afterwards.
            if (!isPlayingThisPlaylist()) {
                return;
            }
        	if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws NullPointerException if the STATE extra is missing and
				// IllegalArgumentException if the name matches no PlaybackState.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					// A new track is starting, so the title comes from the service and the
					// progress display is zeroed before the first position broadcast arrives.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
                        setCurrentTimeText("0:00");
						break;
					case Playing:
                        // updatePlaybackUi also restarts the one-second progressUpdater chain.
                        updatePlaybackUi(); 
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// While paused, the current time text blinks through blinkTimer until a
						// Preparing, Playing or Stopped state, or onStop, stops it.
						startBlinking();
						break;
					case Stopped:
						resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is cleared on stop unless the status text is already the
                        // no-track string, so that message stays visible. A null statusText also
                        // leaves the title alone.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;
					default:
						break;
				}
                // Rows show per-track play state, so the whole list is redrawn after each state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
        	else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is in the same units as the seek bar progress and is formatted by
                // TimeFormatter. Without a seek bar only the time text changes.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
                else {
                    int currentPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                }
        	}
        	else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. Non-empty text is blanked while the
                // service is stopped, unless the title already shows no-track, which keeps a
                // stopped player from showing a stale track name.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.no_track);
                }
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    titleText = "";
                }
				setTrackTitle(titleText);
			}
        	else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			}
        	else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				// A missing error message leaves the title unchanged.
				String errorText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }
    
    /**
     * Brings the cache states of the playlist items in line with the cached files and the player
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
    	/**
    	 * The task reads the activity's playlist and service fields directly from its background
    	 * thread through this reference.
    	 */
    	Radio194841 activity;

        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final Boolean doInBackground(Void... params) {
        	// Works on a snapshot reference of the playlist. The loops below re-read
        	// activity.playlist, so both must refer to the same list while the task runs.
        	Playlist playlist = activity.playlist;
            boolean changed = false;
            // Returns false when there is nothing to compare against, which makes onPostExecute
            // skip the redraw.
            if (playlist == null || activity.audioCacheService == null) {
                return new Boolean(changed);
            }
            // Evaluated once per run; queued items are re-enqueued only when this is true.
            boolean canDownload = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
                // When the service plays another playlist, each track is compared with
                // AudioItem.empty() instead of the service's item.
                boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem;
                if (isCurrentPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String uri = track.uri;
                        boolean isCurrentItem = track.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            // An item flagged as downloaded whose file is gone or has no file name
                            // loses the flag. For example, a user-deleted file flips downloaded to
                            // false and counts as a change.
                            if (cacheItem.downloaded) {
                                boolean isFileAvailable = 
                                		activity.audioCacheService != null &&
                                		cacheItem.fileName != null &&
                                		cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!isFileAvailable) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isFileAvailable = 
                                		activity.audioCacheService != null &&
                                		cacheItem.fileName != null &&
                                		cacheItem.fileName.length() > 0 &&
                                		new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (isFileAvailable) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            // Re-enqueues queued items only for downloadable, non-live tracks and
                            // only when the network allows downloads.
                            if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(track.uri);
                                }
                            }
                            else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!isCurrentPlaylist || !isCurrentItem) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The current track gets its state from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other state, continue skips
                        // the changed flag, so an idle current item causes no redraw.
                        if (isCurrentPlaylist && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else {
                            	continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            else {
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; ++i) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String uri = track.uri;
                        if (activity.audioCacheService.hasItem(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.downloaded) {
                                boolean isFileAvailable = 
                                		activity.audioCacheService != null &&
                                		cacheItem.fileName != null &&
                                		cacheItem.fileName.length() > 0 &&
                                        new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (!isFileAvailable) {
                                    activity.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean isFileAvailable = 
                                		activity.audioCacheService != null &&
                                		cacheItem.fileName != null &&
                                		cacheItem.fileName.length() > 0 &&
                                		new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (isFileAvailable) {
                                    activity.audioCacheService.setDownloaded(uri, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
        	return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Redraws only when the background pass changed something and the task was not
            // cancelled.
            if (isCancelled() || !result) {
                return;
            }
            if (activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Receiver class for PlaylistManager
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Deliver broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, against the old list. A service that holds
                // no playlist at all counts as playing ours.
                boolean currentlyPlayingOurs = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded list starts with the saved repeat mode (off when none is saved) and
                // takes its shuffle mode from getShuffleMode, whatever was stored with it.
                String savedRepeat = getActivityPreferences().getString("REPEAT_MODE", null);
                // valueOf throws if a stored name no longer matches a RepeatMode constant.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the loaded list over through a static slot. A null list means
                // the broadcast changes nothing here.
                Playlist list = Radio194841_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before the view refresh keeps the service's current track selected
                    // in the new list object.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The adopted list is saved back through the manager, which also stores it in
                    // the manager's static slot.
                    savePlaylist();
            		if (currentlyPlayingOurs) {
                        // Gives the service this list even when syncServicePlaylist returned early
                        // because the two lists did not match.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
            		}
                    updatePlaybackUi();
                    // Restarts the paused blink, because the new list object could have changed
                    // what isPlayingThisPlaylist reports.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // -- No cached playlist, expand it --
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as PLAYLIST_LOADED, but the repeat mode is always reset to OFF
                // and nothing is saved here. expandPlaylist asks the manager to save after
                // expanding.
                boolean currentlyPlayingOurs = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist list = Radio194841_PlaylistManager.getCurrentPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
            		if (currentlyPlayingOurs) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
            		}
                }
                // The animation stops even when no list was delivered, so the refresh button never
                // keeps spinning after an expansion ends.
                stopRefreshAnimation();
            }
            else if ("com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Among the error statuses, only ERROR_EXPANDING has a visible effect: it stops
                // the refresh animation started by expandPlaylist. A missing status extra is
                // ignored.
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                        	break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                        	break;
                        case ERROR_SAVING:
                            break;
                        default:
                        	break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error broadcasts; both branches leave the
     * activity unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receiver for broadcasts from the cache service
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Receive broadcast intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick toggles the time text, and BlinkTimer decides the interval. stopBlinking forces
     * the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ?
                        View.VISIBLE :
                        View.INVISIBLE);
                // The flag flips only when the view exists, so the first tick after a lookup
                // starts from the current flag value.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reposts itself every 1000 ms only while the service reports playing, so the chain ends on
     * its own after a pause or stop. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar the chain is carried by the time view instead;
                        // updatePlaybackUi and onStop remove it through that view.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // -- This is called when the connection with the service has been established --
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // Broadcasts sent before binding were dropped, so the UI is brought up to date as soon
            // as the service arrives.
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                switch (state) {
                    case Paused:
                        startBlinking();
                        break;
                }
            }
            if (playlist != null) {
                // -- Get the audio service playlist and update ours --
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    if (serviceList != null && serviceList.size() != 0) {
                        // When the service already holds this playlist, the activity adopts the
                        // service's object. Both then share one instance, so index and shuffle
                        // changes made on either side are seen by the other.
                        if (playlist.isSamePlaylist(serviceList)) {
                            playlist = serviceList;
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    else {
                        // A service with no or an empty playlist is given ours, with auto-start
                        // turned off so handing it over does not start playback.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }
                    // A track requested through the launching intent plays here when the playlist
                    // was ready before the service connected. return skips the autoPlayFirst
                    // branch, which was reset along with the index.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        autoPlayFirst = false;
                        return;
                    }
                    if (autoPlayFirst) {
                        playTrack(0);
                        autoPlayFirst = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // -- This should be called if the service crashed --
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // -- This is called when the connection with the service has been established --
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            // Set here and cleared on disconnect or in onStop, which guards the bindService call
            // in onStart.
            cacheServiceBound = true;
            // The shared cache file is selected first, and the per-activity cache file name is
            // then passed to mergeAndDeleteCache. Both calls run on every connection.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194841_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // -- This should be called if the service crashed --
            cacheServiceBound = false;
            // The cache progress helper is tied to the lost service connection and is dropped with
            // it.
            progressHelper = null;
        }
    };
    private boolean cacheServiceBound;
  
    /**
     * Checks, in order: external storage is mounted, a playlist exists, the index is valid, and
     * the item is not a live stream. Ringtones also need telephony. Only then is
     * SetRingtoneService started with the item, the playlist folder and the RingtoneManager type.
     * Each failure shows a toast naming the sound type.
     */
    private void setRingtoneFromTrack(int trackIndex, int type) {
        // -- Get current track item --
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast
                .makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
            return;
        }
        if (playlist != null) {
            // -- Valid track index? --
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                // -- Yes! Get track item --
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText
	                    (
	                        this,
	                        getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
	                        Toast.LENGTH_LONG
	                    )
	                    .show();
                }
                else {
                    // Notification and alarm sounds skip the telephony check. hasTelephony returns
                    // true when no TelephonyManager is available, so only devices that report no
                    // phone type are refused a ringtone.
                    if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                    else {
                        Toast.makeText
	                        (
	                            this,
	                            R.string.unable_to_set_ringtone_on_wifi,
	                            Toast.LENGTH_LONG
	                        )
	                        .show();
                    }
                }
            }
            else {
                // -- couldn't get currently selected item --
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            // -- No current playlist --
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // Handle playback control buttons
    @Override
    public void onClick(View view) {
    	// Dispatches by view id. The shuffle and repeat indicator ids are also handled here,
    	// although onCreate registers this listener only on play, pause and stop.
    	if (view == null) {
    		return;
    	}
    	int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
            	Intent intent;
                // The playlist is handed over before the play intent, so TRACK_INDEX refers to
                // this list. The index is the playlist's current index, or 0 when there is none.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
            	Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            	startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
            	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            	startService(intent);
            }
        }
        else if (id == R.id.prev) {
        	Intent intent;
        	// While the service plays this list, previous and next go to the service. Otherwise
        	// only the local selection moves and the list is redrawn; nothing starts playing.
        	if (isPlayingThisPlaylist()) {
        		intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        		startService(intent);
        	}
        	else if (playlist != null) {
                // -- Select previous track in the list --
            	playlist.previous();
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }
            else {
                // -- No current playlist --
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
        	Intent intent;
        	if (isPlayingThisPlaylist()) {
        		intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        		startService(intent);
        	}
        	else if (playlist != null) {
                // -- Select next track in the list --
        		playlist.next(Playlist.AdvanceReason.MANUAL);
            	RecyclerView.Adapter adapter = recyclerView.getAdapter();
            	if (adapter != null) {
            		adapter.notifyDataSetChanged();
            	}
            }
            else {
                // -- No current playlist --
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored or derived mode from
            // getShuffleMode, and announces the new state in a toast.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null mode
            // counts as OFF, so the first tap turns on repeat of one track.
            Playlist.RepeatMode currentState = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (currentState) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }
    
	/**
	 * Only the three RingtoneManager types are accepted and any other value throws.
	 * setRingtoneFromTrack is only called with those three types.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	// Called when the activity is first created. 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Setup broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
        // Set up the action bar
        setToolbarTitle(R.string.Radio194841_activity_title);

        // The button pane is a ViewStub; inflate it so click listeners can be registered on the controls.
        ViewStub musicControlsPanelStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub once. NO_ID leaves the inflated root with
        // the id from its own layout, and a null result hides the stub.
        if (musicControlsPanelStub != null) {
            musicControlsPanelStub.setLayoutResource(R.layout.radio_controls);
            musicControlsPanelStub.setInflatedId(View.NO_ID);
            View controlPane = musicControlsPanelStub.inflate();
    		if (controlPane == null) {
    			musicControlsPanelStub.setVisibility(View.GONE);
    		}
        }

        // Buttons missing from the layout stay null and get no listener. updatePlayPauseButtons
        // retries the lookups later.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout is expected to contain the list: recyclerView is dereferenced here and in
        // many handlers without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        // Get station index
        if (stationIndex == -1) {
            // Keeps a value already set on the field and otherwise uses StationNames' default. The
            // share texts use it as a fallback.
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Other properties
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when the info dialog was open or a fetch was pending. It
        // selects the zero cache age below so restoring the dialog does not wait on a fresh load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_DIALOG);
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BAD_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(PENDING_TRACK);
            if (pendingTrackItem != null) {
            	restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            // The saved status text is shown right away, before any service connection.
            if (statusText != null) {
				setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(EXTRA_REFRESH_ACTION);
            needRefreshAction = savedInstanceState.getBoolean(EXTRA_ENABLE_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_EXPANDABLE);
        }
        else {
            restoringTrackInfo = false;
        }

        // See if we have auto playback info.
        Intent intent = getIntent();
        // Auto-play is read only on a fresh launch. A recreated activity has a Bundle, so a
        // rotation does not restart the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayFirst = false;

        // Get current playlist
        if (!Radio194841_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, expandability decides the path. An expandable list is
            // loaded from the cached JSON with a maximum age of 86400000 ms (one day), or 0 while
            // a track info dialog is being restored. The result arrives as a PLAYLIST_* broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194841_track_types, R.array.Radio194841_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFromCache(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays,
                // with repeat OFF and the current shuffle mode, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
            	builder.path = "Radio194841/radio_playlist_586937_236164_194841";
            	builder = 
            			builder
	                    .withResources
	                    (
	                        this,
	                        R.array.Radio194841_track_files,
	                        R.array.Radio194841_track_titles,
	                        R.array.Radio194841_track_descriptions,
	                        R.array.Radio194841_track_types
	                    );
            	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
            	builder.shuffleMode = getShuffleMode();
            	builder.repeatMode = Playlist.RepeatMode.OFF;
            	builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // While the manager is still loading or expanding, flags restored from the Bundle are
            // kept and only a fresh start recomputes them. The pending result arrives through the
            // receiver that onStart registers.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194841_track_types, R.array.Radio194841_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio194841_PlaylistManager.isExpanding(this)) {
            	startRefreshAnimation();
            }
        }

        // Set up master volume control to affect music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the content ad into its container; onDelayedAdLoad repeats this call.
        AdManager.loadContentAd
        (
            this,
            (LinearLayout) findViewById(R.id.contentAdLayout)
        );
        
        // Rotation setup
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // A null display leaves lastRotation at -1.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Paint controls with theme color
        applyThemeColors(0xFFFFFFFF);
    }
    
    @Override
	protected void onUserLeaveHint() {
	}

    @Override
    protected void onStart() {
        super.onStart();

    	// Read on every start, so a preference change made while the activity was stopped takes
    	// effect.
    	streamMode = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding. The START intent carries PLAYER_TYPE 3, the
        // same value this activity assigns to audioService.playerType everywhere.
        if (!serviceBound && !serviceBinding) {
        	serviceBinding = true;
        	Intent intent;
			intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
        	bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
        	bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The filter lists every action the receiver branches on. Registering through the local
        // manager keeps these broadcasts in-process.
        if (audioReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
        	filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
        	filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
        	filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
        	filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
            	localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
        	filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
            	localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
        	IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast.PLAYLIST_LOADED");
        	filter.addAction("com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        	filter.addAction("com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast.PLAYLIST_SAVED");
        	filter.addAction("com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        	filter.addAction("com.renbelix.narodnamuzika.Radio194841.PlaylistManager.broadcast.ERROR");
        	filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Has an effect only when the service is already connected and playing this playlist, for
        // example after a restart where binding completed earlier.
        updatePlaybackUi();
    }

    // Save the expanded playlist unless the playlist manager is still saving or expanding it.
    @Override
    protected void onStop() {
        super.onStop();

        // Saving is skipped while the manager is still saving or expanding, so an older list does
        // not race with the one it is writing.
        if (playlistExpandable && !Radio194841_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled because it reads fields that are about to be released.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing both flags lets the next onStart bind again.
        if (serviceBound) {
        	unbindService(playbackConnection);
        	serviceBound = false;
        	serviceBinding = false;
        }
        if (cacheServiceBound) {
        	unbindService(cacheConnection);
        	cacheServiceBound = false;
        }
        if (audioReceiver != null) {
        	localBroadcastManager.unregisterReceiver(audioReceiver);
        	audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
        	localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        	ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
        	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        	playlistManagerReceiver = null;
        }
        // Removes the pending progress tick so it does not run while the activity is stopped.
        if (currentTimeView != null) {
        	currentTimeView.removeCallbacks(progressUpdater);
        }
        // The cleared views are looked up again on demand. A null trackTitleView also makes the
        // next updatePlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshAnimation();
	}

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable list, an EXPANDED status starts a new expansion and returns, while a
        // SAVED status reloads the cache with the one-day age limit. Other statuses change
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194841_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code requestWriteSettingsPermission uses for the system write-settings
        // screen. If the permission is now granted, the pending ringtone request resumes;
        // otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                {
                    // The cancel listener stops the fetch and clears pendingTrackItem.
                    // removeDialog discards the managed instance, so the next showDialog builds
                    // and prepares it afresh.
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                // -- Stop getting stuff if the user presses the back button --
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                    return dialog;
                }
                
            case DIALOG_TRACK_INFO:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);
                    // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can
                    // read its scroll position.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    return builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear the flag, so a closed dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            })
                        .create();
                }

            default:
                break;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                {
                    // Each field controls a heading, a divider line and a text view together: a
                    // null or empty value hides all three, a value shows them. showTrackInfo
                    // always blanks artist, album and year, so those groups are hidden for the
                    // info it produces.
                    if (showingTrackInfo && trackInfoView != null) {
                        TextView info;
                        
                        info = (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (info != null) {
                            // An empty title falls back to the "no title" string rather than
                            // hiding the row.
                            info.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                        }

                        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                        info = (TextView)trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                info.setText(trackInfoArtist);
                                info.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeadingView != null) {
                                artistHeadingView.setVisibility(View.GONE);
                            }
                            if (artistLineView != null) {
                                artistLineView.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }

                        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                        View albumLineView = trackInfoView.findViewById(R.id.album_line);
                        info = (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                info.setText(trackInfoAlbum);
                                info.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeadingView != null) {
                                albumHeadingView.setVisibility(View.GONE);
                            }
                            if (albumLineView != null) {
                                albumLineView.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }

                        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                        View yearLineView = trackInfoView.findViewById(R.id.year_line);
                        info = (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                info.setText(trackInfoYear);
                                info.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeadingView != null) {
                                yearHeadingView.setVisibility(View.GONE);
                            }
                            if (yearLineView != null) {
                                yearLineView.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                        info = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                info.setText(trackInfoShoutcast);
                                info.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeadingView != null) {
                                shoutcastHeadingView.setVisibility(View.GONE);
                            }
                            if (shoutcastLineView != null) {
                                shoutcastLineView.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }

                        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                        info = (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.VISIBLE);
                            }
                            if (info != null) {
                                info.setText(trackInfoDescription);
                                info.setVisibility(View.VISIBLE);

                                // The new text hasn't been laid out yet, so the scroll position is
                                // restored from a posted call.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            if (descriptionHeadingView != null) {
                                descriptionHeadingView.setVisibility(View.GONE);
                            }
                            if (descriptionLineView != null) {
                                descriptionLineView.setVisibility(View.GONE);
                            }
                            if (info != null) {
                                info.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                {
                    // Preparing runs on every showDialog and again when a managed dialog is
                    // restored. A pendingTrackItem restored from the Bundle therefore starts a new
                    // fetch after recreation.
                    final AudioItem item = pendingTrackItem;
                    if (item != null) {
                        // Live streams are fetched from the web through StreamInfoTask. Other
                        // items read their asset file or a remote URI.
                        if (item.type.isLiveStream()) {
                            // Only fetch the stream info if it didn't fail for this stream last time.
                            if (isNewBadHtml(item.uri)) {
                                // -- Show progress dialog while waiting --
                                pendingTrackItem = item;
                                TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                    public void onError(Exception e) {
                                        // Records the failed URI so the next info request for the
                                        // same stream skips the fetch and shows empty info at
                                        // once.
                                        lastBadHtml = item.uri;
                                        showTrackInfo(item, StreamInfo.empty());
                                    }

                                    public void onTrackInfo(StreamInfo info) {
                                        showTrackInfo(item, info);
                                    }
                                };
                                // -- Show stream info from the web --
                                StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                                trackInfoTask = streamInfoTask;
                                streamInfoTask.execute(new String[] {item.uri});
                            }
                            else {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        }
                        else {
                            // -- Show progress dialog while waiting --
                            pendingTrackItem = item;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {
                                public void onError(Exception e) {
                                    showTrackInfo(item, StreamInfo.empty());
                                }

                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                            };
                            // An asset path is prefixed with the playlist folder when there is
                            // one. For example, folder "music" and URI "song.mp3" open
                            // "music/song.mp3", and an empty folder uses the URI as it is.
                            if (item.isAsset()) {
                                // -- Show track info from an asset --
                                AssetInfoTask assetTask = new AssetInfoTask(callback);
                                trackInfoTask = assetTask;
                                try {
                                    String assetPath = item.uri;
                                    String playlistFolder = playlist != null ? playlist.folder : null;
                                    if (playlistFolder != null && !"".equals(playlistFolder)) {
                                        assetPath = playlistFolder + "/" + assetPath;
                                    }
                                    assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                                } catch (IOException e) {
                                    // When the asset cannot be opened, the fetch state is cleared
                                    // and empty info is posted, so the dialog swap happens after
                                    // preparation returns rather than inside it.
                                    e.printStackTrace();
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(item, StreamInfo.empty());
                                            }
                                        });
                                    }
                                }
                            }
                            else {
                                // -- Show track info from the web --
                                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                                trackInfoTask = remoteTask;
                                remoteTask.execute(new String[] {item.uri});
                            }
                        }
                    }
                    else {
                        // -- Dismiss the dialog box --
                        if (handler != null) {
                            // With no item to fetch, the spinner removal is posted so it runs
                            // after the dialog has finished being shown.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                	removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            });
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // A fetch still running when the activity dies is cancelled, so its listener has no dialog
        // to touch.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
    	pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    	// Saves the scroll position and current track on every pause, which also covers
    	// configuration changes.
    	savePlaybackState();
    	configChanging = false;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -- Get the first completely visible list item index --
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            // -- Get the preferences for this activity --
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the activity
                    // can be killed.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Get the preferences shared by the audio activities
     */
    private SharedPreferences getActivityPreferences() {
        // One preferences file for the audio activities, holding the repeat and shuffle modes.
        return getSharedPreferences(ACTIVITY_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Always returns "radio_event".
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
    	// Let the playlist manager expand the playlist and save it afterwards.
		Intent intent = 
				new Intent
				(
					"com.renbelix.narodnamuzika.Radio194841.PlaylistManager.action.EXPAND",
					null,
					getApplicationContext(),
					Radio194841_PlaylistManager.class
				);
    	// The skeleton list, with only its path, modes and owner set, goes into the manager's
    	// static slot. The intent carries only resource ids, the JSON file name and the save-after
    	// flag.
    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    	builder.path = "Radio194841/radio_playlist_586937_236164_194841";
    	builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    	builder.shuffleMode = getShuffleMode();
    	builder.repeatMode = Playlist.RepeatMode.OFF;
    	builder.ownerClassName = getClass().getName();
        Radio194841_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194841_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194841_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194841_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194841_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194841_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
        startRefreshAnimation();
    }

    /**
     * The manager answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED when no usable file exists,
     * and the receiver then calls expandPlaylist.
     */
    private void loadPlaylistFromCache(long maxCacheAge) {
		Intent intent = 
				new Intent
				(
					"com.renbelix.narodnamuzika.Radio194841.PlaylistManager.action.LOAD",
					null,
					this,
					Radio194841_PlaylistManager.class
				);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194841_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
        startService(intent);
    }

    /**
     * Applies the mode to the service and to the local list, then stores it under REPEAT_MODE for
     * the next PLAYLIST_LOADED. A null or empty text, as passed from the menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, final String displayText) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
	    	playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * Resolution order: the stored PLAYLIST_MODE, then the local playlist, then the service, then
     * SEQUENTIAL. valueOf throws if a stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		String savedMode = getActivityPreferences().getString("PLAYLIST_MODE", null);
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
    		if (playlist != null) {
    			mode = playlist.shuffleMode;
    		}
        	else if (audioService != null) {
        		mode = audioService.getShuffleMode();
        	}
        	else {
        		mode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
    	}
		return mode;
    }

    /**
     * Both the local and the service playlist are updated, because they can be separate objects
     * until onServiceConnected makes them one.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, final String displayText) {
        if (playlist != null) {
	    	playlist.shuffleMode = mode;
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (displayText != null && displayText.length() > 0) {
            showToast(displayText);
        }
    }

    /**
     * The current list is placed in the manager's static slot before the SAVE intent, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
		Intent intent = 
				new Intent
				(
					"com.renbelix.narodnamuzika.Radio194841.PlaylistManager.action.SAVE",
					null,
					this,
					Radio194841_PlaylistManager.class
				);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194841_playlist.json");
        Radio194841_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hand a newly loaded or expanded playlist to the audio service, keeping its current track
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new list to the service. If the service holds a different playlist, it returns
        // without changes. If the service's list is not the identical object, the current track
        // index is carried over first. Callers assign playlist before calling, so the identity
        // check compares against the new list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item being played.
                    // Otherwise the played item is looked up in the new list, first as the same
                    // item and then by URI. For example, a track at index 4 that moved to index 2
                    // becomes 2.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            trackIndex = newPlaylist.indexOf(item);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new list takes over the service's playback state, so rows draw as playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play the clicked track
     */
    @Override
    public void onItemClick(int position) {
    	// Negative positions are ignored; RecyclerView reports -1 for a row without a position.
    	if (position < 0) {
    		return;
    	}
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    // Handle the creation of the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When sharing is enabled, the share item is pinned to the toolbar with its own icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	if (shareItem != null) {
                // Always shown
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
        	menu.removeItem(R.id.share);
        }
        // The refresh item is captured so the animation can expand its action view, and an
        // animation requested before the menu existed starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
            	startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    // Handle selection of an options menu item
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = false;
        switch (item.getItemId()) {
            // Only shows a toast; the list does not scroll to any track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            	handled = true;
            	break;
            case R.id.refresh:
                // The scroll position is saved before expanding, so refreshPlaylistView returns to
                // the same row once the expanded list arrives.
                savePlaybackState();
            	expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
            	handled = true;
                break;
            case R.id.share:
				{
		            // Priority: the service's now-playing text plus a shareable URI, then the
		            // local current item, then the station name. The service branch is taken
		            // whenever it has a current track, even one from another playlist.
		            String shareText = "";
		            if (audioService != null && audioService.hasCurrentTrack()) {
		            	String trackText = audioService.getNowPlayingText();
		            	if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
		            		shareText = getString(R.string.listening_to, trackText);
		            	}
		            	AudioItem audioItem = audioService.getCurrentItem();
		                if (audioItem != null && audioItem.hasShareableUri()) {
		                	if (shareText.length() > 0) {
		                		shareText += " ";
		                	}
		                	shareText += audioItem.uri;
		                }
		            }
		            else {
                        if (playlist != null && playlist.getCurrentIndex() != -1) {
			            	shareText = buildNowPlayingText(playlist.getCurrentItem());
                        }
		            }
	        		if (shareText.length() == 0) {
	        			shareText = 
	        					getString
	        					(
	        						R.string.listening_to,
	        						StationNames.getName(this, stationIndex)
	        					);
	        		}
		            Intent shareIntent = new Intent(Intent.ACTION_SEND);
		            shareIntent.setType("text/plain");
		            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		            startActivity(shareIntent);
		            handled = true;
				}
                break;
            case R.id.repeat_mode_off:
            	// Repeat menu entries need a playlist. Without one they are left unhandled and
            	// reach the superclass.
            	if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.OFF, null);
                	handled = true;
            	}
                break;
            case R.id.repeat_mode_single:
            	if (playlist != null) {
                	setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                	handled = true;
            	}
                break;
            case R.id.repeat_mode_all:
            	if (playlist != null) {
            		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            		handled = true;
            	}
                break;
            case R.id.shuffle_mode_off:
                // handled stays false after changing the mode, so the item is also passed to the
                // superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            	handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            	handled = false;
                break;
            case R.id.stop:
            	if (audioService != null) {
	            	Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            	startService(intent);
	        	}
            	handled = true;
                break;
        }
        // Items not handled above return whatever the superclass returns for them.
        if (!handled) {
	        if (super.onOptionsItemSelected(item)) {
	            return true;
	        }
	        else {
	            return false;
	        }
	    }
        else {
            return true;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Build the context menu of a playlist item
     */
    @Override
    public void onCreateItemContextMenu
    (
        ContextMenu menu,
        int index
    )
    {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 info)
        // and the item id carries the track index. onContextItemSelected decodes both.
        if (playlist != null && playlist.isValidIndex(index)) {
        	AudioItem item = playlist.getItem(index);
        	if (item != null) {
                menu.setHeaderTitle(item.title);
            	menu.
                add
                (
                    6,
                    index,
                    0,
                    R.string.audio_context_menu_track_info
                );
        	}
        	else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
        	}
            // The ringtone entry needs the feature switch and telephony; the other sound entries
            // need only their switch.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add
                (
                    1,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone
                );
            }
            if (notificationSoundEnabled) {
                menu.add
                (
                    2,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound
                );
            }
            if (alarmSoundEnabled) {
                menu.add
                (
                    3,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound
                );
            }
            if (shareEnabled) {
                menu.add
                (
                    4,
                    index,
                    0,
                    R.string.audio_context_menu_share
                );
            }
        }
    }

    /**
     * Handle selection of a playlist item's context menu entry
     */
    @Override
    public boolean onContextItemSelected
    (
        MenuItem item
    )
    {
        // Item ids are track indexes, so -1 cannot name a track and goes to the superclass.
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // The sound cases first need WRITE_SETTINGS. With it, setRingtoneWithPermission
                // goes on to check storage. Without it, the user is sent to the system settings
                // screen, and the request resumes in onActivityResult.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(1, item.getItemId());
                    }
                }
                break;
            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(2, item.getItemId());
                    }
                }
                break;
            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, item.getItemId());
                    }
                    else {
                        requestWriteSettingsPermission(3, item.getItemId());
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
		            Intent shareIntent = null;
		            if (playlist != null) {
		                // Builds the share text from the chosen item. A missing item or playlist
		                // shows an error toast, and no share sheet opens.
		                AudioItem audioItem = playlist.getItem(item.getItemId());
		                if (audioItem != null) {
		                	String shareText = buildNowPlayingText(audioItem);
		                    if (shareText.length() == 0) {
		                        shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
		                    }
		                    shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
		                }
		                else {
		                    // -- couldn't get currently selected item --
		                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		                }
		            }
		            else {
		                // -- No current playlist --
		                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		            }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
            		AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // Only stores the item and shows the spinner. onPrepareDialog starts the
                        // fetch for pendingTrackItem.
                        pendingTrackItem = selectedItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the chosen track.
                playTrack(item.getItemId());
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause applies only when the chosen row is the current track of the playlist the
                // service is playing; otherwise the selection is consumed without effect.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                    // -- Pause this track --
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            	break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                    // -- Stop this track --
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
		            // Resetting the current track stops playback before its cache progress is
		            // cleared. Any other track only has its progress cleared, which needs the
		            // cache service. The list redraws only when something was reset.
		            boolean resetAudioService = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId());
                    boolean refreshList = false;
		            if (resetAudioService) {
		            	audioService.playerType = 3;
	            		audioService.setAutoStart(false);
		            	audioService.stopPlayback();
			            if (audioCacheService != null) {
	            			audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
		            	}
                        refreshList = true;
		            }
		            else {
			            if (audioCacheService != null) {
	            			audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
	                        refreshList = true;
			            }
		            }
                    if (refreshList) {
	            		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		            	if (adapter != null) {
		            		adapter.notifyDataSetChanged();
		            	}
	            	}
                }
                break;
            case 11:
                // Download the track and play it when done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(item.getItemId());
                    if (selectedItem != null && selectedItem.isDownloadable()) {
    	                if (!selectedItem.type.isLiveStream()) {
                            // -- Get the intent to play the track after the download --
                            int notificationID = IdGenerator.next();
                            Playlist list = playlist;
                            String title = selectedItem.title;
			    			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", item.getItemId());
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (list != null) {
                                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", list.id);
                            }
                            intent.putExtra
                            (
                                "com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio194841_PlaylistManager.getPrefix()
                            );
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra
                                (
                                    "com.renbelix.narodnamuzika.extra.TITLE",
                                    title
                                );
                            }

                            // The service loads the playlist through a pending intent.
                            Intent playlistIntent =
                            	Radio194841_PlaylistManager.
                                createLoadIntent
                                (
                                    this,
                                    "Radio194841_playlist.json"
                                );
                            intent.putExtra
                            (
                                "com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.
                                getService
                                (
                                    this,
                                    IdGenerator.next(),
                                    playlistIntent,
                                    0
                                )
                            );
                            PendingIntent pendingIntent =
                                PendingIntent.
                                getService
                                (
                                    this,
                                    notificationID,
                                    intent,
                                    0
                                );

                            // -- Download the file --
                            if (pendingIntent != null) {
                                // With the cache service bound the download is requested directly;
                                // otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                                }
                                else {
                                	Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }
                                buildEventName();
                                getActivityTitleForAnalytics();
    	                    }
    	                    else {
    			                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
    	                    }
    	                }
    	            }
                }
                break;
            case 12:
                // Download the track in the background
                if (playlist != null) {
		            // A background download takes the same downloadable and not-live checks as
		            // case 11, without autoplay.
		            AudioItem selectedItem = playlist.getItem(item.getItemId());
    	            if (selectedItem != null && selectedItem.isDownloadable()) {
    	                if (!selectedItem.type.isLiveStream()) {
    	                    if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(selectedItem.uri);
                            }
                            else {
                            	Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                            }
    	                }
    	            }
    	        }
                break;
            case 13:
                // Cancel download
                if (playlist != null) {
    	            // Cancelling needs the bound cache service; without it nothing happens.
    	            if (audioCacheService != null) {
                        AudioItem selectedItem = playlist.getItem(item.getItemId());
    	                if (selectedItem != null) {
    	                    audioCacheService.cancelDownload(selectedItem.uri);
    	                }
    	            }
    	        }
                break;
            case 19:
                // Delete download
                if (playlist != null) {
    	            AudioItem selectedItem = playlist.getItem(item.getItemId());
    	            if (selectedItem != null) {
    	                // Deletion falls back to a DELETE intent when the cache service is not
    	                // bound.
    	                if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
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
     * Builds "title (album, artist, year)" from the non-empty parts, then appends a shareable URI
     * and wraps the result in listening_to. For example, title "Song", album "A" and year "1999"
     * give "Song (A, 1999)". An empty title uses just the URI, or an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
    	String eventText = "";
        if (audioItem != null) {
        	String trackText = audioItem.title;
        	if (trackText != null && trackText.length() > 0) {
            	String albumText = audioItem.album;
            	String artistText = audioItem.artist;
            	String yearText = audioItem.year;
                boolean hasAlbum = albumText != null && albumText.length() > 0;
                boolean hasArtist = artistText != null && artistText.length() > 0;
                boolean hasYear = yearText != null && yearText.length() > 0;
            	if (hasAlbum || hasArtist || hasYear) {
            		trackText += " (";
            		if (hasAlbum) {
            			trackText += albumText;
                		if (hasArtist) {
                			trackText += ", " + artistText;
                    		if (hasYear) {
                    			trackText += ", " + yearText;
                    		}
                		}
                		else {
                			if (hasYear) {
                				trackText += ", " + yearText;
                    		}
                		}
            		}
            		else {
                		if (hasArtist) {
                			trackText += artistText;
                    		if (hasYear) {
                    			trackText += ", " + yearText;
                    		}
                		}
                		else {
                			if (hasYear) {
                    			trackText += yearText;
                    		}
                		}
                	}
            		trackText += ")";
            	}
        		if (audioItem.hasShareableUri()) {
        			if (trackText.length() > 0) {
        				trackText += " ";
        			}
        			trackText += audioItem.uri;
        		}
        		eventText = trackText;
        	}
    		else {
    			if (audioItem.uri != null && audioItem.uri.length() > 0) {
    				eventText = audioItem.uri;
    			}
    		}
    	}
        return getString(R.string.listening_to, eventText);
    }

    private void setRingtoneWithPermission
    (
    	int type,
    	int trackIndex
    )
    {
    	// The type and index are stored first, because the permission dialogs and results are
    	// delivered later without them.
    	pendingRequestCode = type;
    	pendingTrackIndex = trackIndex;
        // Without storage permission, a rationale dialog is shown if needed. Otherwise the
        // permission is requested with the type (1, 2 or 3) as request code, and
        // onRequestPermissionsResult completes the request.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.
                                        requestPermissions
                                        (
                                            Radio194841.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode
                                        );
                                    break;
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            }
            else {
                // No explanation needed; request the permission
                ActivityCompat.
                    requestPermissions
                    (
                        this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                    );
            }
        }
        else {
            // With permission granted, the type code maps to its RingtoneManager constant, and the
            // pending request is cleared right after.
            switch (type) {
                case 1:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsPermission
    (
    	int type,
    	int trackIndex
    )
    {
        // Stores the pending request, then offers to open the system write-settings screen for
        // this package. The result returns to onActivityResult with code 50; declining clears the
        // pending request.
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;
        showConfirmDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                            startActivityForResult(intent, 50);
                            break;
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    private void showConfirmDialog
    (
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener
    )
    {
        // The same listener serves OK and Cancel; callers tell them apart by the which argument.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(message)
            .setPositiveButton(R.string.ok, listener)
            .setNegativeButton(R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult
    (
        int requestCode,
        String permissions[],
        int[] grantResults
    )
    {
        // Request codes 1 to 3 are the ringtone type codes used by setRingtoneWithPermission. The
        // track comes from pendingTrackIndex, and the pending fields are cleared afterwards
        // whatever the outcome.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // -- Permission was granted --
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // -- Permission was granted --
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // -- Permission was granted --
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
    	// Marks the start of a configuration change; onPause clears the flag again.
    	configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is saved so a fetch interrupted by recreation restarts once the spinner
        // dialog is prepared again.
        if (pendingTrackItem != null) {
	        savedInstanceState.putParcelable(PENDING_TRACK, pendingTrackItem);
        }
        savedInstanceState.putString(BAD_HTML, lastBadHtml);
        
        // Track info dialog
        savedInstanceState.putBoolean(TRACK_INFO_DIALOG, showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is showing.
        // Otherwise the key is not written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoView = this.trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoView != null) {
                trackInfoScrollY = trackInfoView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(EXTRA_REFRESH_ACTION, startProgressWhenReady);
        savedInstanceState.putBoolean(EXTRA_ENABLE_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(EXTRA_PLAYLIST_EXPANDABLE, playlistExpandable);

        // Status text
        savedInstanceState.putString(EXTRA_STATUS_TEXT, statusText);
	}

    @Override
    protected void setContentView() {
        // The base class calls this to set the activity's layout.
        setContentView(R.layout.audio_main);
    }

    /**
     * Called when the toolbar colors are known
     */
    @Override
    protected void onToolbarSwatchReady
    (
        int primaryColor,
        int secondaryColor
    )
    {
		// A primary color of -1 leaves the controls background unchanged; the secondary color goes
		// on to applyThemeColors either way.
		if (primaryColor != -1) {
        	toolbarColor = primaryColor;
			LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsView != null) {
				controlsView.setBackgroundColor(toolbarColor);
			}
		}
        applyThemeColors(secondaryColor);
    }

    private void applyThemeColors(int secondaryColor) {
        // -1 takes the color from the toolbar theme.
        if (secondaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                secondaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = secondaryColor;
            }
        }
        else {
            this.primaryColor = secondaryColor;
        }

        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            // SRC_IN replaces each icon's color with the primary color while keeping its alpha.
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Get the activity title for analytics
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title resource as the toolbar title set in onCreate.
        return getString(R.string.Radio194841_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Determines whether a parent activity is reachable.
     * 
     * @return Whether an up button should be shown.
     */
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    /**
     * Gets the parent class names
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    /**
     * Is this a detail activity?
     * @return True iff this is a detail activity
     */
    @Override
    protected boolean isDetailActivity() {
    	return false;
    }

    /**
     * Is a toolbar enabled for this activity?
     * @return True iff a toolbar is enabled
     */
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    /**
     * Whether this activity handles the window color itself.
     * @return False
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Stop the refresh animation when it's not required any more
     */
    private void stopRefreshAnimation() {
        // Collapsing the action view ends the spinning refresh state, and the deferred start flag
        // is cleared so the menu does not restart it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Set up a new playlist state, either after loading or expanding
     */
    private void refreshPlaylistView() {
        // The adapter is created once and later only given the new playlist, so scroll state
        // survives reloads. The saved listIndex is restored each time.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter
            (
                new PlaylistAdapter
                (
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio194841
                )
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // -- Automatically play a track? --
        if (playlist != null && audioService != null) {
            // Auto-play starts only if the service is stopped, or is paused on another playlist,
            // so it never interrupts playback. For example, index 3 requested while another
            // station plays is consumed without playing.
            if (autoPlayTrackIndex >= 0) {
                // -- Play the specified track --
                boolean currentlyPlayingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentlyPlayingOurs)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayFirst = false;
                return;
            }
        	else if (autoPlayFirst) {
            	boolean currentlyPlayingOurs = playlist.isSamePlaylist(audioService.getPlaylist());
        		if (audioService.isStopped() || (audioService.isPaused() && !currentlyPlayingOurs)) {
                    playTrack(0);
        		}
                autoPlayFirst = false;
        	}
        }
    }

	private void startRefreshAnimation() {
		// Without the menu item yet, the request is remembered and onCreateOptionsMenu replays it.
		boolean enable = true;
		if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            enable = false;
		}
		// Try again when the menu item is available.
		startProgressWhenReady = enable;
	}

    /**
     * Play a track specified by index
     * @param index
     *		Index of track to play
     */
    private void playTrack(int index) {
        // Both the track item and the service must exist. The item is looked up through the
        // adapter, so the index refers to the displayed list.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(index);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi load the new title from the
            // service.
            trackTitleView = null;
            // If not yet bound, binding with the play intent itself lets onServiceConnected update
            // the UI; otherwise it is updated now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    private void updatePlaybackUi() {
        // Returns early unless the service is playing this playlist, so the controls never show
        // another playlist's progress.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
    	if (audioService.hasCurrentTrack()) {
    		// Initialize playback UI
    		if (trackTitleView == null) {
    			showTitleFromService();
    		}
    		int position = audioService.getPosition();
    		if (position != -1) {
    			setCurrentTimeText(TimeFormatter.format(position));
    		}
    		else {
    			setCurrentTimeText("0:00");
    		}
    		if (audioService.isPlaying()) {
				if (currentTimeView != null) {
		        	// The pending tick is removed before a new one is posted, so repeated calls
		        	// never run two update chains at once.
		        	currentTimeView.removeCallbacks(progressUpdater);
		        	currentTimeView.postDelayed(progressUpdater, 1000);
				}
    		}
    	}
    	else {
    		setCurrentTimeText("0:00");
    	}
        updatePlayPauseButtons(audioService.isPlaying());
    }
    
	private void updatePlayPauseButtons(boolean isPlaying) {
    	// Exactly one of play and pause is visible. Pause shows only while playing this playlist.
    	boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
	        playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
        	if (showPause) {
        		playButton.setVisibility(View.GONE);
        	}
        	else {
        		playButton.setVisibility(View.VISIBLE);
        	}
        }
        if (pauseButton == null) {
	        pauseButton = (ImageButton) findViewById(R.id.pause);
	    }
        if (pauseButton != null) {
        	if (showPause) {
            	pauseButton.setVisibility(View.VISIBLE);
        	}
        	else {
        		pauseButton.setVisibility(View.GONE);
        	}
        }
	}

    private boolean isPlayingThisPlaylist() {
        // Compares by Playlist.isSamePlaylist, not by object identity, so a reloaded copy of the
        // same list still counts.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Blink the current time while paused
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stop blinking and show the current time
     */
    private void stopBlinking() {
        // Nothing happens while the time view has not been looked up, so the timer keeps running
        // in that case.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Show current track from audio service
     */
    private void showTitleFromService() {
    	// Needs a non-null service; updatePlaybackUi checks that before calling.
    	String trackTitle = audioService.getNowPlayingText();
        setTrackTitle(trackTitle);
    }

    private void setTrackTitle(String trackTitle) {
    	// statusText is updated even when the view is missing, so the text is saved and restored
    	// across recreation.
    	statusText = trackTitle;
    	if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
        if (trackTitleView != null) {
        	trackTitleView.setText(trackTitle);
    	}
    }

    private boolean isNewBadHtml(String htmlUri) {
    	// A null URI never counts as new, and a URI equal to the last failure counts as known bad.
    	return htmlUri != null && !htmlUri.equals(lastBadHtml);
    }

    private void setCurrentTimeText(String currentTimeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
        if (currentTimeView != null) {
        	currentTimeView.setText(currentTimeText);
    	}
    }

    private void showTrackInfo(final AudioItem trackItem, final StreamInfo trackInfo) {
		// The fetch state is cleared before posting, so a cancel arriving later finds no task. The
		// dialog work is posted to the main-thread handler whatever thread the listener runs on.
		trackInfoTask = null;
		pendingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
		        @Override
		        public void run() {
		            removeDialog(DIALOG_GETTING_TRACK_INFO);
		        	// Empty info, whether from a failure or a skipped fetch, shows the track title
		        	// alone and leaves the stream section empty.
		        	if (trackInfo == null || trackInfo == StreamInfo.empty()) {
	                    trackInfoTitle = trackItem.title;
	                    trackInfoShoutcast = "";
		        	}
		        	else {
                        String nl = System.getProperty("line.separator");
                        if (trackInfo.getSongTitle().length() > 0) {
                            // A non-empty song title is added after a blank line. For example,
                            // track "Radio" and song "Tune" give "Radio", an empty line, then
                            // "Tune".
                            trackInfoTitle = trackItem.title + nl + nl + trackInfo.getSongTitle();
                        }
                        else {
                            trackInfoTitle = trackItem.title;
                        }
	                    // Online or offline status, current and unique listeners, peak, maximum
	                    // and bitrate go on separate lines of the stream section.
	                    trackInfoShoutcast =
	                        getString
	                        (
	                            trackInfo.status != 0 ?
	                                R.string.metadata_status_online :
	                                R.string.metadata_status_offline
	                        ) +
	                        nl +
	                        getString
	                        (
	                            R.string.metadata_current_listeners,
                                trackInfo.currentListeners,
                                trackInfo.uniqueListeners
	                        ) +
	                        nl +
	                        getString
	                        (
	                            R.string.metadata_peak_listeners,
	                            trackInfo.peakListeners
	                        ) +
	                        nl +
	                        getString
		                    (
	                            R.string.metadata_max_listeners,
	                            trackInfo.maxListeners
	                        ) +
	                        nl +
	                        getString
	                        (
	                            R.string.metadata_bitrate,
                                trackInfo.bitrate
	                        );
			        }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                   	// The scroll resets to the top for new info; only a restored dialog keeps its
                   	// saved position.
                   	trackInfoScrollY = 0;
                    showingTrackInfo = true;
                   	showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(trackItem.uri);
		        }
		    });
		    
		}
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings permission, so this is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) :
                true;
    }
    
    private void showToast(String toastText) {
    	if (toastText == null || toastText.length() <= 0) {
    		return;
    	}
    	// The toast is created lazily once and reused, so a new message replaces the one on
    	// screen.
    	if (statusToast == null) {
    		statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
    	}
    	if (statusToast != null) {
	    	statusToast.setText(toastText);
	    	statusToast.show();
    	}
    }
    
    private boolean hasTelephony() {
    	TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
    	// A missing TelephonyManager counts as telephony. Only a device reporting PHONE_TYPE_NONE
    	// returns false.
    	if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
    		return true;
    	}
    	return false;
    }
    
	@Override
	public void onDelayedAdLoad() {
		// Reloads the content ad into the same container used in onCreate after the base class
		// handles the delayed load.
		super.onDelayedAdLoad();
		AdManager.loadContentAd
        (
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout)
		);
	}

}
