/*
 * Runs one radio station screen. It lists the station's tracks in a RecyclerView and controls
 * playback through a bound AudioService and a bound AudioCacheService, using direct calls,
 * started-service intents and local broadcasts. The playlist is either built at once from resource
 * arrays, or loaded or expanded by the Radio194870_PlaylistManager service, which hands the result
 * back through its static current playlist and a broadcast. onStart binds both services and
 * registers three receivers, and onStop saves, unbinds and unregisters them again. When the player
 * connects, playerConnection reconciles the activity's playlist with the service's playlist.
 * Context menu actions lead into a permission flow for ringtones, track-info dialogs fed by
 * background tasks, and cache operations.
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
 * Handles taps on the player controls and on playlist rows, and builds each row's context menu.
 * The context menu's group id carries the action and its item id carries the track index.
 */
public class Radio194870 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean defaultEnabled = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached, passing the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when the player binding connects and cleared in onDestroy, so it is null before the
     * first connection; nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between a cache-service connection and its unbinding or disconnection; onStart binds
     * again only while this is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog's text. It is captured in onSaveInstanceState,
     * restored in onCreate, reset to 0 for each new info, and applied when the dialog is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by setTrackInfo, carried across restarts in the saved
     * bundle, and read by onPrepareDialog; a row whose string is null or empty is hidden.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a Parcelable, so after a restart onCreate
     * treats the fetch as still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri before fetching its info; when they match, the fetch is
     * skipped and an empty info is shown.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources call for expansion by the playlist manager; this decides
     * whether onStop saves and onRestart reloads the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is started once both the playlist and the player are available;
     * every path that acts on it clears it.
     */
    private boolean pendingAutoPlay;
    private boolean configurationChanging;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action from the options menu. It stays null until the menu is built, or when the
     * menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * True only while a refresh progress indicator is owed but the menu item does not exist yet;
     * onCreateOptionsMenu shows the progress then.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists and survives restarts in the bundle.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The activity's playlist. When the service already holds the same tracks, this field may
     * point to the service's own instance.
     */
    private Playlist playlist;
    private CacheLoader cacheHelper;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * -1 until onCreate picks the default station; the share actions use it to name the station
	 * when no track text is available.
	 */
	int stationIndex = -1;

    /**
     * The pending fields carry a ringtone request across the permission dialog or the system
     * settings screen; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
	 * it.
	 */
	private Toast toast = null;

	/**
	 * ARGB colours. onCreate and onToolbarSwatchReady overwrite them through applyToolbarColors.
	 */
	private int defaultTextColor = 0xDFFFFFFF;
	private int themedTextColor = 0xDFFFFFFF;

    /**
     * Together with playerBinding, this keeps onStart from binding the player a second time while
     * a bind is in flight or already active.
     */
    private boolean playerBound = false;
    private boolean playerBinding = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
	/**
	 * Next visibility for the elapsed-time view; the blink runnable flips it on each tick.
	 */
	private boolean blinkState = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted here run
     * on the UI thread; background task callbacks go through it.
     */
    private final Handler handler = new Handler();

	private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It overrides
     * pendingAutoPlay and is cleared once used.
     */
    private int autoPlayTrack = -1;

    /**
     * File name the playlist manager loads from and saves to for this station.
     */
    private static final String PLAYLIST_FILE = "Radio194870_playlist.json";
    /**
     * AUDIO_CACHE_FILE is set as the cache service's current file on connection; AUDIO_STATE_FILE
     * is then passed to its merge-and-delete call.
     */
    private static final String AUDIO_CACHE_FILE = "audio_cache.dat";
    private static final String AUDIO_STATE_FILE = "Radio194870_cache.dat";

	/**
	 * 50 is the request code for the system write-settings screen. Codes 1 to 3 are
	 * storage-permission request codes, and each also tells which sound type is being set.
	 */
	private static final int REQUEST_WRITE_SETTINGS_FOR_RINGTONE = 50;
	private static final int REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE = 1;
	private static final int REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND = 3;

    // Context menu group ids
    private static final int CONTEXT_MENU_RINGTONE = 1;
    private static final int CONTEXT_MENU_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_TRACK = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_PLAY_DOWNLOADED_TRACK = 11;
    private static final int CONTEXT_MENU_CACHE_TRACK = 12;
    private static final int CONTEXT_MENU_SET_AUTOCACHE_FALSE = 13;
    private static final int CONTEXT_MENU_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_PLAY_SELECTED_TRACK = 15;
    private static final int CONTEXT_MENU_PAUSE_TRACK = 16;
    private static final int CONTEXT_MENU_STOP_TRACK = 17;
    private static final int CONTEXT_MENU_DOWNLOAD_TRACK = 18;
    private static final int CONTEXT_MENU_SET_AUTOCACHE_TRUE = 19;

    /**
     * Managed dialog ids used with showDialog, removeDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Runs when the player service binds. It keeps the service reference, refreshes the controls,
     * restores the paused blink, makes the activity and the service agree on one playlist, and
     * then starts any requested auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder hands out the service through a reference; the result is checked for null
            // before the playlist work below.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            playerBound = true;

            updatePlaybackUi();

            // restore the blinking state if necessary
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Adopt the service's playlist if it holds the same tracks, otherwise hand it ours
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && (p.size() != 0)) {
                    // With the same tracks, the activity takes the service's instance, so the list
                    // shows the service's current index and state, and the adapter is switched to
                    // that same object.
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        // The value 3 is written into the service here and whenever the activity
                        // hands over a playlist, and the same value goes out as the PLAYER_TYPE
                        // extra in the play intents.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(p);
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one. When the service
                    // holds a non-empty playlist with different tracks, neither side is changed.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over the generic auto-play, and
                // both flags are cleared so only one start happens.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            playerBound = false;
        }
    };

    /**
     * On connection the shared cache file is selected first, and then the station-specific state
     * file name is passed to mergeAndDeleteCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile(AUDIO_CACHE_FILE);
            audioCacheService.mergeAndDeleteCache(AUDIO_STATE_FILE);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view between visible and invisible, which makes the
     * paused state blink; stopBlinking leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = ! blinkState;
            }
        }
    });

	/**
	 * Copies the service position into the seek bar and the time text, then posts itself again
	 * 1000 ms later only while the service is playing, so the loop ends by itself on pause or
	 * stop. A position of -1 shows "0:00".
	 */
	private Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				int position;
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// updatePlaybackUi removes any pending tick before posting a new one, so
						// only one chain of ticks runs at a time.
						seekBar.postDelayed(progressTicker, 1000);
					}
				}
				else {
					position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					}
					else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(progressTicker, 1000);
					}
				}
			}
		}
	};

    /**
     * Builds the share text for one item. With title "Song", artist "A", no album and year "1999",
     * the text is "Song (A, 1999)". A shareable uri is appended after a space. An item without a
     * title falls back to its uri, and the result is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String s = "";

        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parenthesised part appears only when at least one of artist, album or year
                // is non-empty; the first present field goes in without a leading comma.
                if (hasArtist || hasAlbum || hasYear) {
                    s = item.title + " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum)
                            s += ", " + album;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear)
                            s += ", " + year;
                    }
                    else if (hasYear)
                        s += year;
                    s += ")";
                }
                else
                    s = item.title;

                if (item.hasShareableUri()) {
                    if (s.length() > 0)
                        s += " ";
                    s += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0)
                s = item.uri;
        }

        return getString(R.string.listening_to, s);
    }

    /**
     * Records the request first, so that the later callbacks know which track and sound type to
     * set. There are three paths: show a rationale dialog and request on OK, request directly, or
     * dispatch at once when storage permission is already granted.
     */
    private void setRingtoneWithPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain first, then request the permission
                showConfirmDialog(getString(R.string.file_save_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // This uses the stored pendingRequestCode rather than the
                                // parameter, so onRequestPermissionsResult receives the code that
                                // is still pending.
                                ActivityCompat.requestPermissions(Radio194870.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
                );
                return;
            }
            // The result arrives in onRequestPermissionsResult, which uses pendingItemIndex and
            // then clears both pending fields.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Permission is already granted
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE:
                setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND:
                setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND:
                setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, giving it the age limit
     * in milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
	    Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.action.LOAD", null,
			    this, Radio194870_PlaylistManager.class);
	    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
	    intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
	    startService(intent);
    }

    /**
     * Clears the task and pending item at once, so a later cancel of the progress dialog finds
     * nothing to cancel. The dialog work is posted to the UI-thread handler, since the listener
     * that calls this belongs to a background task.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // are never on screen together.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

	/**
	 * Applies the shuffle mode to the activity's playlist and to the service's playlist. It stores
	 * the enum name under PLAYLIST_MODE, which getPlaylistOrder later turns back into the enum
	 * with valueOf.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode order, String message) {
		if (playlist != null) {
			playlist.shuffleMode = order;
		}
		Playlist servicePlaylist;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		else {
			servicePlaylist = null;
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = order;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously, so the stored mode is in place before the toast
				// appears.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * Same pattern as setPlaylistOrder for the repeat mode. REPEAT_MODE is read back when a cached
	 * playlist is loaded.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

    /**
     * Fills the dialog fields from an item and optional stream info. The empty info is detected by
     * reference to StreamInfo.empty(). With a song title the title field reads the item title, two
     * line separators, then the song title. Artist, album and year are always blanked, so those
     * dialog rows are hidden.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if (info != null && info != StreamInfo.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle() : item.title;
            // Five lines, split by the platform line separator: online or offline status (offline
            // when status is 0), current and unique listeners, peak listeners, maximum listeners,
            // and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog with back or an outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playback is running and belongs to this playlist; in every other case
     * play shows. The buttons are looked up lazily in case the fields were not set yet.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
		if (isPlaying && isPlayingThisPlaylist()) {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.GONE);

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.VISIBLE);
		}
		else {
			if (playButton == null)
				playButton = (ImageButton) findViewById(R.id.play);
			if (playButton != null)
				playButton.setVisibility(View.VISIBLE);

			if (pauseButton == null)
				pauseButton = (ImageButton) findViewById(R.id.pause);
			if (pauseButton != null)
				pauseButton.setVisibility(View.GONE);
		}
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise checks that the
     * file at the service's path for that name exists.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

	/**
	 * True only for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isDifferentFromLastBad(String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * Asks the user for consent, then opens the system write-settings screen for this package.
     * onActivityResult, under request code 50, resumes the ringtone flow if the permission is
     * granted on return.
     */
    private void requestWriteSettingsThenSetRingtone(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_FOR_RINGTONE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    // Hands the new playlist to the service, carrying over the current track and player state
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                // Both comparisons below run after Playlist.prepare().
                Playlist.prepare();
                // When the service holds a different object from the activity's playlist, the new
                // list must have the same tracks as the service's list, or nothing is handed over
                // at all.
                if (!current.isIdentical(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only while it still points at the
                    // service's current item. Otherwise the item is searched in the new list,
                    // first as an item and then by uri, and -1 results when neither search finds
                    // it.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // When the service has no playlist, this state copy is skipped and the new list is
                // handed over as it is.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty text is ignored; the Toast is created once with empty text and then only its
     * text changes.
     */
    private void showToast(String textToShow) {
		if (textToShow != null && textToShow.length() > 0) {
	        if (toast == null)
	            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
	    	if (toast != null) {
	    	    toast.setText(textToShow);
	    	    toast.show();
	    	}
		}
    }

    /**
     * A textColor of -1 means the colour is taken from the toolbar theme attribute.
     * themedTextColor becomes that theme's accent, falling back to the default text colour. The
     * play, pause and stop icons and both text views are tinted with the default colour.
     */
    private void applyToolbarColors(int textColor) {
		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				this.defaultTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
			}
		} else
			this.defaultTextColor = textColor;

		this.themedTextColor = this.defaultTextColor;

		int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            themedTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), defaultTextColor);
        }

		ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
			playView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
			pauseView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);

		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(this.defaultTextColor);
		}

		TextView timeView = (TextView) findViewById(R.id.time_current);
		if (timeView != null) {
			timeView.setTextColor(this.defaultTextColor);
		}

		ImageView stopView = (ImageView) findViewById(R.id.stop);
		if (stopView != null) {
			stopView.setColorFilter(this.defaultTextColor, PorterDuff.Mode.SRC_IN);
		}
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with a non-null
     * item, not a live stream, and, for the ringtone type only, a phone radio. The first check
     * that fails shows a long toast; when all pass, SetRingtoneService is started with the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

	/**
	 * Looks up the time view lazily, since onStop does not clear it but it may not have been found
	 * yet.
	 */
	private void setTimeText(String newText) {
		if (timeCurrentView == null)
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		if (timeCurrentView != null) {
			timeCurrentView.setText(newText);
		}
	}

    /**
     * Marks the index as current in the activity's playlist. It acts only when the adapter has an
     * item there and the service exists: it hands over the playlist and starts the play action
     * with TRACK_INDEX. recyclerView must be set, which onCreate guarantees.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter =
                (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent svc = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            svc.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(svc);

            // Force the title view to be looked up again
            trackTitleView = null;
            if (!playerBound) {
                playerBinding = true;
                // The bind reuses the play intent; onServiceConnected then refreshes the controls,
                // which is why this path returns before updatePlaybackUi.
                bindService(svc, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

	/**
	 * statusText is kept even when no view is found, so it can be saved in the bundle and restored
	 * in onCreate.
	 */
	private void setTrackTitle(String title) {
        statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
	}

    private Playlist.RepeatMode getRepeatModeOff() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Only the three RingtoneManager types have names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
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
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    /**
     * Publishes a playlist configuration built from the station path and the current shuffle
     * order, with repeat OFF, as the manager's current playlist. It then starts the EXPAND action
     * with the four track resource arrays and asks for a save afterwards. The result arrives as
     * PLAYLIST_EXPANDED, and the refresh progress shows meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194870_PlaylistManager.class);
        Playlist.PlaylistExpander configurator = new Playlist.PlaylistExpander(this);
        configurator.path = "Radio194870/radio_playlist_586937_236164_194870";
        configurator.expandMode = Playlist.ExpandMode.AUTOMATIC;
        configurator.shuffleMode = getPlaylistOrder();
        configurator.repeatMode = Playlist.RepeatMode.OFF;
        configurator.ownerClassName = getClass().getName();
        Radio194870_PlaylistManager.setCurrentPlaylist(configurator.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194870_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194870_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194870_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194870_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards. It then
     * scrolls to the row stored under "listIndex" by savePlaybackState, and finally handles any
     * pending auto-play once both a playlist and a service exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194870));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so playback starts when the service is stopped, or
                // paused on another playlist. For example, paused on this same playlist, nothing
                // starts.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else {
                // Returning here leaves the auto-play flag untouched, for onServiceConnected or a
                // later refresh to use.
                if (!pendingAutoPlay)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * A named preferences file, so the shuffle and repeat modes are shared with any other code
     * that opens the same name, unlike the activity-private preferences used for the list
     * position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE wins. Without one, the order comes from the activity's playlist, then
     * the service, then SEQUENTIAL. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        Playlist.ShuffleMode defaultOrder = null;
        SharedPreferences preferences = getAudioPreferences();
        String storedOrder = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (storedOrder != null)
            defaultOrder = Playlist.ShuffleMode.valueOf(storedOrder);
        if (defaultOrder == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            defaultOrder = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return defaultOrder;
    }

    /**
     * Saves the first completely visible row (0 when none is fully visible), plus the playlist's
     * state name and current index, to the activity's private preferences; nothing is saved before
     * the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
	 * The receivers, the prev and next buttons and the playback UI use this to ignore a service
	 * that is playing some other playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist()));
	}

    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android M the write-settings grant is not checked, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE rules it out.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu item present, the progress shows at once and no deferral is recorded;
     * otherwise refreshInProgress stays true until onCreateOptionsMenu can show it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    private void hideRefreshProgress() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshInProgress = false;
    }

    /**
     * Acts only while this playlist is the one the service plays. It shows the elapsed time (or
     * "0:00" when there is no track or no position), restarts the one-second ticker while playing,
     * and sets the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // The title is refreshed only after playTrack or onStop cleared the view
                    // reference; otherwise broadcasts keep it up to date.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    timeCurrentView.removeCallbacks(progressTicker);
                    timeCurrentView.postDelayed(progressTicker, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is published through the manager's static slot before the SAVE action is
     * started, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.action.SAVE", null, this,
                Radio194870_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Radio194870_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    /**
     * Negative indexes are ignored.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, trackIndex,
                        0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasPhoneService())
                menu.add(CONTEXT_MENU_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(CONTEXT_MENU_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(CONTEXT_MENU_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(CONTEXT_MENU_SHARE_TRACK, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194870_activity_title);
	}

    @Override
	protected String getActivityTypeForAnalytics() { return "Radio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

    @Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() { return true; }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_FOR_RINGTONE) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1)
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
	public void onClick(View v)
	{
		if (v == null)
			return;

		switch(v.getId())
		{
		case R.id.play:
	        if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playGo = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                playGo.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                playGo.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(playGo);

	            getEventName();
	            getActivityTitleForAnalytics();
			}
			break;
		case R.id.pause:
	        if (audioService != null) {
				Intent playPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(playPause);
			}
			break;
		case R.id.stop:
	        if (audioService != null) {
	            Intent playStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
	            startService(playStop);
	        }
			break;
		case R.id.prev:
            if (isPlayingThisPlaylist()) {
                Intent playPrev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
	            startService(playPrev);
            }
            else if (playlist != null) {
		        playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
			break;
		case R.id.next:
		    if (isPlayingThisPlaylist()) {
                Intent playNext = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
		        startService(playNext);
            }
            else if (playlist != null) {
		        playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
	            if (adapter != null)
		            adapter.notifyDataSetChanged();
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
			break;
			case R.id.indicator_shuffle:
				if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			case R.id.indicator_repeat:
				// circular
				switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
				break;
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1)
            return super.onContextItemSelected(item);

        int contextMenuId = item.getGroupId();
        // Only the progress dialog is shown here; onPrepareDialog starts the fetch for
        // pendingTrackItem.
        if (contextMenuId == CONTEXT_MENU_TRACK_INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(index);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingTrackItem = selectedItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (contextMenuId) {
            case CONTEXT_MENU_RINGTONE:
                if (ringtoneEnabled) {
                    // The write-settings grant is checked first; the storage permission follows in
                    // setRingtoneWithPermission, reached either now or from onActivityResult.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, index);
                    }
                    else {
                       requestWriteSettingsThenSetRingtone(REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND, index);
                    }
                    else {
                        requestWriteSettingsThenSetRingtone(REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND, index);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_SHARE_TRACK:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String shareMsg = buildNowPlayingText(selectedItem);
                            if (shareMsg.length() == 0)
                                shareMsg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Downloads the track and plays it when the download finishes. The play request
            // travels as a PendingIntent carrying the track index, playlist id, manager prefix,
            // title and a nested PendingIntent that reloads the playlist file.
            case CONTEXT_MENU_PLAY_DOWNLOADED_TRACK: {
                boolean handled = false;
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, because
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String audioTitle = selectedItem.title;
                        Intent playTrackIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                null, this, AudioService.class);
                        playTrackIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        playTrackIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playTrackIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio194870_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playTrackIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", audioTitle);
                        }
                        Intent playlistLoadIntent = Radio194870_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
                        playTrackIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistLoadIntent, 0));
                        PendingIntent pendingPlayTrack = PendingIntent.getService(this, requestCode,
                                playTrackIntent, 0);
                        if (pendingPlayTrack != null) {
                            // With the cache service bound, the download is requested directly;
                            // otherwise a DOWNLOAD intent with AUTOPLAY starts the service and
                            // passes the pending play intent along.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingPlayTrack);
                            }
                            else {
                                Intent autoPlayIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                                autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                autoPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingPlayTrack);
                                startService(autoPlayIntent);
                            }
                            handled = true;
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                if (handled) {
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            }
            case CONTEXT_MENU_CACHE_TRACK:
	            if (playlist != null) {
		            AudioItem selectedItem = playlist.getItem(index);
		            // Only downloadable, non-live items are queued, either on the bound service or
		            // through a DOWNLOAD intent with AUTOPLAY false.
		            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
			            if (audioCacheService != null) {
				            audioCacheService.enqueueDownload(selectedItem.uri);
				            return true;
			            }
                        Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
			            startService(downloadIntent);
			            return true;
		            }
	            }
	            break;
            case CONTEXT_MENU_SET_AUTOCACHE_FALSE:
	            if (playlist != null && audioCacheService != null) {
		            AudioItem selectedItem = playlist.getItem(index);
		            if (selectedItem != null) {
			            audioCacheService.cancelDownload(selectedItem.uri);
			            return true;
		            }
	            }
	            break;
            case CONTEXT_MENU_PLAY_TRACK:
            case CONTEXT_MENU_PLAY_SELECTED_TRACK:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_MENU_PAUSE_TRACK:
                // Pause and stop apply only to the row that is current in the playlist the service
                // is playing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	                audioService.playerType = 3;
	                audioService.setAutoStart(false);
	                Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
			                this, audioService.getClass());
	                startService(pauseIntent);
	                return true;
                }
                break;
            case CONTEXT_MENU_STOP_TRACK:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
	                audioService.playerType = 3;
	                audioService.setAutoStart(false);
	                Intent stopIntent = new Intent(audioService.getStopAction(), null,
			                this, audioService.getClass());
	                startService(stopIntent);
	                return true;
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_TRACK:
	            if (audioService != null && playlist != null) {
		            boolean needNotifiers = false;
		            // For the playing row, playback is stopped before its cache progress is reset
		            // to 0; other rows only get the reset, and only when the cache service is
		            // bound.
		            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
			            // always stop the playing track first
			            audioService.playerType = 3;
			            audioService.setAutoStart(false);
			            audioService.stopPlayback();
			            if (audioCacheService != null) {
				            audioCacheService.setProgress(playlist.getUri(index), 0);
			            }
			            needNotifiers = true;
		            }
		            else if (audioCacheService != null) {
			            audioCacheService.setProgress(playlist.getUri(index), 0);
			            needNotifiers = true;
		            }
		            if (needNotifiers) {
			            RecyclerView.Adapter adapter = recyclerView.getAdapter();
			            if (adapter != null) {
				            adapter.notifyDataSetChanged();
				            return true;
			            }
		            }
	            }
	            break;
            case CONTEXT_MENU_SET_AUTOCACHE_TRUE:
	            if (playlist != null) {
		            AudioItem selectedItem = playlist.getItem(index);
		            if (selectedItem != null) {
			            // Deletes the item's cached file, through the bound service or with a
			            // DELETE intent when it is not bound.
			            if (audioCacheService != null) {
				            audioCacheService.deleteCachedFile(selectedItem.uri);
				            return true;
			            }
                        Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
			            startService(deleteIntent);
			            return true;
		            }
	            }
	            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

	    setToolbarTitle(R.string.Radio194870_activity_title);

		ViewStub mainControlsView = (ViewStub) findViewById(R.id.music_controls);
		if (mainControlsView != null) {
			mainControlsView.setLayoutResource(R.layout.radio_controls);
			// NO_ID keeps the inflated layout's own id instead of replacing it with the stub's id.
			mainControlsView.setInflatedId(View.NO_ID);
			View view = mainControlsView.inflate();
			if (view == null) {
				mainControlsView.setVisibility(View.GONE);
			}
		}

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

        // The layout must contain the recycler view; it is used without a null check here and in
        // many methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

		// Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (stationIndex == -1)
			stationIndex = StationNames.getDefaultIndex(this);

        // Whether track info was showing or being fetched before a restart
        boolean trackInfoPending;
        // A pending info fetch counts as track info in progress, even when no dialog was showing.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied at once, before the player service reconnects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        // If the activity was called directly from an intent,
        // get its track index
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so recreating the activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		    intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;
        // When the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so no new request is made here.
        if (! Radio194870_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if this playlist requires expanding
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194870_track_types,
                    R.array.Radio194870_track_files);

            if (playlistExpandable) {
                // Indicate that the Refresh action should be added to the action bar
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day; when track info was showing or
                // being fetched, 0 is passed instead.
                long cacheMilliSecs = (!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L;
                loadPlaylistFromCache(cacheMilliSecs);
            }
            else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays, with the stored shuffle order and repeat OFF, and shown at once.
                Playlist.PlaylistExpander configurator = new Playlist.PlaylistExpander(this);
                configurator.path = "Radio194870/radio_playlist_586937_236164_194870";
                Playlist.PlaylistExpander loaded = configurator.withResources(this,
                        R.array.Radio194870_track_files,
                        R.array.Radio194870_track_titles,
                        R.array.Radio194870_track_descriptions,
                        R.array.Radio194870_track_types);
                loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistOrder();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else {
            // After a restart the expandable flags come from the bundle, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194870_track_types,
                        R.array.Radio194870_track_files);
            }
            // Show the progress indicator if the playlist manager is working
            if (Radio194870_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

        applyToolbarColors(-1);
	}

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog loadingTrackInfo = new ProgressDialog(this);
                loadingTrackInfo.setMessage(getString(R.string.getting_track_info));
                loadingTrackInfo.setIndeterminate(true);
                loadingTrackInfo.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return loadingTrackInfo;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
			    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    share.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
	        refreshMenuItem = menu.findItem(R.id.refresh);
	        if (refreshInProgress)
		        showRefreshProgress();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

	@Override
	protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

        switch (item.getItemId()) {
	        case R.id.goto_current_track:
	            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	            handled = true;
	            break;
	        case R.id.refresh: {
                // savePlaybackState runs first so the list position survives the refreshed
                // playlist, which refreshPlaylistView scrolls back to.
                savePlaybackState();
                expandPlaylist();
		        getEventName();
		        getActivityTitleForAnalytics();
                handled = true;
		        break;
	        }
	        case R.id.repeat_mode_all:
	            if (playlist != null) {
	                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
	                handled = true;
	            }
		        break;
	        case R.id.repeat_mode_off:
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
            case R.id.share: {
                String shareMsg = "";
	            if (audioService != null && audioService.hasCurrentTrack()) {
		            String title = audioService.getNowPlayingText();
		            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareMsg = getString(R.string.listening_to, title);
                    }
		            AudioItem currentItem = audioService.getCurrentItem();
		            if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareMsg.length() > 0)
                            shareMsg += " ";
			            shareMsg += currentItem.uri;
		            }
	            }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMsg = buildNowPlayingText(playlist.getCurrentItem());
                }
		        if (shareMsg.length() == 0)
			        shareMsg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

		        Intent shareIntent = new Intent(Intent.ACTION_SEND);
		        shareIntent.setType("text/plain");
		        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg);
		        startActivity(shareIntent);

                handled = true;
		        break;
	        }
	        case R.id.shuffle_mode_off:
				setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
	        case R.id.shuffle_mode_on:
				setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
			    handled = true;
				break;
            default:
            	break;
        }

		// Items left unhandled go to the superclass, and its answer is returned.
		if (!handled) {
	        if (super.onOptionsItemSelected(item))
		        return true;

	        return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View lineView;
                    View headingView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                        textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) headingView.setVisibility(View.VISIBLE);
                        if (lineView != null) lineView.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted because the text has not been laid out yet, and
                            // scrolling before layout would have no content to move within.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            // Restore the saved scroll position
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
                        if (headingView != null) headingView.setVisibility(View.GONE);
                        if (lineView != null) lineView.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml skips the network and shows
                        // empty info straight away.
                        if (isDifferentFromLastBad(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(trackItem, info);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                            break;
                        }
                        // No data to report, show the dialog directly
                        showTrackInfo(trackItem, StreamInfo.empty());
                        break;
                    }
                    pendingTrackItem = trackItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(trackItem, info);
                        }
                    };
                    // A bundled asset is opened relative to the playlist folder when one is set;
                    // for example, folder "f" and uri "a.mp3" open "f/a.mp3".
                    if (trackItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String trackName = trackItem.uri;
                            String parentFolder = (playlist != null) ? playlist.folder : null;
                            if (parentFolder != null && !"".equals(parentFolder))
                                trackName = parentFolder + "/" + trackName;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(trackName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(trackItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{trackItem.uri});
                    break;
                }
                // With no pending item the progress dialog is removed through a posted runnable,
                // so the removal happens after onPrepareDialog returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            }
        }
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE_FOR_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_EXTERNAL_STORAGE_FOR_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_EXTERNAL_STORAGE_FOR_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
	protected void onRestart() {
		super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194870_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylistFromCache(86400000L);
        }
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configurationChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

	@Override
	protected void onStart() {
		super.onStart();

		streamType = PodcastPreferences.getPlayerType(this);

        if (!playerBound && !playerBinding) {
            playerBinding = true;

            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls using whatever service reference the activity currently holds.
        updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

        if (playlistExpandable && !Radio194870_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            // Clearing playerBinding as well lets the next onStart bind again.
            playerBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        if (timeCurrentView != null)
            timeCurrentView.removeCallbacks(progressTicker);

        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        hideRefreshProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1) {
            toolbarColor = color;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent locintent) {
            String action = locintent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives playlist-manager broadcasts. A loaded or expanded playlist replaces the activity's
     * playlist, gets its repeat and shuffle modes, is reconciled with the service and is shown; a
     * missing cache triggers an expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent locintent) {
            String action = locintent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
	            // Computed before the playlist field is replaced, so it compares the service's
	            // list with the previous playlist and decides whether the service follows the new
	            // one.
	            boolean sync = (audioService != null) &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                SharedPreferences preferences = getAudioPreferences();
                String storedRepeat = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;
                // A stored REPEAT_MODE is restored, OFF is the default, and an unknown name makes
                // valueOf throw.
                Playlist.RepeatMode mode = (storedRepeat != null) ? Playlist.RepeatMode.valueOf(storedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist play = Radio194870_PlaylistManager.getCurrentPlaylist();
                if (play != null) {
                    playlist = play;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncPlaylist(playlist);
	                refreshPlaylistView();
                    savePlaylist();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // restore the blinking state if necessary
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable cached playlist, so the tracks are expanded from the resource arrays
                // instead.
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sync = (audioService != null) &&
                        (audioService.getPlaylist() == null
                                || audioService.getPlaylist().isSamePlaylist(playlist));
                // After an expansion the repeat mode is always OFF, unlike after a cache load.
                Playlist.RepeatMode mode = getRepeatModeOff();
                Playlist.ShuffleMode order = getPlaylistOrder();
                Playlist play = Radio194870_PlaylistManager.getCurrentPlaylist();
                if (play != null) {
                    playlist = play;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if (!"com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio194870.PlaylistManager.broadcast.ERROR".equals(action)) {
                // This will be the string representation of one of the PlaylistStatus members
                String statusName = locintent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the extra names no PlaylistStatus
                    // member; only ERROR_EXPANDING changes the UI, by ending the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Mirrors player broadcasts into the controls, but only while this playlist is the one being
     * played.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent locintent) {
            String action = locintent.getAction();
            if (!isPlayingThisPlaylist()) {
                // If we are playing another playlist, ignore these events
                return;
            }

			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = locintent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                locintent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the new title and the pause button and resets progress;
                    // Stopped resets progress and clears the title; Playing refreshes the
                    // controls; Paused shows play and starts the blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
			            // The title is cleared only when it is not already the no_track
			            // placeholder.
			            if (statusText != null && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Each state change redraws the rows, since they show per-track playback state.
                RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0, which displays as the start of the
                    // track.
                    int position = locintent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = locintent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
			else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = locintent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
				// Empty text becomes the no_track placeholder. Text that arrives while the player
				// is stopped blanks the title unless the placeholder is showing.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				}
				else {
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && ! statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
            else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // On an error the message replaces the track title; a missing message leaves the
                // title alone.
                String errorMessage = locintent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with storage and playback
    final class CacheSyncTask extends AsyncTask
    {
    	/**
    	 * The activity whose playlist and services the task reads and updates; doInBackground
    	 * dereferences it without a null check.
    	 */
    	Radio194870 host;

        @Override
        protected final Object doInBackground(Object... params)
        {
            // Set whenever a cache entry is changed, so onPostExecute redraws the list only when
            // something changed.
            boolean didSomething = false;
            // Both a playlist and a bound cache service are needed. With the player service,
            // playback states are reconciled as well as files; without it, only file presence is
            // checked.
            if (host.playlist != null && host.audioCacheService != null) {
	            boolean downloadAllowed = NetworkState.isDownloadAllowed();
	            if (host.audioService != null) {
		            boolean thisIsPlayingList = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
		            // For another playlist the current item is the empty item, so no row counts as
		            // the current track.
		            AudioItem currentItem = ((thisIsPlayingList)
				            ? host.audioService.getCurrentItem() : AudioItem.empty());
		            int count = host.playlist.size();
		            // Cancellation is checked before each item, so cancelling in onStop stops the
		            // loop between items.
		            for (int i = 0; i < count && !isCancelled(); i++)
		            {
			            AudioItem ai = host.playlist.getItem(i);
                        if (ai == null)
                            continue;
			            String uri = ai.uri;
			            boolean isCurrentTrack = ai.isSameAs(currentItem);
			            if (host.audioCacheService.hasItem(uri)) {
				            CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
				            if (cacheItem.downloaded) {
					            // An active entry stays active only with its cached file present
					            // on disk. Otherwise it is switched off.
					            if (!host.isCachedFileAvailable(cacheItem.fileName)) {
						            host.audioCacheService.setDownloaded(uri, false);
						            didSomething = true;
					            }
				            }
				            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
					            if (host.isCachedFileAvailable(cacheItem.fileName)) {
						            host.audioCacheService.setDownloaded(uri, true);
					            }
					            else {
						            host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
					            }
					            didSomething = true;
				            }
				            // The state read here is taken from the entry fetched above, before
				            // any of the changes made just now.
				            CacheItem.CacheState cState = cacheItem.state;
				            // Queued entries are queued again only when the network allows
				            // downloads, and only for downloadable, non-live items.
				            if (downloadAllowed && cState == CacheItem.CacheState.QUEUED) {
					            if (ai.isDownloadable() && !ai.type.isLiveStream())
						            host.audioCacheService.enqueueDownload(ai.uri);
				            }
				            else if ((cState == CacheItem.CacheState.PLAYING || cState == CacheItem.CacheState.STREAMING)
						            && !(thisIsPlayingList && isCurrentTrack)) {
					            host.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
					            didSomething = true;
				            }
			            }
			            // The current track's entry is set to STREAMING, PLAYING or PAUSED to
			            // match the player; a stopped player leaves it unchanged.
			            if (thisIsPlayingList && isCurrentTrack) {
				            if (host.audioService.isPlaying()) {
					            if (host.audioService.isStreaming()) {
						            host.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
					            }
					            else {
						            host.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
					            }
					            didSomething = true;
				            }
				            else if (host.audioService.isPaused()) {
					            host.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
					            didSomething = true;
				            }
			            }
		            }
	            }
	            else {
		            int count = host.playlist.size();
		            for (int i = 0; i < count && !isCancelled(); i++)
		            {
			            AudioItem ai = host.playlist.getItem(i);
			            if (ai == null)
				            continue;
			            String uri = ai.uri;
			            if (host.audioCacheService.hasItem(uri)) {
				            CacheItem cacheItem = host.audioCacheService.getCacheItem(uri);
				            // Without the player only file presence is checked: a downloaded entry
				            // whose file is gone is unmarked, and a DOWNLOADED entry is marked or
				            // reset to NONE depending on its file.
				            if (cacheItem.downloaded) {
					            if (host.isCachedFileAvailable(cacheItem.fileName))
						            continue;
					            host.audioCacheService.setDownloaded(uri, false);
				            }
				            else {
					            if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
						            continue;
					            if (host.isCachedFileAvailable(cacheItem.fileName)) {
						            host.audioCacheService.setDownloaded(uri, true);
					            }
					            else {
						            host.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
					            }
				            }
				            didSomething = true;
			            }
		            }
	            }
            }
            else if (host.playlist != null) {
                AudioCacheService svc = host.audioCacheService;
            }
            return didSomething;
        }

        @Override
        protected final void onCancelled() { }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // The boolean from doInBackground arrives boxed; a task cancelled meanwhile does not
            // touch the list.
            if (!isCancelled() && changed && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
