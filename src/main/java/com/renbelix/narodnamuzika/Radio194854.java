/*
 * Shows one radio playlist in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService tracks downloaded copies of tracks.
 * The playlist either comes from resource arrays directly or is loaded, expanded and saved by the
 * Radio194854_PlaylistManager service, which answers with local broadcasts handled by
 * PlaylistManagerReceiver. The activity's playlist and the service's playlist are compared and
 * reconciled whenever either side changes, because most UI updates apply only while the service
 * holds this same playlist. onStart binds both services and registers the receivers, and onStop
 * saves the playlist and releases all of them, so these calls must stay paired. Context menu
 * actions set a track as a ringtone, notification or alarm sound after permission checks, share a
 * track, or open a track info dialog filled by a background metadata task.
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
 * Acts as its own button listener and as the adapter's item-click and context-menu listener, so
 * every list and control interaction is routed into the methods of this class.
 */
public class Radio194854 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * Each context menu constant is used as the menu group id, and the read-back in
	 * onContextItemSelected switches on that group; values 1 to 3 are also passed as permission
	 * request codes and matched again in onRequestPermissionsResult.
	 */
	static final int CONTEXT_MENU_SET_RINGTONE = 1;
	static final int CONTEXT_MENU_SET_NOTIFICATION_SOUND = 2;
	static final int CONTEXT_MENU_SET_ALARM_SOUND = 3;
	static final int CONTEXT_MENU_SHARE = 4;
	static final int CONTEXT_MENU_TRACK_INFO = 6;
	/**
	 * Cache and playback-control groups, each handled by its own case in onContextItemSelected.
	 */
	static final int CONTEXT_MENU_DOWNLOAD_AND_CACHE_TRACK = 11;
	static final int CONTEXT_MENU_STORE_IN_CACHE = 12;
	static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	static final int CONTEXT_MENU_PLAY_AND_CACHE_TRACK = 14;
	static final int CONTEXT_MENU_CACHE_AND_PLAY_TRACK = 15;
	static final int CONTEXT_MENU_PAUSE_PLAYBACK = 16;
	static final int CONTEXT_MENU_STOP_PLAYBACK = 17;
	static final int CONTEXT_MENU_RESET_PLAYBACK = 18;
	static final int CONTEXT_MENU_REMOVE_FROM_CACHE = 19;
	/**
	 * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; they
	 * share values with context menu groups, but dialog ids and menu groups are separate spaces.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending sound save.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * File name that load, save and expand requests all pass to the playlist manager, and the name
	 * the download action's reload intent uses, so all of them refer to the same saved list.
	 */
	private static final String SAVED_PLAYLIST_FILENAME = "Radio194854_playlist.json";
	/**
	 * Static, so every instance of this activity shares the one checker used by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	TrackInfoTask trackInfoTask; // background task that gets metadata about a file
	private TextView trackTitleView; // displays track title, possibly overridden with status
	private TextView currentTimeView; // shows current playback position, blinking if paused
	private String statusText; // current status text message; used to provide state after refresh
	private SeekBar seekBar;

	private View trackInfoView; // supplied to track info dialog, cached so scroll state is preserved
	int trackInfoScrollY; // current scroll position of track info dialog
	String trackInfoTitle; // cached track info dialog members so fields can be reapplied when re-shown
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Saved and restored under the "LastBad7Html" bundle key so the skip survives activity
	 * recreation.
	 */
	volatile String lastBadHtml; // used to avoid re-processing bad pages for web radio station metadata
	AudioItem pendingTrackItem; // set while track info is being fetched, cleared when showTrackInfo() runs
	/**
	 * Both pending fields are reset together to -1 when a save completes or is abandoned;
	 * onActivityResult only resumes a save when neither is -1.
	 */
	private int pendingSaveType = -1; // used to hold the play mode to save after checking for permission
	private int pendingSaveIndex = -1; // used to hold a file index to save after checking for permission
	/**
	 * Replaced in onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerMode = PlayerType.STREAM; // type of player this app uses
	/**
	 * These flags gate both the context menu entries added in onCreateItemContextMenu and the
	 * matching handlers in onContextItemSelected; with these values only share and track info are
	 * offered.
	 */
	private boolean shareMenuVisible = true;
	private boolean shareAllowed = true;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * When true, onCreateOptionsMenu keeps the refresh item; the value is saved in the instance
	 * bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True when the track resource arrays need expanding by the playlist manager; it decides
	 * loading in onCreate, reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Set by cacheConnection and cleared in onStop after unbindService, so the cache service is
	 * bound at most once per start.
	 */
	private boolean cacheBound;
	private Playlist playlist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheLoader playlistHelper;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private ImageButton playButton;
	/**
	 * The adapter is installed lazily by refreshList, so code that reads it must handle a null
	 * adapter.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cancelled and cleared in onStop.
	 */
	private PlaylistCacheTask cacheTask; // async task used to cache playlist
	/**
	 * Local broadcast manager used to register and unregister the three receivers in onStart and
	 * onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Obtained from the binder in audioConnection and cleared in onDestroy; most handlers check it
	 * for null before use.
	 */
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * Covers the case where updateRefreshItem runs before the options menu exists;
	 * onCreateOptionsMenu calls it again when this flag is set.
	 */
	private boolean startProgressWhenReady; // set to true if progress should start when action is ready
	private boolean autoPlayOnStart;
	private boolean retainingInstance;
	boolean showingTrackInfo;
	/**
	 * The refresh item whose action view is expanded and collapsed as the progress indicator; null
	 * while the menu is missing or has no refresh item.
	 */
	private MenuItem refreshMenuItem;
    /**
     * A single reused Toast, so a new message replaces the text of one still on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Guards against a second bindService call while a bind is already in flight; cleared with
     * serviceBound in onStop.
     */
    private boolean bindRequested = false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when none; consumed once,
     * by refreshList or by onServiceConnected, and reset to -1 after use.
     */
    private int autoPlayTrack = -1;
    /**
     * Screen rotation read from the default display in onCreate.
     */
    private int rotation = -1;
    /**
     * Both colors keep this starting value until applyToolbarColors replaces them.
     */
    private int secondaryColor = -536870913; // secondary color, or appropriate primary color if not available
    private int primaryColor = -536870913; // primary color, which is either explicit or from theme
    /**
     * Only assigned in onToolbarSwatchReady when the supplied color is not -1.
     */
    private int toolbarColor; //toolbar background color, or -1 if toolbar is using theme colors
    /**
     * True only between onServiceConnected and onStop or a disconnect; playTrack binds again when
     * it is false.
     */
    private boolean serviceBound = false;
    /**
     * Resolved to StationNames' default in onCreate; the station name it selects is the fallback
     * text when sharing finds no track description.
     */
    int stationIndex = -1;

    /**
     * Builds share text as title, then an optional parenthesised list of artist, album and year,
     * then the URI when it is shareable; for example title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)", with " uri" appended after a space if the item has a
     * shareable URI.
     */
    private String buildTrackDescription(AudioItem track) {
        String description = "";

        // A null track leaves the description empty, but the formatting at the end still runs.
        if (track != null) {
            String name = track.title;

            if (name != null && name.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses appear only if at least one of artist, album or year is
                // non-empty, and commas are placed only between the parts that exist.
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";

                    if (hasArtist) {
                        name += artist;

                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;

                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }
                // The URI is appended only in the titled branch; the untitled branch below uses
                // the URI as the whole description.
                if (track.hasShareableUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += track.uri;
                }
                description = name;
            } else {
                // Without a title the description falls back to the bare URI, or stays empty when
                // the URI is null or empty.
                String file = track.uri;

                if (file != null && file.length() > 0) {
                    description = track.uri;
                }
            }
        }

        // Every path ends in the listening_to format string, so the caller always receives
        // formatted text even for an empty description.
        return getString(R.string.listening_to, description);
    }

    // handles external storage permission request
    private void handleStoragePermission(int ringtoneType, int fileIndex) {
        // Stored first because the outcome arrives later in onRequestPermissionsResult, which
        // reads pendingSaveIndex; ringtoneType doubles as the request code so that callback knows
        // which sound type to set.
        pendingSaveType = ringtoneType;
        pendingSaveIndex = fileIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {               // give reason for request if previous request was denied
            // After an earlier denial the reason is explained in a confirm dialog, and the system
            // request is only made if the user presses OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter because this listener
                                // runs after the method has returned, when pendingSaveType still
                                // holds the requested type.
                                ActivityCompat.requestPermissions(Radio194854.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSaveType);
                                break;

                            // Cancel and any other button abandon the save by clearing both
                            // pending fields.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSaveType = -1;
                                pendingSaveIndex = -1;
                                break;

                        }
                    }
                };
                // Dismissing the dialog with back or outside touch also abandons the pending save.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingSaveType = -1;
                        pendingSaveIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                // No rationale is needed, so the system permission prompt is shown directly.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        } else { // permission was already granted
            // Permission already held: the context menu group is mapped to the RingtoneManager
            // type and the save runs immediately; any other value does nothing but still clears
            // the pending fields.
            switch(ringtoneType) {
                case CONTEXT_MENU_SET_RINGTONE:
                    setAsSound(fileIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    setAsSound(fileIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case CONTEXT_MENU_SET_ALARM_SOUND:
                    setAsSound(fileIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingSaveType = -1;
            pendingSaveIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing how old the saved
     * copy may be; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.action.LOAD", null, this, Radio194854_PlaylistManager.class);

        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(loadIntent);
    }

    // shows track metadata after getting it from web page
    private void showTrackInfo(final AudioItem track, final StreamInfo info) {
        // Cleared before posting so onSaveInstanceState stops storing the pending item and a
        // recreated activity does not restart the fetch.
        pendingTrackItem = null;
        trackInfoTask = null;

        // The dialog work is posted to the handler so it runs on the thread that created the
        // activity's Handler, whichever thread delivered the result.
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String title, details;

                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    // Empty info is detected by reference against the StreamInfo.empty() instance,
                    // so only a populated result fills the listener and bitrate details.
                    if (info != null && info != StreamInfo.empty()) {
                        String crlf = System.getProperty("line.separator"); // use platform-specific line separator
                        String serverName = info.getSongTitle();

                        title = track.title;
                        // The server's song title is appended after a blank line, using the
                        // platform line separator twice.
                        if (serverName.length() > 0) {
                            title += crlf + crlf + serverName;
                        }
                        // Status reads online when info.status is non-zero and offline when it is
                        // zero; the listener and bitrate lines follow, one per line.
                        details = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + crlf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + crlf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + crlf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = track.title;
                        details = "";
                    }
                    // The dialog text is kept in fields so onPrepareDialog can apply it and
                    // onSaveInstanceState can carry it across recreation; artist, album and year
                    // are blanked so their sections are hidden.
                    trackInfoTitle = title;
                    trackInfoShoutcast = details;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    // A new track info starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog call builds the dialog in onCreateDialog, and each
                    // showing then passes through onPrepareDialog, which reads the fields set
                    // above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button value it receives;
     * the cancel listener covers back-button and outside-touch dismissal.
     */
    private void showConfirmDialog(String question, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(question)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller reports playback and the
     * service holds this activity's playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean fromCurrentList) {
        boolean currentlyPlaying = fromCurrentList && isPlayingPlaylist();

        // Buttons are looked up lazily and cached once found, so a later call can succeed after
        // the layout is ready.
        if (playButton == null) {                   // on first call findViewById() might return null because layout not yet ready
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (currentlyPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (currentlyPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null URI that differs from the last one whose metadata lookup failed; a null
     * URI returns false, so a live stream with no URI goes straight to empty info.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Used when canWriteSettings is false; stores the pending save, asks for confirmation, then
     * opens the system screen for this package, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int fileIndex) {
        pendingSaveType = ringtoneType;
        pendingSaveIndex = fileIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI makes the settings screen open on this app's own entry.
                        writeSettingsIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(writeSettingsIntent, REQUEST_CODE_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining before reaching the settings screen abandons the save.
                        pendingSaveType = -1;
                        pendingSaveIndex = -1;
                        break;

                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingSaveType = -1;
                pendingSaveIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A primaryColor of -1 means take the text color of the toolbar theme; if that theme attribute
     * does not resolve (id 0), the previously stored primary color is kept.
     */
    private void applyToolbarColors(int primaryColor) {
        int themeId;
        View view;

        if (primaryColor == -1) {
            themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }

        // The secondary color falls back to the primary one and is replaced by the theme's accent
        // color when a toolbar theme resolves.
        secondaryColor = this.primaryColor; // use primary if there's no secondary color available
        themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), this.primaryColor);
        }

        // Play, pause and stop are tinted and the title and time texts colored with the primary
        // color so the controls match the toolbar.
        view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView)view).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView)view).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView)view).setTextColor(this.primaryColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView)view).setTextColor(this.primaryColor);
        }
        view = findViewById(R.id.stop);
        if (view != null) {
            ((ImageView)view).setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and telephony present for ringtones; each failure shows its own toast and stops.
     */
    private void setAsSound(int fileIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem track = null;

            if (playlist != null) {
                if (playlist.isValidIndex(fileIndex)) {
                    track = playlist.getItem(fileIndex);
                }
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!isTelephonyAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            // The actual work happens in SetRingtoneService, which receives the
                            // item, the playlist folder and the RingtoneManager type; it reports
                            // back by broadcast to SetRingtoneReceiver.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                            setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", track);
                            setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The time view is found lazily and cached; when the layout has no such view the call does
     * nothing.
     */
    private void setTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Each run of the blink task sets the time view's visibility from blinkVisible and then flips
     * the flag, so successive runs alternate visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted work runs on the activity's thread; used to run dialog
     * changes from task callbacks.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Marks the index as current in the local playlist, then starts the service only when the
     * adapter supplies a track at that index and the service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem track = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
            track = ((PlaylistAdapter) adapter).getItem(index);
        }
        if (track != null && audioService != null) {
            // The service is handed this playlist before the play intent so the index in
            // TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(playIntent);
            // updatePlaybackUi only sets the title when trackTitleView is null, so clearing it
            // here makes the new track's title appear.
            trackTitleView = null; // force title to be looked up again
            // If the service is not yet bound, binding is requested and onServiceConnected updates
            // the UI later; otherwise the UI is updated at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view cannot be found, so the text still reaches the
     * instance bundle and is reapplied in onCreate.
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
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameId;

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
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
     * Returns "radio_event".
     */
    private static String getBroadcastPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist descriptor through the manager's static current playlist, then sends an
     * EXPAND request with the four resource array ids and SAVE_AFTER_EXPANDING set; the manager
     * answers with PLAYLIST_EXPANDED or an ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194854_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

        // Same path as the resource-built playlist in onCreate, keeping both playlist sources
        // under one path.
        builder.path = "Radio194854/radio_playlist_586937_236164_194854";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode comes from getPlaylistMode, while repeat always starts OFF for an
        // expanded list.
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio194854_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194854_track_files);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194854_track_titles);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194854_track_descriptions);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194854_track_types);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // Starts the refresh progress indicator; PlaylistManagerReceiver stops it on
        // PLAYLIST_EXPANDED or ERROR_EXPANDING.
        updateRefreshItem();
    }

    /**
     * Does nothing before onCreate has created the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call and afterwards only given the new playlist, so
        // the list keeps its adapter and layout manager.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194854);

            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter pAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (pAdapter != null) {
                pAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if (sp != null) {
            // Restores the scroll position stored under "listIndex" by savePlaybackState,
            // defaulting to the top.
            int scrollIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }
        // Autoplay needs both a playlist and a connected service; otherwise the requests stay
        // pending for onServiceConnected.
        if (playlist != null && audioService != null) {
            // A requested track takes precedence over autoPlayOnStart; both requests are consumed
            // here even when nothing is played.
            if (autoPlayTrack >= 0) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only if the service is stopped, or paused on a different list,
                // so a paused session of this same list is not restarted; for example with
                // autoPlayTrack 2 and the service paused on this playlist nothing plays, but
                // autoPlayTrack still becomes -1.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
                return;
            }
            if (autoPlayOnStart) {
                final boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    /**
     * A named preferences file holding shuffle and repeat modes, separate from the activity's
     * getPreferences file that holds scroll and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist, then persists
     * it with a synchronous commit; a toast is shown only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then persists its name under
     * "REPEAT_MODE"; a toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();

            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Resolves the shuffle mode by precedence: stored preference, then the local playlist's mode,
     * then the service's mode, then SEQUENTIAL; a stored name that is not a ShuffleMode constant
     * counts as absent.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sp = getPrefs();

        if (sp != null) {
            String modeName = sp.getString("PLAYLIST_MODE", null);

            if (modeName != null) {
                try {
                    shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
                } catch (IllegalArgumentException ex) {
                    shuffleMode = null;
                }
            }
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Resolves the repeat mode by a different precedence from shuffle: the local playlist's
     * non-null mode first, then the stored preference, then OFF; an unknown stored name also
     * yields OFF.
     */
    private Playlist.RepeatMode getCurrentRepeatMode() {
        if (playlist != null && playlist.repeatMode != null) {
            return playlist.repeatMode;
        }

        SharedPreferences sp = getPrefs();

        if (sp != null) {
            String modeName = sp.getString("REPEAT_MODE", null);

            if (modeName != null) {
                try {
                    return Playlist.RepeatMode.valueOf(modeName);
                } catch (IllegalArgumentException ex) {
                    return Playlist.RepeatMode.OFF;
                }
            }
        }

        return Playlist.RepeatMode.OFF;
    }

    /**
     * Nothing is saved until the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int completelyVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // -1 means no item is fully visible, so the position falls back to the top of the
            // list.
            if (completelyVisibleIndex == -1) {
                completelyVisibleIndex = 0;
            }

            SharedPreferences sp = getPreferences(MODE_PRIVATE);

            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();

                if (spe != null) {
                    spe.putInt("listIndex", completelyVisibleIndex);
                    if (playlist != null) {
                        // Playback state and current index are written only when a playlist
                        // exists; the scroll index is written either way.
                        spe.putString("playerState", playlist.playbackState.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    spe.commit();
                }
            }
        }
    }

    /**
     * True only when both the service and a local playlist exist and the service's playlist is the
     * same list; many UI updates and all broadcast handling depend on it.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 (API 23) this returns true, so callers go straight to the storage
     * permission step.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager is treated as available; only PHONE_TYPE_NONE counts as no
     * telephony, which blocks ringtone saving.
     */
    private boolean isTelephonyAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view shows the progress indicator; without a menu item
     * yet, the request is remembered in startProgressWhenReady.
     */
    private void updateRefreshItem() {
        startProgressWhenReady = false;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the indicator and clears any deferred request so a later menu creation does not
     * restart it.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates title, time and buttons only while the service holds this playlist.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    // The title is taken from the service only when the cached title view is null,
                    // which playTrack and onStop arrange.
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int seekPosition = audioService.getPosition();

                // A position of -1 from the service is shown as "0:00".
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        // Removing before posting leaves at most one pending progressUpdater on
                        // the time view.
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The save intent carries only the file name, so the playlist itself is handed over through
     * the manager's static current playlist before the service starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.action.SAVE", null, this, Radio194854_PlaylistManager.class);

        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", SAVED_PLAYLIST_FILENAME);
        Radio194854_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncPlaylistWithService(Playlist newList) {
        // Callers assign playlist before calling, so playlist and newList are the same object
        // here; when the service holds a different playlist the method returns without handing
        // newList over, while a service with no playlist simply receives it.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {
                Playlist.prepare();
                // When the service's list is identical to the new one, the index is left alone and
                // only the playback state is copied.
                if (!serviceList.isIdentical(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        return;
                    }

                    // The service's index is trusted only if it is valid and still points to the
                    // service's current item; otherwise the current item is searched in the new
                    // list.
                    int playingIndex = serviceList.getCurrentIndex();

                    if (playingIndex == -1 || !AudioItem.areSame(serviceList.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem playingTrack = audioService.getCurrentItem();

                        if (playingTrack != null) {
                            // The item is matched by identity first and by URI second; for example
                            // a playing track at index 3 of the old list that now sits at index 5
                            // makes newList's current index 5.
                            playingIndex = newList.indexOf(playingTrack);
                            if (playingIndex == -1) {
                                playingIndex = newList.indexOfUri(playingTrack.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }
                    // If no match was found the index stays -1, isValidIndex rejects it and
                    // newList keeps its own current index.
                    if (newList.isValidIndex(playingIndex)) {
                        newList.setCurrentIndex(playingIndex);
                    }
                }
                // The new list inherits the service's playback state so list rows show the right
                // play or pause state.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getBroadcastPrefix();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int itemIndex) {
        // Each added item carries the action as its group id and the track index as its item id;
        // onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(itemIndex)) {
            AudioItem item = playlist.getItem(itemIndex);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with telephony, matching the check in
            // setAsSound.
            if (ringtoneAllowed && isTelephonyAvailable()) {
                menu.add(CONTEXT_MENU_SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CONTEXT_MENU_SET_ALARM_SOUND, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CONTEXT_MENU_SHARE, itemIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Hooks the base activity reads for analytics names, parent navigation, toolbar use and
     * layout.
     */
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Radio194854_activity_title); }
    @Override protected String getActivityTypeForAnalytics() { return "Radio"; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected boolean isDetailActivity() { return false; }
    /**
     * Reachability is decided by the shared static parentChecker with the "material" argument.
     */
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected void onUserLeaveHint() { }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }

    /**
     * Returning from the write-settings screen re-checks the permission; if it is now held, the
     * stored save continues into the storage permission step, otherwise the save is abandoned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingSaveType != -1 && pendingSaveIndex != -1) {
                        handleStoragePermission(pendingSaveType, pendingSaveIndex);
                    }
                } else {
                    pendingSaveType = -1;
                    pendingSaveIndex = -1;
                }
                break;

            default:
                break;
        }

        // The base class still receives every result, including this request code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and starts at the playlist's current index,
            // or 0 when there is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);

                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list, previous is forwarded to the service;
                // otherwise only the local index moves and the list is redrawn to show the new
                // current row.
                if (isPlayingPlaylist()) {
                    final String action = audioService.getPreviousAction();
                    Intent prevIntent = new Intent(action, null, this, audioService.getClass());

                    startService(prevIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio194854.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Next mirrors previous: the service advances when it holds this list, else the
                // local playlist advances with a MANUAL reason.
                if (isPlayingPlaylist()) {
                    final String action = audioService.getNextAction();
                    Intent nextIntent = new Intent(action, null, this, audioService.getClass());

                    startService(nextIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(Radio194854.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, with a toast naming
                // the new mode.
                switch (getCurrentRepeatMode()) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item id -1 marks an item not added with an index, which is passed to the base class.
        int itemIndex = item.getItemId(); // this is item index, but defaults to -1

        if (itemIndex != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case CONTEXT_MENU_SET_RINGTONE:
                    // Each sound type first needs write-settings permission; if it is already
                    // held, the storage permission step follows directly.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_MENU_SET_RINGTONE, itemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_RINGTONE, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_NOTIFICATION_SOUND, itemIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_SET_ALARM_SOUND:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            handleStoragePermission(CONTEXT_MENU_SET_ALARM_SOUND, itemIndex);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_MENU_SET_ALARM_SOUND, itemIndex);
                        }
                    }
                    break;

                // Only records the track and shows the progress dialog; the fetch itself starts in
                // onPrepareDialog.
                case CONTEXT_MENU_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);

                        if (track != null) {
                            track.type.isLiveStream();
                            pendingTrackItem = track;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                case CONTEXT_MENU_SHARE:
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemIndex);

                            if (track != null) {
                                String extraText = buildTrackDescription(track);

                                // Falls back to a listening_to text built from the station name
                                // when the description is empty.
                                if (extraText.length() == 0) {
                                    extraText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, extraText);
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

                case CONTEXT_MENU_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(itemIndex);

                        if (track != null) {
                            // Returns at once after cancelling; without a cache service or track
                            // it falls to the common return true below.
                            audioCacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_DOWNLOAD_AND_CACHE_TRACK:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);

                        // Only downloadable, non-live tracks can be downloaded for later playback.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int id = IdGenerator.next();
                            String uri = track.uri;
                            Playlist currentPlaylist = playlist;
                            String title = track.title;
                            // This intent becomes a PendingIntent that starts AudioService playing
                            // the chosen index after the download completes, carrying the playlist
                            // id, manager prefix, title and a reload intent.
                            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);

                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemIndex);
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194854_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                            }

                            Intent loadPlaylistIntent = Radio194854_PlaylistManager.createLoadIntent(this, SAVED_PLAYLIST_FILENAME);

                            // Each PendingIntent takes its own request code from IdGenerator
                            // because PendingIntents that differ only in extras are treated as the
                            // same one, which would lose this track's extras.
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

                            PendingIntent broadcastIntent = PendingIntent.getService(this, id, playIntent, 0);

                            if (broadcastIntent != null) {
                                // With a bound cache service the download is started directly;
                                // otherwise the cache service is started with a DOWNLOAD intent
                                // carrying the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(uri, false, true, broadcastIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", uri);
                                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", broadcastIntent);
                                    startService(cacheIntent);
                                }
                                getBroadcastPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio194854.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_STORE_IN_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);

                        // Queues the track for download without autoplay, directly when bound or
                        // through a DOWNLOAD intent otherwise.
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(track.uri);
                                return true;
                            } else {
                                Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_RESET_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        // Playback is only touched when the service holds this list and the item
                        // is playable.
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemIndex);
                        boolean requestRefresh = false;

                        // On this list playback is stopped and the item's stored progress reset to
                        // 0; on another list only the progress is reset, and only when the cache
                        // service is bound.
                        if (sameList) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }
                            requestRefresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
                                requestRefresh = true;
                            }
                        }

                        // The list is redrawn so the row reflects the reset progress.
                        if (requestRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MENU_PAUSE_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemIndex);

                        // Pause and stop apply only when the service is playing this list;
                        // otherwise the handler falls through to return true without action.
                        if (sameList) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MENU_STOP_PLAYBACK:
                    if (audioService != null && playlist != null) {
                        boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(itemIndex);

                        if (sameList) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;

                // Both play-and-cache groups start normal playback of the chosen index.
                case CONTEXT_MENU_PLAY_AND_CACHE_TRACK:
                    playTrack(itemIndex);
                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_CACHE_AND_PLAY_TRACK:
                    playTrack(itemIndex);
                    getBroadcastPrefix();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_MENU_REMOVE_FROM_CACHE:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);

                        if (track != null) {
                            // Deletes the cached copy directly when bound, else through a DELETE
                            // intent to the cache service.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(track.uri);
                                return true;
                            } else {
                                Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                                startService(cacheIntent);
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    // Unknown groups are left to the base class; every handled group ends in
                    // return true.
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first and must provide the layout queried below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194854_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            // The control bar is inflated from a ViewStub; if inflation yields nothing the stub is
            // hidden.
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated layout keep the id set in radio_controls instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // The RecyclerView is assumed to exist in the layout; the calls below dereference it
        // without a check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoDialogShown = false;

        // retrieve current state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); // set before checking for pending track info
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A restored pending item means the progress dialog was showing; onPrepareDialog
            // restarts the fetch when the managed dialog is re-shown.
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoDialogShown = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // statusText restores the title or status line that was showing before recreation.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // check for requested track
        final Intent intent = getIntent();

        // The autoplay request is read only on a fresh start, so recreation after rotation does
        // not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayOnStart = false;

        // The manager is asked to load or the list is built only when the manager is idle; if it
        // is already busy, its broadcast will deliver the list.
        if (!Radio194854_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194854_track_types, R.array.Radio194854_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // A restored track info dialog passes max age 0, otherwise 86400000 ms (24 × 60 ×
                // 60 × 1000, one day) is allowed for the saved file.
                long maxAgeMillisecs = (showingTrackInfo || trackInfoDialogShown) ? 0 : 86400000L;

                loadPlaylist(maxAgeMillisecs);
            } else {
                // A non-expandable playlist is built directly from the four resource arrays with
                // the stored shuffle mode and repeat OFF, then shown immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.path = "Radio194854/radio_playlist_586937_236164_194854";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this,
                        R.array.Radio194854_track_files,
                        R.array.Radio194854_track_titles,
                        R.array.Radio194854_track_descriptions,
                        R.array.Radio194854_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy, the flags are recomputed only on a fresh start because a
            // restored bundle already holds them; an expansion in progress restarts the refresh
            // indicator.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194854_track_types, R.array.Radio194854_track_files);
            }
            if (Radio194854_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // request stream volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        // The same content ad load is repeated from onDelayedAdLoad.
        AdManager.loadContentAd(this, contentAdLayout);

        // get current screen rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            // Rotation is only read when a default display is returned.
            rotation = display.getRotation();
        }

        // -1 takes the primary color from the toolbar theme until onToolbarSwatchReady supplies
        // real colors.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO: {
                // Indeterminate progress while metadata is fetched; cancelling it stops the task
                // and forgets the pending item so the dialog is not restored.
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            case DIALOG_TRACK_INFO: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Closing the info dialog by OK or cancel clears showingTrackInfo
                                // so it is not saved and restored.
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
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is visible the share item is forced into the toolbar with its icon;
        // otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // With a refresh action the item is remembered for the progress indicator and any deferred
        // start is applied now; without one the item is removed and the reference cleared.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands over to the base class's three-argument variant with the inflater and menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled so its callback does not post dialogs for a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        // The binding itself is released in onStop; here only the reference is dropped.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean completed = true;

        switch (item.getItemId()) {
             // Always shows the no-current-track toast.
             case R.id.goto_current_track:
                Toast.makeText(Radio194854.this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                // Scroll and playback state are saved before the list is rebuilt so refreshList
                // can restore the scroll position.
                savePlaybackState();
                expandPlaylist();
                getBroadcastPrefix();
                getActivityTitleForAnalytics();
                break;

            case R.id.share:
                String extraText = "";

                // Sharing prefers the service's now-playing text plus a shareable URI, then the
                // local playlist's current item, then the station name; the no_track placeholder
                // is not shared as a title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += trackItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    extraText = buildTrackDescription(playlist.getCurrentItem());
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent sendIntent = new Intent();

                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, extraText);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;

            // Shuffle menu items set the mode silently and still return false, so the base class
            // also sees the selection.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                completed = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                completed = false;
                break;

            case R.id.repeat_mode_off:
                // Repeat menu items act only when a playlist exists; otherwise the selection
                // passes to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    completed = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    completed = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    completed = false;
                }
                break;

            default:
                completed = false;
                break;
        }

        // Unhandled items, and those marked incomplete above, fall through to the base class.
        return completed || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and playback state whenever the activity leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares first; the track info branch then fills fields only while
        // showingTrackInfo is set.
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or missing title shows the track_has_no_title text.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // artist
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section's heading, separator line and text are shown together when its
                    // text is non-empty and hidden together otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    // SHOUTcast info
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    // description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // scroll view to saved position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scroll != null) {
                                // The scroll is posted so it runs after the view has laid out its
                                // new text; scrolling earlier would have no height to scroll
                                // within.
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The progress dialog is where the fetch starts, so it begins whenever the managed
            // dialog is shown, including after recreation.
            if (pendingTrackItem != null) {
                final AudioItem trackItem = pendingTrackItem;

                // Live streams whose URI has already failed once skip the network fetch and show
                // empty info straight away.
                if (trackItem.type.isLiveStream()) {
                    boolean newHtml = isNewHtml(trackItem.uri);

                    if (newHtml) {
                        // pendingTrackItem is set again so it survives instance saving while the
                        // task runs.
                        pendingTrackItem = trackItem;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                // Empty info is recognized by reference against
                                // StreamInfo.empty(). The uri is then remembered in lastBadHtml so
                                // the next request for it skips the fetch.
                                if (info == null || info == StreamInfo.empty()) {
                                    // doesn't seem to be a url we understand
                                    lastBadHtml = trackItem.uri;
                                }
                                showTrackInfo(trackItem, info);
                            }
                        };
                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);

                        // The task is stored so the progress dialog's cancel and onDestroy can
                        // stop it.
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{trackItem.uri});
                    } else {
                        // we've already seen this uri and decided it's not one we can process
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = trackItem;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            showTrackInfo(trackItem, info);
                        }
                    };

                    // Asset tracks are read from the APK's assets, other non-live tracks from
                    // their remote URI.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);

                        trackInfoTask = assetInfoTask;
                        AssetFileDescriptor afd = null;
                        String fileName = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;

                        // A non-empty playlist folder prefixes the asset name; folder "music" with
                        // URI "a.mp3" opens "music/a.mp3".
                        if (folder != null && !"".equals(folder)) {
                            fileName = folder + "/" + fileName;
                        }
                        try {
                            afd = getAssets().openFd(fileName);
                            assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        showTrackInfo(trackItem, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);

                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{trackItem.uri});
                    }
                }
            } else {
                // With no pending item, for example after the task finished during recreation, the
                // progress dialog is removed.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the context menu groups passed in handleStoragePermission; a grant
        // runs the save with the stored index, a denial does nothing.
        switch(requestCode) {
            case CONTEXT_MENU_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    setAsSound(pendingSaveIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case CONTEXT_MENU_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    setAsSound(pendingSaveIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case CONTEXT_MENU_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)  {
                    setAsSound(pendingSaveIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending save is cleared after any result, granted or not, including codes handed to
        // the base class.
        pendingSaveType = -1;
        pendingSaveIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed when returning from the background, depending on
        // what the manager last did.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus expandStatus = Radio194854_PlaylistManager.readStatus(this);

            // After an expansion the list is expanded again; after a save it is reloaded with a
            // one-day maximum age; other statuses leave the list as it is.
            if (expandStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (expandStatus == PlaylistStatus.SAVED) {
                long maxAgeMillisecs = 86400000L;

                loadPlaylist(maxAgeMillisecs);
            }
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
        // Marks that a configuration change is retaining this instance; onPause clears the flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is stored only while a fetch is in progress, and its presence makes
        // onCreate treat the progress dialog as shown.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the info dialog is
        // showing; otherwise the previous value is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match the reads in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is re-read on every start.
        playerMode = PodcastPreferences.getPlayerType(this);

        // bind to Service
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            // The bind intent carries the START action and player type 3; onServiceConnected
            // receives the service.
            Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);

            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // The cache service is bound so download, progress and delete calls can be made
            // directly instead of through intents.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if it is null; onStop unregisters and nulls
        // them, keeping registration balanced.
        if (audioReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");

            receiverFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, receiverFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");

            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }
        // Refreshes the controls in case the service reference is still set from before.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only for expandable lists and only when the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Radio194854_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // Cancelling the cache reconcile task stops its loop at the next isCancelled check.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Stops the once-a-second progress loop so it does not run while the activity is stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping cached views makes the next updates look them up again, and a null title view
        // lets updatePlaybackUi reset the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // A toolbar color of -1 leaves the control bar background unchanged; the primary color is
        // applied either way.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(primaryColor);
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            // The service is reached through the binder's reference; its get() result is checked
            // for null before use below.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist()) {
                // A paused service stops the blinking time display when reconnecting to this
                // playlist.
                if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null) {
                    blinkTask.stop();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service with no or an empty playlist receives this one; a service already
                // holding the same playlist becomes the source, and the activity and adapter adopt
                // its object so both share one current index and state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        ((PlaylistAdapter) adapter).setPlaylist(servicePlaylist);
                    }
                }
                // Unlike refreshList, pending autoplay runs here without checking whether the
                // service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            // After binding, the cache service is pointed at "audio_cache.dat" and given this
            // activity's own cache file "Radio194854_cache.dat" through mergeAndDeleteCache.
            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194854_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The helper is dropped together with the binding.
            playlistHelper = null;
        }
    };

    /**
     * Reschedules itself every 1000 ms while the service is playing and stops the chain once it is
     * not; the seek bar is updated only when it has been found.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String displayTime = TimeFormatter.format(position);
                        setTimeText(displayTime);
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();

                    if (position != -1) {
                        String displayTime = TimeFormatter.format(position);
                        setTimeText(displayTime);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart for the audio service's state, now-playing text, position, track
     * change and error broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");

                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Stopped resets seek bar and time to zero, shows play, starts the blink, and
                    // blanks the title unless it already shows the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the new title and the pause button and resets the position,
                    // since the track has not started yet.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused shows play and stops the blink task.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null) {
                            blinkTask.stop();
                        }
                        break;

                    // Playing runs the full UI update, which also restarts the progress loop.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkTask != null) {
                            if (currentTimeView != null) {
                                blinkTask.start();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    // Every state change redraws the list so rows show the current play or pause
                    // state.
                    adapter.notifyDataSetChanged(); // update current play/pause state
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra defaults to 0 and is shown as its formatted time.
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    String displayTime = TimeFormatter.format(seekPosition);
                    setTimeText(displayTime);
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    String displayTime = TimeFormatter.format(position);

                    setTimeText(displayTime);
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; while stopped, a real title is
                // replaced by an empty string, but the placeholder is kept when no valid track has
                // been shown yet.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // empty title string from service if current state is Stopped, *unless* no valid track yet
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                    } else {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

                // A non-null error message replaces the title line.
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    /**
     * Registered in onStart for the playlist manager's load, not-loaded, saved, expanded and error
     * broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as playing this
                // list if it has no playlist or holds the same one as the old local list.
                boolean currentlyPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                SharedPreferences sp = getPrefs();
                String savedRepeat = sp != null ? sp.getString("REPEAT_MODE", null) : null;
                // The saved repeat name is passed to valueOf, which throws on a name that is not a
                // RepeatMode constant; with nothing saved it is OFF.
                Playlist.RepeatMode initialRepeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode initialShuffleMode = getPlaylistMode();
                Playlist loadedList = Radio194854_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    // A loaded list starts with the saved repeat mode (OFF when none is saved) and
                    // the shuffle mode from getPlaylistMode, whatever was stored in the file.
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;
                    // Sync, redraw, save again, then hand the list to the service only if it was
                    // playing the old one.
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused && blinkTask != null) {
                            blinkTask.stop();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the resources are expanded instead.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded list starts with repeat OFF and is not saved here because the expand
                // request already asked the manager to save.
                boolean currentlyPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode initialRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode initialShuffleMode = getPlaylistMode();
                Playlist loadedList = Radio194854_PlaylistManager.getCurrentPlaylist();

                if (loadedList != null) {
                    playlist = loadedList;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (currentlyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh indicator is stopped whether or not a playlist was delivered.
                stopRefreshProgress();
            } else if ("com.renbelix.narodnamuzika.Radio194854.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only an expansion
                    // error stops the refresh indicator, while load and save errors leave the UI
                    // unchanged.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            // ignore
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache table with files on disk and with the service's playback state for
     * every playlist track; owner must be set before execute because every step reads owner's
     * fields, and the Boolean result tells onPostExecute whether to redraw.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio194854 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean modified = false;

            if (owner.playlist != null && owner.audioCacheService != null) {
                // Network state decides whether queued downloads are re-enqueued during this pass.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean sameList = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // For a different list the playing track is an empty item, so the isSameAs
                    // test is made against that empty item instead of a real track.
                    AudioItem playingTrack = sameList ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = owner.playlist.size();

                    for (int i = 0; i < numTracks; ++i) {
                        // Checked at the start of each track so cancellation from onStop ends the
                        // loop quickly.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = owner.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;
                        boolean isPlayingTrack = track.isSameAs(playingTrack);

                        if (owner.audioCacheService.hasItem(uri)) { // work is required only for items that appear in the download table
                            CacheItem currentItem = owner.audioCacheService.getCacheItem(uri);

                            // If the downloaded flag is set but no file is found, the flag is
                            // cleared.
                            if (currentItem.downloaded) {
                                boolean fileFound = false;

                                if (owner.audioCacheService != null) {
                                    if (currentItem.fileName != null && currentItem.fileName.length() > 0) {
                                        String fullPath = owner.audioCacheService.getFilePath(currentItem.fileName);
                                        File file = new File(fullPath);

                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }
                                }
                                if (!fileFound) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (currentItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = false;

                                if (owner.audioCacheService != null) {
                                    if (currentItem.fileName != null && currentItem.fileName.length() > 0) {
                                        String fullPath = owner.audioCacheService.getFilePath(currentItem.fileName);
                                        File file = new File(fullPath);

                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }
                                }

                                if (fileFound) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheState status = currentItem.state;

                            // Queued items are re-enqueued only when the network allows downloads
                            // and the track is downloadable and not live.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    owner.audioCacheService.enqueueDownload(track.uri);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                if (!sameList || !isPlayingTrack) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current track's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged otherwise.
                        if (sameList) {
                            if (isPlayingTrack) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    } else {
                                        owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file-existence checks run; playback statuses are
                    // left alone.
                    int numTracks = owner.playlist.size();

                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem track = owner.playlist.getItem(i);

                        if (track == null) {
                            continue;
                        }

                        String uri = track.uri;

                        if (owner.audioCacheService.hasItem(uri)) {
                            CacheItem currentItem = owner.audioCacheService.getCacheItem(uri);

                            if (currentItem.downloaded) {
                                boolean fileFound = false;

                                if (owner.audioCacheService != null) {
                                    if (currentItem.fileName != null && currentItem.fileName.length() > 0) {
                                        String fullPath = owner.audioCacheService.getFilePath(currentItem.fileName);
                                        File file = new File(fullPath);

                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }
                                }
                                if (!fileFound) {
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    modified = true;
                                }
                            } else if (currentItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileFound = false;

                                if (owner.audioCacheService != null) {
                                    if (currentItem.fileName != null && currentItem.fileName.length() > 0) {
                                        String fullPath = owner.audioCacheService.getFilePath(currentItem.fileName);
                                        File file = new File(fullPath);

                                        if (file.exists()) {
                                            fileFound = true;
                                        }
                                    }
                                }

                                if (fileFound) {
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // Boxed so the untyped AsyncTask can return it to onPostExecute.
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Object value) {
            boolean modified = (Boolean)value;

            // A cancelled task skips the redraw, and an unmodified result needs none.
            if (!isCancelled()) {
                if (modified) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
