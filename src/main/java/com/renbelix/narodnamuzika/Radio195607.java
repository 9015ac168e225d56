/*
 * Shows one audio playlist as a list with play, pause and stop controls, playing it through a
 * bound AudioService and caching tracks through a bound AudioCacheService. The playlist is either
 * built from resource arrays or obtained from the Radio195607_PlaylistManager service.
 * PlaylistManagerReceiver turns that service's broadcasts into a rebound list and a playlist
 * synced into the audio service. AudioServiceReceiver and updatePlaybackUi mirror state, position
 * and title only while the service holds this playlist. Row context menus set sounds after a
 * write-settings and storage permission chain, share, show fetched track info and manage cached
 * downloads; onStart binds and registers everything and onStop releases it.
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

/**
 * Implements the click listener for the control buttons and the adapter's row-click and
 * context-menu callbacks; setupPlaylistView passes this activity to the adapter as all three
 * listeners.
 */
public class Radio195607 extends AndromoActivity
	implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
    public static final String PLAYLIST_ID = "radio_playlist_586937_236164_195607";
    /**
     * Given to PlaylistExpander.path by both expandPlaylist and the direct build in onCreate, so
     * both ways of producing the playlist resolve tracks under the same storage path.
     */
    private static final String STORAGE_PATH = "Radio195607/".concat(PLAYLIST_ID);
    /**
     * Passed as the manager's FILENAME extra by expandPlaylist and by the load intent built for
     * the download-and-play menu action. savePlaylist and loadPlaylist spell out the same literal
     * instead, so all four places must change together.
     */
    private static final String PLAYLIST_FILENAME = "Radio195607_playlist.json";

    /**
     * Instance-state keys: each is written in onSaveInstanceState and read back in onCreate, so a
     * key must be identical on both sides, or the value comes back as null, false or zero.
     */
    private static final String SAVED_INSTANCE_LASTBADHTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_GETTINGTRACKINFO = "GettingTrackInfo";
	private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_INSTANCE_TRACKINFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_INSTANCE_TRACKINFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_INSTANCE_TRACKINFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_INSTANCE_TRACKINFO_YEAR = "TrackInfoYear";
	private static final String SAVED_INSTANCE_TRACKINFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACKINFO_SCROLLY = "TrackInfoScrollY";
	private static final String SAVED_INSTANCE_TRACKINFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";

    private static final String SAVED_INSTANCE_PROGRESS = "StartProgressWhenActionReady";

    private static final String SAVED_INSTANCE_NEEDACTION = "NeedRefreshAction";

    private static final String SAVED_INSTANCE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * onContextItemSelected passes the literal menu group ids 1, 2 and 3 as these request codes,
     * and both handleStoragePermission and onRequestPermissionsResult switch on them. Each must
     * therefore keep the value of the ringtone, notification or alarm menu group added in
     * onCreateItemContextMenu.
     */
    private static final int FILE_PERMISSION_REQUEST_RINGTONE = 1;
	private static final int FILE_PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
	private static final int FILE_PERMISSION_REQUEST_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult; it differs
	 * from the runtime-permission codes 1 to 3, so the two steps of the permission chain cannot be
	 * confused.
	 */
	private static final int SETTINGS_PERMISSION_REQUEST = 50;

	/**
	 * Managed-dialog ids shared by showDialog, onCreateDialog, onPrepareDialog and removeDialog.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GET_TRACK_INFO = 3;

    private int toolbarSwatch;
	private static boolean sEnabled = true;
	/**
	 * Stays -1 until onCreate replaces it with the default index from StationNames; it only feeds
	 * the station name used as the fallback share text.
	 */
	int stationIndex = -1;
	/**
	 * Pending sound-assignment request, remembered while the user visits the write-settings screen
	 * or answers a permission prompt. -1 in both fields means nothing is pending, and the decline,
	 * cancel and completion paths reset them to -1.
	 */
	private int permissionRequestCode = -1;
	private int permissionTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Created lazily by showToast and then reused, so successive mode messages update one Toast
     * instead of building a new one per call.
     */
    private Toast toast = null;

	/**
	 * Starting tint for the control icons and texts, kept until applyThemeColors at the end of
	 * onCreate resolves the toolbar theme's text color; accentControlColor is derived from it
	 * there.
	 */
	private int controlColor = 0xdfffffff;
	private int accentControlColor = 0xdfffffff;

    /**
     * Last text shown as the track title. It is kept even when no title view exists, so
     * onSaveInstanceState can preserve it. The receivers compare it with the no_track string to
     * decide whether a stop should blank the title.
     */
    private String statusText;

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding marks a bindService call
     * already in flight, so onStart does not bind a second time. onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

	/**
	 * Bound in onStart through cacheServiceConnection. While it is null, the download and delete
	 * menu actions fall back to starting AudioCacheService with an intent, and cancelling a
	 * download is skipped.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound = false;
	private CacheLoader pendingServiceTask;
	/**
	 * Each flag gates both its context-menu entry and the matching branch of
	 * onContextItemSelected, so a false flag hides the entry and also ignores a stale selection.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationSoundAllowed = false;
	private boolean alarmSoundAllowed = false;

	private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

	private TextView titleView;
	private TextView currentTimeView;
	private SeekBar progressBar;

	private boolean shareAllowed = true;
	private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the elapsed-time view and flips blinkVisible, which makes the time
     * flash while playback is paused. Every place that stops the timer also forces the view back
     * to VISIBLE, because the last tick may have left it hidden.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if ( currentTimeView != null ) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

	/**
	 * Contents of the track-info dialog. showTrackInfo sets them, onSaveInstanceState saves them,
	 * and onPrepareDialog reads them, filling the dialog only while showingTrackInfo is true.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
    /**
     * Vertical scroll of the dialog's description. It is captured on save and reapplied by a
     * posted scrollTo after the text is set.
     */
    int trackInfoScrollY;
	String trackInfoDescription;
	/**
	 * Track whose details are being fetched. It is kept in the saved state so onCreate knows a
	 * fetch was under way, and it is cleared by showTrackInfo, by cancellation and by onDestroy.
	 */
	AudioItem pendingTrack;
	/**
	 * Running fetch; it is cancelled with interruption when the progress dialog is cancelled and
	 * in onDestroy.
	 */
	TrackInfoTask metadataTask;
	/**
	 * Created together with the activity, so it posts to the main thread that constructed it; the
	 * fetch listeners route their dialog changes through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * URL of the last live stream whose fetch returned the empty result; needsFreshInfo skips the
	 * network for that URL. It is volatile because the listener that writes it and needsFreshInfo
	 * may run on different threads.
	 */
	volatile String lastBadHtml;

	/**
	 * Registered in onStart when null and unregistered and nulled in onStop, so the null test
	 * prevents a second registration.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;

    /**
     * True when the resource arrays describe a playlist that must be expanded through the manager.
     * In that case the refresh action, saving on stop and reloading on restart apply.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayFirst is reset to false in onCreate, so playback on start comes from autoPlayTrack.
     * That is the intent's AutoPlayTrack extra, -1 when absent, and it is consumed by whichever of
     * onServiceConnected or setupPlaylistView first runs with both a service and a playlist
     * present.
     */
    private boolean autoPlayFirst;
    private boolean retainingConfig;
    private int lastRotation = -1;
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refresh menu entry; it is null until the options menu exists, or when the refresh action is
     * removed. While it is null, startRefreshAnimation defers through startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu entry is kept; it is set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

	/**
	 * Registered in onStart for the ringtone service's result broadcasts and removed in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if ( "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            } else if ( "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. It drops every broadcast while the
     * service holds a playlist other than this one, so playback started elsewhere does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ( !isPlayingThisPlaylist() ) {
                return;
            }

            if ( "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or names no constant, so the
                // service has to send one of PlaybackState's names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch( state ) {
                    // A new track is starting: the service's now-playing text is shown, the pause
                    // button replaces play, any blinking stops, and progress and time reset to
                    // zero.
                    case Preparing:
                        if ( audioService != null ) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        if ( blinkController != null && currentTimeView != null ) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ( progressBar != null ) {
                            progressBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        break;

                    // updatePlaybackUi restarts the once-a-second position polling; any blink left
                    // over from a pause is stopped and the time is made visible.
                    case Playing:
                        updatePlaybackUi();
                        updateControlVisibility(true);
                        if ( blinkController != null && currentTimeView != null ) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused keeps the last position on screen, shows the play button and starts
                    // the blink.
                    case Paused:
                        updateControlVisibility(false);
                        if ( blinkController != null ) {
                            blinkController.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls progressBar, so it is looked up again before being reset.
                        if ( progressBar == null ) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if ( progressBar != null ) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updateControlVisibility(false);
                        if ( blinkController != null && currentTimeView != null ) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // placeholder, which is then left in place; a null statusText also leaves
                        // the title alone.
                        if ( statusText != null &&
                            !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Every state broadcast ends by rebinding all rows, so the list is redrawn for the
                // new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }

            } else if ( "com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action) ) {

                // The same seek position drives the seek bar, when one is present, and the
                // elapsed-time text formatted by TimeFormatter.
                if ( progressBar != null ) {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    progressBar.setProgress( pos );
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ( "com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track placeholder. A real text that
                // arrives while the service is stopped is replaced by an empty title, unless the
                // placeholder is currently shown.
                if ( text == null || text.length() == 0 ) {
                    text = getString(R.string.no_track);
                } else if ( audioService != null ) {
                    if ( audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null ) {
                        if ( !statusText.equals(getString(R.string.no_track)) ) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);

            } else if ( "com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action) ) {
            } else if ( "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action) ) {
                // An error message replaces the title; a broadcast without the message extra
                // leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if ( errorMessage != null ) {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    /**
     * Receives the manager's results. Loaded and expanded playlists are read from
     * Radio195607_PlaylistManager.getCurrentPlaylist rather than from the intent, then given this
     * screen's modes and synced into the audio service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

		    if ( "com.renbelix.narodnamuzika.Radio195607.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
			    // Computed before playlist is replaced, so it compares the service's playlist with
			    // the old one. It is also true when the service has no playlist, and false when no
			    // service is bound.
			    boolean playersPlaylistIsSame = (audioService != null && ( audioService.getPlaylist() == null ||
			                                                               audioService.getPlaylist().isSamePlaylist(playlist) ));

			    // Every load takes the saved repeat mode (OFF when none is saved) and shuffle from
			    // getPlaylistMode, whatever the saved playlist held.
			    SharedPreferences prefs = getAudioPreferences();
			    // Repeat mode comes from the saved REPEAT_MODE name and defaults to OFF;
			    // Enum.valueOf throws if the stored name is not a constant.
			    String savedRepeatMode = ( prefs != null ) ? prefs.getString("REPEAT_MODE", null) : null;
			    Playlist.RepeatMode repeatMode = ( savedRepeatMode != null ) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
			    Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist loadedPlaylist = Radio195607_PlaylistManager.getCurrentPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    // syncServicePlaylist runs before the list is rebound, so the loaded playlist
                    // already carries the service's current index and playback state when the
                    // adapter receives it.
                    syncServicePlaylist(playlist);

                    setupPlaylistView();
                    // Saving right after a load writes the file back through the manager with the
                    // modes just applied.
                    savePlaylist();

	                // Player type 3 is the value this screen gives the service in every place here
	                // that hands over a playlist or starts playback.
	                if ( playersPlaylistIsSame ) {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
	                }
	                updatePlaybackUi();

	                // A paused service on this playlist restarts the blink, so the paused look
	                // matches the service.
	                if ( audioService != null && isPlayingThisPlaylist() &&
	                     audioService.getState() == AudioService.PlaybackState.Paused ) {
		                if ( blinkController != null ) {
			                blinkController.start();
		                }
	                }
                }
            } else if ( "com.renbelix.narodnamuzika.Radio195607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // Nothing could be loaded, so the playlist is rebuilt from the resource arrays
                // instead.
                expandPlaylist();
            } else if ( "com.renbelix.narodnamuzika.Radio195607.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
	            boolean playersPlaylistIsSame = (audioService != null && ( audioService.getPlaylist() == null ||
	                                                                       audioService.getPlaylist().isSamePlaylist(playlist) ));

                // Unlike the loaded case, an expanded playlist starts with repeat OFF, while
                // shuffle still follows getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();
                Playlist expandedPlaylist = Radio195607_PlaylistManager.getCurrentPlaylist();
                if ( expandedPlaylist != null ) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    // No save here, because expandPlaylist asked the manager to save after
                    // expanding.
                    setupPlaylistView();

                    if ( playersPlaylistIsSame ) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager's slot is empty, so the refresh spinner closes after
                // every finished expansion.
                stopRefreshAnimation();
            } else if ( "com.renbelix.narodnamuzika.Radio195607.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
            } else if ( "com.renbelix.narodnamuzika.Radio195607.PlaylistManager.broadcast.ERROR".equals(action) ) {
                // Only an expansion error changes the screen, by stopping the refresh spinner;
                // loading and saving errors are ignored. PlaylistStatus.valueOf throws for an
                // unknown name.
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if ( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch ( status ) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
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
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection connection = new ServiceConnection() {
        // Takes the service from the binder's reference, then reconciles playlists. An empty
        // service receives this playlist without auto-start, while a service already holding the
        // same playlist lends its instance to this screen, so index and state agree. A different
        // playlist in the service is left alone.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
            AudioService svc = (AudioService) binder.serviceRef.get();
            audioService = svc;
            serviceBound = true;
            updatePlaybackUi();

	        if ( audioService != null && isPlayingThisPlaylist() &&
	             audioService.getState() == AudioService.PlaybackState.Paused ) {
		        if ( blinkController != null ) {
			        blinkController.start();
		        }
	        }

            if ( playlist != null && audioService != null ) {
		        Playlist audioPlaylist = audioService.getPlaylist();
		        if ( audioPlaylist == null || audioPlaylist.size() == 0 ) {
			        audioService.setPlaylist(playlist);
			        audioService.playerType = 3;
                    audioService.setAutoStart(false);
		        } else if ( playlist.isSamePlaylist(audioPlaylist) ) {
			        // Adopting the service's instance means this screen and the service then share
			        // one Playlist object.
			        playlist = audioPlaylist;
			        audioService.playerType = 3;
			        audioService.setAutoStart(false);

			        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			        if ( adapter != null ) {
				        adapter.setPlaylist(audioPlaylist);
			        }
		        }

		        // A requested track wins over autoPlayFirst. Both are cleared after use, so a
		        // later reconnect does not start playback again.
		        if ( autoPlayTrack >= 0 ) {
			        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
		        } else if ( autoPlayFirst ) {
			        playTrack(0);
                    autoPlayFirst = false;
		        }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Each connection points the service at the shared audio_cache.dat, then hands this
		// screen's cache file name to mergeAndDeleteCache.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
	        ServiceBinder binder = (ServiceBinder) service;
            AudioCacheService svc = (AudioCacheService) binder.serviceRef.get();
			audioCacheService = svc;
			audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Radio195607_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			// Dropping the connection also discards any task waiting for it.
			pendingServiceTask = null;
		}
	};

	/**
	 * Polls the service position. It updates the seek bar and elapsed time, then reposts itself
	 * one second later while the service is playing, so the chain ends by itself on pause or stop.
	 * updatePlaybackUi starts it and onStop removes it.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
            if ( audioService != null ) {
                if ( progressBar != null ) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position: the seek bar receives it unchanged,
                    // and ProgressBar clamps it to its minimum, while the text shows 0:00.
                    if ( pos != -1 ) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if ( pos != -1 ) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if ( audioService.isPlaying() ) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
		}
	};

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Lowercases the literal, giving radio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio195607_activity_title);
	}

	/**
	 * Maps the three RingtoneManager types to display names for messages; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int nameId;
		switch ( type ) {
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(nameId);
	}

	/**
	 * Builds share text: the title, followed in parentheses by whichever of artist, album and year
	 * are non-empty, then the uri when the item has a shareable one. Untitled items use the uri
	 * alone. The result is wrapped in the listening_to string even when nothing was found.
	 */
	private String buildListeningText(AudioItem item) {
		String text = "";
		if ( item != null ) {
			String title = item.title;
			if ( title != null && title.length() > 0 ) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Append the available details in parentheses after the title
				if ( hasArtist || hasAlbum || hasYear ) {
					// For example, artist A with no album and year 1999 turns title T into T (A,
					// 1999), while an album B alone gives T (B).
					String details = title + " (";
					if ( hasArtist ) {
						details = details + artist;
						if ( hasAlbum ) {
							details = details + ", " + album;
						}
						if ( hasYear ) {
							details = details + ", " + year;
						}
					} else if ( hasAlbum ) {
						details = details + album;
						if ( hasYear ) {
							details = details + ", " + year;
						}
					} else if ( hasYear ) {
						details = details + year;
					}
					title = details + ")";
				}

				// title is non-empty at this point, so a shareable item yields the decorated
				// title, one space, then its uri.
				if ( item.hasShareableUri() ) {
					text = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					text = title;
				}
			} else if ( item.uri != null && item.uri.length() > 0 ) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

    /**
     * statusText is updated even without a view, so saved state keeps the text; the view is looked
     * up again after onStop or playTrack has nulled it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if ( titleView == null ) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if ( titleView != null ) {
            titleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText(text);
        }
    }

	/**
	 * Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install time, so the check passes
	 * without asking.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
			canWrite = Settings.System.canWrite(this);
		}

		return canWrite;
	}

	/**
	 * Only a TelephonyManager reporting PHONE_TYPE_NONE makes this false; a missing manager counts
	 * as available.
	 */
	private boolean isPhoneAvailable() {
		boolean available = true;

		TelephonyManager phone = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if ( phone != null && phone.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
			available = false;
		}

		return available;
	}

	/**
	 * Stores the pending request, then asks for confirmation. OK opens the system write-settings
	 * screen for this package, and its return is handled under SETTINGS_PERMISSION_REQUEST in
	 * onActivityResult. Cancel, dismissal and any other button clear the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch ( which ) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
						startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
					default:
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
						break;
				}
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request),
		                  listener,
		                  new DialogInterface.OnCancelListener() {
			                  @Override
			                  public void onCancel(DialogInterface dialog) {
				                  permissionRequestCode = -1;
				                  permissionTrackIndex = -1;
			                  }
		                  });
	}

	/**
	 * Second step of the chain. If storage permission is already granted, the pending sound is set
	 * at once and the request cleared. Otherwise the runtime prompt is shown, after an explanatory
	 * dialog when the platform says a rationale is due, and onRequestPermissionsResult finishes
	 * the job under the same request code.
	 */
	private void handleStoragePermission(int requestCode, int trackIndex) {
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;
		if ( ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
		     != PackageManager.PERMISSION_GRANTED ) {

			if ( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) ) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch ( which ) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is passed, so the result is matched in
								// onRequestPermissionsResult.
								ActivityCompat.requestPermissions(Radio195607.this,
								                                 new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
								                                 permissionRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request),
				                  listener,
				                  new DialogInterface.OnCancelListener() {
					                  @Override
					                  public void onCancel(DialogInterface dialog) {
						                  permissionRequestCode = -1;
						                  permissionTrackIndex = -1;
					                  }
				                  });
			} else {
				ActivityCompat.requestPermissions(this,
				                                  new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
				                                  requestCode);
			}
		} else {
			// Already granted: request codes 1 to 3 map to ringtone, notification and alarm
			// respectively.
			switch ( requestCode ) {
				case FILE_PERMISSION_REQUEST_RINGTONE:
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case FILE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case FILE_PERMISSION_REQUEST_ALARM_SOUND:
					setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}
	}

	/**
	 * Final step of the chain. It needs mounted external storage, a valid row, a non-live item
	 * and, for a ringtone, a phone; each failed check shows a toast instead. The work itself is
	 * handed to SetRingtoneService along with the item, the playlist folder and the sound type.
	 */
	private void setAsSound(int trackIndex, int soundType) {
		String state = Environment.getExternalStorageState();
		if ( Environment.MEDIA_MOUNTED.equals(state) ) {
			if ( playlist != null ) {
				AudioItem item = null;
				if ( playlist.isValidIndex(trackIndex) ) {
					item = playlist.getItem(trackIndex);
				}
				if ( item != null ) {
					if ( item.type.isLiveStream() ) {
						String message = getString(R.string.unable_to_set_live_stream,
						                           getSoundTypeName(soundType));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else if ( isPhoneAvailable() == false && soundType == RingtoneManager.TYPE_RINGTONE ) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage,
			                           getSoundTypeName(soundType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

    @Override
    protected void onUserLeaveHint() {
    }

	/**
	 * Starts a refresh from the resource arrays. A PlaylistExpander holding the storage path,
	 * automatic expansion, the current shuffle mode and repeat OFF is placed in the manager's
	 * shared slot. The manager service is then sent the array resource ids, the file name and the
	 * save-after flag. The result returns as PLAYLIST_EXPANDED or ERROR, and both stop the spinner
	 * started here.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195607.PlaylistManager.action.EXPAND", null,
                                   getApplicationContext(), Radio195607_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = STORAGE_PATH;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The slot is filled before the service starts; the receiver later reads the finished
        // playlist back from the same slot.
        Radio195607_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195607_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195607_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195607_track_descriptions);
	    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195607_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

	/**
	 * Creates the adapter on first use and afterwards only swaps its playlist. It then scrolls to
	 * the LIST_INDEX saved by savePlaybackState and performs any pending auto-play once both the
	 * playlist and the service exist.
	 */
	private void setupPlaylistView() {
		if ( recyclerView == null ) {
			return;
		}

		if ( recyclerView.getAdapter() == null ) {
            RecyclerView.Adapter adapter = new PlaylistAdapter(this, this, this, playlist,
                                                               R.layout.audio_list_row_radio195607);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if ( adapter != null ) {
				adapter.setPlaylist(playlist);
			}
		}

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if ( prefs != null ) {
            int listIndex = prefs.getInt(LIST_INDEX, 0);
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ( playlist != null && audioService != null ) {
            if ( autoPlayTrack >= 0 ) {
                boolean doPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist. A service paused on this playlist stays paused, and one that is
                // playing is not interrupted.
                if ( audioService.isStopped() || (audioService.isPaused() && !doPlay) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a requested track, the first row is auto-played only when autoPlayFirst
                // is set; returning here leaves that flag untouched.
                if ( !autoPlayFirst ) {
                    return;
                }
                boolean doPlay = playlist.isSamePlaylist(audioService.getPlaylist());
                if ( audioService.isStopped() || (audioService.isPaused() && !doPlay) ) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
	}

	// Hands a freshly loaded or expanded playlist to the audio service, keeping the current track position
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a bound service. When the service holds a playlist, its current
		// track and state carry over. If isSamePlaylist rejects the service's playlist, the method
		// returns early and the service keeps its own playlist.
		if ( audioService != null && newPlaylist != null ) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if ( audioPlaylist != null ) {
				Playlist.prepare();

				if ( !audioPlaylist.isIdentical(playlist) ) {
					if ( !audioPlaylist.isSamePlaylist(newPlaylist) ) {
						return;
					}

					// The old playlist's index is reused as is when it still points at the
					// service's current item. When it is -1 or points elsewhere, the item is
					// searched for in the new playlist, first as an item and then by uri, giving
					// -1 when nothing matches.
					int playIndex = audioPlaylist.getCurrentIndex();
					if ( playIndex == -1 ||
					     !AudioItem.areSame(audioPlaylist.getItem(playIndex), audioService.getCurrentItem()) ) {
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null ) {
							playIndex = newPlaylist.indexOf(currentItem);
							if ( playIndex == -1 ) {
								playIndex = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							playIndex = -1;
						}
					}

					// An index that is not valid for the new playlist leaves that playlist's
					// current index unchanged.
					if ( newPlaylist.isValidIndex(playIndex) ) {
						newPlaylist.setCurrentIndex(playIndex);
					}
				}

				// Copied so the handed-over playlist reports the service's actual playback state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Negative positions are ignored; any other row starts playing through playTrack.
	 */
	@Override
	public void onItemClick(int index) {
        if ( index < 0 ) {
            return;
        }

        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
	}

    /**
     * Adds entries whose group id names the action and whose item id carries the row position,
     * which onContextItemSelected decodes. Track info appears only for a non-null item. The sound
     * and share entries depend on their flags, and the ringtone entry also depends on telephony.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ( playlist != null && playlist.isValidIndex(position) ) {
            AudioItem item = playlist.getItem(position);

	        if ( item != null ) {
		        menu.setHeaderTitle(item.title);
		        menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
	        } else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }

	        if ( ringtoneAllowed && isPhoneAvailable() ) {
		        menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
	        }
	        if ( notificationSoundAllowed ) {
		        menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
	        }
	        if ( alarmSoundAllowed ) {
		        menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
	        }

	        if ( shareAllowed ) {
		        menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
	        }
        }
    }

	/**
	 * The item id is the row position and the group id is the action. A row id of -1 and unknown
	 * groups go to the superclass, and handled actions return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int trackIndex = item.getItemId();
		if ( trackIndex == -1 ) {
			return super.onContextItemSelected(item);
		}

		switch( item.getGroupId() ) {
			// Sound actions first need write-settings access. Without it, the request detours
			// through the settings screen and continues later in onActivityResult.
			case 1:
				if ( ringtoneAllowed ) {
			        if ( canWriteSettings() ) {
				        handleStoragePermission(1, trackIndex);
			        } else {
				        requestWriteSettingsPermission(1, trackIndex);
			        }
		        }
                break;
			case 2:
				if ( notificationSoundAllowed ) {
					if ( canWriteSettings() ) {
						handleStoragePermission(2, trackIndex);
					} else {
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
                break;
			case 3:
				if ( alarmSoundAllowed ) {
					if ( canWriteSettings() ) {
						handleStoragePermission(3, trackIndex);
					} else {
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
            case 4:
				// Shares the row through ACTION_SEND with plain text from buildListeningText,
				// falling back to the station name when that text is empty; a missing item or
				// playlist shows an error toast instead.
				if ( shareAllowed ) {
					AudioItem shareItem = null;
					if ( playlist != null ) {
						shareItem = playlist.getItem(trackIndex);
						Intent intent = null;
						if ( shareItem != null ) {
							String text = buildListeningText(shareItem);
							if ( text.length() == 0 ) {
								text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						} else {
							Toast.makeText(Radio195607.this, R.string.error_could_not_get_selected_item,
							               Toast.LENGTH_LONG).show();
						}

						if ( intent != null ) {
							startActivity(intent);

							return true;
						}
					} else {
						Toast.makeText(Radio195607.this, R.string.error_no_playlist,
						               Toast.LENGTH_LONG).show();
					}
				}
				break;
            case 6:
                if ( playlist != null ) {
                    AudioItem infoItem = playlist.getItem(trackIndex);
                    if ( infoItem != null ) {
                        infoItem.type.isLiveStream();

	                    // Only the pending track is set here; onPrepareDialog for the progress
	                    // dialog starts the actual fetch.
	                    pendingTrack = infoItem;
	                    showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
				break;
            // Download and then play. The play intent carries the row index, player type 3, the
            // playlist id, the manager prefix, the title and a PendingIntent that reloads the
            // saved playlist file. It is itself wrapped in a PendingIntent that goes to the cache
            // service along with the download. IdGenerator supplies distinct request codes, so the
            // system does not reuse a PendingIntent made for an earlier row.
            case 11:
                if ( playlist != null ) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if ( downloadItem != null && downloadItem.isDownloadable() &&
                        !downloadItem.type.isLiveStream() ) {
                        int requestCode = IdGenerator.next();

                        Playlist downloadPlaylist = playlist;
                        String albumTitle = downloadItem.title;

                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                                                       AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if ( downloadPlaylist != null ) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                            Radio195607_PlaylistManager.getPrefix());
                        if ( albumTitle != null && !albumTitle.isEmpty() ) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", albumTitle);
                        }

                        Intent loadIntent = Radio195607_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent loadAlarmIntent = PendingIntent.getService(this, IdGenerator.next(),
                                                                                 loadIntent, 0);

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadAlarmIntent);

                        PendingIntent alarmIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if ( alarmIntent != null ) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent by starting AudioCacheService with a DOWNLOAD intent.
                            if ( audioCacheService != null ) {
                                audioCacheService.download(downloadItem.uri, false, true, alarmIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                            getApplicationContext(),
                                                            AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", downloadItem.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", alarmIntent);

                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                           Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without auto-play; live streams and non-downloadable items are
            // skipped.
            case 12:
                if ( playlist != null ) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if ( downloadItem != null && downloadItem.isDownloadable() &&
                        !downloadItem.type.isLiveStream() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.enqueueDownload(downloadItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                        getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", downloadItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it, this selection does nothing.
            case 13:
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if ( downloadItem != null ) {
                        audioCacheService.cancelDownload(downloadItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackIndex);
                break;
            // Pause and stop apply only when the row is the current track of the playlist the
            // service holds; otherwise nothing is sent.
            case 16:
                if ( audioService != null && playlist != null &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) ) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if ( audioService != null && playlist != null &&
                    (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(trackIndex)) ) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                if ( audioService != null && playlist != null ) {
                    // Calls setProgress with 0 for the row's URL. When the row is the current
                    // track, playback is stopped first.
                    boolean isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                         playlist.isCurrentIndex(trackIndex));
                    boolean changed = false;
                    if ( isPlaying ) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if ( audioCacheService != null ) {
                            String url = playlist.getUri(trackIndex);
                            audioCacheService.setProgress(url, 0);
                        }
                        changed = true;
                    } else if ( audioCacheService != null ) {
                        String url = playlist.getUri(trackIndex);
                        audioCacheService.setProgress(url, 0);
                        changed = true;
                    }

                    // Rows are redrawn only when the cache progress was actually reset.
                    if ( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, either directly through the bound service or by
            // starting the service with a DELETE intent.
            case 19:
                if ( playlist != null ) {
                    AudioItem downloadItem = playlist.getItem(trackIndex);
                    if ( downloadItem != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteCachedFile(downloadItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                                        getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", downloadItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;
			default:
				return super.onContextItemSelected(item);
		}

		getAnalyticsEventName();
		getActivityTitleForAnalytics();

		return true;
	}

	/**
	 * Setup order matters. The controls must be inflated before the buttons are looked up, the
	 * RecyclerView and its layout manager must exist before setupPlaylistView, and saved state
	 * must be restored before the playlist flags below are decided.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio195607_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With View.NO_ID the inflated root keeps the id given in its own layout.
			stub.setInflatedId(View.NO_ID);

            View controls = stub.inflate();
            if ( controls == null ) {
                stub.setVisibility(View.GONE);
            }
		}

        if ( playButton == null ) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
	    if ( playButton != null ) {
		    playButton.setOnClickListener(this);
	    }

        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener(this);
        }

        if ( stopButton == null ) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if ( stopButton != null ) {
            stopButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler, because the view is used here without a null
        // check. setHasFixedSize tells RecyclerView that adapter changes do not alter its own
        // size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if ( stationIndex == -1 ) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Becomes true when the saved state shows that the info dialog was open or a fetch was
        // pending; in that case loadPlaylist receives 0 instead of one day.
        boolean hadTrackInfoDialog = false;

        if ( savedInstanceState != null ) {

            showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            hadTrackInfoDialog = showingTrackInfo;

	        lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LASTBADHTML);
	        pendingTrack = savedInstanceState.getParcelable(SAVED_INSTANCE_GETTINGTRACKINFO);
            if ( pendingTrack != null ) {
                hadTrackInfoDialog = true;
            }

	        trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACKINFO_TITLE);
	        trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACKINFO_ALBUM);
	        trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACKINFO_ARTIST);
	        trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACKINFO_YEAR);
	        trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACKINFO_SHOUTCAST);
	        trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACKINFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACKINFO_SCROLLY, 0);

	        // The saved title text is put back at once, so the control bar is not empty while the
	        // service reconnects.
	        statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);
            if ( statusText != null ) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(SAVED_INSTANCE_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEEDACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on first creation, so recreation after rotation
        // does not restart playback.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file, with
        // MAX_AGE_MILLISECS set to one day or to 0 when an info dialog was up. Otherwise the
        // playlist is built here from the resource arrays, with no manager involved.
        if ( !Radio195607_PlaylistManager.isLoadingOrExpanding(this) ) {
            playlistExpandable = Playlist.isExpandable(this,
                                                    R.array.Radio195607_track_types,
                                                    R.array.Radio195607_track_files);
            if ( playlistExpandable ) {
                needRefreshAction = true;
                loadPlaylist((showingTrackInfo || hadTrackInfoDialog) ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = STORAGE_PATH;
                expander = expander.withResources(this,
                                    R.array.Radio195607_track_files,
                                    R.array.Radio195607_track_titles,
                                    R.array.Radio195607_track_descriptions,
				                    R.array.Radio195607_track_types);

                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                playlist = expander.build();
                setupPlaylistView();
            }
        } else {
            // The manager is already busy and will broadcast its result. The flags are computed
            // only on first creation, because after recreation they came from the saved state.
            if ( savedInstanceState == null ) {
                playlistExpandable = Playlist.isExpandable(this,
                                                        R.array.Radio195607_track_types,
                                                        R.array.Radio195607_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already in progress keeps its refresh spinner, deferred until the menu
            // exists.
            if ( Radio195607_PlaylistManager.isExpanding(this) ) {
                startRefreshAnimation();
            }
        }

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, layout);

        WindowManager winman = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = winman.getDefaultDisplay();
        if ( display != null ) {
            lastRotation = display.getRotation();
        }
	    // -1 tells applyThemeColors to take the text color from the toolbar theme.
	    applyThemeColors(-1);
	}

    /**
     * Managed dialogs are built once per id and reused until removeDialog. That is why every fetch
     * path removes the progress dialog, so the next request builds a new one.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		LayoutInflater inflater;
		switch( id ) {
			case DIALOG_TRACK_INFO:
				inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView).setPositiveButton(R.string.ok, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is no
                                // longer recorded as open in the saved state.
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
				break;
			case DIALOG_GET_TRACK_INFO:
				{
				    ProgressDialog progress = new ProgressDialog(this);
				    progress.setMessage(getString(R.string.getting_track_info));
				    progress.setIndeterminate(true);
				    // Cancelling stops the running fetch, forgets the pending track and removes
				    // the dialog; with no task running, the dialog is only dismissed.
				    progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					    @Override
					    public void onCancel(DialogInterface dialog) {
						    if ( metadataTask != null ) {
							    metadataTask.cancel(true);
							    metadataTask = null;
							    pendingTrack = null;
							    removeDialog(DIALOG_GET_TRACK_INFO);
						    }
					    }
				    });
				    dialog = progress;
				}
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each of the five optional sections has a
	 * heading, a rule line and a text view, shown only when the matching field is non-empty. For
	 * the progress dialog, it starts the fetch for pendingTrack.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch ( id ) {
			case DIALOG_TRACK_INFO:
				if ( showingTrackInfo ) {
					if ( trackInfoView != null ) {
						TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
						if ( textView != null ) {
							// The title row is always shown, with a placeholder when the title is
							// empty.
							textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
							                 trackInfoTitle : getString(R.string.track_has_no_title));
						}

						View textHeading = null;
						View textLine = null;

						// Artist, album, year, shoutcast and description repeat the same
						// show-or-hide pattern, each with its own view ids.
						textHeading = trackInfoView.findViewById(R.id.artist_heading);
						textLine = trackInfoView.findViewById(R.id.artist_line);
						textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
							if ( textHeading != null ) {
								textHeading.setVisibility(View.VISIBLE);
							}
							if ( textLine != null ) {
								textLine.setVisibility(View.VISIBLE);
							}
							if ( textView != null ) {
								textView.setText(trackInfoArtist);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if ( textHeading != null ) {
								textHeading.setVisibility(View.GONE);
							}
							if ( textLine != null ) {
								textLine.setVisibility(View.GONE);
							}
							if ( textView != null ) {
								textView.setVisibility(View.GONE);
							}
						}

						textHeading = trackInfoView.findViewById(R.id.album_heading);
						textLine = trackInfoView.findViewById(R.id.album_line);
						textView = (TextView) trackInfoView.findViewById(R.id.album_text);
						if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
							if ( textHeading != null ) {
								textHeading.setVisibility(View.VISIBLE);
							}
							if ( textLine != null ) {
								textLine.setVisibility(View.VISIBLE);
							}
							if ( textView != null ) {
								textView.setText(trackInfoAlbum);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if ( textHeading != null ) {
								textHeading.setVisibility(View.GONE);
							}
							if ( textLine != null ) {
								textLine.setVisibility(View.GONE);
							}
							if ( textView != null ) {
								textView.setVisibility(View.GONE);
							}
						}

						textHeading = trackInfoView.findViewById(R.id.year_heading);
						textLine = trackInfoView.findViewById(R.id.year_line);
						textView = (TextView) trackInfoView.findViewById(R.id.year_text);
						if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
							if ( textHeading != null ) {
								textHeading.setVisibility(View.VISIBLE);
							}
							if ( textLine != null ) {
								textLine.setVisibility(View.VISIBLE);
							}
							if ( textView != null ) {
								textView.setText(trackInfoYear);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if ( textHeading != null ) {
								textHeading.setVisibility(View.GONE);
							}
							if ( textLine != null ) {
								textLine.setVisibility(View.GONE);
							}
							if ( textView != null ) {
								textView.setVisibility(View.GONE);
							}
						}

						textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						textLine = trackInfoView.findViewById(R.id.shoutcast_line);
						textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
							if ( textHeading != null ) {
								textHeading.setVisibility(View.VISIBLE);
							}
							if ( textLine != null ) {
								textLine.setVisibility(View.VISIBLE);
							}
							if ( textView != null ) {
								textView.setText(trackInfoShoutcast);
								textView.setVisibility(View.VISIBLE);
							}
						} else {
							if ( textHeading != null ) {
								textHeading.setVisibility(View.GONE);
							}
							if ( textLine != null ) {
								textLine.setVisibility(View.GONE);
							}
							if ( textView != null ) {
								textView.setVisibility(View.GONE);
							}
						}

						textHeading = trackInfoView.findViewById(R.id.description_heading);
						textLine = trackInfoView.findViewById(R.id.description_line);
						textView = (TextView) trackInfoView.findViewById(R.id.description_text);
						if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
							if ( textHeading != null ) {
								textHeading.setVisibility(View.VISIBLE);
							}
							if ( textLine != null ) {
								textLine.setVisibility(View.VISIBLE);
							}
							if ( textView != null ) {
								textView.setText(trackInfoDescription);
								textView.setVisibility(View.VISIBLE);

								ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if ( scrollView != null ) {
									final ScrollView fScrollView = scrollView;
									// The scroll is posted so it runs after the new text is laid
									// out; scrolling earlier would be clamped to the old content
									// height.
									scrollView.post(new Runnable() {
										@Override
										public void run() {
											fScrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						} else {
							if ( textHeading != null ) {
								textHeading.setVisibility(View.GONE);
							}
							if ( textLine != null ) {
								textLine.setVisibility(View.GONE);
							}
							if ( textView != null ) {
								textView.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_GET_TRACK_INFO:
				if ( pendingTrack != null ) {
					final AudioItem item = pendingTrack;
					// Live streams are queried with StreamInfoTask unless their URL matches the
					// last failed one. In that case the dialog opens at once with only the item's
					// own title and description.
					if ( item.type.isLiveStream() ) {
						if ( needsFreshInfo(item.uri) ) {
							pendingTrack = item;
                            final TrackInfoTask.Listener infoRetrieved = new TrackInfoTask.Listener() {
								@Override
								public void onTrackInfo(StreamInfo info) {
									// A failed fetch (the empty result) records
									// the URL in lastBadHtml, so the next request for it skips the
									// network.
									if ( info == StreamInfo.empty() ) {
										lastBadHtml = item.uri;
										if ( handler != null ) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													// removeDialog is posted to the main-thread handler,
													// so the dialog is touched from the UI thread
													// wherever the listener runs.
													removeDialog(DIALOG_GET_TRACK_INFO);
												}
											});
										}
										// A failed fetch still opens the info dialog, filled from
										// the item alone.
										showTrackInfo(item, StreamInfo.empty());
									} else {
										if ( handler != null ) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(DIALOG_GET_TRACK_INFO);
												}
											});
										}
										showTrackInfo(item, info);
									}
								}
							};

                            StreamInfoTask task = new StreamInfoTask(infoRetrieved);
                            metadataTask = task;
                            // The task is stored before it starts, so dialog cancellation and
                            // onDestroy can cancel it.
                            task.execute(item.uri);
						} else {
							showTrackInfo(item, StreamInfo.empty());
						}

					} else {
                        pendingTrack = item;
                        final TrackInfoTask.Listener infoRetrieved = new TrackInfoTask.Listener() {
							@Override
							public void onTrackInfo(StreamInfo info) {
								// For files, a null result only removes the progress dialog, and
								// no info dialog follows.
								if ( info == null ) {
									if ( handler != null ) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GET_TRACK_INFO);
											}
										});
									}
								} else {
									if ( handler != null ) {
										handler.post(new Runnable() {
											@Override
											public void run() {
												removeDialog(DIALOG_GET_TRACK_INFO);
											}
										});
									}
									showTrackInfo(item, info);
								}
							}
						};

                        if ( item.isAsset() ) {
                            AssetInfoTask task = new AssetInfoTask(infoRetrieved);
                            metadataTask = task;

                            try {
                                String path = item.uri;
                                String folder = ( playlist != null ) ? playlist.folder : null;
                                // Assets live under the playlist folder when one is set; for
                                // example, folder music and uri a.mp3 open music/a.mp3.
                                if ( folder != null && !"".equals(folder) ) {
                                    path = folder + "/" + path;
                                }

                                AssetFileDescriptor assetInfo = getAssets().openFd(path);
                                task.execute(assetInfo);
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingTrack = null;
        	                    if ( handler != null ) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
	                        RemoteInfoTask task = new RemoteInfoTask(infoRetrieved);
	                        metadataTask = task;
	                        task.execute(item.uri);
                        }
                    }
				} else {
	                // With no pending track there is nothing to fetch, so the progress dialog is
	                // removed.
	                if ( handler != null ) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
				}
				break;
			default:
				break;
		}
	}

	/**
	 * True for any non-null URL except the one recorded in lastBadHtml; a null URL never needs
	 * fresh info.
	 */
	private boolean needsFreshInfo(String streamUrl) {
		boolean needsFreshInfo = false;
		if ( streamUrl != null ) {
			if ( !streamUrl.equals(lastBadHtml) ) {
				needsFreshInfo = true;
			} else {
				needsFreshInfo = false;
			}
		}
		return needsFreshInfo;
	}

    /**
     * Clears the fetch state right away, then builds the dialog contents on the main thread. With
     * real stream info, the title becomes the item title plus the stream's song title, and a
     * status block lists online state, listeners and bitrate. With null or the empty result, only
     * the item title and description are used. Artist, album and year are reset to empty, so those
     * sections stay hidden.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        metadataTask = null;
        pendingTrack = null;
        if ( handler != null ) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    String streamTitle = "";
                    String channelTitle = "";
                    String trackTitle = "";
                    String trackArtist = "";
                    String trackAlbum = "";
                    String trackYear = "";

                    removeDialog(DIALOG_GET_TRACK_INFO);
                    // Compared by reference with StreamInfo.empty(), the value the failure paths
                    // pass in.
                    if ( info != null && info != StreamInfo.empty() ) {
                        String nl = System.getProperty("line.separator");
                        streamTitle = info.getSongTitle();
                        channelTitle = item.title;
                        StringBuilder s = new StringBuilder();
                        if ( streamTitle.length() > 0 ) {
                            // Two line separators split the channel name from the song title; an
                            // empty song title leaves the channel name alone.
                            trackTitle = channelTitle + nl + nl + streamTitle;
                        } else {
                            trackTitle = channelTitle;
                        }
                        // Any non-zero status counts as online.
                        s.append(getString(
                            info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        s.append(nl)
                            .append(getString(R.string.metadata_current_listeners, info.currentListeners,
                                              info.uniqueListeners));
                        s.append(nl).append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        s.append(nl).append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        s.append(nl).append(getString(R.string.metadata_bitrate, info.bitrate));
                        trackInfoShoutcast = s.toString();
                    } else {
                        trackTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoArtist = trackArtist;
                    trackInfoAlbum = trackAlbum;
                    trackInfoYear = trackYear;
                    trackInfoDescription = item.description;
                    // A freshly built dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog, because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    needsFreshInfo(item.uri);
                }
            });
        }
    }

	/**
	 * Unlike getPreferences, whose file is tied to this activity class, this uses a fixed file
	 * name for the shuffle and repeat modes.
	 */
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The saved PLAYLIST_MODE wins. Without it, the current playlist's mode is used, then the
	 * service's, and finally SEQUENTIAL. Enum.valueOf throws for an unknown stored name.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = ( prefs != null ) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = ( savedMode != null ) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if ( mode != null ) {
            return mode;
        }

        if ( playlist != null ) {
            mode = playlist.shuffleMode;
        } else if ( audioService != null ) {
            mode = audioService.getShuffleMode();
        } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

		return mode;
	}

	/**
	 * Inflates the radio menu, pins share to the toolbar with its icon, and keeps the refresh
	 * entry only when needRefreshAction is set. A refresh requested before the menu existed starts
	 * its spinner now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.radio_list_options_menu, menu);
	    if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady ) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Writes to the activity's own preferences the first fully visible row (0 when there is none)
	 * and, when a playlist exists, its playback state name and current index. commit writes
	 * synchronously before returning.
	 */
	private void savePlaybackState() {
        if ( layoutManager != null ) {
		    int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		    if ( index == RecyclerView.NO_POSITION ) {
			    index = 0;
		    }

		    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		    if ( prefs != null ) {
			    SharedPreferences.Editor editor = prefs.edit();
			    if ( editor != null ) {
				    editor.putInt(LIST_INDEX, index);
				    if ( playlist != null ) {
					    editor.putString(PLAYER_STATE, playlist.playbackState.name());
					    editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
				    }
				    editor.commit();
			    }
		    }
        }
	}

    /**
     * True whenever the bound service holds a playlist that isSamePlaylist matches with this one;
     * the service's playback state is not checked.
     */
    private boolean isPlayingThisPlaylist() {
        if ( audioService == null || playlist == null ) {
            return false;
        }

        Playlist currentPlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(currentPlaylist);
    }

    /**
     * Refreshes the control bar from the service when it holds this playlist. The title is set
     * only when no title view is cached; the elapsed time and button pair are always updated, and
     * while playing, the one-second position poll is restarted.
     */
    private void updatePlaybackUi() {
        if ( audioService == null || !isPlayingThisPlaylist() ) {
            return;
        }

        if ( audioService.hasCurrentTrack() ) {
            if ( titleView == null ) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            int pos = audioService.getPosition();
            setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

            if ( audioService.isPlaying() ) {
                if ( currentTimeView != null ) {
                    // Removing first keeps a single polling chain even when this method runs
                    // repeatedly.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updateControlVisibility(audioService.isPlaying());
    }

	/**
	 * Shows pause instead of play only when the caller reports playing and the service holds this
	 * playlist.
	 */
	private void updateControlVisibility(boolean playing) {
		playing = (playing && isPlayingThisPlaylist());
		if ( playButton == null ) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( playing ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( playing ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Places the current playlist in the manager's shared slot, then asks the manager to save it
     * under the playlist file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195607.PlaylistManager.action.SAVE", null, this,
                                   Radio195607_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195607_playlist.json");
	    Radio195607_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

	/**
	 * Moves this playlist to the row. When the adapter yields an item and a service is bound, it
	 * hands the playlist to the service and sends a play intent with the index; without a bound
	 * service, only the current index changes. titleView is nulled so the next updatePlaybackUi
	 * rewrites the title.
	 */
	private void playTrack(int index) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

		if ( item != null && audioService != null ) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
            audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null,
			                           this, audioService.getClass());
			intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
			startService(intent);
			titleView = null;

			// If the service is not yet bound, the play intent doubles as the bind intent, and
			// onServiceConnected then refreshes the UI.
			if ( serviceBound == false ) {
				serviceBinding = true;
				bindService(intent, connection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlaybackUi();
			}
		}
	}

    /**
     * Expands the refresh entry's action view as a spinner when the menu exists. Otherwise it
     * records the request in startProgressWhenReady for onCreateOptionsMenu; that flag also
     * survives recreation.
     */
    private void startRefreshAnimation() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, persists its name
     * under PLAYLIST_MODE, and shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String modeString) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if ( currentPlaylist != null ) {
            currentPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ( modeString != null && modeString.length() > 0 ) {
            showToast(modeString);
        }
    }

    /**
     * Same pattern for repeat: the service and this playlist get the mode, and REPEAT_MODE stores
     * its name for the next playlist load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String modeString) {
        if ( audioService != null ) {
            audioService.setRepeatMode(mode);
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ( modeString != null && modeString.length() > 0 ) {
            showToast(modeString);
        }
    }

    private void showToast(String message) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText(Radio195607.this, "", Toast.LENGTH_SHORT);
            }

            if ( toast != null ) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the given milliseconds as
     * MAX_AGE_MILLISECS; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long ageMillis) {
        Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio195607.PlaylistManager.action.LOAD", null,
                                       this, Radio195607_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195607_playlist.json");
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", ageMillis);
        startService(loadIntent);
    }

	/**
	 * Both buttons report to the same listener, which tells them apart by the which argument; back
	 * or an outside tap goes to cancelListener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
	                               final DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog confirmDialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(R.string.ok, listener)
			.setNegativeButton(R.string.cancel, listener)
			.setOnCancelListener(cancelListener)
            .create();
		confirmDialog.show();
	}

	/**
	 * Menu actions return true when handled. The shuffle entries change the mode but leave didIt
	 * false, so the item is still offered to the superclass afterwards.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean didIt = false;

		switch (item.getItemId()) {
			case R.id.repeat_mode_off:
				if ( playlist != null ) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					didIt = true;
				}
				break;
			case R.id.repeat_mode_all:
				if ( playlist != null ) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					didIt = true;
				}
				break;
			case R.id.repeat_mode_single:
				if ( playlist != null ) {
					Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					didIt = true;
				}
				break;
			case R.id.shuffle_mode_on:
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(mode, null);
					didIt = false;
				}
				break;
			case R.id.shuffle_mode_off:
				{
					Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(mode, null);
					didIt = false;
				}
				break;
			case R.id.goto_current_track:
                Toast.makeText(Radio195607.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				didIt = true;
				break;
            case R.id.refresh:
                {
                    // Saves the list position and track before the expansion replaces the
                    // playlist, so setupPlaylistView can scroll back.
                    savePlaybackState();
                    expandPlaylist();

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    didIt = true;
                }
                break;
			case R.id.stop:
			    if ( audioService != null ) {
			    	Intent stopIntent = new Intent(audioService.getStopAction(), null,
			        	                           this, audioService.getClass());
			    	startService(stopIntent);
			    }
			    didIt = true;
			    break;
			case R.id.share:
				{
					String text = "";
					// Share text prefers the service's now-playing text, unless it is the no_track
					// placeholder, plus the current item's shareable uri. Next comes this
					// playlist's current track, and finally the station name.
					if ( (audioService != null && audioService.hasCurrentTrack()) ) {
						String title = audioService.getNowPlayingText();
						if ( title != null && title.length() > 0 &&
						     !title.equals(getString(R.string.no_track)) ) {
							text = getString(R.string.listening_to, title);
						}
						AudioItem currentItem = audioService.getCurrentItem();
						if ( currentItem != null && currentItem.hasShareableUri() ) {
                            if ( text.length() > 0 ) {
    							text += " ";
                            }
							text += currentItem.uri;
						}
					} else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
						AudioItem currentTrack = playlist.getCurrentItem();
						text = buildListeningText(currentTrack);
					}
					if ( text.length() == 0 ) {
						text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
					}

					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);
					didIt = true;
				}
				break;
		}

		if (!didIt) {
		    if (super.onOptionsItemSelected(item)) {
		        return true;
		    }
			return false;
		}

		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Binds the audio service unless it is already bound or binding, binds the cache service,
	 * registers each of the three local receivers once, and refreshes the controls; onStop undoes
	 * each step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if ( !serviceBound && !serviceBinding ) {
			serviceBinding = true;
			Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
			bindService(intent, connection, Context.BIND_AUTO_CREATE);
		}

		if (!audioCacheBound) {
			bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if ( audioReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
			filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if ( audioReceiver != null ) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if ( ringtoneReceiver != null ) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195607.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195607.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195607.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195607.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.renbelix.narodnamuzika.Radio195607.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if ( playlistReceiver != null ) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		updatePlaybackUi();
	}

	/**
	 * After returning from the background, an expandable playlist is refreshed according to the
	 * manager's recorded status: EXPANDED triggers a new expansion and SAVED a load with a one-day
	 * age value. Other statuses do nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if ( playlistExpandable ) {
			AdManager.refresh();
			PlaylistStatus status = Radio195607_PlaylistManager.readStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
				return;
			}
			if ( status == PlaylistStatus.SAVED ) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Saves the playlist unless the manager is already saving or expanding. It then unbinds both
	 * services, unregisters the receivers, stops polling and blinking, and drops cached views so
	 * they are looked up again on the next start.
	 */
	@Override
	protected void onStop() {
		super.onStop();

        if ( playlistExpandable == true ) {
            boolean isWorking = Radio195607_PlaylistManager.isSavingOrExpanding(this);
            if ( !isWorking ) {
                savePlaylist();
            }
        }

		if ( cacheTask != null ) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if ( serviceBound == true ) {
			unbindService(connection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioCacheBound) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
		}

		if ( audioReceiver != null ) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if ( ringtoneReceiver != null ) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		if ( currentTimeView != null ) {
			currentTimeView.removeCallbacks(progressUpdater);
		}

		titleView = null;
		progressBar = null;
		if ( blinkController != null ) {
			blinkController.stop();
			if ( currentTimeView != null ) {
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}

		stopRefreshAnimation();
	}

	/**
	 * Cancels any metadata fetch and drops the service reference before the superclass tears the
	 * activity down.
	 */
	@Override
	protected void onDestroy() {
		if ( metadataTask != null ) {
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingTrack = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
        super.onResume();
	}

    /**
     * Saving the position on every pause keeps the list scroll even if the process is later
     * killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();
        retainingConfig = false;
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The description scroll is read from the live dialog only while it is showing; otherwise no
	 * scroll value is stored and onCreate falls back to 0. pendingTrack is stored only while a
	 * fetch is pending.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if ( pendingTrack != null ) {
			outState.putParcelable(SAVED_INSTANCE_GETTINGTRACKINFO, pendingTrack);
		}
		outState.putString(SAVED_INSTANCE_LASTBADHTML, lastBadHtml);
		outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(SAVED_INSTANCE_TRACKINFO_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(SAVED_INSTANCE_TRACKINFO_TITLE, trackInfoTitle);
		outState.putString(SAVED_INSTANCE_TRACKINFO_ALBUM, trackInfoAlbum);
		outState.putString(SAVED_INSTANCE_TRACKINFO_ARTIST, trackInfoArtist);
		outState.putString(SAVED_INSTANCE_TRACKINFO_YEAR, trackInfoYear);
		outState.putString(SAVED_INSTANCE_TRACKINFO_SHOUTCAST, trackInfoShoutcast);
		outState.putString(SAVED_INSTANCE_TRACKINFO_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(SAVED_INSTANCE_PROGRESS, startProgressWhenReady);
		outState.putBoolean(SAVED_INSTANCE_NEEDACTION, needRefreshAction);
		outState.putBoolean(SAVED_INSTANCE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
	}

	/**
	 * Keys in the activity's private preferences, written by savePlaybackState; setupPlaylistView
	 * reads LIST_INDEX back.
	 */
	private final static String LIST_INDEX = "listIndex";
	private final static String PLAYER_STATE = "playerState";
	private final static String CURRENT_TRACK = "currentTrack";

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * A color of -1 leaves the controls background alone. The text color is applied in every case,
	 * with -1 meaning the toolbar theme decides.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if ( color != -1 ) {
			toolbarSwatch = color;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if ( controlsLayout != null ) {
				controlsLayout.setBackgroundColor(toolbarSwatch);
			}
		}
		applyThemeColors(textColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist; pause and stop forward the service's own actions. Without a bound service, these
	 * buttons do nothing.
	 */
	@Override
	public void onClick(View v) {
		if ( v != null ) {
			switch( v.getId() ) {
                case R.id.play:
	                if ( audioService != null ) {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(), null,
                                                   this, audioService.getClass());
                        int index = 0;
                        if ( playlist != null ) {
                            index = playlist.getCurrentIndex();
                        }
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
	                }
	                break;

                case R.id.pause:
                    if ( audioService != null ) {
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                                   this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if ( audioService != null ) {
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                                   this, audioService.getClass());
                        startService(intent);
                    }
                    break;

				// Previous and next go to the service when it holds this playlist; otherwise only
				// this playlist's cursor moves and the rows are redrawn.
				case R.id.prev:
					if ( isPlayingThisPlaylist() ) {
						Intent intent = new Intent(audioService.getPreviousAction(), null,
                                                   this, audioService.getClass());
						startService(intent);
					} else if ( playlist != null ) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if ( isPlayingThisPlaylist() ) {
						Intent intent = new Intent(audioService.getNextAction(), null,
                                                   this, audioService.getClass());
						startService(intent);
					} else if ( playlist != null ) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, announcing
				// each step in a toast.
				case R.id.indicator_repeat:
					Playlist.RepeatMode mode = ( playlist != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	                switch ( mode ) {
		                case OFF:
			                mode = Playlist.RepeatMode.ONE_TRACK;
			                setRepeatMode(mode, getString(R.string.repeating_current_song));
			                break;
		                case ONE_TRACK:
			                mode = Playlist.RepeatMode.ALL_TRACKS;
			                setRepeatMode(mode, getString(R.string.repeating_all_songs));
			                break;
		                case ALL_TRACKS:
			                mode = Playlist.RepeatMode.OFF;
			                setRepeatMode(mode, getString(R.string.repeat_is_off));
			                break;
		                default:
			                break;
	                }
					break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles based on the effective mode from getPlaylistMode, which
                    // checks the saved preference first.
                    if ( getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
			}
		}
	}

	/**
	 * Picks the control color from textColor or, for -1, from the toolbar theme's text color, and
	 * derives an accent color. It then tints play, pause and stop and colors the title and
	 * elapsed-time text.
	 */
	private void applyThemeColors(int textColor) {
		if ( textColor != -1 ) {
			controlColor = textColor;
		} else {
			int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if ( toolbarTheme != 0 ) {
				controlColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
			}
		}

		accentControlColor = controlColor;
		int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if ( toolbarTheme != 0 ) {
			accentControlColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
		}

		ImageView control = null;
		
		control = (ImageView) findViewById(R.id.play);
		if ( control != null ) {
			control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		control = (ImageView) findViewById(R.id.pause);
		if ( control != null ) {
			control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

        TextView textControl = (TextView) findViewById(R.id.track_title);
        if ( textControl != null ) {
            textControl.setTextColor(controlColor);
        }
        textControl = (TextView) findViewById(R.id.time_current);
        if ( textControl != null ) {
            textControl.setTextColor(controlColor);
        }

		control = (ImageView) findViewById(R.id.stop);
		if ( control != null ) {
			control.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Returning from the write-settings screen resumes the pending request with the storage step
	 * when the permission was granted, and drops it otherwise.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch ( requestCode ) {
			case SETTINGS_PERMISSION_REQUEST:
				if ( canWriteSettings() ) {
					if ( permissionRequestCode != -1 && permissionTrackIndex != -1 ) {
						handleStoragePermission(permissionRequestCode, permissionTrackIndex);
					}
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Finishes the storage step: a grant runs setAsSound for the pending row, and the pending
     * request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case FILE_PERMISSION_REQUEST_RINGTONE:
                if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
	                setAsSound(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
	        case FILE_PERMISSION_REQUEST_NOTIFICATION_SOUND:
		        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
			        setAsSound(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
		        }
		        break;
	        case FILE_PERMISSION_REQUEST_ALARM_SOUND:
		        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
			        setAsSound(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
		        }
		        break;
            default:
		        super.onRequestPermissionsResult(requestCode, permissions, grantResults );
		        break;
        }

	    permissionRequestCode = -1;
	    permissionTrackIndex = -1;
    }

	private PlaylistCacheTask cacheTask;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Background pass over the playlist that brings the cache service's records in line with the
	 * files on disk and with the audio service's current track. It returns whether anything
	 * changed, so onPostExecute can redraw the rows.
	 */
	final class PlaylistCacheTask extends AsyncTask {

		Radio195607 activity;

		@Override
		protected Object doInBackground(Object[] params) {

			Playlist currentPlaylist = activity.playlist;
			boolean changesMade = false;
			if ( currentPlaylist != null && activity.audioCacheService != null ) {
                // Queued downloads are re-enqueued only while downloading is allowed.
                boolean online = NetworkState.isDownloadAllowed();
				if ( activity.audioService != null ) {
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					String url = null;
					// When the service holds another playlist, the rows are compared with
					// AudioItem.empty(), and samePlaylist is checked again before any row is
					// marked as current.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem(i);
						if ( item != null ) {
							url = item.uri;

							boolean sameTrack = item.isSameAs(currentItem);

							if ( activity.audioCacheService.hasItem(url) ) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

								// A record marked downloaded whose file is gone is marked as not
								// downloaded.
								if ( cacheItem.downloaded ) {
									boolean fileExists = false;
                                    if ( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
                                        fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    }
									if ( !fileExists ) {
										activity.audioCacheService.setDownloaded(url, false);
										changesMade = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean fileExists = false;
									if ( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
										fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}
									if ( fileExists ) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}

									changesMade = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								if ( online && state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isDownloadable() && !item.type.isLiveStream() ) {
									    activity.audioCacheService.enqueueDownload(item.uri);
                                    }
								} else if ( (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
								            (!samePlaylist || !sameTrack) ) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
									changesMade = true;
								}
							}

							// The current track's row takes the live state: STREAMING or PLAYING
							// while playing, and PAUSED when paused.
							if ( samePlaylist && sameTrack ) {
								if ( activity.audioService.isPlaying() ) {
									if ( activity.audioService.isStreaming() ) {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
									}
									changesMade = true;
								} else if ( activity.audioService.isPaused() ) {
									activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changesMade = true;
								}
							}
						}
					}
				} else {
					// Without an audio service, only the file checks run.
					String url = null;
					int count = activity.playlist.size();
					for ( int i = 0; i < count && !isCancelled(); i++ ) {
						AudioItem item = activity.playlist.getItem(i);
						if ( item != null ) {
							url = item.uri;

							if ( activity.audioCacheService.hasItem(url) ) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								if ( cacheItem.downloaded ) {
									boolean fileExists = false;
									if ( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
										fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}
									if ( !fileExists ) {
										activity.audioCacheService.setDownloaded(url, false);
										changesMade = true;
									}
								} else if ( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
									boolean fileExists = false;
									if ( activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 ) {
										fileExists = new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists();
									}
									if ( fileExists ) {
										activity.audioCacheService.setDownloaded(url, true);
									} else {
										activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
									}
									changesMade = true;
								}
							}
						}
					}
				}
			} else if ( activity.playlist != null ) {
				AudioCacheService service = activity.audioCacheService;
			}

			return new Boolean(changesMade);
		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPostExecute(Object result) {

			// Rows are redrawn only after an uncancelled run that changed something.
			Boolean done = (Boolean) result;

			if ( !isCancelled() && done && activity.recyclerView != null ) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
