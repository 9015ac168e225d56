/*
 * Drives a radio station screen: a RecyclerView lists the station's playlist, a control strip
 * plays, pauses and stops it, and long-press menus show track info, set ringtones, share, download
 * or delete cached files. Playback and caching run in AudioService and AudioCacheService, which
 * are bound in onStart and unbound in onStop. Radio195573_PlaylistManager loads, expands and saves
 * the playlist and answers through local broadcasts. The playlist reaches mPlaylist either built
 * directly in onCreate or from those broadcasts; setupAdapter then shows it and
 * syncPlaylistWithService hands it to the player. Service broadcasts update the title, time, seek
 * bar and play/pause buttons only while the service is playing this playlist.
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
 * Listens to its own control buttons and to row clicks and context-menu creation from
 * PlaylistAdapter; setupAdapter passes this activity to the adapter for both listener roles.
 */
public class Radio195573 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean sInitialized = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the key "material".
     */
    private static AndromoActivity.ParentChecker sParentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set in onToolbarSwatchReady from any non-white toolbar swatch and applied as the background
     * of the music controls strip.
     */
    private int mToolbarColor;
    /**
     * Last text given to setTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether to blank the title
     * on stop.
     */
    private String mStatusText;
    /**
     * Bound AudioService, set in onServiceConnected and cleared in onDestroy. It stays set after
     * onServiceDisconnected, so code checks it for null rather than relying on mServiceBound.
     */
    private AudioService mService;
    /**
     * Created and registered in onStart only when null, and unregistered and nulled in onStop, so
     * the receiver is never registered twice.
     */
    private AudioServiceReceiver mAudioReceiver;
    private boolean mCacheServiceBound;
    /**
     * Bound cache service. Until mCacheConnection connects it is null, and download, delete and
     * progress actions either fall back to intents or are skipped.
     */
    private AudioCacheService mCacheService;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistMgrReceiver;
    private LocalBroadcastManager mLocalBroadcastMgr;
    /**
     * Background cache reconciliation task; onStop cancels it and drops the reference.
     */
    private CacheSyncTask mCacheSyncTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and filled in onPrepareDialog each time that
     * dialog is shown.
     */
    private View mDialogView;
    /**
     * mScrollY and the text fields below hold the contents of the track info dialog.
     * onSaveInstanceState stores them and onCreate restores them, so the dialog can be rebuilt
     * after recreation.
     */
    int mScrollY;
    String mTitle;
    String mAlbum;
    String mArtist;
    String mYear;
    String mShoutcast;
    String mDescription;
    /**
     * Item whose details are being fetched while the progress dialog is up. When restored from
     * state, a non-null value tells onCreate that a fetch was in progress.
     */
    AudioItem mTrackInfoItem;
    /**
     * Running fetch for the track info; it is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * Stream URL compared by isNewHtml. When the selected live stream has this URL, no fetch is
     * started and an empty result is shown. It is saved under the key "LastBad7Html".
     */
    volatile String mLastBadHtml;

    /**
     * True when the playlist comes from the PlaylistManager service (load, expand, save) rather
     * than being built directly from resources. It drives the refresh menu item, onRestart and
     * saving in onStop.
     */
    private boolean mExpandable;
    /**
     * When true, track 0 is started once both the playlist and the bound service are available;
     * each attempt clears it.
     */
    private boolean mAutoPlay;
    private boolean mRetainingInstance;
    protected RecyclerView mRecyclerView;
    protected LinearLayoutManager mLayoutManager;
    /**
     * Refresh menu item, null before the menu exists or when the playlist is not expandable.
     * mRefreshProgress records a progress request made while it was null, so onCreateOptionsMenu
     * can replay it.
     */
    private MenuItem mRefreshItem;
    private boolean mRefreshProgress;
    /**
     * Whether the refresh item is kept in the options menu; it is saved and restored with the
     * instance state.
     */
    private boolean mRefreshItemNeeded;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only then, and onSaveInstanceState reads the scroll offset only then.
     */
    boolean mShowingTrackInfo;
    /**
     * Playlist shown in the list. It is replaced by the service's instance when both describe the
     * same playlist, so both sides share the current index and playback state.
     */
    private Playlist mPlaylist;
    private CacheLoader mCacheListener;
    /**
     * Looked up lazily, only when a Stopped broadcast arrives, and cleared in onStop. While it is
     * null, other code falls back to updating just the time text.
     */
    private SeekBar mProgressBar;
    private TextView mTimeText;
    /**
     * Cached title view. Nulling it makes refreshPlayer write the service's now playing text
     * again, which play() and onStop rely on.
     */
    private TextView mTrackTitle;
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;
    /**
     * -1 means the station index has not been chosen yet; onCreate fills in the default.
     */
    int stationIndex = -1;
    /**
     * Ringtone request waiting for a permission step: type 1 is ringtone, 2 notification sound and
     * 3 alarm, and index is the playlist position; -1 means none. The type also serves as the
     * permission request code.
     */
    private int mPendingRingtoneRequestType = -1;
    private int mPendingRingtoneRequestIndex = -1;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType mStreamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so each message replaces the text of the same toast.
     */
    private Toast mToast = null;
    /**
     * Default semi-transparent white; applyThemeColors replaces it with the toolbar theme's text
     * colour or the swatch colour.
     */
    private int mTextColor = 0xDFFFFFFF;
    private int mAccentTint = 0xDFFFFFFF;
    /**
     * mServiceBound is true while connected, and mServiceBinding from the bindService call until
     * onStop. onStart checks both so a pending bind is not repeated.
     */
    private boolean mServiceBound = false;
    private boolean mServiceBinding = false;
    /**
     * These three flags gate the ringtone, notification and alarm context-menu entries and their
     * handlers; share is on by default.
     */
    private boolean mRingtoneAllowed = false;
    private boolean mNotificationAllowed = false;
    private boolean mAlarmAllowed = false;
    private boolean mShareAllowed = true;
    /**
     * When true, the share item is forced onto the toolbar with its own icon; otherwise it is
     * removed from the menu.
     */
    private boolean mShareVisibleOnToolbar = true;
    /**
     * Visibility to apply on the next blink tick; it is flipped after every tick.
     */
    private boolean mTimeTextVisible = false;
    /**
     * Handler of the thread that creates the activity; track info results and error toasts are run
     * through it.
     */
    private final Handler mHandler = new Handler();
    private int mDisplayRotation = -1;
    /**
     * Track requested by the "AutoPlayTrack" launch extra, -1 for none. Whichever of
     * onServiceConnected or setupAdapter first has both the playlist and the service consumes it
     * and resets it.
     */
    private int mTrackIndex = -1;

    /**
     * Connection to AudioService; on connect it syncs the playlist with the service and starts any
     * pending track.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the null checks below cover an empty
            // reference.
            mService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            mServiceBound = true;

            // refreshPlayer does nothing unless the service already holds this playlist, so it
            // runs before the handshake below to show existing playback.
            refreshPlayer();

            // onStop stops the blinker, so paused playback of this playlist restarts it here.
            if (mService != null && isPlayingThisPlaylist()
                    && mService.getState() == AudioService.PlaybackState.Paused) {
                if (mBlinker != null) {
                    mBlinker.start();
                }
            }
            if (mPlaylist != null && mService != null) {
                Playlist playlist = mService.getPlaylist();
                if (playlist != null && playlist.size() != 0) {
                    // When both sides hold the same playlist, the activity adopts the service's
                    // object and pushes it into the adapter, so list highlighting follows the
                    // service's current index.
                    if (mPlaylist.isSamePlaylist(playlist)) {
                        mPlaylist = playlist;
                        // Player type 3 is the value this activity passes as PLAYER_TYPE in every
                        // play and start intent.
                        mService.playerType = 3;
                        // Auto start is switched off so that handing over the playlist does not
                        // start playback by itself.
                        mService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no playlist yet; hand it ours
                    mService.setPlaylist(mPlaylist);
                    mService.playerType = 3;
                    mService.setAutoStart(false);
                }

                // A track from the launch intent wins over auto play and is started
                // unconditionally here. setupAdapter, by contrast, starts it only when the service
                // is stopped or paused on another playlist.
                if (mTrackIndex >= 0) {
                    play(mTrackIndex);
                    mTrackIndex = -1;
                    mAutoPlay = false;
                    return;
                }
                if (mAutoPlay) {
                    play(0);
                    mAutoPlay = false;
                }
            }
        }

        // Called when the connection with the service disconnects unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; mService keeps its old reference until onDestroy.
            mServiceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, used directly for downloads, progress resets and deletions
     * while bound.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            mCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            mCacheServiceBound = true;
            // On each connect the service is first given the shared cache file name, then the
            // per-activity cache file name is passed to mergeAndDeleteCache.
            mCacheService.setCurrentFile("audio_cache.dat");
            mCacheService.mergeAndDeleteCache("Radio195573_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            mCacheServiceBound = false;
            // The cache listener is tied to this binding and is dropped with it.
            mCacheListener = null;
        }
    };

    // Toggles the elapsed time text on and off while playback is paused
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Example: with mTimeTextVisible false, the first tick hides the text and sets the
            // flag true, and the next tick shows it again, so each tick toggles. onStop and the
            // non-paused states force the text visible again.
            if (mTimeText != null) {
                if (mTimeTextVisible) {
                    mTimeText.setVisibility(View.VISIBLE);
                } else {
                    mTimeText.setVisibility(View.INVISIBLE);
                }
                mTimeTextVisible = !mTimeTextVisible;
            }
        }
    });

    // Updates the progress bar and elapsed time once a second while playing
    private Runnable mProgressRunnable = new Runnable() {
        @Override
        public final void run() {
            // Reposts itself every 1000 ms only while the service reports playing, so the chain
            // ends by itself on pause or stop. A position of -1 shows 0:00. The repost goes
            // through the seek bar when one was looked up, otherwise through the time text.
            if (mService != null) {
                if (mProgressBar != null) {
                    int msecs = mService.getPosition();
                    if (msecs != -1) {
                        mProgressBar.setProgress(msecs);
                        setTimeText(TimeFormatter.format(msecs));
                    } else {
                        mProgressBar.setProgress(msecs);
                        setTimeText("0:00");
                    }
                    if (mService.isPlaying()) {
                        mProgressBar.postDelayed(mProgressRunnable, 1000L);
                    }
                    return;
                }
                int msecs = mService.getPosition();
                if (msecs != -1) {
                    setTimeText(TimeFormatter.format(msecs));
                } else {
                    setTimeText("0:00");
                }
                if (mService.isPlaying()) {
                    mTimeText.postDelayed(mProgressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then album, artist and year in parentheses
     * joined by ", " with empty parts skipped, then the URI if shareable. Example: title "Song",
     * album "A", empty artist and year "1999" give "Song (A, 1999)". With no title only the URI is
     * used. The result is passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String result = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                result = item.title;
                String album, albumArtist, trackArtist;
                boolean hasAlbum, hasAlbumArtist, hasTrackArtist;
                album = item.album;
                albumArtist = item.artist;
                // The third parenthesised part is taken from item.year.
                trackArtist = item.year;
                hasAlbum = album != null && album.length() > 0;
                hasAlbumArtist = albumArtist != null && albumArtist.length() > 0;
                hasTrackArtist = trackArtist != null && trackArtist.length() > 0;
                // Parentheses appear only when at least one of the three parts is non-empty, so a
                // bare title stays as it is.
                if (hasAlbum || hasAlbumArtist || hasTrackArtist) {
                    result += " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasAlbumArtist) {
                            result += ", " + albumArtist;
                        }
                        if (hasTrackArtist) {
                            result += ", " + trackArtist;
                        }
                    } else {
                        if (hasAlbumArtist) {
                            result += albumArtist;
                            if (hasTrackArtist) {
                                result += ", " + trackArtist;
                            }
                        } else {
                            if (hasTrackArtist) {
                                result += trackArtist;
                            }
                        }
                    }
                    result += ")";
                }
                // A shareable URI is appended after a space.
                if (item.hasShareableUri()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                if (item.uri != null && item.uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, result);
    }

    /**
     * Applies a ringtone once external storage write permission exists. With permission it applies
     * at once and clears the pending request. Without it the request stays pending, and the answer
     * arrives in onRequestPermissionsResult with the type as request code.
     */
    private void requestRingtonePermission(int type, int index) {
        mPendingRingtoneRequestType = type;
        mPendingRingtoneRequestIndex = index;
        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // We don't have WRITE_EXTERNAL_STORAGE permission, check to see
            // if we should show a rationale
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform asks for a rationale, a confirm dialog explains first; only OK
                // goes on to the system permission prompt.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request the permission
                                        ActivityCompat.requestPermissions(Radio195573.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                mPendingRingtoneRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so a later permission result cannot apply it.
                                        mPendingRingtoneRequestType = -1;
                                        mPendingRingtoneRequestIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mPendingRingtoneRequestType = -1;
                                mPendingRingtoneRequestIndex = -1;
                            }
                        });
            } else {
                // The request code is the ringtone type (1, 2 or 3), which
                // onRequestPermissionsResult maps back to the RingtoneManager type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // We do have permission
            switch (type) {
                // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any
                // other type applies nothing but still clears the pending request.
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            mPendingRingtoneRequestType = -1;
            mPendingRingtoneRequestIndex = -1;
        }
    }

    /**
     * Changing system sounds needs write-settings access. After confirmation the system screen
     * opens with request code 50, and onActivityResult resumes with requestRingtonePermission if
     * access was granted.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        mPendingRingtoneRequestType = type;
        mPendingRingtoneRequestIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                mPendingRingtoneRequestType = -1;
                                mPendingRingtoneRequestIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mPendingRingtoneRequestType = -1;
                        mPendingRingtoneRequestIndex = -1;
                    }
                });
    }

    /**
     * Asks the PlaylistManager service to load the saved playlist JSON if it is no older than
     * maxAge milliseconds. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
     * the latter triggers expandPlaylist. Callers pass 86400000 (24 hours) or 0.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.action.LOAD",
                null, this, Radio195573_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195573_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (mToast == null) {
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (mToast != null) {
                mToast.setText(message);
                mToast.show();
            }
        }
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, the
     * request is remembered in mRefreshProgress and replayed by onCreateOptionsMenu.
     */
    private void showProgressActionView() {
        if (mRefreshItem != null) {
            MenuItemCompat.expandActionView(mRefreshItem);
            mRefreshProgress = false;
        } else {
            mRefreshProgress = true;
        }
    }

    /**
     * Clears the remembered request even when there is no item, so a later menu build does not
     * show progress.
     */
    private void hideProgressActionView() {
        if (mRefreshItem != null) {
            MenuItemCompat.collapseActionView(mRefreshItem);
        }
        mRefreshProgress = false;
    }

    /**
     * Rebuilds the playlist from its resources through the PlaylistManager service. The descriptor
     * is published as the manager's current playlist before the EXPAND intent names the four
     * resource arrays. Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides
     * it, and the result is saved after expanding.
     */
    private void expandPlaylist() {
        Intent intent;
        Playlist.PlaylistExpander builder;

        intent = new Intent("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio195573_PlaylistManager.class);

        builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio195573/radio_playlist_586937_236164_195573";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle follows the stored preference via mode(); repeat starts OFF, matching the
        // PLAYLIST_EXPANDED handler.
        builder.shuffleMode = mode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio195573_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195573_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195573_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195573_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195573_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195573_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showProgressActionView();
    }

    /**
     * The text is stored before the view lookup, so it survives a missing view and can be saved in
     * onSaveInstanceState.
     */
    private void setTitleText(String text) {
        mStatusText = text;
        if (mTrackTitle == null) {
            mTrackTitle = (TextView) findViewById(R.id.track_title);
        }
        if (mTrackTitle != null) {
            mTrackTitle.setText(text);
        }
    }

    private void setTimeText(String text) {
        if (mTimeText == null) {
            mTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (mTimeText != null) {
            mTimeText.setText(text);
        }
    }

    /**
     * Colours the control strip. 0xFFFFFFFF means take the text colour from the toolbar theme; any
     * other value is used directly. If the theme attribute is missing, mTextColor keeps its
     * previous value. The accent tint is derived here, but the play, pause and stop icons and both
     * texts use mTextColor.
     */
    private void applyThemeColors(int textColor) {
        int attr;
        if (textColor == 0xFFFFFFFF) {
            attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                mTextColor = textColor;
            }
        }
        else {
            mTextColor = textColor;
        }

        mAccentTint = mTextColor;
        // The accent defaults to the text colour and is replaced only when the toolbar theme
        // resolves.
        attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            mAccentTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), mTextColor);
        }

        ImageView buttonIcon = (ImageView) findViewById(R.id.play);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        }
        buttonIcon = (ImageView) findViewById(R.id.pause);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(mTextColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(mTextColor);
        }
        buttonIcon = (ImageView) findViewById(R.id.stop);
        if (buttonIcon != null) {
            buttonIcon.setColorFilter(mTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Label for a RingtoneManager type, used in error toasts. Anything other than the three sound
     * types throws, so callers pass only those.
     */
    private String ringtoneTypeName(int type) {
        int resId;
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index yields an
     * item, the item is not a live stream and, for ringtones, the device has telephony. Each
     * failure shows a long toast. Success hands the item, its playlist folder and the type to
     * SetRingtoneService, which replies through broadcasts.
     */
    private void setRingtoneFromItem(int index, int type) {
        Intent intent;
        // Same value as Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            Playlist playlist;
            if ((playlist = mPlaylist) != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs telephony; notification and alarm sounds go
                        // ahead without it.
                        if (!hasPhoneService() &&
                                type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Lowercases the fixed word and appends "_event", giving "radio_event".
     */
    private static String eventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Exactly one of play and pause is visible: pause shows only when playing is true and the
     * service holds this playlist. For example, while another playlist plays, this screen shows
     * the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            if (showPause) {
                mPlayButton.setVisibility(View.GONE);
            } else {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            if (showPause) {
                mPauseButton.setVisibility(View.VISIBLE);
            } else {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Resolves the shuffle mode from the stored PLAYLIST_MODE preference first, then the local
     * playlist's mode, then the service's, then SEQUENTIAL. The stored string comes from
     * ShuffleMode.name() in setPlaylistMode, so valueOf gets a constant name back.
     */
    private Playlist.ShuffleMode mode() {
        String savedMode = preferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (mPlaylist != null) {
                return mPlaylist.shuffleMode;
            }
            if (mService != null) {
                return mService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist objects and stores it.
     * The toast is shown only for a non-empty message, which the options menu omits.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        if (mPlaylist != null) {
            mPlaylist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = mService != null ? mService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        if ((preferences = preferences()) != null) {
            if ((editor = preferences.edit()) != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sends the repeat mode to the service through its setter, to the local playlist, and to the
     * REPEAT_MODE preference that the PLAYLIST_LOADED handler reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        if (mService != null) {
            mService.setRepeatMode(repeatMode);
        }
        if (mPlaylist != null) {
            mPlaylist.repeatMode = repeatMode;
        }
        if ((preferences = preferences()) != null) {
            if ((editor = preferences.edit()) != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Receives a fetch result and shows it. The task references are cleared at once, then the rest
     * runs through mHandler: it removes progress dialog 3 and shows info dialog 2, filled from the
     * fields set here.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        mTrackInfoTask = null;
        mTrackInfoItem = null;
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    String totalInfo;
                    removeDialog(3);

                    // A null result and StreamInfo.empty() both mean no stream details: only the
                    // item title is shown and the stream section stays hidden.
                    if (result == null || result == StreamInfo.empty()) {
                        mTitle = item.title;
                        totalInfo = "";
                    } else {
                        // A non-empty song title is placed under the item title after a blank
                        // line, for example "Station", a blank line, then "Artist - Song".
                        String line = System.getProperty("line.separator");
                        mTitle = result.getSongTitle()
                                .length() > 0 ? item.title + line + line + result.getSongTitle() : item.title;

                        // Five lines: online or offline depending on a non-zero status, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        totalInfo = new StringBuilder()
                                .append(getString(result.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline)).append(line)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(result.currentListeners),
                                        Integer.valueOf(result.uniqueListeners))).append(line)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(result.peakListeners))).append(line)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(result.maxListeners))).append(line)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(result.bitrate))).toString();
                    }
                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // the scroll offset restarts at the top.
                    mShoutcast = totalInfo;
                    mArtist = "";
                    mAlbum = "";
                    mYear = "";
                    mDescription = item.description;
                    mScrollY = 0;
                    mShowingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URL that differs from mLastBadHtml.
     */
    private boolean isNewHtml(String streamUrl) {
        return (streamUrl != null && !streamUrl.equals(mLastBadHtml));
    }

    /**
     * False while the cache service is unbound or for an empty name; otherwise checks that the
     * file at the service's path exists on disk.
     */
    private boolean hasCachedFile(String filename) {
        return mCacheService != null && filename != null && filename.length() > 0
                && new File(mCacheService.getFilePath(filename)).exists();
    }

    // Returns whether the audio service is playing this specific playlist
    private boolean isPlayingThisPlaylist() {
        // Uses isSamePlaylist against the service's playlist, so a reloaded or expanded copy of
        // this playlist still counts.
        return mService != null && mPlaylist != null &&
                mPlaylist.isSamePlaylist(mService.getPlaylist());
    }

    /**
     * Brings the strip in line with the service, but only when it is playing this playlist. The
     * title is rewritten only while the cached title view is null, and a playing service restarts
     * the one-second tick.
     */
    private void refreshPlayer() {
        if (mService != null && isPlayingThisPlaylist()) {
            if (mService.hasCurrentTrack()) {
                if (mTrackTitle == null) {
                    setTitleText(mService.getNowPlayingText());
                }
                int msecs = mService.getPosition();
                if (msecs != -1) {
                    setTimeText(TimeFormatter.format(msecs));
                }
                else {
                    setTimeText("0:00");
                }
                if (mService.isPlaying()) {
                    if (mTimeText != null) {
                        // Removing first keeps a single pending tick instead of stacking a second
                        // chain on each call.
                        mTimeText.removeCallbacks(mProgressRunnable);
                        mTimeText.postDelayed(mProgressRunnable, 1000L);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(mService.isPlaying());
        }
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
     * service's playlist is a different object for the same playlist, its current index is carried
     * over, or looked up again when stale. If the service is playing another playlist, the method
     * returns without handing anything over.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (mService != null && playlist != null) {
            Playlist audioPlaylist = mService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                if (!audioPlaylist.isIdentical((Object) mPlaylist)) {
                    if (!audioPlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    // Find current track
                    int index = audioPlaylist.getCurrentIndex();
                    // Example: a service index of -1 with current item "b.mp3" at position 2 in
                    // the new list gives index 2 via indexOf, or via indexOfUri when only the URI
                    // matches. No match leaves -1, and the index is not set.
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index),
                            mService.getCurrentItem())) {
                        // Look up current item's index in new playlist
                        AudioItem audioItem = mService.getCurrentItem();
                        if (audioItem != null) {
                            index = playlist.indexOf(audioItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // Playback state is copied even for an identical object, so the list rows show the
                // right state.
                playlist.playbackState = mService.getState();
            }
            mService.setPlaylist(playlist);
            mService.playerType = 3;
        }
    }

    /**
     * Starts a track: it moves the local cursor, reads the item from the adapter, gives the
     * service this playlist and sends the service's play action with TRACK_INDEX. Nothing is sent
     * while the service is not connected or the adapter has no item at index.
     */
    private void play(int index) {
        Intent intent;

        if (mPlaylist != null) {
            mPlaylist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;

        if (item != null && mService != null) {
            mService.setPlaylist(mPlaylist);
            mService.playerType = 3;
            mService.setAutoStart(false);
            intent = new Intent(mService.getPlayAction(), null, this,
                    mService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces refreshPlayer to rewrite the title for the new track.
            mTrackTitle = null;
            // If not yet bound, binds with the same intent and returns here, because
            // onServiceConnected then calls refreshPlayer.
            if (!mServiceBound) {
                mServiceBinding = true;
                bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayer();
        }
    }

    /**
     * Shows mPlaylist in the list and restores the scroll position saved by savePlaylistState,
     * then starts a pending launch track or auto play. Playback starts only when the service is
     * stopped, or paused on a different playlist, so it does not cut into this playlist's own
     * playback.
     */
    private void setupAdapter() {
        SharedPreferences preferences;
        int listIndex;

        if (mRecyclerView == null) {
            return;
        }

        // The adapter is created once; later calls only swap its playlist.
        if (mRecyclerView.getAdapter() == null) {
            mRecyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    mPlaylist,
                    R.layout.audio_list_row_radio195573));
        } else {
            // We are now initialized. Refresh the UI.
            PlaylistAdapter adapter = (PlaylistAdapter) mRecyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(mPlaylist);
            }
        }

        // Row position is kept in the activity's own preferences under "listIndex", separate from
        // the shared file returned by preferences().
        preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            listIndex = preferences.getInt("listIndex", 0);
            if (mLayoutManager != null) {
                mLayoutManager.scrollToPosition(listIndex);
            }
        }

        if (mPlaylist != null && mService != null) {
            if (mTrackIndex >= 0) {
                boolean isActiveList = mPlaylist.isSamePlaylist(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !isActiveList)) {
                    play(mTrackIndex);
                }
                // The launch track is consumed even when it was not started.
                mTrackIndex = -1;
            } else {
                if (!mAutoPlay) {
                    return;
                }
                boolean isActiveList = mPlaylist.isSamePlaylist(mService.getPlaylist());
                if (mService.isStopped() || (mService.isPaused() && !isActiveList)) {
                    play(0);
                }
            }
            mAutoPlay = false;
        }
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences preferences() {
        return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Publishes mPlaylist as the manager's current playlist and asks the service to write it to
     * the JSON file; PLAYLIST_SAVED answers.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.action.SAVE",
                null, this, Radio195573_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195573_playlist.json");
        Radio195573_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0), plus the playlist's playback
     * state and current track, in the activity's preferences. Nothing is stored without a layout
     * manager.
     */
    private void savePlaylistState() {
        int currentIndex;
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        if (mLayoutManager != null) {
            currentIndex = mLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentIndex == RecyclerView.NO_POSITION) {
                currentIndex = 0;
            }
            if ((preferences = getPreferences(MODE_PRIVATE)) != null) {
                if ((editor = preferences.edit()) != null) {
                    editor.putInt("listIndex", currentIndex);
                    if (mPlaylist != null) {
                        editor.putString("playerState", mPlaylist.playbackState.name());
                        editor.putInt("currentTrack", mPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Before Android 6.0, write-settings access needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Counts as having telephony unless the manager reports PHONE_TYPE_NONE; a missing manager
     * also counts as having it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        play(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the playlist index; onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        AudioItem item;

        if (mPlaylist != null && mPlaylist.isValidIndex(index)) {
            item = mPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry is offered only when the index yields an item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs telephony, matching the check in setRingtoneFromItem.
            if (mRingtoneAllowed && hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (mNotificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (mAlarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (mShareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195573_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. Once
     * access is granted, the pending request moves on to the storage permission step; otherwise it
     * is dropped. Other codes only reach super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (mPendingRingtoneRequestType != -1 && mPendingRingtoneRequestIndex != -1) {
                    requestRingtonePermission(mPendingRingtoneRequestType, mPendingRingtoneRequestIndex);
                }
            } else {
                mPendingRingtoneRequestType = -1;
                mPendingRingtoneRequestIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control strip and indicator buttons. Play, pause and stop go to the service as
     * intents and do nothing while it is not connected.
     */
    @Override
    public void onClick(View view) {
        int id;
        Intent intent;

        if (view != null) {
            id = view.getId();

            switch (id) {
                case R.id.play:
                    if (mService != null) {
                        // The play button resumes from the local playlist's current index, or from
                        // 0 without a playlist.
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                        intent = new Intent(mService.getPlayAction(), null, this,
                                mService.getClass());
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                                mPlaylist != null ? mPlaylist.getCurrentIndex() : 0);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (mService != null) {
                        intent = new Intent(mService.getPauseAction(), null,
                               this, mService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (mService != null) {
                        intent = new Intent(mService.getStopAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // Previous and next go to the service only while it plays this playlist.
                    // Otherwise only the local cursor moves, and the list is redrawn to show the
                    // new current row.
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(mService.getPreviousAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    }
                    else {
                        if (mPlaylist != null) {
                            mPlaylist.previous();
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(mService.getNextAction(), null,
                                this, mService.getClass());
                        startService(intent);
                    }
                    else {
                        if (mPlaylist != null) {
                            mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                    if (mode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. Without a playlist
                    // it is treated as OFF, so the first press selects ONE_TRACK.
                    switch (mPlaylist != null ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;
            }
        }
    }

    /**
     * Handles the row menus: the item id is the playlist index and the group id picks the action.
     * Handled cases return true, and a case that breaks without acting also ends at the final
     * return true. Unknown groups and id -1 go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int index = menuItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(menuItem);
        }
        AudioItem item;
        Intent intent;
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Track info
            case 6:
                // Opening dialog 3 triggers onPrepareDialog, which starts the fetch for the stored
                // item.
                if (mPlaylist != null) {
                    item = mPlaylist.getItem(index);
                    if (item != null) {
                        item.type.isLiveStream();
                        mTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Ringtone
            case 1:
                // Write-settings access is checked first; the storage permission step follows
                // either directly or after the settings screen returns.
                if (mRingtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                    return true;
                }
                break;

            // Notification sound
            case 2:
                if (mNotificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                    return true;
                }
                break;

            // Alarm sound
            case 3:
                if (mAlarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                    return true;
                }
                break;

            // Share
            case 4:
                // Shares the item's text as plain text; with an empty text the station name is
                // used instead.
                if (mShareAllowed) {
                    intent = null;
                    if (mPlaylist != null) {
                        item = mPlaylist.getItem(index);
                        if (item != null) {
                            String title = buildNowPlayingText(item);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            // Download and play
            case 11:
                // Download then play. A PendingIntent for AudioService carries the track index,
                // player type, playlist id, manager prefix, title and a second PendingIntent that
                // reloads the playlist JSON, so playback can be started when the download
                // finishes. Live streams and non-downloadable items are not handled here.
                if (mPlaylist != null) {
                    item = mPlaylist.getItem(index);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator.
                        // PendingIntents with equal intents and the same request code are the same
                        // token and would keep the first extras.
                        int requestCode = IdGenerator.next();
                        Playlist playlist = mPlaylist;
                        String audioTitle = item.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195573_PlaylistManager.getPrefix());
                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", audioTitle);
                        }
                        Intent loadIntent = Radio195573_PlaylistManager.createLoadIntent(this,
                                "Radio195573_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // The bound service takes the download directly; otherwise a DOWNLOAD
                            // intent carries the same URI, auto play flag and PendingIntent.
                            if (mCacheService != null) {
                                mCacheService.download(item.uri, false, true, autoPlayPendingIntent);
                            } else {
                                intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                        autoPlayPendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Download
            case 12:
                if (mPlaylist != null) {
                    item = mPlaylist.getItem(index);
                    // Queues a download without playing it, with an intent fallback while the
                    // cache service is unbound.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (mCacheService != null) {
                            mCacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            // Resume download
            case 13:
                // Requires the bound cache service; there is no intent fallback.
                if (mPlaylist != null && mCacheService != null) {
                    item = mPlaylist.getItem(index);
                    if (item != null) {
                        mCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            // Play
            case 14:
            case 15:
                play(index);
                eventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause
            case 16:
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                if (mService != null && mPlaylist != null
                        && mPlaylist.isSamePlaylist(mService.getPlaylist())
                        && mPlaylist.isCurrentIndex(index)) {
                    mService.playerType = 3;
                    mService.setAutoStart(false);
                    intent = new Intent(mService.getPauseAction(), null,
                            this, mService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Stop
            case 17:
                if (mService != null && mPlaylist != null
                        && mPlaylist.isSamePlaylist(mService.getPlaylist())
                        && mPlaylist.isCurrentIndex(index)) {
                    mService.playerType = 3;
                    mService.setAutoStart(false);
                    intent = new Intent(mService.getStopAction(), null,
                            this, mService.getClass());
                    startService(intent);
                    return true;
                }
                break;

            // Refresh cached file
            case 18:
                // For the current track of the playing playlist, playback is stopped before its
                // cached progress is reset to 0. For other rows only the progress is reset, and
                // only with the cache service bound. The list is redrawn when anything changed.
                if (mService != null && mPlaylist != null) {
                    boolean refreshed = false;
                    if (mPlaylist.isSamePlaylist(mService.getPlaylist()) &&
                            mPlaylist.isCurrentIndex(index)) {
                        mService.playerType = 3;
                        mService.setAutoStart(false);
                        mService.stopPlayback();
                        if (mCacheService != null) {
                            mCacheService.setProgress(mPlaylist.getUri(index), 0);
                        }
                        refreshed = true;
                    } else if (mCacheService != null) {
                        mCacheService.setProgress(mPlaylist.getUri(index), 0);
                        refreshed = true;
                    }
                    if (refreshed) {
                        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Delete cached file
            case 19:
                if (mPlaylist != null) {
                    item = mPlaylist.getItem(index);
                    if (item != null) {
                        // Deletes through the bound service or, while it is unbound, through a
                        // DELETE intent.
                        if (mCacheService != null) {
                            mCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                null, getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Inflates the controls into the stub, wires the buttons and list and restores saved state. It
     * then chooses how the playlist arrives: wait for a running manager job, load the saved copy
     * when expandable, or build it from resources and show it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean wasShowingTrackInfo;
        Intent intent;
        Display d;

        super.onCreate(savedInstanceState);

        mLocalBroadcastMgr = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195573_activity_title);

        wasShowingTrackInfo = false;

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // NO_ID keeps the inflated layout's own root id.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up the player controls
        if (mPlayButton == null) {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null) {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null) {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null) {
            mPauseButton.setOnClickListener(this);
        }
        if (mStopButton == null) {
            mStopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (mStopButton != null) {
            mStopButton.setOnClickListener(this);
        }

        // The layout must provide R.id.recycler; later code uses mRecyclerView without null
        // checks.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        mRecyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // Only the default value -1 is replaced, by the default station.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Do our simple instance bundle management
        if (savedInstanceState != null) {

            mShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here match those written in onSaveInstanceState, including
            // "LastBad7Html".
            mLastBadHtml = savedInstanceState.getString("LastBad7Html");
            mTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved item for an in-progress fetch marks that track info was being fetched.
            wasShowingTrackInfo = mTrackInfoItem != null;
            mTitle = savedInstanceState.getString("TrackInfoTitle");
            mAlbum = savedInstanceState.getString("TrackInfoAlbum");
            mArtist = savedInstanceState.getString("TrackInfoArtist");
            mYear = savedInstanceState.getString("TrackInfoYear");
            mShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            mDescription = savedInstanceState.getString("TrackInfoDescription");
            mScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            mStatusText = savedInstanceState.getString("StatusText");
            if (mStatusText != null) {
                setTitleText(mStatusText);
            }
            mRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            mRefreshItemNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            mExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Handle explicitly passed arguments and incoming intents
        intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation does not repeat the launch
        // track.
        if (intent != null && savedInstanceState == null) {
            mTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlay = false;

        // While the manager is already loading or expanding, no new job is started;
        // PlaylistManagerReceiver installs the playlist when its result arrives.
        if (!Radio195573_PlaylistManager.isLoadingOrExpanding(this)) {
            mExpandable = Playlist.isExpandable(this, R.array.Radio195573_track_types,
                    R.array.Radio195573_track_files);
            if (mExpandable) {
                mRefreshItemNeeded = true;
                // Max age is 0 when track info was involved, else 86400000 ms (24 hours).
                loadPlaylist(wasShowingTrackInfo || mShowingTrackInfo ?
                        0L : 86400000L);
            }
            else {
                // Non-expandable playlists are built from the four resource arrays and shown
                // immediately.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio195573/radio_playlist_586937_236164_195573";
                Playlist.PlaylistExpander tracksBuilder = builder.withResources(this, R.array.Radio195573_track_files,
                        R.array.Radio195573_track_titles,
                        R.array.Radio195573_track_descriptions,
                        R.array.Radio195573_track_types);
                tracksBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = mode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                mPlaylist = tracksBuilder.build();
                setupAdapter();
            }
        }
        else {
            // A restored instance keeps its saved flags; a fresh start computes them.
            if (savedInstanceState == null) {
                mRefreshItemNeeded = mExpandable =
                        Playlist.isExpandable(this, R.array.Radio195573_track_types,
                                R.array.Radio195573_track_files);
            }
            if (Radio195573_PlaylistManager.isExpanding(this)) {
                showProgressActionView();
            }
        }

        // Hardware volume keys control music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is kept in mDisplayRotation.
        d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            mDisplayRotation = d.getRotation();
        }
        // White asks applyThemeColors for the toolbar theme's text colour.
        applyThemeColors(0xFFFFFFFF);
    }

    /**
     * Managed dialogs: 2 shows track info, and 3 is the progress shown while it is fetched. Each
     * is created once and refilled by onPrepareDialog on every show. removeDialog(3) discards the
     * progress dialog, so the next showDialog(3) rebuilds it and starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            // Track info
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                mDialogView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(mDialogView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps the dialog from being restored after
                                // recreation.
                                mShowingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                mShowingTrackInfo = false;
                            }
                        })
                        .create();

            // Progress while track info is fetched
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the fetch and forgets the item, so a recreated
                                // activity does not resume it.
                                if (mTrackInfoTask != null) {
                                    mTrackInfoTask.cancel(true);
                                    mTrackInfoTask = null;
                                    mTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Builds the options menu: share is pinned to the toolbar or removed, and refresh is kept only
     * when the playlist needs it, replaying any progress requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (mShareVisibleOnToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // Capturing mRefreshItem here is what lets showProgressActionView act directly afterwards.
        if (mRefreshItemNeeded) {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mRefreshProgress) {
                showProgressActionView();
            }
        }
        else {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the base handling, the content ad is loaded into the same container as in
        // onCreate.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled. mService is dropped here, while unbinding itself happens
        // in onStop.
        if (mTrackInfoTask != null) {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mTrackInfoItem = null;
        mService = null;
        super.onDestroy();
    }

    /**
     * Items left unprocessed are passed to super; a true result from it marks them processed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        boolean processed = true;
        switch (menuItem.getItemId()) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Saving the list position first lets setupAdapter scroll back to it after
                // expansion.
                savePlaylistState();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    processed = false;
                }
                break;
            case R.id.share: {
                String message = "";
                // Share text prefers the service's now playing text unless it is the no_track
                // string, followed by a shareable URI. Without a current track in the service the
                // local current item is used, and finally the station name.
                if (mService != null && mService.hasCurrentTrack()) {
                    String summary = mService.getNowPlayingText();
                    if (summary != null && summary.length() > 0 &&
                            !summary.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, summary);
                    }
                    AudioItem item = mService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(mPlaylist.getCurrentItem());
                }
                String trackMetaData;
                if (message.length() == 0) {
                    trackMetaData = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                } else {
                    trackMetaData = message;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackMetaData);
                startActivity(intent);
                break;
            }
            // Shuffle is applied here, and the item still goes to super as unprocessed.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                processed = false;
                break;
            case R.id.stop:
                if (mService != null) {
                    intent = new Intent(mService.getStopAction(), null,
                            this, mService.getClass());
                    startService(intent);
                }
                break;
            default:
                processed = false;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(menuItem)) {
                processed = true;
            }
        }
        return (processed);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playback state are written each time the activity pauses.
        savePlaylistState();
        mRetainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv;
        final ScrollView scrollView;

        super.onPrepareDialog(id, dialog);
        switch (id) {

            // Track info
            case 2:
                // Each section (artist, album, year, mShoutcast, description) shows its heading,
                // divider and text together when its value is non-empty, and hides all three
                // otherwise. The title falls back to track_has_no_title.
                if (mShowingTrackInfo && mDialogView != null) {
                    tv = (TextView) mDialogView.findViewById(R.id.title_text);
                    if (tv != null) {
                        tv.setText(mTitle != null && mTitle.length() > 0 ?
                                mTitle : getString(R.string.track_has_no_title));
                    }

                    View headerView = mDialogView.findViewById(R.id.artist_heading);
                    View lineView = mDialogView.findViewById(R.id.artist_line);
                    tv = (TextView) mDialogView.findViewById(R.id.artist_text);
                    if (mArtist != null && mArtist.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(mArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = mDialogView.findViewById(R.id.album_heading);
                    lineView = mDialogView.findViewById(R.id.album_line);
                    tv = (TextView) mDialogView.findViewById(R.id.album_text);
                    if (mAlbum != null && mAlbum.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(mAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = mDialogView.findViewById(R.id.year_heading);
                    lineView = mDialogView.findViewById(R.id.year_line);
                    tv = (TextView) mDialogView.findViewById(R.id.year_text);
                    if (mYear != null && mYear.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(mYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = mDialogView.findViewById(R.id.shoutcast_heading);
                    lineView = mDialogView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) mDialogView.findViewById(R.id.shoutcast_text);
                    if (mShoutcast != null && mShoutcast.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(mShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    headerView = mDialogView.findViewById(R.id.description_heading);
                    lineView = mDialogView.findViewById(R.id.description_line);
                    tv = (TextView) mDialogView.findViewById(R.id.description_text);
                    if (mDescription != null && mDescription.length() > 0) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(mDescription);
                            tv.setVisibility(View.VISIBLE);

                            scrollView = (ScrollView) mDialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so that scrollTo runs after the dialog has laid out its
                                // content, restoring mScrollY.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, mScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Progress while track info is fetched
            case 3:
                // Starts a fetch each time the progress dialog is shown: stream info for live
                // streams whose URL is not mLastBadHtml, asset info for packaged files, remote
                // info otherwise. Each path ends in showTrackInfo or in removing the dialog with a
                // toast.
                final AudioItem item = mTrackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            mTrackInfoItem = item;
                            TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            mTrackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            // Shows the title alone without fetching.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        break;
                    }
                    mTrackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        mTrackInfoTask = assetTask;
                        try {
                            String folder = mPlaylist != null ? mPlaylist.folder : null;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ?
                                    folder + "/" + item.uri : item.uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A missing asset clears the fetch state, then the dialog is removed
                            // and the URI reported through mHandler.
                            mTrackInfoTask = null;
                            mTrackInfoItem = null;
                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.error_unable_to_find_asset, item.uri));
                                    }
                                });
                            }
                        }
                        break;
                    }
                    RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    mTrackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                } else {
                    // Without an item, the dialog is removed and an error toast shown.
                    if (mHandler != null) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                showToast(getString(R.string.error_could_not_get_selected_item));
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the ringtone types used in requestRingtonePermission. The pending
     * request is cleared afterwards in every case, whether granted, denied or unknown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(mPendingRingtoneRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(mPendingRingtoneRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(mPendingRingtoneRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        mPendingRingtoneRequestType = -1;
        mPendingRingtoneRequestIndex = -1;
    }

    /**
     * When the playlist is expandable, the manager's saved status decides what happens on return:
     * EXPANDED starts a fresh expansion, SAVED reloads the saved copy with a 24-hour limit, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (mExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195573_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        mRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Mirror of the restore block in onCreate. The dialog scroll offset is read from the view only
     * while track info is showing; otherwise no offset is written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", mTrackInfoItem);
        }
        outState.putString("LastBad7Html", mLastBadHtml);
        outState.putBoolean("ShowingTrackInfo", mShowingTrackInfo);
        if (mShowingTrackInfo && mDialogView != null) {
            View sv = mDialogView.findViewById(R.id.scrollview);
            if (sv != null) {
                mScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", mScrollY);
            }
        }
        outState.putString("TrackInfoTitle", mTitle);
        outState.putString("TrackInfoAlbum", mAlbum);
        outState.putString("TrackInfoArtist", mArtist);
        outState.putString("TrackInfoYear", mYear);
        outState.putString("TrackInfoShoutcast", mShoutcast);
        outState.putString("TrackInfoDescription", mDescription);
        outState.putBoolean("StartProgressWhenActionReady", mRefreshProgress);
        outState.putBoolean("NeedRefreshAction", mRefreshItemNeeded);
        outState.putBoolean("PlaylistIsExpandable", mExpandable);
        outState.putString("StatusText", mStatusText);
    }

    /**
     * Binds AudioService with the START action and player type 3 unless it is bound or binding,
     * binds the cache service, registers the three local receivers, then refreshes the strip.
     * onStop undoes each step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mStreamType = PodcastPreferences.getPlayerType(this);
        if (!mServiceBound && !mServiceBinding) {
            mServiceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        }
        if (!mCacheServiceBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Make sure audio model and receivers exist
        if (mAudioReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent through it inside
            // this app arrive.
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");

            // Intent filters for broadcasts from the service
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioReceiver = new AudioServiceReceiver();
            if (mAudioReceiver != null) {
                mLocalBroadcastMgr.registerReceiver(mAudioReceiver, filter);
            }
        }

        if (mSetRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");

            // Intent filters for broadcasts from the service
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null) {
                mLocalBroadcastMgr.registerReceiver(mSetRingtoneReceiver, filter);
            }
        }

        if (mPlaylistMgrReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistMgrReceiver = new PlaylistManagerReceiver();
            if (mPlaylistMgrReceiver != null) {
                mLocalBroadcastMgr.registerReceiver(mPlaylistMgrReceiver, filter);
            }
        }

        // Initialize the UI
        refreshPlayer();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding. It also cancels
     * the cache sync, unbinds both services, unregisters the receivers and stops the progress
     * ticks.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mExpandable && !Radio195573_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (mCacheSyncTask != null) {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }
        // Unbinding clears both binding flags, so the next onStart binds again.
        if (mServiceBound) {
            unbindService(mConnection);
            mServiceBound = false;
            mServiceBinding = false;
        }
        if (mCacheServiceBound) {
            unbindService(mCacheConnection);
            mCacheServiceBound = false;
        }
        if (mAudioReceiver != null) {
            mLocalBroadcastMgr.unregisterReceiver(mAudioReceiver);
            mAudioReceiver = null;
        }
        if (mSetRingtoneReceiver != null) {
            mLocalBroadcastMgr.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistMgrReceiver != null) {
            mLocalBroadcastMgr.unregisterReceiver(mPlaylistMgrReceiver);
            mPlaylistMgrReceiver = null;
        }
        if (mTimeText != null) {
            mTimeText.removeCallbacks(mProgressRunnable);
        }
        // Dropping the cached views makes them be looked up again, and lets refreshPlayer rewrite
        // the title after a restart.
        mTrackTitle = null;
        mProgressBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (mBlinker != null) {
            mBlinker.stop();
            if (mTimeText != null) {
                mTimeText.setVisibility(View.VISIBLE);
            }
        }

        // The remembered progress request is cleared too, so a rebuilt menu starts without it.
        hideProgressActionView();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A white background swatch leaves the strip colour unchanged, but the text colour is
        // still applied.
        if (bgColor != 0xFFFFFFFF) {
            mToolbarColor = bgColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(mToolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The layout must provide the recycler, the music_controls stub and the content ad
        // container that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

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
     * Receives the PlaylistManager results. Loaded and expanded playlists replace mPlaylist, take
     * their modes, are synced with the service and shown. A failed load falls back to expanding,
     * and among the errors only an expansion error changes the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isActiveList = false;
            if ("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before mPlaylist is replaced: the list is active when the service has no
                // playlist or holds this one.
                if (mService != null &&
                        (mService.getPlaylist() == null ||
                                mService.getPlaylist().isSamePlaylist(mPlaylist))) {
                    isActiveList = true;
                }
                String savedRepeat = preferences().getString("REPEAT_MODE", null);
                // Repeat comes from the stored REPEAT_MODE name, defaulting to OFF.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = mode();

                Playlist playlist = Radio195573_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    // Repeat mode is the saved one on load and OFF on expand, and shuffle mode is
                    // taken from mode(). Modes kept on the previous local playlist are therefore
                    // not carried over.
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(mPlaylist);
                    setupAdapter();
                    // The loaded playlist is written back with the modes just applied.
                    savePlaylist();
                    if (isActiveList) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                    refreshPlayer();
                    // Same blink restart as in onServiceConnected, for paused playback of this
                    // playlist.
                    if (mService != null && isPlayingThisPlaylist()
                            && mService.getState() == AudioService.PlaybackState.Paused) {
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A saved copy that could not be loaded is rebuilt by expansion.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (mService != null &&
                        (mService.getPlaylist() == null ||
                                mService.getPlaylist().isSamePlaylist(mPlaylist))) {
                    isActiveList = true;
                }
                // An expanded playlist always starts with repeat OFF.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = mode();

                Playlist playlist = Radio195573_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    mPlaylist = playlist;
                    mPlaylist.repeatMode = repeatMode;
                    mPlaylist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(mPlaylist);
                    setupAdapter();
                    if (isActiveList) {
                        mService.setPlaylist(mPlaylist);
                        mService.playerType = 3;
                    }
                }
                hideProgressActionView();
            } else if ("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do
            } else if ("com.renbelix.narodnamuzika.Radio195573.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf expects a PlaylistStatus name; only ERROR_EXPANDING hides the
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideProgressActionView();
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
     * Updates the strip from AudioService broadcasts, ignoring all of them while the service is
     * not playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant. Preparing shows the pause
                // button and resets the time, Stopped resets the time and clears the title,
                // Playing refreshes, and Paused starts the blinker.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (mService != null) {
                            setTitleText(mService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (mBlinker != null) {
                            if (mTimeText != null) {
                                mBlinker.stop();
                                mTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (mProgressBar != null) {
                            mProgressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (mProgressBar == null) {
                            mProgressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (mProgressBar != null) {
                            mProgressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (mBlinker != null) {
                            if (mTimeText != null) {
                                mBlinker.stop();
                                mTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // On stop the title is blanked, unless it is unset or already reads
                        // no_track.
                        if (mStatusText != null && !mStatusText.equals(getString(
                                R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        refreshPlayer();
                        updatePlayPauseButtons(true);
                        if (mBlinker != null) {
                            if (mTimeText != null) {
                                mBlinker.stop();
                                mTimeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (mBlinker != null) {
                            mBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so row icons follow playback.
                RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                int msecs;
                if (mProgressBar != null) {
                    // Position in milliseconds, 0 when missing; the seek bar is updated only when
                    // it has been looked up.
                    msecs = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    mProgressBar.setProgress(msecs);
                    setTimeText(TimeFormatter.format(msecs));
                }
                else {
                    msecs = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(msecs));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. While the service is stopped, a new text is blanked
                // unless the title is unset or reads no_track.
                if (titleText != null && titleText.length() != 0) {
                    if (mService != null
                            && mService.getState() == AudioService.PlaybackState.Stopped
                            && mStatusText != null
                            && !mStatusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                } else {
                    titleText = getString(R.string.no_track);
                }
                setTitleText(titleText);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

                // Errors are shown in place of the title.
                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist's items in line with the files and the player state
    final class CacheSyncTask extends AsyncTask {

        /**
         * All playlist, service and cache access goes through owner.
         */
        Radio195573 owner;

        /**
         * Runs off the main thread. For each playlist item known to the cache, it reconciles the
         * downloaded flag with the file on disk and, while the audio service is connected, the
         * playing state. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.mPlaylist;
            boolean changed = false;
            if (playlist != null && owner.mCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (owner.mService != null) {
                    // playing is true when the service holds this playlist; otherwise
                    // AudioItem.empty() is used as the comparison item for isCurrent.
                    boolean playing = owner.mPlaylist.isSamePlaylist(owner.mService.getPlaylist());
                    AudioItem current = playing ? owner.mService.getCurrentItem() : AudioItem.empty();
                    int count = owner.mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.mPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(current);
                            // Example: an entry in state DOWNLOADED with the flag clear gets the
                            // flag set when its file exists; without the file its state is reset
                            // to NONE.
                            if (owner.mCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.mCacheService.getCacheItem(url);
                                // A downloaded flag survives only while the cached file exists;
                                // otherwise the flag is cleared.
                                if (cacheItem.downloaded) {
                                    if (!owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.mCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Does the file corresponding to the existing cache item exist?
                                    if (owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.mCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.mCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // cacheState was read before the updates above, so it reflects the
                                // entry as fetched.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are re-enqueued only while downloads are allowed, and never for
                                // live streams or items that are not downloadable.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.mCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!playing || !isCurrent)) {
                                    // A PLAYING or STREAMING entry that is not the current item of
                                    // this playlist is marked STOPPED.
                                    owner.mCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the service's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Other states leave the entry
                            // unchanged.
                            if (playing && isCurrent) {
                                if (owner.mService.isPlaying()) {
                                    if (owner.mService.isStreaming()) {
                                        owner.mCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.mCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (owner.mService.isPaused()) {
                                    owner.mCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the downloaded flag and the file are
                    // reconciled. Entries already consistent are skipped with continue and do not
                    // count as changed.
                    int count = owner.mPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = owner.mPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (owner.mCacheService.hasItem(url)) {
                                CacheItem cacheItem = owner.mCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (owner.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    owner.mCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (owner.hasCachedFile(cacheItem.fileName)) {
                                        owner.mCacheService.setDownloaded(url, true);
                                    } else {
                                        owner.mCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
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
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.mRecyclerView != null) {
                RecyclerView.Adapter adapter = owner.mRecyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
