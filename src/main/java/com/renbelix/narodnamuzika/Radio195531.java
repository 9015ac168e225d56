/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and cached files. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it, so service
 * broadcasts update the screen only while the activity is started. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded or expanded by
 * Radio195531_PlaylistManager. That manager reports back through PlaylistManagerReceiver, which
 * adopts the result and passes it to the audio service. Shuffle and repeat choices persist in
 * shared preferences, and a per-track context menu leads to track-info dialogs, ringtone setting
 * behind permission prompts, sharing, and cache actions.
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

public class Radio195531 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether a parent screen is reachable for the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour for the music controls strip, taken from the toolbar swatch; it is only
     * replaced when onToolbarSwatchReady receives a colour other than -1.
     */
    private int toolbarColor;

	/**
	 * Obtained in onCreate and used by onStart and onStop to register and unregister the
	 * receivers, so onCreate must have run before either of them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each of the three receivers is non-null only between its registration in onStart and its
	 * removal in onStop; the null checks there stop a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Taken from the binder when the connection is made and dropped in onDestroy; nearly every use
	 * checks it for null, because the service may be unbound or its reference may already be
	 * cleared.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Tracks whether the cache service connection is live; onStart binds only when this is false,
	 * and onStop unbinds only when it is true.
	 */
	private boolean cacheBound;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference so that
     * it cannot post results to a stopped screen.
     */
    private CacheUpdateTask cacheUpdateTask;
    /**
     * Content view of the track-info dialog (id 2), inflated when that dialog is created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Values shown by the track-info dialog; each is saved in onSaveInstanceState and read back in
     * onCreate, so the dialog keeps its text and scroll position when the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog (id 3); it is saved as
     * "GettingTrackInfo", and a non-null value restored in onCreate means a fetch was under way.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Volatile because it is compared against a stream uri in isNewHtml; a live stream whose uri
     * equals this value is shown with empty stream info and no network fetch.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist must come from Radio195531_PlaylistManager rather than straight from
     * resource arrays; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * When true and no explicit track was requested, the service connection or updateList starts
     * track 0; both places reset it after use.
     */
    private boolean needsAutoPlay;
    /**
     * Set when the activity hands over its non-configuration instance and cleared in onPause.
     */
    private boolean retainingInstance;
	protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; it is null until the options menu exists and stays null when
     * needRefreshAction is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a refresh spinner that was requested before the menu existed; onCreateOptionsMenu
     * applies it once the item can be found.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh action belongs in the menu; it is true only for expandable playlists,
     * and when false the item is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is on screen; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The list shown on screen; it may be a different object from the one held by the audio
     * service, and isSamePlaylist is used to tell whether both describe the same list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader pendingOperation;
    private SeekBar progressBar;
	private TextView timeCurrentView, trackTitleView;
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Last text given to setTrackTitle; it is kept even when no title view exists so that
	 * onSaveInstanceState can save it and the receivers can compare it with the no_track string.
	 */
	private String statusText;
    protected RecyclerView recyclerView;
    /**
     * -1 means no ringtone request is pending; types 1, 2 and 3 stand for ringtone, notification
     * and alarm, and the same numbers serve as permission request codes.
     */
    private int pendingRingtoneType = -1, pendingItemId = -1;

	/**
	 * Reloaded from PodcastPreferences on every onStart.
	 */
	private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Overwritten by applyToolbarColors, which onCreate calls before anything is tinted.
     */
    private int themeColor = -536870913;
    private int secondaryColor = -536870913;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
	 * bindService is called; together they stop onStart from binding again during the wait for the
	 * connection.
	 */
	private boolean serviceBound = false;
    /**
     * Stays -1 until onCreate picks the default station index; the share actions use it to name
     * the station when no track text exists.
     */
    int stationIndex = -1;
	private boolean serviceBinding = false;
    /**
     * These four flags decide which context-menu entries onCreateItemContextMenu adds and which of
     * them onContextItemSelected acts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
	/**
	 * Visibility the next blinker tick will apply to the elapsed-time text.
	 */
	private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created it; the dialog
     * code uses it to defer removeDialog and showDialog.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index asked for by the launching intent's "AutoPlayTrack" extra; -1 means none, and it
     * is reset after the first attempt to play it.
     */
    private int autoPlayTrack = -1;

	/**
	 * Connection to AudioService; on connect it either gives the idle service this playlist or
	 * adopts the service's copy when both describe the same list, and then runs any pending
	 * auto-play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder exposes the service through serviceRef; get() can return null, which is
			// why later uses check audioService again.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs first so that the buttons, the time and the title match the service before any
            // playlist is handed over; it does nothing unless the service is playing this
            // playlist.
            refreshPlaybackUi();

            // A connection made while this list is paused restarts the blinking elapsed time,
            // which the Paused broadcast would otherwise have started.
            if (audioService != null && isPlayingOurPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // An idle service (no playlist or an empty one) is given this playlist with
                // auto-start off, so binding alone never starts playback.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    // When the service already plays this same list, its instance replaces ours so
                    // that the rows show the service's current index and state; a different list
                    // playing in the service is left untouched.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                // An explicit track from the intent takes precedence over the plain needsAutoPlay
                // request, and both are cleared afterwards so a later reconnection does not play
                // again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);

                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                }
                else if (needsAutoPlay) {
                    playTrackAt(0);
                    needsAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Selects the shared cache file first, then merges this activity's own cache file into
            // the cache and deletes it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195531_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // pendingOperation is dropped with the connection.
            cacheBound = false;
            pendingOperation = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick flips the text between visible and invisible; blinkVisible starts
                // false, so the first tick hides the text and the second shows it again.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

	@Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195531_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

	/**
	 * Lower-cases "Radio" and appends "_event", giving "radio_event".
	 */
	private static String buildEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the candidate parent class names from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * From API 23 the system's write-settings grant is checked; on older versions this returns
     * true without any check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Records the pending request, then asks the user to open the system screen for writing
     * settings; onActivityResult with request code 50 resumes the request, and declining or
     * cancelling the dialog clears it.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingItemId = trackIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package so that the settings
                                // screen opens on its own entry.
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Stores the request and checks the external-storage write permission; when it is granted the
     * ringtone is set at once, otherwise the permission is requested (after a rationale dialog if
     * the system says one is due) and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingItemId = trackIndex;

        boolean saveFilePermissionRequested =
                (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED);

        if (saveFilePermissionRequested) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending ringtone type (1 to 3),
                                        // which onRequestPermissionsResult maps back to a
                                        // RingtoneManager type.
                                        ActivityCompat.requestPermissions(Radio195531.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRingtoneType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemId = -1;
                            }
                        });

            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            // no need for permission
            switch (pendingRingtoneType) {
                // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any
                // other value sets nothing.
                case 1:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // The request is complete here, so the pending values go back to -1.
            pendingRingtoneType = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, since they can be
     * separate objects, and stores the mode's name under PLAYLIST_MODE, where getPlaybackOrder
     * reads it first; commit writes the preference synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = audioService != null ?
                audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        // The menu handlers pass null, so only the shuffle indicator button shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

	/**
	 * Expands the refresh item's action view; when the menu does not exist yet, it records
	 * refreshSpinning instead so that onCreateOptionsMenu can call this again. For example, with a
	 * null item the flag becomes true, and the next menu creation finds the item, expands it and
	 * resets the flag to false.
	 */
	private void showRefreshAction() {
        boolean refreshSpinStart = false;

		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
        else {
            refreshSpinStart = true;
        }

        this.refreshSpinning = refreshSpinStart;
	}

	/**
	 * Collapses the spinner if the item exists and clears any deferred request in either case.
	 */
	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}

        this.refreshSpinning = false;
	}

    @Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(secondaryColor);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This screen always answers with the no_current_track message rather than scrolling
            // the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                handled = true;
                // Saves the list position and playback state first, then asks the playlist manager
                // to expand the playlist again, which also shows the spinner.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // The repeat entries do nothing without a playlist; in that case handled stays
                // false and the superclass receives the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    // Sends the stop action as a service intent aimed at the service's own class.
                    Intent intent = new android.content.Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }

            case R.id.share: {
                // Uses the service's now-playing text unless it is empty or equals no_track,
                // followed by the current item's uri when that uri is shareable. For example, text
                // T with a shareable uri U gives listening_to formatted with T, then a space and
                // U.
                String msgStr = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        msgStr = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (msgStr.length() > 0) {
                            msgStr += " ";
                        }

                        msgStr += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        msgStr = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Falls back to naming the station when neither source produced any text.
                if (msgStr.length() == 0) {
                    msgStr = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msgStr);

                startActivity(intent);
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Appends only the album, artist and year values that are present, in that order, inside
     * parentheses. For example, title "Song", album "A", artist "B" and an empty year give "Song
     * (A, B)", while artist "B" and year "Y" alone give "Song (B, Y)". A shareable uri is then
     * added after a space; an item with no title contributes only its uri. The result is always
     * formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {

                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;

                if (audioItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += audioItem.uri;
                }
            }
            else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        this.retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus playlistStatus =
                    Radio195531_PlaylistManager.readStatus(Radio195531.this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Stores the first completely visible row under listIndex in this activity's private
     * preferences, where updateList reads it to scroll back. -1, meaning no row is fully visible,
     * is stored as 0. The playback state and current index are saved only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisiblePosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisiblePosition);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding is set before bindService so that a second onStart during the wait for
        // the connection does not bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is busy, so a save cannot start on top of a load or an
        // expansion in progress.
        if (playlistExpandable && ! Radio195531_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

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

        if (timeCurrentView != null) {
            // The ticker reschedules itself, so its pending callback must be removed or it would
            // keep running after the screen stops.
            timeCurrentView.removeCallbacks(progressTicker);
        }

        trackTitleView = null;
        progressBar = null;
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshAction();
    }

    /**
     * Preferences file named after AudioActivity; any code opening the same file name shares the
     * PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: the saved preference, then the playlist's own mode, then the service's
     * mode, then SEQUENTIAL. A saved name must match a ShuffleMode constant, because Enum.valueOf
     * throws IllegalArgumentException for any other name.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * With -1, the text colour of the toolbar_theme attribute is used when that attribute
     * resolves; otherwise the given colour is used. secondaryColor starts as themeColor and
     * becomes the theme's accent when the attribute resolves. Play, pause and stop are tinted with
     * SRC_IN and both texts are coloured with themeColor.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeRef =
                    ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            if (themeRef != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRef));
            }
        }
        else {
            themeColor = color;
        }

        secondaryColor = themeColor;

        int themeRef =
                ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (themeRef != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRef), themeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the service first and then the activity's playlist, since they can be separate objects,
     * and stores the mode's name under REPEAT_MODE, which PLAYLIST_LOADED reads back when a saved
     * playlist is adopted.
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
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

	/**
	 * Handles the audio service's state, position, now-playing text and error broadcasts;
	 * everything is ignored unless the service is playing this activity's playlist, so another
	 * screen's playback never changes this one.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

            if (!isPlayingOurPlaylist()) {
                return;
            }

			// change the state of the play and pause buttons
			if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
				intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold the name of a PlaybackState constant; valueOf throws
				// for any other name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
					case Preparing:
                        // Preparing shows the pause button and a solid 0:00 with the progress at
                        // zero until position updates arrive.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

						setTimeText("0:00");
						break;

					case Stopped:
                        // onStop clears progressBar, so it is looked up again here before being
                        // reset to zero.
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // A stopped player blanks the title unless it is showing the no_track
                        // text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
						break;

					case Paused:
                        // Paused shows the play button and starts blinking the elapsed time.
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }
						break;

					case Playing:
                        // Playing refreshes the whole UI, which also restarts the progress ticker,
                        // and stops any blinking.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
						break;

                    default:
                        break;
				}

                // The rows are redrawn after every state change so that each row's playing or
                // paused look follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
			}
			else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // Position and time text follow the SEEK_POSITION extra; without a seekbar
                    // only the text is updated, and a missing extra counts as 0.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
			}
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is replaced with a blank title when
                // the service is stopped and the title is not already no_track, which matches how
                // the Stopped branch clears it.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            }
			else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	private void setTrackTitle(String text) {
        // statusText is recorded before the view lookup so it is kept even when no title view
        // exists; the view is looked up lazily because onStop drops it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null ?
                        playlist.getCurrentIndex() : 0));

                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);

                buildEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
                if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
                }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {

            // While the service plays this list, the previous and next buttons drive the service;
            // otherwise they only move this list's own cursor and redraw the rows without starting
            // playback.
            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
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

            if (isPlayingOurPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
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

            // Flips the effective order reported by getPlaybackOrder and shows a toast naming the
            // new state.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {

            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist the
            // current mode counts as OFF, so the first press still stores ONE_TRACK in the service
            // and the preferences.
            switch (playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Updates the seekbar and the time once a second while the service plays, posting itself again
     * only while isPlaying() is true, so the loop ends by itself when playback stops. A position
     * of -1 shows 0:00. Without a seekbar the callback is posted on the time view instead.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressBar != null) {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressTicker, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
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
     * Looks the view up lazily, since onCreate and the receivers can call this before it has been
     * cached.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195531_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id from its own layout instead of taking the
			// stub's id.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);

			if (playButton != null) {
				playButton.setOnClickListener(this);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);

			if (pauseButton != null) {
				pauseButton.setOnClickListener(this);
			}
		}
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);

            if (stopButton != null) {
                stopButton.setOnClickListener(this);
            }
        }

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // The local showingTrackInfo also feeds the choice of load age further down; the restored
        // value is copied into the field as well.
        boolean showingTrackInfo = false, gettingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");

            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml =
                    savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)
                    savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means a fetch was in progress; it also forces a load age of
            // 0 below.
            gettingTrackInfo = pendingItem != null;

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
            statusText =
                    savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null) {
            // The extra is read only when no saved state exists.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;

        // When the manager is already loading or expanding, no new request is made and its
        // broadcast will deliver the playlist; on a fresh start expandability is worked out here,
        // because there is no saved value to restore it from.
        if (Radio195531_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio195531_track_types,
                                R.array.Radio195531_track_files);

                needRefreshAction = playlistExpandable;
            }

            if (Radio195531_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        else {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio195531_track_types,
                            R.array.Radio195531_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // The load age is 0 when the track-info dialog was showing or being fetched, and
                // 86400000 ms (24 hours) otherwise.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ?
                        0L :
                        86400000L);
            }
            else {
                // A playlist that is not expandable is built at once from the resource arrays,
                // with automatic expansion, the stored shuffle order and repeat off, and is shown
                // straight away.
                Playlist.PlaylistExpander pe =
                        new Playlist.PlaylistExpander(this);
                pe.path = "Radio195531/radio_playlist_586937_236164_195531";

                Playlist.PlaylistExpander expander = pe.withResources(this,
                        R.array.Radio195531_track_files,
                        R.array.Radio195531_track_titles,
                        R.array.Radio195531_track_descriptions,
                        R.array.Radio195531_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();

                this.playlist = expander.build();

                updateList();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, ((LinearLayout) findViewById(R.id.contentAdLayout)));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Applies the theme colours until onToolbarSwatchReady supplies a toolbar colour.
        applyToolbarColors(-1);
	}

	private void showToast(String text) {
        // Empty or null text shows nothing.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Radio195531.this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
	}

    /**
     * True only when both the service and the playlist exist and the service's playlist describes
     * the same list, according to isSamePlaylist.
     */
    private boolean isPlayingOurPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Puts a freshly built expander playlist into the manager's current-playlist slot, then sends
     * EXPAND with the resource ids of the files, titles, descriptions and track types and asks for
     * the result to be saved. The outcome arrives as PLAYLIST_EXPANDED or ERROR, and the spinner
     * is shown until then.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio195531_PlaylistManager.class);

        Playlist.PlaylistExpander pe =
                new Playlist.PlaylistExpander(this);
        pe.path = "Radio195531/radio_playlist_586937_236164_195531";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaybackOrder();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();

        Radio195531_PlaylistManager.setCurrentPlaylist(pe.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195531_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195531_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195531_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195531_track_types);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195531_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the answer comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
     * expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.action.LOAD",
                null, this, Radio195531_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195531_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist is placed in the manager's current-playlist slot before the SAVE intent is
     * sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.action.SAVE",
                null, this, Radio195531_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195531_playlist.json");
        Radio195531_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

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
     * Turns playlist manager broadcasts into screen updates: a loaded or expanded playlist is
     * adopted and synced with the audio service, a failed load starts an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or plays the same list as the old one, so the service follows the new
                // playlist.
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));

                SharedPreferences preferences = getAudioPreferences();
                String savedRepeat = preferences != null ? preferences.getString("REPEAT_MODE", null) : null;
                // A repeat mode saved in preferences is applied to the loaded list; without one it
                // is OFF.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist manager = Radio195531_PlaylistManager.getCurrentPlaylist();
                if (manager != null) {
                    playlist = manager;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();
                    // Written back to the file so that the applied repeat and shuffle modes are
                    // stored with it.
                    savePlaylist();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingOurPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }

            else if ("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSamePlaylist(playlist));

                // After an expansion repeat is reset to OFF; no save is sent here, because
                // expandPlaylist already asked the manager to save after expanding.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist manager = Radio195531_PlaylistManager.getCurrentPlaylist();
                if (manager != null) {
                    playlist = manager;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateList();

                    if (playingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // The spinner stops even when the manager returned no playlist.
                hideRefreshAction();
            }
            else if ("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.Radio195531.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by stopping the spinner.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);

                    switch (ps) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                // The field playlist already equals newPlaylist in both callers. When the service
                // holds another copy of the same list, its current track is located in the new
                // list: the service's index is kept if that slot still holds the service's current
                // item, and otherwise the item is searched for, falling back to its uri. For
                // example, a service at index 4 whose slot 4 no longer matches, playing an item
                // now found at 6, moves the new list to 6.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing a different list is left alone, and the new playlist
                        // is not handed to it.
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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

                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the service's playback state so that the rows show the same
                // playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves this list to the index and, when the adapter has an item there and the service exists,
     * hands the list to the service and sends PLAY with that index. If the service is not bound
     * yet, it is bound with the same intent; otherwise the UI is refreshed straight away.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // force new UI
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Acts only while the service plays this list: it shows the current position, or 0:00 for -1
     * or when there is no track, and matches the play and pause buttons to the service.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingOurPlaylist()) {
            if (audioService.hasCurrentTrack()) {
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

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing the callback before posting keeps exactly one ticker pending,
                        // however many times this runs.
                        timeCurrentView.removeCallbacks(progressTicker);
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when playback is on and it is this list that is playing. For
     * example, when another screen's list is playing, playing is true but the play button stays
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playingPlaylist = playing && isPlayingOurPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playingPlaylist) {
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
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView =
                    trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady",
                 refreshSpinning);
        outState.putBoolean("NeedRefreshAction",
                 needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable",
                 playlistExpandable);
        outState.putString("StatusText",
                 statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	@Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }

        pendingRingtoneType = -1;
        pendingItemId = -1;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu optionsMenu) {
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 &&
                            pendingItemId != -1) {
                        setRingtoneWithPermission(pendingRingtoneType, pendingItemId);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingItemId = -1;
                }
                break;
            }

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null) {
            return;
        }

        if (playlist.isValidIndex(position)) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Counts the device as having telephony when no TelephonyManager is available or when its
     * phone type is anything but PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other value; each caller in this class passes one of the three.
     */
    private String getRingtoneTypeName(int type) {
		int resId = 0;
		
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new java.lang.IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Requires mounted external storage and a playlist item at the index. Live streams are
     * refused, and so is a ringtone on a device without telephony; otherwise SetRingtoneService
     * receives the item, the playlist folder and the type. Every refusal is reported with a long
     * toast.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
		String state = Environment.getExternalStorageState();
		
		if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem audioItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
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
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)),
							Toast.LENGTH_LONG).show();
		}
	}

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId(), itemId;

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();

                        // The progress dialog's onPrepareDialog starts the fetch for this item.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 1:
                // Each ringtone type needs its enabled flag; without the write-settings grant the
                // request first goes through the system settings screen.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmSoundEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                Intent intent = null;

                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);

                            // Share text for one row comes from buildNowPlayingText, with the
                            // station name as a fallback.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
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

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Items that cannot be downloaded, and live streams, are skipped.
                        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                            break;
                        }

                        // A fresh id gives this PendingIntent its own request code, so it does not
                        // replace one made for another track.
                        itemId = IdGenerator.next();

                        Playlist audioList = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                        if (audioList != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", audioList.id);
                        }

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195531_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }

                        // The play intent carries the playlist id, the manager prefix and a
                        // PendingIntent that reloads the saved playlist file; the download is
                        // handed to the bound cache service, or sent as a DOWNLOAD intent when the
                        // service is not bound, with auto-play on.
                        Intent loadIntent = Radio195531_PlaylistManager.createLoadIntent(this, "Radio195531_playlist.json");

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pending =
                                PendingIntent.getService(this, itemId, playIntent, 0);
                        if (pending != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false,
                                        true, pending);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pending);
                                startService(downloadIntent);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                            break;
                        }

                        // Queues the download without auto-play, either through the bound cache
                        // service or through a DOWNLOAD intent.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // Deletes the cached file through the bound service, or through a DELETE
                        // intent when unbound.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(trackIndex);
                buildEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only when the service plays this list and the track is
                // playable.
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist audioList = audioService.getPlaylist();
                        boolean playingPlaylist =
                                playlist.isSamePlaylist(audioList) && playlist.isPlayable(trackIndex);

                        if (playingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent =
                                    new Intent(audioService.getPauseAction(),
                                            null, this, audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                }
                break;

            case 17:
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist audioList = audioService.getPlaylist();
                        boolean playingPlaylist =
                                playlist.isSamePlaylist(audioList) && playlist.isPlayable(trackIndex);

                        if (playingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            intent = new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;

            // Resets the track's stored progress to 0, first stopping playback when this list is
            // playing it; the rows are redrawn whenever a reset took place.
            case 18:
                if (audioService != null) {
                    if (playlist != null) {
                        Playlist audioList = audioService.getPlaylist();
                        boolean playingPlaylist =
                                playlist.isSamePlaylist(audioList) && playlist.isPlayable(trackIndex);

                        if (playingPlaylist) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            playingPlaylist = true;
                        }

                        if (playingPlaylist) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

	@Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView =
                        LayoutInflater.from(this).inflate(
                                R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();

            case 3: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;

                                    removeDialog(3);
                                }
                            }
                        });

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv =
                            (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows track_has_no_title.
                        tv.setText(
                                trackInfoTitle != null &&
                                        trackInfoTitle.length() > 0 ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }

                    View heading =
                            trackInfoView.findViewById(R.id.artist_heading);
                    View line =
                            trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.
                            findViewById(R.id.artist_text);
                    if (trackInfoArtist != null &&
                            trackInfoArtist.length() > 0) {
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

                    heading =
                            trackInfoView.findViewById(R.id.album_heading);
                    line =
                            trackInfoView.findViewById(R.id.album_line);

                    tv = (TextView) trackInfoView.
                            findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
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

                    heading =
                            trackInfoView.findViewById(R.id.year_heading);
                    line =
                            trackInfoView.findViewById(R.id.year_line);

                    tv = (TextView) trackInfoView.
                            findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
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

                    heading =
                            trackInfoView.findViewById(R.id.shoutcast_heading);
                    line =
                            trackInfoView.findViewById(R.id.shoutcast_line);

                    tv = (TextView) trackInfoView.
                            findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null &&
                            trackInfoShoutcast.length() > 0) {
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

                    heading =
                            trackInfoView.findViewById(R.id.description_heading);
                    line =
                            trackInfoView.findViewById(R.id.description_line);

                    tv = (TextView) trackInfoView.
                            findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView =
                                    (ScrollView) trackInfoView.
                                            findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so that it runs after the new text is laid
                                // out and the saved offset can be reached.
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
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream is fetched only when its uri differs from lastBadHtml;
                        // otherwise it is shown at once with empty stream info.
                        boolean newHtml = isNewHtml(audioItem.uri);
                        if (newHtml) {
                            pendingItem = audioItem;

                            StreamInfoTask.Listener infoListener =
                                    new StreamInfoTask.Listener() {
                                        @Override
                                        public void onTrackInfo(StreamInfo info) {
                                            showTrackInfo(audioItem, info);
                                        }
                                    };

                            StreamInfoTask streamTask = new StreamInfoTask(infoListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { audioItem.uri });
                        }
                        else {
                            showTrackInfo(audioItem, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingItem = audioItem;

                        RemoteInfoTask.Listener infoListener =
                                new RemoteInfoTask.Listener() {
                                    @Override
                                    public void onTrackInfo(StreamInfo info) {
                                        showTrackInfo(audioItem, info);
                                    }
                                };

                        // Asset tracks are read through an AssetInfoTask from the asset path,
                        // prefixed with the playlist folder when one is set; other tracks are
                        // fetched by uri with a RemoteInfoTask.
                        if (audioItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            infoTask = assetTask;

                            try {
                                String path = audioItem.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    path = playlist.folder + "/" + path;
                                }

                                assetTask.execute(getAssets().openFd(path));
                            }
                            catch (IOException e) {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the progress dialog is removed on a later handler turn, after
                                // this prepare call has returned.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        }
                        else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                            infoTask = remoteTask;

                            remoteTask.execute(new String[] { audioItem.uri });
                        }
                    }
                }
                else {
                    // With no pending item there is nothing to fetch, so the progress dialog is
                    // removed on the next handler turn.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }
	
	private boolean isNewHtml(String uri) {
        // False for a null uri or for the uri stored as lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once, so a save in the meantime does not restore a fetch, then on
     * the handler's thread removes the progress dialog, fills the info fields and shows dialog 2.
     * Artist, album and year are blanked, which hides those sections.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo info) {
        infoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String text = "";

                    // An empty or missing result shows only the item title. Otherwise the song
                    // title is added after two line separators, and the stream section lists
                    // online or offline status, listeners, peak, maximum and bitrate, one per
                    // line.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    }
                    else {
                        String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + sep + sep + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = audioItem.title;
                        }

                        text = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        text += sep;
                        text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + sep;
                        text += getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + sep;
                        text += getString(R.string.metadata_max_listeners, info.maxListeners)
                                + sep;
                        text += getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoShoutcast = text;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which value; back or
     * outside dismissal calls the cancel listener.
     */
    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
                                  DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then scrolls to
     * the saved listIndex. With a playlist and a service, a requested track or the needsAutoPlay
     * fallback is played when the service is stopped or paused on another list. autoPlayTrack is
     * cleared after one attempt whether or not it played.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio195531);

            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisibleItem = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleItem);
            }
        }


        // Without a connected service the auto-play request stays pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingPlaylist) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else {
                if (!needsAutoPlay) {
                    return;
                }

                boolean playingPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        audioService.isPaused() && !playingPlaylist) {
                    playTrackAt(0);
                }
            }

            needsAutoPlay = false;
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the path the
     * service reports for it.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // Brings the cache states of the playlist's tracks in line with the stored files and the playback.
    final class CacheUpdateTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected final Boolean doInBackground(Object... params) {
            boolean changed = false;

            if (playlist != null && audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another list is playing, an empty placeholder item is compared instead
                    // of the service's current item.
                    AudioItem currentItem = playingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                // A track marked downloaded loses that mark when its file no
                                // longer exists at the path the cache
                                // service reports.
                                if (cacheItem.downloaded) {
                                    if (!isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are enqueued again only when NetworkState allows
                                // downloads and the item is downloadable and not live.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state is set to STREAMING, PLAYING or PAUSED
                            // according to the service; when it is neither playing nor paused the
                            // loop moves on without setting a state.
                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }

                                audioCacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded flags are reconciled with the
                    // files on disk, and entries needing no change are skipped so that changed
                    // reports real updates only.
                    int size = playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (isCachedFilePresent(cacheItem.fileName)) {
                                        audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
