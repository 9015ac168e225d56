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
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity is its own click listener for the transport buttons, and the adapter calls back
 * into it for row taps and for building each row's context menu.
 */
public class Radio195613 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	
    private static boolean enabled = true;
    /**
     * Shared by every instance. isParentReachable asks it about this activity with the "material"
     * key.
     */
    private static ParentChecker parentChecker = new ParentChecker();
	
	/**
	 * The value -1 means no station has been chosen yet. onCreate replaces it with
	 * StationNames.getDefaultIndex, and the share paths use the station name as fallback text when
	 * a track yields nothing to say.
	 */
	int stationIndex = -1;
    /**
     * Holds the sound request (1 ringtone, 2 notification, 3 alarm) while the permission dialogs
     * and the system settings screen are open. -1 means nothing is pending, and every permission
     * outcome resets it.
     */
    private int pendingPermissionType = -1;    
    /**
     * The playlist index that goes with pendingPermissionType. It is kept so onActivityResult and
     * onRequestPermissionsResult can finish the request after the user returns.
     */
    private int pendingPermissionIndex = -1;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused, so a new status message replaces the text of the one
     * already showing.
     */
    private Toast toast = null;
    /**
     * Tint for the transport icons and the title and time text. applyThemeColor recomputes it from
     * the theme or the toolbar swatch.
     */
    private int toolbarTextColor = 0xdfffffff;
    /**
     * Starts equal to toolbarTextColor in applyThemeColor and becomes the theme accent when a
     * toolbar theme is defined.
     */
    private int highlightColor = 0xdfffffff;
    /**
     * Set only by onServiceConnected and cleared in onStop or on disconnect. Code that needs a
     * live AudioService checks audioService itself rather than this flag.
     */
    private boolean serviceBound = false;
    /**
     * Marks that bindService was already requested, so a second onStart before the connection
     * arrives does not bind twice. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    /**
     * When false, the ringtone entry is neither added to the row menu nor acted on if selected.
     * The next two flags do the same for notification and alarm sounds.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * Controls both the share entry in the row context menu and the share handling in
     * onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * Read only in onCreateOptionsMenu, where false removes the share action from the toolbar
     * menu.
     */
    private boolean shareVisible = true;    // default to making it visible
    /**
     * True between cacheConnection's onServiceConnected and onStop. onStart skips binding the
     * cache service while it is set.
     */
    private boolean cacheBound;
    /**
     * The next visibility the blinker will apply. It flips on every tick, so the elapsed-time text
     * alternates between visible and invisible.
     */
    private boolean blinkOn = false;
    /**
     * Built while the activity is constructed on the main thread, so runnables posted from
     * background task callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once,
     * either when the audio service connects or in refreshPlaylistList, and is then set back to -1
     * so the track starts only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to AudioService. Once bound, it reconciles this screen's playlist with whatever
     * the service already holds, and then starts any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceRef. Every later step tests audioService
            // for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
			// Refreshes title, time and buttons now that the service can be queried. This does
			// nothing unless the service's playlist is this screen's.
			updatePlaybackUi();
            // Paused playback resumes the blinking time display, the same as a Paused broadcast
            // does.
            if (audioService != null && isCurrentPlaylistPlaying() && 
                audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // if we have a current playlist we need to attach it to the audio service
            if (playlist != null && audioService != null) {
                // Three cases follow. The service has no playlist or an empty one, so this one is
                // installed. The service holds the same playlist, so its instance is adopted. Or
                // it holds a different playlist, and it is left untouched.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // there is no current playlist on the audio service so set this one as current and prepare it
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 that every playback request in this class
                    // carries. Auto-start is switched off so that binding alone does not start
                    // audio.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    // there is a current playlist on the audio service - but is it the same as this one?
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // this is the same playlist so use it (because we need to sync the shuffle mode, etc.)
                        playlist = audioServicePlaylist;
                        // The service's instance is kept as this screen's playlist from here on,
                        // so shuffle, repeat and the current index stay in step with playback.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        // The adapter still holds the old Playlist reference, so it must be given
                        // the service's instance, or rows would show stale state.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // inform the adapter there is a new playlist
                            ((PlaylistAdapter) adapter).setPlaylist(playlist);
                        }
                    }
                }
                // A track requested by the launching intent takes priority over playing the first
                // track. Both requests are cleared so a later reconnection does not replay them.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    // Starts at index 0 only when no explicit track was requested.
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. The audioService reference stays in place, and later calls
            // on it still go to the old object.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. It tells the service which cache file to use, then merges
     * this screen's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // The current file is set before the merge, so the merge has a destination.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195613_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropped together with the binding, because it belongs to the cache service's
            // lifetime.
            cacheHelper = null;
        }
    };
    private CacheLoader cacheHelper;
	/**
	 * Scroll offset of the description in the track-info dialog. It is captured in
	 * onSaveInstanceState, reset to 0 by showTrackInfo, and applied by onPrepareDialog after
	 * layout.
	 */
	int trackInfoScrollY;
	/**
	 * Last text given to setTrackTitle. It is saved and restored across recreation, and compared
	 * with the "no track" string to decide whether a stop clears the title.
	 */
	private String statusText;
	/**
	 * The trackInfo* fields are filled by showTrackInfo and read by onPrepareDialog for dialog 2.
	 * They go through the instance state, so a recreated dialog shows the same text. An empty
	 * value hides that section's heading, line and text.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Ticks while playback of this playlist is paused and toggles the time text's visibility each
	 * time. Every path that stops it also forces the view back to VISIBLE, so the time is never
	 * left hidden.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Updates the seek bar and elapsed time from the service, then posts itself again 1000 ms
     * later, but only while the service reports playing. A pause or stop therefore ends the loop
     * on its own. updatePlaybackUi starts it, and onStop removes it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
			if (audioService != null) {
				if (seekBar != null) {
                	int pos = audioService.getPosition();
					// A position of -1 means the service has none, so the text falls back to 0:00.
					// A position of 65000 ms, for example, goes through TimeFormatter.format
					// instead.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						seekBar.setProgress(pos);
						setTimeText("0:00");
					}
					// The runnable is re-posted on the same view it updates, so its
					// removeCallbacks call has to target that view.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
                	int pos = audioService.getPosition();
					if (pos != -1) {
						setTimeText(TimeFormatter.format(pos));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressUpdater, 1000);
					}
				}
			}
        }
    };
    /**
     * The item whose details are being fetched. It is set before showDialog(3), consumed by
     * onPrepareDialog, and cleared by showTrackInfo or a cancel. It is saved as "GettingTrackInfo"
     * so onCreate knows a fetch was under way.
     */
    AudioItem pendingItem;
    /**
     * The running info task, kept so the progress dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URI of the last stream whose info request failed. isNewHtml compares against it so the same
     * stream is not queried again, and volatile makes writes from the download callback visible to
     * the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that Radio195613_PlaylistManager must
     * expand. It also decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and playlist are both ready. The
     * onServiceConnected and refreshPlaylistList paths clear it after use.
     */
    private boolean playFirstPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;	
	private SeekBar seekBar;
	private ImageButton playButton;
    private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshItem;
    /**
     * Remembers a refresh-progress request made before the options menu existed.
     * onCreateOptionsMenu applies it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Toolbar swatch applied as the background of the playback controls.
     */
    private int swatchColor;
    /**
     * Inflated once for dialog 2 in onCreateDialog. onPrepareDialog fills it each time the dialog
     * is shown.
     */
    private View trackInfoView;
    /**
     * True while the track-info result dialog is open. OK and cancel both clear it, and after
     * recreation it makes onCreate load the playlist regardless of its age.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be swapped for the service's instance of the same playlist,
     * so code compares playlists with isSamePlaylist rather than by reference.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView timeCurrentView;
	
	/**
	 * Handles playback broadcasts from AudioService. Every broadcast is ignored unless this
	 * screen's playlist is the one the service holds, so another screen's playback never changes
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            // update the buttons and status, etc.
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState constant,
                // so the service must always send a constant's name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                RecyclerView.Adapter adapter;
                switch (state) {
					// A new track is loading. The title becomes the service's now-playing text,
					// the pause button shows, blinking stops and the time resets to 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
                       	if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
						if (seekBar != null) {
						    seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;

                    case Playing:
						// Reads the live position and restarts the one-second progress loop.
						updatePlaybackUi();
						updatePlayPauseButtons(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
						break;

                    // The position is kept as it is, and the time text starts blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
						// onStop clears seekBar, so it is looked up again before the progress is
						// reset.
						if (seekBar == null) {
							seekBar = (SeekBar) Radio195613.this.findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
						// A stop blanks the title unless it already shows the "no track" text. A
						// title such as an error message or a track name is cleared, and "no
						// track" stays.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
                }
                // Every state change redraws all rows, so per-row play or pause markers follow the
                // service.
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar and the time text both take the broadcast position in
                    // milliseconds. Without a seek bar only the text is updated.
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows the "no track" string. While stopped,
                // any other text is replaced by an empty title unless the title already reads "no
                // track".
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
				else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlaying = "";
					}
				}
				setTrackTitle(nowPlaying);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // The service's error message replaces the track title. A broadcast without a
                // message changes nothing.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
					setTrackTitle(errorMessage);
                }
            }
        }
    }
	
    /**
     * BroadcastReceiver to handle playlist-related broadcast intents
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		
        /**
         * Handles Radio195613_PlaylistManager broadcasts. A loaded or expanded playlist is picked
         * up from the manager's static current-playlist slot, not from the intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			    // Despite the name, this is true when the service holds no playlist or holds this
			    // same one. In either case the new instance is handed to the service below, and
			    // otherwise the service keeps its own.
			    boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist == null || playingPlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                SharedPreferences prefs = getAudioPreferences();
                String savedRepeatMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                // Repeat mode comes from the audio preferences and defaults to OFF. valueOf throws
                // if the stored text names no RepeatMode constant.
                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // get the playlist
				Playlist newPlaylist = Radio195613_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// Sync first, so the new instance takes over the service's current track index
					// and playback state. Then rebuild the rows, so they show that state.
					syncServicePlaylist(playlist);
					refreshPlaylistList();
					// After a load, the playlist is written back through the manager. The expand
					// path instead relies on the SAVE_AFTER_EXPANDING flag sent by expandPlaylist.
					savePlaylist();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					updatePlaybackUi();
					// As in onServiceConnected, a paused service restarts the blinking time.
					if (audioService != null && isCurrentPlaylistPlaying() && 
						audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
            }
            else if ("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// When there is no saved playlist, or it could not be used, the manager is asked
				// to build one by expanding the resources.
				expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			    boolean wasPlaying = false;
                if (audioService != null) {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    if (playingPlaylist == null || playingPlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }
                // Unlike a load, an expanded playlist always starts with repeat off, whatever the
                // preferences hold.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // get the playlist
				Playlist newPlaylist = Radio195613_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistList();
					if (wasPlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				// The refresh progress is stopped even when the manager slot was empty.
				stopRefreshProgress();
            }
            else if ("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do here
            }
            else if ("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the STATUS extra names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expand failure has progress to stop. Load and save errors leave
                        // the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
	
    /**
     * BroadcastReceiver to handle set ringtone intents
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the ringtone service's success and error actions. Both are
         * received without any visible reaction.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives cache-service broadcasts and takes no action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles each playlist item's cache entry with the files on disk and
     * with current playback. doInBackground returns a Boolean saying whether any entry changed,
     * and onPostExecute then redraws the rows. The activity field must be set before execute, and
     * the pass reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask  {
        Radio195613 activity;
        @Override()
        protected final void onCancelled() {
        }

        @Override()
        protected final Object doInBackground(Object[] params) {
            // Without both a playlist and the cache service there is nothing to reconcile, and the
            // result is false, so no redraw happens.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return new Boolean(false);
            }
            boolean downloadsChanged = false;
            // activity.playlist exists and so does activity.audioCacheService
            boolean autoDownload = NetworkState.isDownloadAllowed();
            if (activity.audioService != null) {
                // this is when the service is running - so we need to take into account what's playing (will need to update it)
                // start by verifying what's playing
                boolean isPlaying = true;
                // Here "playing" only means that the service holds this playlist, whatever its
                // actual state. With another playlist active, no row is treated as the current
                // item.
                if (activity.playlist != null && !activity.playlist.isSamePlaylist(activity.audioService.getPlaylist())) {
                    isPlaying = false;
                }
                AudioItem playingItem = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String trackUrl = item.uri;
                        // True for the one row that is the service's current item. It decides both
                        // the stale-state reset and the live state written below.
                        boolean playing = (isPlaying && item.isSameAs(playingItem));
						boolean exists = activity.audioCacheService.hasItem(trackUrl);
						if (exists) {	
                        	CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                        	// An entry marked downloaded whose file name is empty, or whose file
                        	// no longer exists, is marked not downloaded.
                        	if (cacheItem.downloaded) {
                            	boolean fileExists = false;
                            	if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                	// verify the file exists
                                	String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                	File f = new File(filePath);
                                	if (f != null && f.exists()) {
                                    	fileExists = true;
                                	}
                            	}
                            	if (!fileExists) {
									// persistent, but doesn't exist so no longer cached
									activity.audioCacheService.setDownloaded(trackUrl, false);
									downloadsChanged = true;
								}
							}
							else {
								// An entry in the DOWNLOADED state that lacks the downloaded mark
								// becomes downloaded if its file exists and is reset to NONE if it
								// does not. The result counts as a change either way.
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// mark it as downloaded only if the file still exists
                            		boolean fileExists = false;
                            		if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                		// verify the file exists
                                		String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                		File f = new File(filePath);
                                		if (f != null && f.exists()) {
                                    		fileExists = true;
                                		}
                            		}
                            		if (fileExists) {
										activity.audioCacheService.setDownloaded(trackUrl, true);
									}
									else {
										// file doesn't exist anymore
										activity.audioCacheService.setStatus(trackUrl,  CacheItem.CacheState.NONE);
									}
									downloadsChanged = true;
								}
							}
							// Queued entries are enqueued again, but only for downloadable,
							// non-live items and only when downloads are allowed.
							if (autoDownload && cacheItem.state == CacheItem.CacheState.QUEUED) {
								// check and resume the queued entry
								if (item.isDownloadable() && !item.type.isLiveStream()) {
									activity.audioCacheService.enqueueDownload(item.uri);
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) {
								// it was in the playing or streaming state but this item isn't playing anymore
								if (!playing) {
									// A row left in PLAYING or STREAMING that is no longer the
									// current item is moved to STOPPED.
									activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                    downloadsChanged = true;
								}
							}
						}
						// The current row's entry takes the service's live state: STREAMING or
						// PLAYING while playing, PAUSED while paused. Each such write marks the
						// pass as changed.
						if (playing) {
							// something is playing
							// check the state and update the cache service
							if (activity.audioService.isPlaying()) {
								activity.audioCacheService.setStatus(trackUrl, (activity.audioService.isStreaming() ?
									CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING));
                                downloadsChanged = true;
							}
							else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setStatus(trackUrl, CacheItem.CacheState.PAUSED);
                                downloadsChanged = true;
							}
						}
					}
                }
            }
            else {
                // Without a bound audio service only the file-existence checks run, and playback
                // states are left as they are.
                int trackCount = activity.playlist.size();
                for (int i = 0; i < trackCount; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String trackUrl = item.uri;
                        boolean found = activity.audioCacheService.hasItem(trackUrl);
                        if (found) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUrl);
                            // Same downloaded-flag check as the service branch above, keyed by
                            // item.uri.
                            if (cacheItem.downloaded) {
                                boolean fileExists = false;
                                if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    // verify the file exists
                                    String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                    File f = new File(filePath);
                                    if (f != null && f.exists()) {
                                        fileExists = true;
                                    }
                                }
                                if (!fileExists) {
                                    // persistent, but doesn't exist so no longer cached
                                    activity.audioCacheService.setDownloaded(item.uri, false);
                                    downloadsChanged = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // mark it as downloaded only if the file still exists
                                    boolean fileExists = false;
                                    if (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        // verify the file exists
                                        String filePath = activity.audioCacheService.getFilePath(cacheItem.fileName);
                                        File f = new File(filePath);
                                        if (f != null && f.exists()) {
                                            fileExists = true;
                                        }
                                    }
                                    if (fileExists) {
                                        activity.audioCacheService.setDownloaded(trackUrl, true);
                                    }
                                    else {
                                        // file doesn't exist anymore
                                        activity.audioCacheService.setStatus(trackUrl,  CacheItem.CacheState.NONE);
                                    }
									downloadsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can carry it to onPostExecute.
            return new Boolean(downloadsChanged);
        }

        @Override()
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a non-null Boolean, so the unboxing below is sound.
            Boolean downloadsChanged = (Boolean)result;
            if (! isCancelled()) {
                if (downloadsChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
	
    /**
     * Defers entirely to the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
	
    /**
     * Handles the transport buttons and the shuffle and repeat indicators by view id.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's playlist to the service, replacing whatever was loaded
            // there. It then starts the playlist's current index, or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, 
                        audioService.getClass());
					playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
					startService(playIntent);
                    buildEventName();
					getActivityTitleForAnalytics();
				}
            }
            else if (id == R.id.pause) {
                // Pause and stop go to the service whatever it is playing, and they do nothing
                // until the service is bound.
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, 
                        audioService.getClass());
                    startService(pauseIntent);
				}
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass());
                    startService(stopIntent);
				}
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, the service moves back and playback
                // follows. Otherwise only the local cursor moves and the rows redraw, and nothing
                // starts playing.
                if (isCurrentPlaylistPlaying()) {
                    // this is the current one so send it to the audio service
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, 
                        audioService.getClass());
                    startService(prevIntent);
                    return;
                }
                // we're not the current playlist so just get our playlist and move to the previous track in the queue
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                // Next mirrors previous: the service advances when it holds this playlist, and
                // otherwise the local cursor advances with a MANUAL reason.
                if (isCurrentPlaylistPlaying()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, 
                        audioService.getClass());
                    startService(nextIntent);
                    return;
                }
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 
                        Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // set the new shuffle mode to whatever is NOT current
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Toggles between SEQUENTIAL and SHUFFLE based on the saved or derived mode. The
                // new mode is applied to both playlists, persisted, and confirmed with a toast.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    // change to shuffle
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, 
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the
                // current mode counts as OFF, so the first tap asks for ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case ALL_TRACKS:
                        // change to off
                        setRepeatMode(Playlist.RepeatMode.OFF, 
                            getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        // change to single
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, 
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        // change to all
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, 
                            getString(R.string.repeating_all_songs));
                        break;
                }
            }
		}
    }
	
    /**
     * Each entry's item id is the row's track index, set by onCreateItemContextMenu, and its group
     * id picks the action. Every handled path returns true, and only unknown groups and id -1 fall
     * back to the default handling.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1–4 and 6 are the entries built by onCreateItemContextMenu. The default branch
        // switches again on the group for the cache and playback groups 11–19.
        switch (item.getGroupId()) {
            // Sound requests go through two gates. If this app may already write system settings,
            // requestSetSound moves on to the storage permission. If not, requestWriteSettings
            // first sends the user to the system screen. Both record the pending type and index.
            case 1:     // set ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings() == true) {
					    requestSetSound(1, item.getItemId());
                    }
                    else {
                        requestWriteSettings(1, item.getItemId());
                    }
                    // return now as we have to do some permission processing etc.
                    return true;
                }
                break;

            case 2:     // set notification
                if (notificationAllowed) {
                    if (canWriteSettings() == true) {
					    requestSetSound(2, item.getItemId());
                    }
                    else {
                        requestWriteSettings(2, item.getItemId());
                    }
                    // return now as we have to do some permission processing etc.
                    return true;
                }
                break;

            case 3:     // set alarm
                if (alarmAllowed) {
                    if (canWriteSettings() == true) {
					    requestSetSound(3, item.getItemId());
                    }
                    else {
                        requestWriteSettings(3, item.getItemId());
                    }
                    // return now as we have to do some permission processing etc.
                    return true;
                }
                break;

            case 4:     // share
                // A share intent is started only when a track was found. Otherwise a toast
                // explains why, and the break leads to the final return true.
                if (shareAllowed) {
					Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(item.getItemId());
                        if (track != null) {
                            // describeTrack builds "listening to" text from the title, artist,
                            // album, year and shareable URI. The station name is used only if that
                            // text comes back empty.
                            String msg = describeTrack(track);
							if (msg.length() == 0) {
								msg = getString(R.string.listening_to, 
								StationNames.getName(this, stationIndex));
							}
							sendIntent = new Intent();
    						sendIntent.setAction(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, 
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, 
							Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
    					startActivity(sendIntent);
						return true;
					}
                }
                break;

            // Live streams and other items take the same path here. The choice of fetch method
            // happens in onPrepareDialog for dialog 3.
            case 6:     // track info
				if (playlist != null) {
					AudioItem track = playlist.getItem(item.getItemId());
                    if (track != null) {
						// show the track information
						boolean isStream = track.type.isLiveStream();
						if (isStream) {
							pendingItem = track;
							showDialog(3);
						}
						else {
							pendingItem = track;
							showDialog(3);
						}
					}
				}
                // Returns true even when there was no playlist or item, so the default handler
                // never sees group 6.
                return true;

            default:    // could be one of the queue items
                switch (item.getGroupId()) {
                    // Group 11 downloads the track and plays it when the download completes. A
                    // PLAY intent carrying the index, the player type, the playlist id, the
                    // manager prefix, the title and a pending playlist-load intent is wrapped in a
                    // PendingIntent and handed to the cache service.
                    case 11:
                        // download this item and play it when the download is complete
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(item.getItemId());
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                // generate a unique request code
                                int requestCode = IdGenerator.next();
                                // the play intent will be executed after the download is complete
                                Playlist currentPlaylist = playlist;
                                // Live streams and non-downloadable items skip all of this and
                                // just return true.
                                String title = track.title;
                                // the intent will contain the index, etc.
                                int playerType = 3;
                                // The intent names AudioService explicitly and uses the literal
                                // play action, because the service may not be bound at this point.
                                Intent playIntent = new Intent(
                                    "com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", item.getItemId());
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", playerType);
                                // add the playlist ID and the playlist manager prefix
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                // The prefix and the pending load intent let the play request
                                // reach this screen's saved playlist file when it finally runs.
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195613_PlaylistManager.getPrefix());
                                if (title != null && ! title.isEmpty()) {
                                    // add the title if it isn't empty
                                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                                }
                                // add the playlist loader intent
                                Intent loadIntent = Radio195613_PlaylistManager.createLoadIntent(this, "Radio195613_playlist.json");
                                // Each PendingIntent gets a fresh IdGenerator request code.
                                // PendingIntent.getService returns an existing token when the
                                // request code and the intent match apart from extras, so a reused
                                // code could deliver another track's extras.
                                PendingIntent pLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    loadIntent, 0);
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", pLoadIntent);
                                // convert the playIntent to a pending intent (request it NOT to be executed until later)
                                PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                                // With the cache service bound, the download is requested
                                // directly. Otherwise an explicit DOWNLOAD intent carries the URI,
                                // the autoplay flag and the pending play intent.
                                if (pi != null) {
                                    // now tell the cache service to download it
                                    if (audioCacheService != null) {
                                        // use the cache service directly
                                        audioCacheService.download(track.uri, false, true, pi);
                                    }
                                    else {
                                        // save this info to intent and send it to the cache service
                                        Intent cacheIntent = new Intent(
                                            "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
                                            AudioCacheService.class);
                                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pi);
                                        startService(cacheIntent);
                                    }
                                    // Leaves the inner switch, so the trailing analytics calls run
                                    // before returning true.
                                    break;
                                }
                                // Only reached if no PendingIntent could be created.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        return true;
                    
                    // Group 12 queues a plain download with autoplay off. This is direct when the
                    // cache service is bound and goes through an explicit DOWNLOAD intent
                    // otherwise.
                    case 12:
                        // download
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(item.getItemId());
                            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.enqueueDownload(track.uri);
                                    return true;
                                }
                                // send the request to the audio cache service
                                Intent cacheIntent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), 
                                    AudioCacheService.class);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                        return true;

                    // Group 13 cancels a download only through a bound cache service. There is no
                    // intent fallback, so it does nothing while unbound.
                    case 13:
                        // cancel the download
                        if (playlist != null && audioCacheService != null) {
                            AudioItem track = playlist.getItem(item.getItemId());
                            if (track != null) {
                                audioCacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                        return true;
                
                    // Groups 14 and 15 both start the chosen row now, then break to the analytics
                    // calls.
                    case 14:
                    case 15:
                        // play now
                        playTrack(item.getItemId());
                        break;
                
                    // Group 16 pauses only when the chosen row is the current index of the
                    // playlist the service holds. For any other row it does nothing.
                    case 16:
                        // pause (only if this is the playing track)
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                                // yes, this item is currently playing in the active playlist
                                audioService.playerType = 3;
                                // Auto-start is cleared before the pause request is sent, the same
                                // as in groups 17 and 18.
                                audioService.setAutoStart(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, 
                                    audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                        }
                        return true;

                    // Group 17 stops under the same condition as pause.
                    case 17:
                        // stop (only if this is the playing track)
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                                // yes, this item is currently playing in the active playlist
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
                                    audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                        }
                        return true;

                    // Group 18 resets a track's cached progress to 0. If the row is the service's
                    // current track, playback is stopped first through a direct call. The rows
                    // redraw only when something was reset.
                    case 18:
                        // stop it if it's playing and reset its cache entry
                        if (audioService != null && playlist != null) {
							boolean updated = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(item.getItemId())) {
                                // yes, this item is currently playing in the active playlist
                                audioService.playerType = 3;
                                audioService.setAutoStart(false);
                                // if this item is playing then we need to stop the item immediately
                                audioService.stopPlayback();
								if (audioCacheService != null) {
									// The reset is keyed by the playlist's URI for that index, so
									// the next play starts from the beginning.
									audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
								}
								updated = true;
                            }
                            else {
								if (audioCacheService != null) {
									audioCacheService.setProgress(playlist.getUri(item.getItemId()), 0);
									updated = true;
                            	}
							}										
							if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
							}
                        }
                        return true;

                    // Group 19 deletes the track's cached file, directly or through an explicit
                    // DELETE intent when the cache service is not bound.
                    case 19:
                        // remove
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(item.getItemId());
                            if (track != null) {
                                if (audioCacheService != null) {
                                    // use the audio cache service directly
                                    audioCacheService.deleteCachedFile(track.uri);
                                }
                                else {
                                    // send the request to the audio cache service
                                    Intent cacheIntent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), 
                                        AudioCacheService.class);
                                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        return true;

                    // Groups the activity does not know are left to the default handling.
                    default:
                        return super.onContextItemSelected(item);
                }
                // Reached only through the breaks in groups 11 and 14/15. The analytics helpers
                // run and their return values go unused.
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
        }
        // Reached when an outer case breaks: a disallowed sound or share action, or a share
        // without an intent.
        return true;
    }

	/**
	 * Builds the screen. It inflates the controls, wires the buttons, sets up the list, restores
	 * saved state, and then either builds the playlist from resources or asks the playlist manager
	 * to load it. Service binding waits for onStart.
	 */
	@Override
	public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		// Must exist before onStart registers receivers and before onStop unregisters them.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // set the title text
        setToolbarTitle(R.string.Radio195613_activity_title);
        // adjust the playback controls as desired
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            // set the layout resource
            stub.setLayoutResource(R.layout.radio_controls);
            // clear the ID of the inflated view
            stub.setInflatedId(View.NO_ID);
            // inflate it, hiding the stub if that fails
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons live in the inflated controls, so they can only be found after inflation.
        // Only play, pause and stop are wired here.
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
		// The list must exist in the layout. Later code calls recyclerView.getAdapter() without a
		// null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
        // A station chosen earlier is kept; otherwise the default index is used.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean gettingTrackInfo;
        // These keys match onSaveInstanceState one for one, including "LastBad7Html". A renamed
        // key silently restores null or false.
        if (icicle != null) {
            gettingTrackInfo = icicle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = icicle.getString("LastBad7Html");
			pendingItem = (AudioItem)icicle.getParcelable("GettingTrackInfo");
            // A saved pendingItem means a track-info fetch was in progress, so the playlist is
            // then loaded regardless of its age.
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = icicle.getString("TrackInfoTitle");
            trackInfoAlbum = icicle.getString("TrackInfoAlbum");
            trackInfoArtist = icicle.getString("TrackInfoArtist");
            trackInfoYear = icicle.getString("TrackInfoYear");
            trackInfoShoutcast = icicle.getString("TrackInfoShoutcast");
            trackInfoDescription = icicle.getString("TrackInfoDescription");
			trackInfoScrollY = icicle.getInt("TrackInfoScrollY", 0);
			// The restored title is applied to the view at once, so it is visible before the
			// service reconnects.
			statusText = icicle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
            startProgressWhenReady = icicle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = icicle.getBoolean("NeedRefreshAction");
            playlistExpandable = icicle.getBoolean("PlaylistIsExpandable");
		}
        else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start. On recreation the saved state applies
        // instead, and the track is not started again.
        if (intent != null && icicle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
		// Cleared on every create, so first-track playback starts only if something sets it later.
		playFirstPending = false;
        // While the manager is already loading or expanding, no second request is sent. Its
        // broadcast will deliver the playlist.
        if (! Radio195613_PlaylistManager.isLoadingOrExpanding(this)) {
            // see whether the playlist has to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195613_track_types, R.array.Radio195613_track_files);
            // An expandable playlist gets a refresh action and is loaded from the manager's saved
            // file. Other playlists are built locally and need no service round trip.
            if (playlistExpandable) {
                // it is an expandable radio list - we will have a refresh action to allow the user to perform this
                // action on-demand
                needRefreshAction = true;
                // load it if it is more than 1 day old, unless track info is being shown
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 86400000 ms is 24 × 60 × 60 × 1000. The limit travels to the manager in the
                    // MAX_AGE_MILLISECS extra.
                    loadPlaylist(86400000L);
                }
                else {
                    // load regardless of the last-load time
                    loadPlaylist(0L);
                }
            }
            else {
                // build the playlist from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Uses the same path, shuffle rule, repeat mode and owner name that expandPlaylist
                // uses, but fills the tracks from the four array resources on the spot.
                expander.path = "Radio195613/radio_playlist_586937_236164_195613";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio195613_track_files, R.array.Radio195613_track_titles, R.array.Radio195613_track_descriptions, R.array.Radio195613_track_types);
				loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
				loaded.shuffleMode = getShuffleMode();
				// Repeat always starts OFF here. Only a PLAYLIST_LOADED broadcast applies the
				// saved repeat mode.
				loaded.repeatMode = Playlist.RepeatMode.OFF;
				loaded.ownerClassName = this.getClass().getName();
				playlist = loaded.build();
				// Installs or updates the adapter at once, so the list shows before the service
				// binds.
				refreshPlaylistList();
            }
		}
        else {
            // the playlist manager is busy
            // work out the expandable state only on startup, not on orientation changes
            if (icicle == null) {
                // Recomputed only on a fresh start. After recreation, the saved
                // PlaylistIsExpandable and NeedRefreshAction values stand.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio195613_track_types, R.array.Radio195613_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the menu is not built yet, startRefreshProgress only records the request for
            // onCreateOptionsMenu.
            if (Radio195613_PlaylistManager.isExpanding(this)) {
                // we're currently expanding a playlist so show that
                startRefreshProgress();
            }
        }
		
        // Makes the hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // load an ad into the banner layout
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // get the current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
		// -1 makes applyThemeColor take its colors from the toolbar theme instead of a swatch.
		applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs: 2 shows gathered track info and 3 shows progress while it
     * loads. The activity creates each dialog once and calls onPrepareDialog on every show, until
     * removeDialog discards it.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		android.support.v7.app.AlertDialog.Builder builder = null;
		switch (id) {
			case 2:
            	// Kept in a field, because onPrepareDialog and onSaveInstanceState must reach the
            	// same inflated views.
            	trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the result dialog.
                        showingTrackInfo = false;
                    }
                })
        		.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
			    dialog = builder.create();
				return dialog;

            case 3:
                // show a progress dialog while the track information loads
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the running fetch and clears
                // pendingItem, so saved state will not restart it. removeDialog makes the next
                // request build a fresh dialog.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            // cancel it
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pdialog;
        }
		// Any other id goes to the default handling.
		return super.onCreateDialog(id);
	}
	
    /**
     * Inflates the radio options menu. The share action is pinned to the toolbar or removed, and
     * the refresh item is kept only for expandable playlists.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
        			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        			item.setIcon(R.drawable.ic_share_black_24dp);
    			}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
        // refreshItem is captured here because startRefreshProgress needs the live menu item. A
        // progress request made before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            // Cleared so a later startRefreshProgress only records the request instead of touching
            // a stale item.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
		// Finishes through the base activity's three-argument menu setup.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

    /**
     * Reloads the content banner when the base activity signals a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // load an ad into the banner layout
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

	/**
	 * The running info task is cancelled so its callback cannot post dialogs to a destroyed
	 * activity.
	 */
	@Override
	protected void onDestroy() {
        // cancel any pending track info request
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
		// Only the reference is dropped here. Unbinding already happened in onStop.
		audioService = null;
		super.onDestroy();
	}
	
    /**
     * Handles toolbar actions. retval false hands the item on to the default handling, which also
     * happens for the shuffle entries after they have been applied.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retval = true;
        switch (item.getItemId()) {
            // handle item selection
            case R.id.share:
				String shareText = "";
				// Prefers what the service is playing, even if that is another playlist. The
				// now-playing text becomes "listening to" text unless it is the "no track" string,
				// and a shareable URI is appended after a space.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, title);
					}
					AudioItem serviceItem = audioService.getCurrentItem();
					if (serviceItem != null && serviceItem.hasShareableUri()) {
						if (shareText.length() > 0) {
							shareText += " ";
						}
						shareText += serviceItem.uri;
					}
				}
				else {
					// Without a current service track, this playlist's current item is described,
					// if one is selected.
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						shareText = describeTrack(playlist.getCurrentItem());
					}
				}
				// Falls back to the station name, so the share text is never empty.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, 
						StationNames.getName(this, stationIndex));
				}
				Intent intent = new Intent();
    			intent.setAction(Intent.ACTION_SEND);
    			intent.setType("text/plain");
    			intent.putExtra(Intent.EXTRA_TEXT, shareText);
    			startActivity(intent);
                break;

            // The list position and playback state are saved before the expand replaces the
            // playlist, so refreshPlaylistList can scroll back.
            case R.id.refresh:
				savePlaybackState();
                expandPlaylist();
                buildEventName();
			    getActivityTitleForAnalytics();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, 
                        audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Only shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The shuffle entries apply the mode without a toast and return false.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                retval = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                retval = false;
                break;

            // The repeat entries need a playlist. Without one they return false and leave the
            // preference unchanged.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    retval = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    retval = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    retval = false;
                }
                break;

            default:
                retval = false;
                break;
        }
        // Handled items return true directly, and everything else goes to the default handling.
        return (retval) ? retval : super.onOptionsItemSelected(item);
    }
	
    @Override
    protected void onPause() {
        super.onPause();
		// The scroll position, playback state and current track are saved on every pause, so
		// refreshPlaylistList can restore the position later.
		savePlaybackState();
        // Clears the flag set by onRetainCustomNonConfigurationInstance.
        retainingInstance = false;
    }
	
	/**
	 * Fills dialog 2 from the trackInfo* fields on every show. For dialog 3 it starts the right
	 * fetch for pendingItem: stream metadata, an asset file or a remote file.
	 */
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Filled only while showingTrackInfo is set and the view exists, so a stale dialog
                // is not refilled.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title shows the "track has no title" string rather than a blank
                        // line.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                    }
                    // the artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    // Each optional section has a heading, a divider line and a text view. The
                    // three are shown together when the value is non-empty and hidden with GONE
                    // otherwise.
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // the album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // the year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    // the shoutcast info
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

					// the description
					heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout. Before layout the
                            // scroll view has no content height and would clamp the offset to 0.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // start the track info task
                if (pendingItem != null) {
                    // Streams are queried only when their URI differs from the last one that
                    // failed. A repeat failure shows the dialog at once with empty info.
                    boolean isStream = pendingItem.type.isLiveStream();
                    // Final copy for the listeners, because pendingItem itself may be cleared
                    // before they run.
                    final AudioItem item = pendingItem;
                    if (isStream) {
						if (isNewHtml(item.uri)) {
                        	pendingItem = item;
                        	// On error the stream is remembered as bad and empty info is shown, so
                        	// the user still gets the title and description.
                        	StreamInfoTask task = new StreamInfoTask(new Downloader.DownloadListener() {
                                	@Override
                                	public void onResult(StreamInfo info) {
                                    	showTrackInfo(item, info);
                                	}
                                	@Override
                                	public void onError(String html, int code) {
                                    	// remember the stream so it isn't requested again
                                    	lastBadHtml = item.uri;
                                    	showTrackInfo(item, StreamInfo.empty());
                                	}
                        	});
                        	infoTask = task;
                        	task.execute(item.uri);
						}
						else {
							// Skips the network for a stream that failed last time.
							showTrackInfo(item, StreamInfo.empty());
						}
                    }
                    else if (item.isAsset()) {
                        pendingItem = item;
                        // Assets are read through a file descriptor opened by the activity and
                        // handed to the task.
                        AssetInfoTask task = new AssetInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                                public void onError(AudioItem failedItem, Throwable error, String responseString) {
                                    showTrackInfo(failedItem, StreamInfo.empty());
                                }
                            });
                        infoTask = task;
                        try {
                            String assetUrl = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder, when set, prefixes the asset name. With folder
                            // "music" and uri "a.mp3" the task opens "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                assetUrl = folder + "/" + assetUrl;
                            }
                            task.execute(getAssets().openFd(assetUrl));
                        }
                        catch (IOException e) {
                            // A missing asset clears the fetch state and shows empty info. Both
                            // steps are posted so they run after this prepare call has returned.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {
                        pendingItem = item;
                        // Any other item is treated as a remote file whose details the task
                        // fetches from item.uri.
                        RemoteInfoTask task = new RemoteInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                                public void onError(AudioItem failedItem, Throwable error, String responseString) {
                                    showTrackInfo(failedItem, StreamInfo.empty());
                                }
                            });
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
                else {
                    // shouldn't happen, but safeguard it
                    if (handler != null) {
                        // With no pending item, the progress dialog is removed after this show
                        // completes, so it never stays stuck.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }
	
    @Override
	public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}
	
    /**
     * The request codes are the sound types 1–3 sent by requestSetSound. They map to service
     * ringtone types 1, 2 and 4. Nothing happens on denial, and the pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do the necessary processing
                    startSetRingtoneService(pendingPermissionIndex, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do the necessary processing
                    startSetRingtoneService(pendingPermissionIndex, 2);
                }
                break;

            case 3:
                // Alarm requests arrive as code 3 but go to the service as type 4.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission granted, do the necessary processing
                    startSetRingtoneService(pendingPermissionIndex, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared after every result, including codes the activity does not own.
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Expandable playlists may have changed while the screen was stopped. After an expand it
     * expands again, and after a save it reloads the file if it is more than a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // the playlist may have changed while this activity was stopped
        if (playlistExpandable) {
            // The ad refresh happens only on this expandable-playlist path.
            AdManager.refresh();
            PlaylistStatus status = Radio195613_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                // load it in case it changed since we last loaded it
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
    }

	@Override
    protected void onResume() {
        super.onResume();
    }

	/**
	 * Records that the instance is being retained for a configuration change.
	 */
	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
	
    /**
     * Writes the keys that onCreate reads back. The track-info fields and the refresh state
     * survive recreation, so the dialogs and the progress show again.
     */
    @Override
    public void onSaveInstanceState(Bundle icicle) {
        super.onSaveInstanceState(icicle);
        // Written only while a fetch is pending. Its presence is what tells onCreate that the
        // fetch was in progress.
        if (pendingItem != null) {
			icicle.putParcelable("GettingTrackInfo", pendingItem);
        }
        icicle.putString("LastBad7Html", lastBadHtml);
        icicle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while the result dialog is open. Otherwise the key is
        // left out and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                icicle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        icicle.putString("TrackInfoTitle", trackInfoTitle);
        icicle.putString("TrackInfoAlbum", trackInfoAlbum);
        icicle.putString("TrackInfoArtist", trackInfoArtist);
        icicle.putString("TrackInfoYear", trackInfoYear);
        icicle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        icicle.putString("TrackInfoDescription", trackInfoDescription);
        // Carries a progress request that was still waiting for the menu across recreation.
        icicle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        icicle.putBoolean("NeedRefreshAction", needRefreshAction);
        icicle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		icicle.putString("StatusText", statusText);
    }
	
	/**
	 * Binds both services and registers the local receivers. Each step is guarded, so a repeated
	 * onStart without an onStop does not bind or register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
        // bind to stuff here
        if (!serviceBound && !serviceBinding) {
            // Set before bindService, so a second call before onServiceConnected is skipped.
            serviceBinding = true;
			// The START action with player type 3, using BIND_AUTO_CREATE, creates the service if
			// it is not already running.
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // Binding the cache service leads to cacheConnection, which selects and merges the
            // cache files.
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers use the local broadcast manager, so only broadcasts sent inside this app reach
        // them.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            // The default category is added to each filter so it matches broadcasts sent with that
            // category.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
		// Usually does nothing yet, because audioService is set only when the connection callback
		// arrives.
		updatePlaybackUi();
	}
	
    /**
     * Undoes onStart. It saves an expandable playlist, cancels the cache sync, unbinds both
     * services and unregisters every receiver. The progress loop and the blinker stop, and the
     * view references are dropped so they are looked up again on return.
     */
    @Override
	protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // only if there is a playlist
            if (! Radio195613_PlaylistManager.isSavingOrExpanding(this)) {
				// The save is skipped while the manager is already saving or expanding, so two
				// writes to the same file never overlap.
				savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The audio service is unbound only if the connection completed. Both flags are then
        // cleared so onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
		// Removes any pending progress tick, so the loop does not run while the screen is hidden.
		if (timeCurrentView != null) {
			timeCurrentView.removeCallbacks(progressUpdater);
		}
		// setTrackTitle, updatePlaybackUi and the Stopped handler look these views up again when
		// they are null.
		trackTitleView = null;
		seekBar = null;
		// The time view is left visible, because the blinker may have stopped it mid-blink while
		// hidden.
		if (blinker != null) {
			blinker.stop();
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
		}
		// Collapses the refresh item and drops any waiting progress request.
		stopRefreshProgress();
    }
	
	/**
	 * Called by the base activity with the toolbar swatch and its text color. A swatch of -1
	 * leaves the control background as it is.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int colorText) {
		if (swatch != -1) {
            swatchColor = swatch;
            // set the background color of the playback controls
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(swatchColor);
            }
        }
		// colorText becomes the tint for the icons and text, and -1 makes applyThemeColor read the
		// theme instead.
		applyThemeColor(colorText);
	}
	
	/**
	 * Returning false tells the base activity not to apply its own window color handling to this
	 * screen.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override 
    protected boolean isParentReachable() {
        // Delegates to the shared checker under the "material" key.
        return parentChecker.isReachable(this, "material");
	}
	
	@Override 
    protected boolean isDetailActivity() {
		return false;
	}
	
	/**
	 * Possible parent activities are listed in the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	/**
	 * Empty on purpose: leaving the screen through home triggers nothing here.
	 */
	@Override
	protected void onUserLeaveHint() {
    }
		
	// local method
	private void applyThemeColor(int color) {
		// Holds the toolbar-themed context used to read the text color. It stays null when a color
		// is passed in.
		Context isDark = null;
		// -1 means read the text color from the toolbar theme. If no theme attribute resolves,
		// toolbarTextColor keeps its current value.
		if (color == -1) {
            int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
    			isDark = ThemeUtils.getThemedContext(this, theme);
				toolbarTextColor = ThemeUtils.getTextColor(isDark);
			}
        }		
		else {
			toolbarTextColor = color;
		}
        highlightColor = toolbarTextColor;
		// When a toolbar theme exists, the highlight becomes its accent color, with the text color
		// as default. Otherwise the highlight stays equal to the text color.
		int theme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (theme != 0) {
			Context themeIsDark = ThemeUtils.getThemedContext(this, theme);
            highlightColor = ThemeUtils.getAccentColor(themeIsDark, toolbarTextColor);
		}
		// Play, pause and stop are tinted with SRC_IN, so only their shapes take the color. The
		// title and time text take the same color.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
		    textView.setTextColor(toolbarTextColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarTextColor);
        }
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Starts SetRingtoneService for one track as type 1 (ringtone), 2 (notification) or 4 (alarm).
	 * It refuses, with a toast, when external storage is not mounted, the index is invalid, the
	 * item is a live stream, or a ringtone is requested on a device without a phone radio.
	 */
	private void startSetRingtoneService(int listIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // External storage must be mounted. Otherwise the request is refused with a toast that
        // names the sound type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // the external storage is available so proceed
            if (playlist != null) {
                // make sure the indicated position is valid
                AudioItem item = null;
                // An index outside the playlist yields no item and the "could not get item" toast.
                if (playlist.isValidIndex(listIndex)) {
                    item = playlist.getItem(listIndex);
                }
                if (item != null) {
                    // get the audio item to store its data
                    if (item.type.isLiveStream()) {
                        // we cannot support setting a ringtone for a live stream as it just won't work
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (ringtoneType == 1 &&
                        hasPhoneService() == false) {
                        // we cannot support setting a ringtone on a device without phone service
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        // Only the ringtone type needs phone service; notification and alarm
                        // sounds do not.
                        return;
                    }
                    // The service receives the item, the playlist folder and the type. Its result
                    // comes back as a broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else {
            // can't do what was asked
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, 
                getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

	/**
	 * Looks up the time view on first use or after onStop cleared it. Without the view the text is
	 * dropped silently.
	 */
	private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}
	
	/**
	 * Moves this playlist's cursor to index, then asks the service to play that index with this
	 * playlist installed. Without a bound service or an adapter item, only the cursor moves.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            // The cursor is set even when playback cannot start, so the rows still show the chosen
            // track.
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter rather than the playlist. Without an adapter, nothing is
        // sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            // get an intent to start playing this now
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, 
                audioService.getClass());
            // Only the track index is sent, because the playlist was set on the service object
            // directly above.
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(playIntent);
            // clear the track title view so the old track doesn't show up, then the new track, etc.
            trackTitleView = null;
            // Clearing trackTitleView just before makes updatePlaybackUi, which refreshes the
            // title only when that view is null, set the new track's now-playing text. When the
            // service is not bound, the same intent is used to bind, and the connection callback
            // does the refresh.
            if (! serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
			else {
				updatePlaybackUi();
			}
        }
    }

	/**
	 * Stores the text even when the view is missing, so it can be saved and shown later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
        	trackTitleView.setText(title);
		}
	}
	
	/**
	 * Before API 23 (M) no runtime grant exists for writing system settings, so the check passes.
	 */
	private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

	/**
	 * Accepts only service types 1, 2 and 4, and any other value throws IllegalArgumentException.
	 * Callers pass the already-mapped service type, not the menu type.
	 */
	private String getRingtoneTypeLabel(int type) {
        int textId;
        switch (type) {
            case 1:
                textId = R.string.ringtone;
                break;

            case 2:
                textId = R.string.notification_sound;
                break;

            case 4:
                textId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }
	
	/**
	 * Gets the external-storage permission and then starts the sound service. The menu type
	 * doubles as the permission request code, so onRequestPermissionsResult can map it back. When
	 * permission is already granted, the service starts at once.
	 */
	private void requestSetSound(int audioType, int index) {
		pendingPermissionType = audioType;
		pendingPermissionIndex = index;
        // we use the external storage - get permission on API 23+
        if (ContextCompat.checkSelfPermission(Radio195613.this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the request is explained first. OK requests
            // permission, and cancel or dismissal clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio195613.this, 
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), 
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // let's request permission
                                    ActivityCompat.requestPermissions(Radio195613.this, 
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                                        pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
                                    break;

                                default:
									pendingPermissionType = -1;
									pendingPermissionIndex = -1;
                                    break;
                            }
                        }
                    }, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
						}
					});
            }
            else {
                // No rationale needed, so the system dialog is shown directly, with the sound type
                // as request code.
                ActivityCompat.requestPermissions(Radio195613.this, 
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 
                    audioType);
            }
        }
        else {
            // Permission already granted. Menu types 1, 2 and 3 map to service types 1, 2 and 4,
            // and the pending request is cleared because nothing is left to wait for.
            switch (audioType) {
                case 1:
                    // this method does all the work
                    startSetRingtoneService(index, 1);
                    break;

                case 2:
                    // this method does all the work
                    startSetRingtoneService(index, 2);
                    break;

                case 3:
                    // this method does all the work
                    startSetRingtoneService(index, 4);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionIndex = -1;
        }
    }
	
	/**
	 * Records the pending sound request and asks the user to allow changes to system settings. OK
	 * opens the system screen for this package, and onActivityResult code 50 retries from there.
	 */
	private void requestWriteSettings(int type, int index) {
        pendingPermissionType = type;
        pendingPermissionIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request), 
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // let's request permission
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                            // Request code 50 is the one onActivityResult checks before retrying.
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
                            break;

                        default:
							pendingPermissionType = -1;
							pendingPermissionIndex = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingPermissionType = -1;
					pendingPermissionIndex = -1;
				}
			});
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        switch (requestCode) {
            // On return from the settings screen, the request restarts at the storage-permission
            // step if the grant was given and a request is pending. If not, the pending request is
            // dropped.
            case 50:
                // this is for the "modify system settings" permission - we have returned
                if (canWriteSettings() == true) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        // repeat the request
                        requestSetSound(pendingPermissionType, pendingPermissionIndex);
                    }
                }
                else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
        }
        // Codes other than 50 pass straight through to the base class.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }
	
	/**
	 * True only for a non-null URI different from the last one that failed. null never counts as
	 * new.
	 */
	private boolean isNewHtml(String html) {
		boolean isNewHtml = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNewHtml = true;
		}
		return isNewHtml;
	}

	private void showToast(String statusMessage) {
        if (statusMessage != null && statusMessage.length() > 0) {
            // One Toast is kept and updated, so quick successive messages replace one another
            // instead of queuing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
			    toast.setText(statusMessage);
				toast.show();
			}
        }
    }
	
	/**
	 * Finishes a track-info fetch. It may be called from a task callback, so it clears the fetch
	 * state at once and posts the UI work to the main-thread handler.
	 */
	private void showTrackInfo(final AudioItem item, final StreamInfo info) { 
		// Cleared before posting, so a save in between does not record the fetch as still pending.
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Dialog 3 is discarded before dialog 2 opens, so the next request gets a
                        // fresh progress dialog.
                        removeDialog(3);
                        String newTitle = "";
                        String newShout = "";
                        // Missing info, or the StreamInfo.empty() object itself, gives just the
                        // item title and an empty station section.
                        if (info == null || info == StreamInfo.empty()) {
                            // details are not available
                            newTitle = item.title;
                            newShout = "";
                        }
                        else {
                            String eol = System.getProperty("line.separator");
                            // A non-empty song title goes two lines below the item title. "Radio
                            // A" with song "Song B" becomes "Radio A", a blank line, "Song B".
                            if (info.getSongTitle().length() > 0) {
                                newTitle = item.title + eol + eol + info.getSongTitle();
                            }
                            else {
                                newTitle = item.title;
                            }
                            int status = info.status;
                            // A non-zero status reads as online and zero as offline. Listener
                            // counts, peak, maximum and bitrate follow, one per line.
                            if (status != 0) {
                                newShout = getString(R.string.metadata_status_online);
                            }
                            else {
                                newShout = getString(R.string.metadata_status_offline);
                            }
                            newShout += eol;
                            newShout += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                            newShout += eol;
                            newShout += getString(R.string.metadata_peak_listeners, info.peakListeners);
                            newShout += eol;
                            newShout += getString(R.string.metadata_max_listeners, info.maxListeners);
                            newShout += eol;
                            newShout += getString(R.string.metadata_bitrate, info.bitrate);
                        }

                        trackInfoTitle = newTitle;
                        // Album, artist and year are always empty here, so onPrepareDialog hides
                        // those sections.
                        trackInfoAlbum = "";
                        trackInfoArtist = "";
                        trackInfoYear = "";
                        trackInfoShoutcast = newShout;
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
						showingTrackInfo = true;
                        // Shows the result dialog, which onPrepareDialog fills from the fields set
                        // just above.
                        showDialog(2);
                        isNewHtml(item.uri);
                    }
                });
        }
	}
	
	/**
	 * Builds share text for one item, wrapped in the "listening to" string. A null item gives that
	 * string around an empty name.
	 */
	private String describeTrack(AudioItem item) {
		String trackName = "";
		if (item != null) {
			String title = item.title;
			// Without a title the URI is used on its own, and no details or extra URI are added.
			if (title == null || title.length() == 0) {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					trackName = item.uri;
				}
			}
			else {
				trackName = title;
				String artistName = item.artist;
				String albumName = item.album;
				String albumYear = item.year;
				boolean haveArtist = (artistName != null && artistName.length() > 0);
				boolean haveAlbum = (albumName != null && albumName.length() > 0);
				boolean haveYear = (albumYear != null && albumYear.length() > 0);
				// Details go in parentheses, separated by commas and in the order artist, album,
				// year. Title "T" with artist "A" and year "1999" gives "T (A, 1999)".
				if (haveArtist || haveAlbum || haveYear) {
					trackName += " (";
					if (haveArtist) {
						trackName += artistName;
						if (haveAlbum) {
							trackName += ", ";
							trackName += albumName;
						}
						if (haveYear) {
							trackName += ", ";
							trackName += albumYear;
						}
					}
					else if (haveAlbum) {
						trackName += albumName;
						if (haveYear) {
							trackName += ", ";
							trackName += albumYear;
						}
					}
					else if (haveYear) {
						trackName += albumYear;
					}
					trackName += ")";
				}
				// A shareable URI is appended after a space, as in "T (A, 1999) uri".
				if (item.hasShareableUri()) {
					if (trackName.length() > 0) {
						trackName += " ";
					}
					trackName += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackName);
	}
	
	/**
	 * Both buttons use the same listener, which tells them apart by the which argument. A
	 * back-press cancel goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder dlg = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, listener)
            .setNegativeButton(R.string.cancel, listener)
            .setOnCancelListener(cancelListener);
        dlg.create().show();
    }
	
	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service holds this playlist, so another screen's playback leaves play visible here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		// if this isn't the current playlist then we show the play button as-is
        boolean audioServicePlaying = playing && isCurrentPlaylistPlaying();
        // Looked up on demand, because the buttons come from the inflated stub.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (audioServicePlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (audioServicePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

	/**
	 * Lowercases "Radio" and appends "_event", giving "radio_event". Nothing else happens.
	 */
	private static String buildEventName() {
        String name = "Radio";
        return name.toLowerCase() + "_event";
    }
	
	/**
	 * Asks the playlist manager to rebuild the playlist from the four array resources and save it
	 * to the JSON file. The result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the
	 * refresh progress started here.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.action.EXPAND", null, 
            getApplicationContext(), Radio195613_PlaylistManager.class);
        // The manager's current-playlist slot is seeded with a playlist that has this screen's
        // path, modes and owner name, before the service starts. The track resources travel in the
        // intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195613/radio_playlist_586937_236164_195613";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.ownerClassName = this.getClass().getName();
		Radio195613_PlaylistManager.setCurrentPlaylist(expander.build());
		// playlist expand array resources
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195613_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195613_track_titles);
		intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195613_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195613_track_types);
        // save the playlist immediately after expanding it
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195613_playlist.json");
        // Asks the manager to save right after expanding, so the PLAYLIST_EXPANDED handler does
        // not save again.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows progress now, or defers it until the menu exists.
        startRefreshProgress();
    }

	/**
	 * Installs the adapter on first use and swaps in the current playlist on later calls. It then
	 * scrolls to the saved position and starts any auto-play that is waiting.
	 */
	private void refreshPlaylistList() {
		if (recyclerView == null) {
			return;
		}
        // The adapter is created once with this activity as its click and context-menu listener.
        // Later calls only replace its playlist.
        if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195613));
        }
        else {
            // notify the adapter we have a new playlist
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PlaylistAdapter)adapter).setPlaylist(playlist);
            }
        }
        int listViewIndex = 0;
        // The per-activity preferences hold the "listIndex" saved by savePlaybackState. Position 0
        // is the fallback.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listViewIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
        		layoutManager.scrollToPosition(listViewIndex);
			}
        }
        // Auto-play needs both a playlist and a bound service. Without the service, autoPlayTrack
        // is kept for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play never interrupts playback in progress. It starts only when the service
                // is stopped, or paused on a different playlist.
                if (audioService.isStopped() || 
                    (audioService.isPaused() && !currentPlaying)) {
                    // the current playlist is paused or playback stopped - start this one 
                    playTrack(autoPlayTrack);
				}
                // Cleared whether or not the track started, so the request is used only once.
                autoPlayTrack = -1;
            }
            else if (playFirstPending) {
                boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || 
                    (audioService.isPaused() && !currentPlaying)) {
                    // the current playlist is paused or playback stopped - start this one 
                    playTrack(0);
                }
            }
            // Cleared once a service is bound, even when the first track did not start.
            playFirstPending = false;
        }
    }

	/**
	 * A named preference file that holds the shuffle and repeat modes. getPreferences, which holds
	 * the list position, belongs to this activity only.
	 */
	private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
	}
	
	/**
	 * Picks the shuffle mode in this order: the saved preference, then this playlist's mode, then
	 * the service's, then SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences prefs = getAudioPreferences();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws if the stored text names no ShuffleMode constant.
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (shuffleMode == null) {
			if (playlist != null) {
            	// get the shuffle mode from the playlist
            	shuffleMode = playlist.shuffleMode;
        	}
			else if (audioService != null) {
            	// get it from the audio service
            	shuffleMode = audioService.getShuffleMode();
        	}
        	else {
            	// last ditch
            	shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        	}
		}
		return shuffleMode;
    }

	/**
	 * Applies the mode to this playlist and to the service's playlist, which may be a different
	 * object or a different playlist. The mode is then persisted, and a non-empty message is shown
	 * as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			// Set on the service's playlist directly, so the change reaches a playlist that is
			// already playing.
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so getShuffleMode sees the new value at once.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets the repeat mode through the service, on this playlist and in the preferences. The
	 * PLAYLIST_LOADED handler reads the stored value back.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAudioPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	// attach the new playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
        // Before a new playlist instance is attached, the service's current track is carried over
        // into it. If the service is playing a different playlist, the method returns without
        // attaching anything.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no playlist skips straight to attaching the new one.
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    // A different playlist is left alone, so loading this screen never hijacks
                    // another screen's playback.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // the service is playing another playlist
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched for, first as an item and then
                    // by URI. A track at index 4 that has moved to 2 in the new list ends up at 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // When no match is found, the new playlist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state, so the rows show playing or paused at once.
                newPlaylist.playbackState = audioService.getState();
            }
            // The new instance replaces the service's playlist with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
	
	/**
	 * Saves the first fully visible row, plus the playlist's playback state and current track, to
	 * the per-activity preferences. Nothing is saved before the list exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			// -1 means no row is completely visible, and position 0 is saved instead.
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        	if (prefs != null) {
            	SharedPreferences.Editor editor = prefs.edit();
            	if (editor != null) {
                	editor.putInt("listIndex", listIndex);
                	if (playlist != null) {
                    	// save the playback state of the playlist as well
                    	editor.putString("playerState", playlist.playbackState.name());
                    	// and its current track
                    	editor.putInt("currentTrack", playlist.getCurrentIndex());
                	}
                	// commit writes synchronously, so the values are on disk before the activity
                	// goes further into the background.
                	editor.commit();
            	}
            }
		}
	}
	
	/**
	 * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
	 * Every broadcast and UI update is gated by this test.
	 */
	private boolean isCurrentPlaylistPlaying() {
        if (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) == true) {
                return true;
        }
        return false;
    }

    /**
     * Only a reported phone type of NONE counts as no phone service. A missing TelephonyManager
     * counts as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                // the device has no phone radio
                return false;
            }
        }
        return true;
    }
	
	/**
	 * Expands the refresh item's action view to show progress. If the menu has not been created
	 * yet, the request is stored in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		boolean startWhenReady = false;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
		else {
			// start it once the menu item exists
			startWhenReady = true;
		}
		// Cleared when progress was shown directly, so onCreateOptionsMenu does not start it a
		// second time.
		startProgressWhenReady = startWhenReady;
	}
	
	/**
	 * Collapses the refresh item, if there is one, and always drops any stored request.
	 */
	private void stopRefreshProgress() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}
	
	/**
	 * Brings the title, elapsed time, progress loop and play/pause buttons in line with the
	 * service. It does nothing unless the service holds this playlist.
	 */
	private void updatePlaybackUi() {
        // the progress
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only when the view reference is null, which happens after
                // onStop or playTrack. Otherwise broadcasts keep it current.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    setTimeText("0:00");
                }
                // Any queued tick is removed before a new one is posted, so repeated calls never
                // run two loops at once.
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {    
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
			}
			else {
				setTimeText("0:00");
			}
			// The buttons follow the service's actual playing state, even when it has no current
			// track.
			updatePlayPauseButtons(audioService.isPlaying());
        }
	}
	
	/**
	 * Publishes the playlist to the manager's static slot, then asks the manager to write it to
	 * the JSON file. The slot must be set before the service reads it.
	 */
	private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.action.SAVE", null, 
            this, Radio195613_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195613_playlist.json");
        Radio195613_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
	
	/**
	 * Asks the manager to load the JSON file. A load is requested only if the file is newer than
	 * maxAge; 0 asks for a load in any case. The result arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195613.PlaylistManager.action.LOAD", null, 
            this, Radio195613_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195613_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
	
	/**
	 * A tap on a row plays that track. Negative indexes are ignored.
	 */
	@Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
		getActivityTitleForAnalytics();
    }
	
	/**
	 * Builds a row's context menu. The item id of every entry is the row index, and the group ids
	 * 6, 1, 2, 3 and 4 are the ones onContextItemSelected switches on.
	 */
	@Override
    public void onCreateItemContextMenu(ContextMenu menu, int groupPosition) {
        // build the menu
        if (playlist != null && playlist.isValidIndex(groupPosition)) {
            AudioItem item = playlist.getItem(groupPosition);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track-info entry is added only when the row has an item. Otherwise the
                // header falls back to the generic title.
                menu.add(6, groupPosition, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, which startSetRingtoneService checks
            // again.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, groupPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, groupPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, groupPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, groupPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

	/**
	 * Analytics use the activity title string.
	 */
	@Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195613_activity_title);
    }
    
    /**
     * Fixed analytics type for radio screens.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
}
