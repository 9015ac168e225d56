/*
 * Shows one radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * with a bound AudioCacheService handling downloads and progress records. The playlist is built at
 * once from array resources, or, when those resources make it expandable, requested from
 * Radio194858_PlaylistManager with LOAD, EXPAND and SAVE intents; the manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into mPlaylist and a refreshed list. onStart binds
 * both services and registers three local receivers, and onStop undoes all of that and saves an
 * expandable playlist. State broadcasts from the audio service drive the play and pause buttons,
 * the time text and its blinking. Row context menus open a track info dialog, share text, run
 * download actions and set ringtones behind runtime and write-settings permission flows.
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
 * The activity is its own listener for the control buttons, and it receives row clicks and context
 * menu requests from PlaylistAdapter.
 */
public class Radio194858 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /* Playlist file and resource IDs */
    private static final String PLAYLIST_FILENAME = "Radio194858_playlist.json";
    /**
     * These four array resource IDs describe the bundled tracks: Playlist.isExpandable and
     * withResources read them directly, and expandPlaylist passes them to the playlist manager as
     * intent extras.
     */
    private static final int TRACK_LIST = R.array.Radio194858_track_files;
    private static final int TRACK_TITLES = R.array.Radio194858_track_titles;
    private static final int TRACK_DESCRIPTIONS = R.array.Radio194858_track_descriptions;
    private static final int TRACK_TYPES = R.array.Radio194858_track_types;

    /* SharedPref cache downloads filename */
    private static final String CACHE_FILENAME = "Radio194858_cache.dat";

    /* Visibility of various action items */
    private static final boolean SHARE_ALLOWED = true;
    private static final boolean SHARE_VISIBLE = true;
    /**
     * With these three flags false, onCreateItemContextMenu adds no groups 1 to 3, and
     * onContextItemSelected ignores those groups even if a menu item with one arrives.
     */
    private static final boolean RINGTONE_ALLOWED = false;
    private static final boolean NOTIFICATION_ALLOWED = false;
    private static final boolean ALARM_ALLOWED = false;

    /* Parent activity */
    private static ParentChecker parentResolver = new ParentChecker();

    /* Analytics */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Radio";

    /* Save instance state bundle keys */
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * The key holds mLastBad7Html across recreation, so isNewFailure compares against the same
     * value after a rotation.
     */
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /* Dialog IDs */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Used with showDialog, onCreateDialog, onPrepareDialog and removeDialog; the waiting dialog's
     * preparation is what starts a track info fetch.
     */
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    /* Current track information */
    private String mStatusText;

    /* Services */
    private AudioService mAudioService;
    /**
     * Set in mCacheConnection.onServiceConnected. Where it is null, the download and delete
     * actions fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService mCacheService;

    /* Playlist management */
    private Playlist mPlaylist;
    /**
     * Both are assigned in onCreate. playTrack and several menu actions call
     * mPlaylistView.getAdapter() without a null check.
     */
    protected RecyclerView mPlaylistView;
    protected LinearLayoutManager mLayoutManager;

    /* Broadcast receivers */
    private AudioServiceReceiver mAudioServiceReceiver;
    private SetRingtoneReceiver mSetRingtoneReceiver;
    private PlaylistManagerReceiver mPlaylistManagerReceiver;

    /* Playlist loading/saving */
    private boolean mPlaylistExpandable;
    /**
     * Set false in onCreate and cleared again in refreshPlaylistView and onServiceConnected once a
     * start from track 0 has been considered.
     */
    private boolean mAutoPlayOnConnect;

    /* Play button, pause buttons */
    private ImageButton mPlayButton;
    private ImageButton mPauseButton;
    private ImageButton mStopButton;

    /* Seek bar when playing remote or in-app track */
    private SeekBar mSeekBar;
    private TextView mCurrentTimeTextView;

    /* Track title when playing remote or in-app track */
    private TextView mTrackTextView;

    /* Color stuff */
    private int mToolbarColor;
    /**
     * Tint for the control icons and texts until applyThemeColor replaces it with a theme or
     * swatch color.
     */
    private int mTintColor = 0xdfffffff;
    private int mSecondaryTintColor = 0xdfffffff;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex. It
     * names the station in share text when no track text is available.
     */
    int stationIndex = -1;

    /* Track info dialog */
    private View mTrackInfoView;
    /**
     * These fields are what onPrepareDialog writes into the track info dialog; onSaveInstanceState
     * stores them and onCreate reads them back, so the dialog shows the same content after
     * recreation.
     */
    int mTrackInfoScrollY;
    String mTrackInfoTitle;
    String mTrackInfoAlbum;
    String mTrackInfoArtist;
    String mTrackInfoYear;
    String mTrackInfoShoutcast;
    String mTrackInfoDescription;

    /* Web page track info */
    AudioItem mGettingTrackInfo;
    /**
     * The fetch started by onPrepareDialog for the waiting dialog. It is cancelled when that
     * dialog is cancelled and in onDestroy, and showTrackInfo clears it once a result arrives.
     */
    TrackInfoTask mTrackInfoTask;
    /**
     * isNewFailure compares a live stream URI with this value; a stream info fetch starts only
     * when they differ.
     */
    volatile String mLastBad7Html;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; it is saved so onCreate
     * can pick a max age of 0 for the playlist load.
     */
    boolean mShowingTrackInfo;

    /* Used to synchronize the shared preference cache with external files directories */
    private CacheSyncTask mCacheSyncTask;

    /* Miscellaneous */
    private Toast mToast = null;
    /**
     * Carries the player, ringtone and playlist manager broadcasts within this process, registered
     * in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager mLocalBroadcastManager;
    /**
     * mBindPending stops onStart from calling bindService again between the bind request and
     * onServiceConnected; onStop clears both flags after unbinding.
     */
    private boolean mBound = false;
    private boolean mBindPending = false;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean mRetainingConfiguration;
    /**
     * Records that the refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu starts it once mRefreshItem is found.
     */
    private boolean mStartProgressWhenReady;
    private boolean mNeedRefreshAction;
    /**
     * Null when the menu has not been built or when mNeedRefreshAction removed the refresh item;
     * showRefreshAction and hideRefreshAction then only touch the flag.
     */
    private MenuItem mRefreshItem;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader mSetRingtonePlaylist;

    /* Blinker */
    private boolean mBlinkingPlayPause = false;
    /**
     * A Handler made with no looper argument binds to the thread that constructs the activity, the
     * main thread, so showTrackInfo's posted dialog work runs there.
     */
    private final Handler mHandler = new Handler();
    /**
     * BlinkTimer runs this runnable on its own schedule while the player is paused, making the
     * elapsed time text flash.
     */
    private BlinkTimer mBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (mCurrentTimeTextView != null)
            {
                // The flag starts false, so the first tick hides the time text and the next shows
                // it again; stopping callers set VISIBLE so the text never stays hidden.
                mCurrentTimeTextView.setVisibility(mBlinkingPlayPause ? View.VISIBLE : View.INVISIBLE);
                mBlinkingPlayPause = !mBlinkingPlayPause;
            }
        }
    });

    /* Media player state */
    private PlayerType mPlayerType = PlayerType.STREAM;
    /**
     * Despite its name this holds the list row to use, while mPendingPermissionRequest holds the
     * type code 1, 2 or 3; -1 in either means nothing is pending.
     */
    private int mPendingRingtoneType = -1;
    private int mPendingPermissionRequest = -1;
    /**
     * A track index taken from the "AutoPlayTrack" extra of the starting intent, -1 for none; it
     * is consumed once by refreshPlaylistView or onServiceConnected.
     */
    private int mAutoPlayTrack = -1;
    private int mDisplayRotation = -1;

    /**
     * Stores type and row before asking, because the answer comes back asynchronously in
     * onRequestPermissionsResult, which reads the stored row and uses the type code as its request
     * code. With the storage permission already granted, it calls setRingtone directly and clears
     * the pending pair.
     */
    private void saveRingtoneWithPermission(int type, int position)
    {
        mPendingPermissionRequest = type;
        mPendingRingtoneType = position;

        int status = ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED)
        {
            // The platform reports a rationale only after an earlier denial; the explanation
            // dialog's OK then issues the real request, and any other choice drops the pending
            // pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // showPermissionDialog gives this one listener to both buttons, so the
                        // which value is what tells OK from Cancel.
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Radio194858.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                mPendingPermissionRequest);
                            break;
                        default:
                            mPendingPermissionRequest = -1;
                            mPendingRingtoneType = -1;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mPendingPermissionRequest = -1;
                        mPendingRingtoneType = -1;
                    }
                };
                showPermissionDialog(msg, listener, cancelListener);
            }
            else
                ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
        }
        else
        {
            // Maps the local type codes to RingtoneManager types: 1 to TYPE_RINGTONE, 2 to
            // TYPE_NOTIFICATION, 3 to TYPE_ALARM. Any other code sets nothing.
            switch (type)
            {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            mPendingPermissionRequest = -1;
            mPendingRingtoneType = -1;
        }
    }

    /**
     * A track titled "Song" with artist "A", no album and year "1999" gives "Song (A, 1999)",
     * followed by a space and item.uri when hasShareableUri is true; the result is then passed
     * through R.string.listening_to.
     */
    private String describeTrack(AudioItem item)
    {
        // Builds "title (artist, album, year)" followed by the URL for remote tracks

        String buf = "";
        if (item != null)
        {
            // Make sure title is not empty, else all bets are off
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                buf = title;

                // Make sure we have atleast one item:
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                int count = 0;
                // count is only used to decide whether the parentheses appear at all; each present
                // field adds one.
                count += (artist != null && artist.length() > 0) ? 1 : 0;
                count += (album != null && album.length() > 0) ? 1 : 0;
                count += (year != null && year.length() > 0) ? 1 : 0;

                if (count != 0)
                {
                    buf += " (";

                    // Fields are joined in the order artist, album, year with ", " and only
                    // non-empty ones are written, so album "B" alone yields "(B)".
                    if (artist != null && artist.length() > 0)
                    {
                        buf += artist;
                        if (album != null && album.length() > 0)
                            buf += ", " + album;
                        if (year != null && year.length() > 0)
                            buf += ", " + year;
                    }
                    else if (album != null && album.length() > 0)
                    {
                        buf += album;
                        if (year != null && year.length() > 0)
                            buf += ", " + year;
                    }
                    else if (year != null && year.length() > 0)
                        buf += year;

                    buf += ")";
                }

                // Only items reporting a shareable URI get their address appended, so bundled
                // asset tracks do not leak a local path into the shared text.
                if (item.hasShareableUri())
                {
                    // Append the URL
                    if (buf.length() > 0)
                        buf += " ";
                    buf += item.uri;
                }
            }
            else
            {
                // Track has no title
                String url = item.uri;
                // Without a title, artist, album and year are ignored and the text is the URI
                // alone, or empty when that is missing too.
                if (url != null && url.length() > 0)
                {
                    buf += item.uri;
                }
            }
        }

        // The formatting is applied even when buf is empty, so the caller receives the template
        // text with an empty argument rather than an empty string.
        return getString(R.string.listening_to, buf);
    }

    /**
     * Set status and status view.
     *
     * @param status New status.
     */
    private void setTrackTitle(String status)
    {
        // mStatusText is kept as well as shown, because onSaveInstanceState stores it and the
        // state receiver compares it with the no_track text before blanking it.
        mStatusText = status;
        // The view is looked up lazily and cached; playTrack and onStop set the cache to null so
        // the next call finds the view again.
        if (mTrackTextView == null)
            mTrackTextView = (TextView) findViewById(R.id.track_title);
        if (mTrackTextView != null)
            mTrackTextView.setText(status);
    }

    /**
     * Used only to word error toasts in setRingtone; any type other than the three RingtoneManager
     * constants throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type)
    {
        int id;
        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    private static String buildEventName()
    {
        // Returns "radio_event", built from ANALYTICS_ACTIVITY_TYPE.
        return ANALYTICS_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Builds a fresh playlist description, hands it to the manager through setCurrentPlaylist,
     * then starts the manager service with the EXPAND action and the track resources. The manager
     * replies with a PLAYLIST_EXPANDED or ERROR broadcast, which PlaylistManagerReceiver handles
     * and which ends the refresh animation.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio194858_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194858/radio_playlist_586937_236164_194858";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // Shuffle comes from defaultPlaylistMode, so a mode saved in the playback preferences
        // survives a refresh; repeat always starts OFF here.
        expander.shuffleMode = defaultPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The static current playlist is set before startService; the receiver later reads the
        // expanded result back with getCurrentPlaylist.
        Radio194858_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", TRACK_LIST);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        // Asks the manager to write PLAYLIST_FILENAME after expanding, so the next loadPlaylist
        // can find a saved copy.
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // The refresh animation runs from here until PLAYLIST_EXPANDED or an ERROR_EXPANDING
        // status calls hideRefreshAction.
        showRefreshAction();
    }

    /**
     * maxAge is in milliseconds and travels to the manager as MAX_AGE_MILLISECS. A successful load
     * broadcasts PLAYLIST_LOADED; PLAYLIST_NOT_LOADED makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.action.LOAD", null,
            this, Radio194858_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then scrolls to the
     * "listIndex" row saved by savePlaylistState, then decides whether to start playback.
     */
    private void refreshPlaylistView()
    {
        if (mPlaylistView == null)
            return;
        // The adapter receives this activity three times: as context, as item click listener and
        // as context menu listener.
        if (mPlaylistView.getAdapter() == null)
            mPlaylistView.setAdapter(
                new PlaylistAdapter(this, this, this, mPlaylist, R.layout.audio_list_row_radio194858));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) mPlaylistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(mPlaylist);
        }

        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            // Defaults to row 0 when nothing has been saved yet.
            int position = pref.getInt("listIndex", 0);
            if (mLayoutManager != null)
                mLayoutManager.scrollToPosition(position);
        }

        // Auto play needs both a playlist and a bound service, so it runs from here or from
        // onServiceConnected, whichever happens with both present.
        if (mPlaylist != null && mAudioService != null)
        {
            if (mAutoPlayTrack >= 0)
            {
                boolean same = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused from this list is not restarted.
                // Example: service paused on this same list and AutoPlayTrack 2 leaves the service
                // alone but still clears mAutoPlayTrack.
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !same))
                    playTrack(mAutoPlayTrack);
                mAutoPlayTrack = -1;
            }
            else if (mAutoPlayOnConnect)
            {
                boolean same = mPlaylist.isSamePlaylist(mAudioService.getPlaylist());
                if (mAudioService.isStopped() || (mAudioService.isPaused() && !same))
                    playTrack(0);
            }

            // Cleared once both playlist and service were present, whether or not anything
            // started.
            mAutoPlayOnConnect = false;
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE; savePlaylistState instead
     * uses getPreferences, which the platform keys to this activity class.
     */
    private SharedPreferences getPlaybackPrefs()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode in order: the name saved under PLAYLIST_MODE, then the current
     * playlist's mode, then the service's, then SEQUENTIAL. A saved name that is not a ShuffleMode
     * constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode defaultPlaylistMode()
    {
        SharedPreferences prefs = getPlaybackPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (mode == null)
        {
            if (mPlaylist != null)
                mode = mPlaylist.shuffleMode;
            else if (mAudioService != null)
                mode = mAudioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistState()
    {
        if (mLayoutManager == null)
            return;
        // NO_POSITION comes back when no row is fully visible, for example with an empty
        // list. It is stored as 0 so scrollToPosition gets a valid index.
        int position = mLayoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION)
            position = 0;
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null)
        {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null)
            {
                edit.putInt("listIndex", position);

                if (mPlaylist != null)
                {
                    // The playback state is stored by enum name and the current index as an int,
                    // next to the scroll row.
                    edit.putString("playerState", mPlaylist.playbackState.name());
                    edit.putInt("currentTrack", mPlaylist.getCurrentIndex());
                }

                // commit writes synchronously, so the values are on disk before onPause returns.
                edit.commit();
            }
        }
    }

    /**
     * Hands mPlaylist to the manager before starting the SAVE intent; the manager reports
     * PLAYLIST_SAVED or an ERROR_SAVING status.
     */
    private void savePlaylistFile()
    {
        Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.action.SAVE", null,
            this, Radio194858_PlaylistManager.class);
        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio194858_PlaylistManager.setCurrentPlaylist(mPlaylist);
        startService(saveIntent);
    }

    /**
     * True only when the service is bound and holds the same playlist; UI updates, previous and
     * next, and the state receiver all depend on it.
     */
    private boolean isPlayingPlaylist()
    {
        boolean playing = (mAudioService != null && mPlaylist != null &&
            mPlaylist.isSamePlaylist(mAudioService.getPlaylist()));
        return playing;
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so the method reports true there.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }

    /**
     * Reports telephony unless the manager exists and says PHONE_TYPE_NONE; a missing
     * TelephonyManager therefore counts as a phone.
     */
    private boolean hasTelephony()
    {
        boolean telephony = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            telephony = false;
        return telephony;
    }

    /**
     * The flag is set first so that, when the menu is not built yet, onCreateOptionsMenu sees it
     * and calls back here with mRefreshItem found.
     */
    private void showRefreshAction()
    {
        mStartProgressWhenReady = true;
        if (mRefreshItem != null)
        {
            // Animate the action item
            android.support.v4.view.MenuItemCompat.expandActionView(mRefreshItem);
            // Once the animation has started the flag is cleared, so a later menu rebuild does not
            // start it a second time.
            mStartProgressWhenReady = false;
        }
    }

    private void hideRefreshAction()
    {
        if (mRefreshItem != null)
        {
            // Stop the animation
            android.support.v4.view.MenuItemCompat.collapseActionView(mRefreshItem);
        }
        // Clearing the flag also cancels an animation requested before the menu existed.
        mStartProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service is playing this playlist, so controls for another list's
     * playback are never shown here.
     */
    private void refreshPlaybackUi()
    {
        if (mAudioService != null && isPlayingPlaylist())
        {
            // If service is playing this playlist...
            if (mAudioService.hasCurrentTrack())
            {
                int currentPosition;
                String timeText;

                // The title is only rewritten when the cached view is null, as it is after
                // playTrack and onStop; otherwise the broadcast receiver keeps it current.
                if (mTrackTextView == null)
                {
                    // Set the track title
                    setTrackTitle(mAudioService.getNowPlayingText());
                }

                // Set the time text
                currentPosition = mAudioService.getPosition();
                // The service reports -1 when it has no position, shown as "0:00"; any other value
                // is formatted, for example 65000 as a minute and five seconds if the position is
                // in milliseconds.
                timeText = (currentPosition != -1) ? TimeFormatter.format(currentPosition) : "0:00";
                setTimeText(timeText);

                // If service is playing, start the progress updater
                if (mAudioService.isPlaying())
                {
                    if (mCurrentTimeTextView != null)
                    {
                        // Removing first keeps a single progress runnable queued no matter how
                        // often this method runs.
                        mCurrentTimeTextView.removeCallbacks(mUpdateProgress);
                        mCurrentTimeTextView.postDelayed(mUpdateProgress, 1000);
                    }
                }
            }
            else
            {
                // Service has no track
                setTimeText("0:00");
            }

            // Update the play and pause button visibility
            updatePlayPauseButtons(mAudioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Even when the caller says playing, the pause button only appears if the service is
        // playing this playlist; otherwise the play button shows.
        playing = (playing && isPlayingPlaylist());

        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null)
            mPlayButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null)
            mPauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setTimeText(String text)
    {
        if (mCurrentTimeTextView == null)
            mCurrentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (mCurrentTimeTextView != null)
            mCurrentTimeTextView.setText(text);
    }

    /**
     * Repeats once a second while the service is playing: moves the seek bar when one exists and
     * rewrites the time text, then posts itself again. It stops rescheduling itself as soon as
     * isPlaying is false.
     */
    private Runnable mUpdateProgress = new Runnable()
    {
        @Override
        public void run()
        {
            if (mAudioService != null)
            {
                String time;
                if (mSeekBar != null)
                {
                    int position = mAudioService.getPosition();
                    if (position != -1)
                    {
                        mSeekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                        setTimeText(time);
                    }
                    else
                    {
                        mSeekBar.setProgress(position);
                        time = "0:00";
                        setTimeText(time);
                    }
                    // The next run is posted on the same view that carried this one, so onStop's
                    // removeCallbacks on the time view only catches the text-only path.
                    if (mAudioService.isPlaying())
                        mSeekBar.postDelayed(mUpdateProgress, 1000);
                }
                else // no seek bar --> update the time text only
                {
                    int position = mAudioService.getPosition();
                    if (position != -1)
                    {
                        time = TimeFormatter.format(position);
                        setTimeText(time);
                    }
                    else
                    {
                        time = "0:00";
                        setTimeText(time);
                    }

                    if (mAudioService.isPlaying())
                        mCurrentTimeTextView.postDelayed(mUpdateProgress, 1000);
                }
            }
        }
    };

    /**
     * Example: with mLastBad7Html null, any non-null URI counts as new; once it equals that URI,
     * the stream fetch is skipped and only local data is shown.
     */
    private boolean isNewFailure(String bad7Html)
    {
        boolean newFailure = (bad7Html != null && !bad7Html.equals(mLastBad7Html));
        return newFailure;
    }

    /**
     * Receives a fetch result, clears the task fields at once so the waiting dialog's cancel
     * listener finds no task, then posts the dialog swap to mHandler so it runs on the main thread
     * whatever thread calls it.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        mTrackInfoTask = null;
        mGettingTrackInfo = null;

        if (mHandler != null)
        {
            mHandler.post(new Runnable() { public void run() {
                removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);

                String text;
                // StreamInfo.empty() is compared by reference, so only that exact object selects
                // the local-only branch.
                if (info != null && info != StreamInfo.empty())
                {
                    String sep = System.getProperty("line.separator");
                    // With a song title the dialog title reads the track title, a blank line, then
                    // the song title, using the platform line separator.
                    if (info.getSongTitle().length() > 0)
                        mTrackInfoTitle = item.title + sep + sep + info.getSongTitle();
                    else
                        mTrackInfoTitle = item.title;
                    // Builds five lines: online or offline from status, current and unique
                    // listeners, peak listeners, maximum listeners and bitrate.
                    text = getString(info.status != 0 ? R.string.metadata_status_online :
                        R.string.metadata_status_offline);
                    text += sep;
                    text += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    text += sep;
                    text += getString(R.string.metadata_peak_listeners, info.peakListeners);
                    text += sep;
                    text += getString(R.string.metadata_max_listeners, info.maxListeners);
                    text += sep;
                    text += getString(R.string.metadata_bitrate, info.bitrate);
                }
                else
                {
                    mTrackInfoTitle = item.title;
                    text = "";
                }

                // Artist, album and year are blanked so onPrepareDialog hides those sections for a
                // radio item; the stream text and the description are the only bodies shown.
                mTrackInfoShoutcast = text;
                mTrackInfoArtist = "";
                mTrackInfoAlbum = "";
                mTrackInfoYear = "";
                mTrackInfoDescription = item.description;
                // A new result always opens scrolled to the top.
                mTrackInfoScrollY = 0;

                mShowingTrackInfo = true;
                // showDialog triggers onPrepareDialog, which copies the fields above into the
                // dialog views.
                showDialog(DIALOG_TRACK_INFO);
                isNewFailure(item.uri);
            }});
        }
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
     * and a phone for type 1, which is RingtoneManager.TYPE_RINGTONE. Each failure shows a long
     * toast; success hands the item, the playlist folder and the type to SetRingtoneService.
     */
    private void setRingtone(int position, int type)
    {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) == false)
        {
            // External storage must be available for copying ringtone
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
            return;
        }

        // Get the selected item from the current playlist
        Playlist list = mPlaylist;
        if (list != null)
        {
            AudioItem selected = null;
            if (list.isValidIndex(position))
                selected = list.getItem(position);
            if (selected != null)
            {
                if (selected.type.isLiveStream()) // live streams cannot be used
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                else
                {
                    if (!hasTelephony() && type == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selected);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", list.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                    // The service reports back with RINGTONE_SET or ERROR broadcasts, which
                    // SetRingtoneReceiver receives.
                    startService(intent);
                }
            }
            else
            {
                // Could not resolve selected item
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // No playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Sets the playlist's current index even when the item cannot be resolved; playback starts
     * only with an adapter item and a bound service.
     */
    private void playTrack(int index)
    {
        // Set the playlist's current index
        if (mPlaylist != null)
            mPlaylist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) mPlaylistView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
            item = adapter.getItem(index);

        if (item != null && mAudioService != null)
        {
            // Set the service's playlist to this one
            mAudioService.setPlaylist(mPlaylist);
            // The player type 3 set here is the same value this class sends as PLAYER_TYPE in its
            // intents.
            mAudioService.playerType = 3;
            mAudioService.setAutoStart(false);

            // Start playing here
            Intent play = new Intent(mAudioService.getPlayAction(), null,
                this, mAudioService.getClass());
            play.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            // Playback starts through a service intent carrying TRACK_INDEX, not through a direct
            // method call.
            startService(play);

            // Clear track text
            mTrackTextView = null;

            // Ensure the service is bound
            if (mBound == false)
            {
                mBindPending = true;
                // When the binding was lost, the play intent doubles as the bind intent and the UI
                // refresh is left to onServiceConnected.
                bindService(play, mPlayerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int index)
    {
        if (index < 0)
            return;

        playTrack(index);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu item's group ID encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share) and its item ID is the row index, which onContextItemSelected reads back.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int id)
    {
        if (mPlaylist != null && mPlaylist.isValidIndex(id))
        {
            AudioItem item = mPlaylist.getItem(id);
            if (item != null)
            {
                // A row without an item gets the generic title and no info entry, but the share
                // entry can still be added.
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (RINGTONE_ALLOWED && hasTelephony())
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            if (NOTIFICATION_ALLOWED)
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            if (ALARM_ALLOWED)
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            if (SHARE_ALLOWED)
                menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group ID with the row in the item ID; an item ID of -1 or an unknown group
     * goes to the base class. Groups 11 to 19 handle download, playback and delete actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int rowId = menuItem.getItemId();
        if (rowId != -1)
        {
            int group = menuItem.getGroupId();

            // Display track info?
            if (group == 6)
            {
                if (mPlaylist != null)
                {
                    AudioItem item = mPlaylist.getItem(rowId);
                    if (item != null)
                    {
                        item.type.isLiveStream();
                        // The item is stored before showDialog because onPrepareDialog reads
                        // mGettingTrackInfo to start the fetch.
                        mGettingTrackInfo = item;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                return true;
            }

            // Share?
            if (group == 4)
            {
                if (SHARE_ALLOWED)
                {
                    Intent send = null;
                    if (mPlaylist != null)
                    {
                        AudioItem item = mPlaylist.getItem(rowId);
                        if (item != null)
                        {
                            // "I am listening to <item title> etc."
                            String song = describeTrack(item);
                            // describeTrack always returns the listening_to text, so the station
                            // name fallback is used only if that text comes out empty.
                            if (song.length() == 0)
                                song = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                            send = new Intent(Intent.ACTION_SEND);
                            send.setType("text/plain");
                            send.putExtra(Intent.EXTRA_TEXT, song);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (send != null)
                    {
                        startActivity(send);
                        return true;
                    }
                }

                return true;
            }

            // Set as ringtone, notification sound or alarm sound?
            if (group >= 1 && group <= 3)
            {
                switch (group)
                {
                case 1: // Set as ringtone
                    if (RINGTONE_ALLOWED)
                    {
                        if (canWriteSettings())
                            saveRingtoneWithPermission(1, rowId);
                        else
                            requestWriteSettingsPermission(1, rowId);
                    }
                    break;
                case 2: // Set as notification sound
                    if (NOTIFICATION_ALLOWED)
                    {
                        if (canWriteSettings())
                            saveRingtoneWithPermission(2, rowId);
                        else
                            requestWriteSettingsPermission(2, rowId);
                    }
                    break;
                case 3: // Set as alarm sound
                    if (ALARM_ALLOWED)
                    {
                        if (canWriteSettings())
                            saveRingtoneWithPermission(3, rowId);
                        else
                            requestWriteSettingsPermission(3, rowId);
                    }
                    break;
                }

                return true;
            }

            // Get action
            switch (group)
            {
            // Downloads the track and plays it when the download completes: a play intent naming
            // this playlist, row, title and manager prefix is wrapped in a PendingIntent that the
            // cache service fires later.
            case 11: // Download and play later
                if (mPlaylist != null)
                {
                    AudioItem item = mPlaylist.getItem(rowId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        // Request code of the play intent
                        int trackId = IdGenerator.next();

                        // Play intent handed to the cache service, used once the download is done
                        Playlist targetPlaylist = mPlaylist;
                        String targetTitle = item.title;

                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                            this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", rowId);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                        if (targetPlaylist != null)
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                targetPlaylist.id);
                        }

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio194858_PlaylistManager.getPrefix());

                        if (targetTitle != null && !targetTitle.isEmpty())
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", targetTitle);

                        // The nested load intent lets the player reload the saved playlist file if
                        // it needs this playlist after the activity is gone.
                        Intent loadIntent = Radio194858_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent notification = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", notification);

                        PendingIntent downloadedIntent = PendingIntent.getService(this, trackId, playIntent, 0);
                        if (downloadedIntent != null)
                        {
                            // A bound cache service gets a direct call; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent.
                            if (mCacheService != null)
                                mCacheService.download(item.uri, false, true, downloadedIntent);
                            else
                            {
                                Intent download = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                                download.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                download.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", downloadedIntent);
                                startService(download);
                            }

                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12: // Download
                if (mPlaylist != null)
                {
                    AudioItem item = mPlaylist.getItem(rowId);
                    // Live streams and items not marked downloadable are skipped without a
                    // message.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream())
                    {
                        if (mCacheService != null)
                            mCacheService.enqueueDownload(item.uri);
                        else
                        {
                            Intent download = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            download.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                            download.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            case 13: // Cancel download
                // Cancelling needs the bound cache service; there is no intent fallback here, so
                // nothing happens while it is unbound.
                if (mPlaylist != null && mCacheService != null)
                {
                    AudioItem item = mPlaylist.getItem(rowId);
                    if (item != null)
                        mCacheService.cancelDownload(item.uri);
                }
                break;
            // Repeat and Play both restart the row from playTrack.
            case 14: // Repeat
            case 15: // Play
                playTrack(rowId);

                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case 16: // Pause
            {
                // Pause is sent only when the service plays this playlist and the row is its
                // current track, so pausing a row never interrupts another list or track.
                boolean playing = (mAudioService != null && mPlaylist != null &&
                    mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(rowId));
                if (playing)
                {
                    mAudioService.playerType = 3;
                    mAudioService.setAutoStart(false);

                    Intent pause = new Intent(mAudioService.getPauseAction(), null,
                        this, mAudioService.getClass());
                    startService(pause);
                }
            }
            break;
            case 17: // Stop
            {
                boolean playing = (mAudioService != null && mPlaylist != null &&
                    mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) && mPlaylist.isCurrentIndex(rowId));
                if (playing)
                {
                    mAudioService.playerType = 3;
                    mAudioService.setAutoStart(false);

                    Intent stop = new Intent(mAudioService.getStopAction(), null,
                        this, mAudioService.getClass());
                    startService(stop);
                }
            }
            break;
            case 18: // Reset progress
            {
                // Resetting the current track first stops playback, then zeroes the stored
                // progress; other rows only have their progress zeroed, which needs the cache
                // service. The list is redrawn only if something changed.
                if (mAudioService != null && mPlaylist != null)
                {
                    boolean refresh = false;
                    boolean playing = (mPlaylist.isSamePlaylist(mAudioService.getPlaylist()) &&
                        mPlaylist.isCurrentIndex(rowId));
                    if (playing)
                    {
                        mAudioService.playerType = 3;
                        mAudioService.setAutoStart(false);
                        mAudioService.stopPlayback();

                        if (mCacheService != null)
                            mCacheService.setProgress(mPlaylist.getUri(rowId), 0);
                        refresh = true;
                    }
                    else if (mCacheService != null)
                    {
                        // Report the progress directly to the cache service
                        mCacheService.setProgress(mPlaylist.getUri(rowId), 0);

                        refresh = true;
                    }

                    if (refresh)
                    {
                        // Refresh the list rows
                        RecyclerView.Adapter adapter = mPlaylistView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            case 19: // Delete
                if (mPlaylist != null)
                {
                    AudioItem item = mPlaylist.getItem(rowId);
                    if (item != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent
                        // carries the URI.
                        if (mCacheService != null)
                            mCacheService.deleteCachedFile(item.uri);
                        else
                        {
                            Intent delete = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            delete.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            default:
                // Unknown groups go to the base class; every handled group ends by returning true.
                return super.onContextItemSelected(menuItem);
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Stores type and row, then on OK opens the system write-settings screen for this package with
     * request code 50; onActivityResult checks the grant again and continues with
     * saveRingtoneWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int position)
    {
        mPendingPermissionRequest = type;
        mPendingRingtoneType = position;

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onPositive = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The "package:" URI makes the settings screen open directly on this app's
                    // entry.
                    intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                    Radio194858.this.startActivityForResult(intent, 50);
                    break;
                default:
                    mPendingPermissionRequest = -1;
                    mPendingRingtoneType = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                mPendingPermissionRequest = -1;
                mPendingRingtoneType = -1;
            }
        };

        showPermissionDialog(msg, onPositive, onCancel);
    }

    /**
     * Request codes 1 to 3 are the ringtone type codes used in saveRingtoneWithPermission. A grant
     * calls setRingtone with the stored row; other codes go to the base class. The pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case 1:
        case 2:
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                switch (requestCode)
                {
                case 1:
                    setRingtone(mPendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(mPendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(mPendingRingtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        mPendingPermissionRequest = -1;
        mPendingRingtoneType = -1;
    }

    /**
     * Both buttons share one click listener, so callers must tell them apart by which; closing the
     * dialog without a button reaches onCancel instead.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClick,
        DialogInterface.OnCancelListener onCancel)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(msg)
            .setPositiveButton(R.string.ok, onClick)
            .setNegativeButton(R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create().show();
    }

    /**
     * The buttons act through service intents and do nothing while the service is unbound, except
     * previous and next, which can move this playlist's index on their own.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        switch (view.getId())
        {
        case R.id.play:
            if (mAudioService != null)
            {
                // Pressing play hands this playlist to the service even if it was playing another
                // one, starting at this playlist's current index, or 0 without a playlist.
                mAudioService.setPlaylist(mPlaylist);
                mAudioService.playerType = 3;

                Intent play = new Intent(mAudioService.getPlayAction(), null,
                    this, mAudioService.getClass());
                int page = (mPlaylist != null) ? mPlaylist.getCurrentIndex() : 0;
                play.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", page);
                play.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(play);

                buildEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (mAudioService != null)
            {
                Intent pause = new Intent(mAudioService.getPauseAction(), null,
                    this, mAudioService.getClass());
                startService(pause);
            }
            break;
        case R.id.stop:
            if (mAudioService != null)
            {
                Intent stop = new Intent(mAudioService.getStopAction(), null,
                    this, mAudioService.getClass());
                startService(stop);
            }
            break;
        case R.id.prev:
            // When the service plays this list it moves tracks itself; otherwise only the
            // playlist's index moves and the rows are redrawn, without starting playback.
            if (isPlayingPlaylist())
            {
                Intent prev = new Intent(mAudioService.getPreviousAction(), null,
                    this, mAudioService.getClass());
                startService(prev);
            }
            else if (mPlaylist != null)
            {
                mPlaylist.previous();
                RecyclerView.Adapter adapter = mPlaylistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.next:
            if (isPlayingPlaylist())
            {
                Intent next = new Intent(mAudioService.getNextAction(), null,
                    this, mAudioService.getClass());
                startService(next);
            }
            else if (mPlaylist != null)
            {
                mPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = mPlaylistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            break;
        case R.id.indicator_shuffle:
        {
            // Toggle the shuffle mode
            Playlist.ShuffleMode mode = defaultPlaylistMode();
            // The toggle reads defaultPlaylistMode, which prefers the saved preference over the
            // playlist field: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
        }
        case R.id.indicator_repeat:
        {
            // Cycle through repeat modes
            Playlist.RepeatMode mode = (mPlaylist != null && mPlaylist.repeatMode != null) ? mPlaylist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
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

            break;
        }
        default:
            break;
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be a different
     * object, then saves its name under PLAYLIST_MODE so defaultPlaylistMode and later loads use
     * it.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText)
    {
        // Update the shuffle mode of this playlist and the service's playlist
        if (mPlaylist != null)
            mPlaylist.shuffleMode = mode;

        Playlist serviceList = (mAudioService != null) ? mAudioService.getPlaylist() : null;
        if (serviceList != null)
            serviceList.shuffleMode = mode;

        // Remember the mode
        SharedPreferences pref = getPlaybackPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null)
            {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }

        // Menu callers pass null, so those changes show no toast.
        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * One Toast is made and reused, so quick repeated taps replace the text instead of queuing
     * toasts.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (mToast == null)
                mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (mToast != null)
            {
                mToast.setText(msg);
                mToast.show();
            }
        }
    }

    /**
     * REPEAT_MODE is read back when a saved playlist loads; an expanded playlist starts with
     * repeat OFF regardless of this preference.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText)
    {
        // Update the repeat mode of the service and this playlist
        if (mAudioService != null)
            mAudioService.setRepeatMode(mode);
        if (mPlaylist != null)
            mPlaylist.repeatMode = mode;

        // Remember the mode
        SharedPreferences pref = getPlaybackPrefs();
        if (pref != null)
        {
            SharedPreferences.Editor edit = pref.edit();
            if (edit != null)
            {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
            showToast(toastText);
    }

    /**
     * -1 means use the text color of the toolbar theme; if that attribute does not resolve,
     * mTintColor keeps its previous value. Because opaque white is also -1, it cannot be passed as
     * an explicit color.
     */
    private void applyThemeColor(int color)
    {
        int primary = color;
        if (primary == -1)
        {
            int resAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resAttr != 0)
            {
                primary = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resAttr));
                mTintColor = primary;
            }
        }
        else
            mTintColor = primary;

        mSecondaryTintColor = mTintColor;
        int resAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (resAttr != 0)
        {
            // The secondary tint is the theme's accent color, with mTintColor as the fallback
            // handed to getAccentColor.
            mSecondaryTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resAttr), mTintColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the color;
        // the title and time texts get the same color.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(mTintColor);
        TextView curTime = (TextView) findViewById(R.id.time_current);
        if (curTime != null)
            curTime.setTextColor(mTintColor);
        ImageView stopper = (ImageView) findViewById(R.id.stop);
        if (stopper != null)
          stopper.setColorFilter(mTintColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the layout slot that onCreate also fills.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * The audio_main layout supplies the controls stub, the recycler, the ad slot and the views
     * looked up by ID in this class.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A colorPrimary of -1 leaves the control panel background untouched; the secondary swatch
     * becomes the tint, and -1 there makes applyThemeColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int colorSecondary)
    {
        // Use the primary swatch color for the control panel, the secondary for the tints
        int newToolbarColor = colorPrimary;
        if (colorPrimary != -1)
        {
            mToolbarColor = newToolbarColor;
            LinearLayout panel = (LinearLayout) findViewById(R.id.music_controls);
            if (panel != null)
                panel.setBackgroundColor(mToolbarColor);
        }

        applyThemeColor(colorSecondary);
    }

    @Override
    protected boolean isParentReachable()
    {
        boolean parenthood = parentResolver.isReachable(this, "material");
        return parenthood;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio194858_activity_title);
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the grant is now present and a request is pending, the ringtone flow resumes; otherwise the
     * pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (mPendingPermissionRequest != -1 && mPendingRingtoneType != -1)
                    saveRingtoneWithPermission(mPendingPermissionRequest, mPendingRingtoneType);
            }
            else
            {
                mPendingPermissionRequest = -1;
                mPendingRingtoneType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and the list, restores saved state, then either
     * builds the playlist directly or asks the manager to load it, and finally applies the volume
     * stream, the ad and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194858_activity_title);

        // Inflate the playback controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null)
        {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the ID the radio_controls layout gives it rather
            // than one assigned by the stub.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (mPlayButton == null)
            mPlayButton = (ImageButton) findViewById(R.id.play);
        if (mPlayButton != null)
            mPlayButton.setOnClickListener(this);
        if (mPauseButton == null)
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        if (mPauseButton != null)
            mPauseButton.setOnClickListener(this);
        if (mStopButton == null)
            mStopButton = (ImageButton) findViewById(R.id.stop);
        if (mStopButton != null)
            mStopButton.setOnClickListener(this);

        // Later code calls getAdapter on this view without a null check, so the layout must
        // provide R.id.recycler.
        mPlaylistView = (RecyclerView) findViewById(R.id.recycler);
        mPlaylistView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(this);
        mPlaylistView.setLayoutManager(mLayoutManager);

        boolean gettingInfo = false;

        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        // Restores the track info dialog fields, the status text and the refresh action flags
        // saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            // Track information
            mShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            mLastBad7Html = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            mGettingTrackInfo = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);

            // A saved in-flight item means the waiting dialog was up, which affects the load max
            // age below.
            if (mGettingTrackInfo != null)
                gettingInfo = true;

            mTrackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            mTrackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            mTrackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            mTrackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            mTrackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            mTrackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            mTrackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            // Current track
            mStatusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (mStatusText != null)
                setTrackTitle(mStatusText);

            // Miscellaneous
            mStartProgressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY);
            mNeedRefreshAction = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            mPlaylistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent startIntent = getIntent();
        // Read only on first creation, so a rotation does not start the auto played track a second
        // time.
        if (startIntent != null && savedInstanceState == null)
        {
            mAutoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        mAutoPlayOnConnect = false;

        // Get the expand status
        boolean saving = Radio194858_PlaylistManager.isSavingOrExpanding(this);
        if (saving == false)
        {
            // Determine if this activity is able to expand its playlist
            mPlaylistExpandable = Playlist.isExpandable(this, TRACK_TYPES, TRACK_LIST);
            if (mPlaylistExpandable)
            {
                // Load the playlist, expanding if necessary; don't let it expire
                // while the track info dialog is showing or being prepared
                mNeedRefreshAction = true;
                // Example: a plain start passes 86400000 ms, one day, while a restart with the
                // info dialog open or being prepared passes 0.
                long age = !(mShowingTrackInfo || gettingInfo) ? 86400000L : 0L;
                loadPlaylist(age);
            }
            else
            {
                // No expandable tracks; create a basic playlist
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194858/radio_playlist_586937_236164_194858";
                expander = expander.withResources(this, TRACK_LIST, TRACK_TITLES, TRACK_DESCRIPTIONS, TRACK_TYPES);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = defaultPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                mPlaylist = expander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // Only a first creation recomputes the flags here; a recreation keeps the values
            // restored from the bundle.
            if (savedInstanceState == null)
                mNeedRefreshAction = mPlaylistExpandable = Playlist.isExpandable(this, TRACK_TYPES, TRACK_LIST);
            // If an expansion is still running, the refresh animation is requested so it resumes
            // once the menu exists.
            if (Radio194858_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            mDisplayRotation = display.getRotation();

        // Starts with theme colors; onToolbarSwatchReady may replace them later.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs are created once per ID and reused; onPrepareDialog runs before every show
     * and fills in or starts the work.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            // The info view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll position.
            mTrackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(mTrackInfoView)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag, so a closed dialog is not restored
                        // after recreation.
                        mShowingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        mShowingTrackInfo = false;
                    }
                })
                .create();

            break;
        }
        case DIALOG_WAITING_FOR_TRACK_INFO:
        {
            ProgressDialog waitDialog = new ProgressDialog(this);
            waitDialog.setMessage(getString(R.string.getting_track_info));
            waitDialog.setIndeterminate(true);
            waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling stops the fetch and removes the dialog, so the next showDialog
                    // builds it again; when showTrackInfo has already cleared the task, this does
                    // nothing.
                    if (mTrackInfoTask != null)
                    {
                        mTrackInfoTask.cancel(true);
                        mTrackInfoTask = null;
                        mGettingTrackInfo = null;
                        removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
            });
            dialog = waitDialog;
            break;
        }
        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is forced to show as an icon in the toolbar rather than in the overflow
        // menu.
        if (SHARE_VISIBLE)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The refresh item exists only for expandable playlists; a request made earlier through
        // showRefreshAction is started now that the item is known.
        if (mNeedRefreshAction)
        {
            mRefreshItem = menu.findItem(R.id.refresh);
            if (mStartProgressWhenReady)
                showRefreshAction();
        }
        else
        {
            mRefreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class receives the inflater, the menu and false for its own menu setup.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running fetch so it does not call back into a destroyed activity, and drops
        // the service reference.
        if (mTrackInfoTask != null)
        {
            mTrackInfoTask.cancel(true);
            mTrackInfoTask = null;
        }
        mGettingTrackInfo = null;
        mAudioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Playlist.RepeatMode repeat;
        Playlist.ShuffleMode shuffle;
        boolean handled = false;

        int id = item.getItemId();
        switch (id)
        {
            // Share text comes from the service's now-playing text and shareable URI when it has a
            // track, else from describeTrack on the playlist's current item, else from the station
            // name. The no_track text is never quoted as a title.
            case R.id.share:
            {
                String msg = "";
                if (mAudioService != null && mAudioService.hasCurrentTrack())
                {
                    String title = mAudioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = mAudioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += currentItem.uri;
                    }
                }
                else if (mPlaylist != null && mPlaylist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = mPlaylist.getCurrentItem();
                    msg = describeTrack(currentItem);
                }

                if (msg.length() == 0)
                    msg = getString(R.string.listening_to, StationNames.getName(this, stationIndex));

                Intent send = new Intent(Intent.ACTION_SEND);
                send.setType("text/plain");
                send.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(send);

                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The scroll row and playback state are saved before the playlist is rebuilt, so
                // refreshPlaylistView can scroll back to the same row.
                savePlaylistState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            }
            // The shuffle items leave handled false, so the base class also receives them after
            // the mode changes.
            case R.id.shuffle_mode_off:
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffle, null);
                break;
            case R.id.shuffle_mode_on:
                shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffle, null);
                break;
            // Repeat items are applied only with a playlist; without one they fall through to the
            // base class.
            case R.id.repeat_mode_all:
                if (mPlaylist != null)
                {
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (mPlaylist != null)
                {
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (mPlaylist != null)
                {
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
            {
                // This entry always shows the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            }
            case R.id.stop:
                if (mAudioService != null)
                {
                    Intent stop = new Intent(mAudioService.getStopAction(), null,
                        this, mAudioService.getClass());
                    startService(stop);
                }
                handled = true;
                break;
            default:
                break;
        }

        // Otherwise?
        if (handled == false)
            return (super.onOptionsItemSelected(item) ? true : false);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The info dialog shows five sections, each heading, underline and text hidden when its field
     * is null or empty. The waiting dialog starts the fetch for mGettingTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
        {
            if (mShowingTrackInfo && mTrackInfoView != null)
            {
                TextView textView;
                View view;
                String text;

                // Set the title text
                textView = (TextView) mTrackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    text = mTrackInfoTitle;
                    // A null or empty title is replaced by the no-title text instead of leaving
                    // the field blank.
                    if (text == null || text.length() == 0)
                        text = getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                // Get the views for artist heading, underline, and text
                view = mTrackInfoView.findViewById(R.id.artist_heading);
                View artistLine = mTrackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) mTrackInfoView.findViewById(R.id.artist_text);

                // Apply visibility rules to artist heading, underline, and text
                if (mTrackInfoArtist == null || mTrackInfoArtist.length() == 0)
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null)
                    {
                        artistTextView.setText(mTrackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Get the views for album heading, underline, and text
                view = mTrackInfoView.findViewById(R.id.album_heading);
                View albumLine = mTrackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) mTrackInfoView.findViewById(R.id.album_text);

                // Apply visibility rules to album heading, underline, and text
                if (mTrackInfoAlbum == null || mTrackInfoAlbum.length() == 0)
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null)
                    {
                        albumTextView.setText(mTrackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Get the views for year heading, underline, and text
                view = mTrackInfoView.findViewById(R.id.year_heading);
                View yearLine = mTrackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) mTrackInfoView.findViewById(R.id.year_text);

                // Apply visibility rules to year heading, underline, and text
                if (mTrackInfoYear == null || mTrackInfoYear.length() == 0)
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null)
                    {
                        yearTextView.setText(mTrackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Get the views for Shoutcast heading, underline, and text
                view = mTrackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = mTrackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) mTrackInfoView.findViewById(R.id.shoutcast_text);

                // Apply visibility rules to Shoutcast heading, underline, and text
                if (mTrackInfoShoutcast == null || mTrackInfoShoutcast.length() == 0)
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null)
                        shoutcastTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(mTrackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                // Get the views for description heading, underline, and text
                view = mTrackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = mTrackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) mTrackInfoView.findViewById(R.id.description_text);

                // Apply visibility rules to description heading, underline, and text
                if (mTrackInfoDescription == null || mTrackInfoDescription.length() == 0)
                {
                    if (view != null)
                        view.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null)
                        descriptionTextView.setVisibility(View.GONE);
                }
                else
                {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(mTrackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Move the scroll view to the last scrolled position
                        final ScrollView finalScrollView = (ScrollView) mTrackInfoView.findViewById(R.id.scrollview);
                        if (finalScrollView != null)
                        {
                            // Posted so the scroll runs after the dialog's views have been set up
                            // rather than during preparation.
                            finalScrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    finalScrollView.scrollTo(0, mTrackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
            break;
        }
        case DIALOG_WAITING_FOR_TRACK_INFO:
        {
            // The item is captured in a final local so the listener shows the right track even if
            // the field changes before the result arrives.
            final AudioItem item = mGettingTrackInfo;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // A live stream is only queried when its URI differs from mLastBad7Html;
                    // otherwise the dialog opens at once with the local title and description.
                    if (isNewFailure(item.uri))
                    {
                        mGettingTrackInfo = item;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info)
                            {
                                // Display whatever info is available
                                showTrackInfo(item, info);
                            }
                        });
                        mTrackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else
                    {
                        // Display local data only
                        showTrackInfo(item, StreamInfo.empty());
                    }
                }
                else
                {
                    mGettingTrackInfo = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            // Display whatever info is available
                            showTrackInfo(item, info);
                        }
                    };
                    // Bundled tracks read their info from an asset file descriptor; anything else
                    // goes to RemoteInfoTask with the URI.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        mTrackInfoTask = task;

                        // Execute:
                        try {
                            // Asset files live under the playlist's audioFolder when it is set:
                            // folder "audio" and url "a.mp3" open "audio/a.mp3".
                            String file = item.uri;
                            String folder = (mPlaylist != null) ? mPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }
                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor; the catch then shows local data only through a posted
                            // showTrackInfo.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            mTrackInfoTask = null;
                            mGettingTrackInfo = null;
                            if (mHandler != null) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        mTrackInfoTask = task;

                        // Execute here
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else
            {
                // Nothing to fetch
                if (mHandler != null)
                {
                    // With nothing to fetch the waiting dialog removes itself, posted so it
                    // happens after this preparation finishes.
                    mHandler.post(new Runnable() { public void run()
                    {
                        removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }});
                }
            }

            break;
        }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saved on every pause so the scroll row and playback state survive the activity being
        // killed.
        savePlaylistState();

        mRetainingConfiguration = false;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // For expandable playlists, the manager's stored status picks the work: EXPANDED expands
        // again and SAVED reloads with a one-day max age.
        if (mPlaylistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio194858_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set our configuration retention flag
        mRetainingConfiguration = true;
        // The flag marks a configuration change; onPause sets it back to false.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the in-flight item, mLastBad7Html, the info dialog fields and the refresh flags;
        // onCreate reads them back.
        super.onSaveInstanceState(outState);

        // If fetching track info, report the current track
        if (mGettingTrackInfo != null)
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, mGettingTrackInfo);

        outState.putString(BUNDLE_LAST_BAD_HTML, mLastBad7Html);

        // Track info
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, mShowingTrackInfo);

        // The live scroll position is read only while the dialog is shown; otherwise the key is
        // left out and onCreate defaults it to 0.
        if (mShowingTrackInfo && mTrackInfoView != null)
        {
            View scrollView = mTrackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                mTrackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, mTrackInfoScrollY);
            }
        }

        outState.putString(BUNDLE_TRACK_INFO_TITLE, mTrackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, mTrackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, mTrackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, mTrackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, mTrackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, mTrackInfoDescription);

        // Miscellaneous
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_ACTION_READY, mStartProgressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH_ACTION, mNeedRefreshAction);
        outState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, mPlaylistExpandable);

        outState.putString(BUNDLE_STATUS_TEXT, mStatusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from preferences on every start.
        mPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (mBound == false && mBindPending == false)
        {
            // The flag is set before bindService so a second onStart before the connection arrives
            // does not bind twice.
            mBindPending = true;

            Intent play = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            play.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(play, mPlayerConnection, Context.BIND_AUTO_CREATE);
        }
        // mCacheBound turns true only in onServiceConnected, and onStop unbinds only when it is
        // true.
        if (!mCacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), mCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the local broadcast Receivers
        if (mAudioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mAudioServiceReceiver = new AudioServiceReceiver();
            if (mAudioServiceReceiver != null)
                mLocalBroadcastManager.registerReceiver(mAudioServiceReceiver, filter);
        }

        if (mSetRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mSetRingtoneReceiver = new SetRingtoneReceiver();
            if (mSetRingtoneReceiver != null)
                mLocalBroadcastManager.registerReceiver(mSetRingtoneReceiver, filter);
        }

        if (mPlaylistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter();
            // Register for broadcasts on status
            filter.addAction("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            mPlaylistManagerReceiver = new PlaylistManagerReceiver();
            if (mPlaylistManagerReceiver != null)
                mLocalBroadcastManager.registerReceiver(mPlaylistManagerReceiver, filter);
        }

        // Make sure we're in the correct state
        refreshPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist file is saved only for expandable playlists and only when the manager is
        // idle, so an expansion in progress is not overwritten.
        if (mPlaylistExpandable && !Radio194858_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (mCacheSyncTask != null)
        {
            mCacheSyncTask.cancel(true);
            mCacheSyncTask = null;
        }

        // Unbinding drops both flags so the next onStart binds again.
        if (mBound)
        {
            unbindService(mPlayerConnection);
            mBound = false;
            mBindPending = false;
        }
        if (mCacheBound)
        {
            unbindService(mCacheConnection);
            mCacheBound = false;
        }

        if (mAudioServiceReceiver != null)
        {
            mLocalBroadcastManager.unregisterReceiver(mAudioServiceReceiver);
            mAudioServiceReceiver = null;
        }
        if (mSetRingtoneReceiver != null)
        {
            mLocalBroadcastManager.unregisterReceiver(mSetRingtoneReceiver);
            mSetRingtoneReceiver = null;
        }
        if (mPlaylistManagerReceiver != null)
        {
            mLocalBroadcastManager.unregisterReceiver(mPlaylistManagerReceiver);
            mPlaylistManagerReceiver = null;
        }

        // Stops the progress updates posted on the time view; the text views are looked up again
        // after restart.
        if (mCurrentTimeTextView != null)
            mCurrentTimeTextView.removeCallbacks(mUpdateProgress);

        mTrackTextView = null;
        mSeekBar = null;
        if (mBlinker != null)
        {
            // The time text is made visible so a stop during a blink phase does not leave it
            // hidden.
            mBlinker.stop();
            if (mCurrentTimeTextView != null)
                mCurrentTimeTextView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    /**
     * On connection: refreshes the controls, starts blinking when this playlist is paused, then
     * gives the service this playlist when it has none or an empty one, or adopts the service's
     * copy when both are the same playlist, so the list shows the service's live index and state.
     * Finally it runs the pending auto play.
     */
    private ServiceConnection mPlayerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Activity is now bound to the service
            mAudioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            mBound = true;

            // Make sure the service is in the correct state
            refreshPlaybackUi();

            // Start blinking if this playlist is paused
            if (mAudioService != null && isPlayingPlaylist())
            {
                if (mAudioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (mBlinker != null)
                        mBlinker.start();
                }
            }

            if (mPlaylist != null && mAudioService != null)
            {
                // Get the service's playlist; an empty one counts as none
                Playlist hoster = mAudioService.getPlaylist();
                if (hoster != null)
                {
                    // An empty service playlist counts as none, so it is replaced by this one.
                    if (hoster.size() == 0)
                        hoster = null;
                }

                if (hoster == null)
                {
                    // There is no playlist; attach this activity's playlist
                    mAudioService.setPlaylist(mPlaylist);
                    mAudioService.playerType = 3;
                    mAudioService.setAutoStart(false);
                }
                else
                {
                    // There is a hosted playlist; see if its the same
                    if (mPlaylist.isSamePlaylist(hoster))
                    {
                        // Yes, adopt the service's playlist
                        mPlaylist = hoster;
                        mAudioService.playerType = 3;
                        mAudioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) mPlaylistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(hoster);
                    }
                }

                // Auto play here runs playTrack directly, without the stopped or paused checks
                // that refreshPlaylistView applies.
                if (mAutoPlayTrack >= 0)
                {
                    playTrack(mAutoPlayTrack);
                    mAutoPlayTrack = -1;
                    mAutoPlayOnConnect = false;
                }
                else if (mAutoPlayOnConnect)
                {
                    playTrack(0);
                    mAutoPlayOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mBound = false;
        }
    };

// ----------------------------------------------------------
//
// Audio Cache Service
//
// ----------------------------------------------------------
    private boolean mCacheBound;
    /**
     * On connection the service is pointed at "audio_cache.dat" and then merges this activity's
     * CACHE_FILENAME records into it.
     */
    private ServiceConnection mCacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // Activity is now bound to the service
            mCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            mCacheBound = true;

            mCacheService.setCurrentFile("audio_cache.dat");
            mCacheService.mergeAndDeleteCache(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mCacheBound = false;
            mSetRingtonePlaylist = null;
        }
    };

    /*
     * Sync Task
     * - Clears the downloaded flag if the file no longer exists
     * - Sets the downloaded flag if a downloaded file exists
     * - Re-enqueues queued items while downloads are allowed
     * - Updates the play status of the current item
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        Radio194858 activity;

        @Override
        protected Boolean doInBackground(Object... params)
        {
            boolean updatePlaylist = false;
            if (activity.mPlaylist != null && activity.mCacheService != null)
            {
                // Avoid repeating method calls
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.mAudioService != null)
                {
                    boolean playingList = activity.mPlaylist.isSamePlaylist(activity.mAudioService.getPlaylist());
                    // When the service plays another list, the current item is AudioItem.empty(),
                    // so no row counts as the current one.
                    AudioItem current = playingList ? activity.mAudioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.mPlaylist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        // Checked on every row so a cancel from onStop ends the loop early.
                        if (isCancelled())
                            break;

                        // Get track at this position
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            // sameItem decides whether this row is the service's current track.
                            boolean sameItem = item.isSameAs(current);

                            // Fix up track cache info
                            if (activity.mCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(url);
                                boolean downloaded = cacheItem.downloaded;
                                // A downloaded file counts as playable only with a non-empty file
                                // name whose path exists on disk.
                                if (downloaded)
                                {
                                    // A downloaded file counts as playable only with a
                                    // non-empty path that exists on disk. Otherwise its downloaded
                                    // flag is cleared.
                                    boolean playable = (activity.mCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.mCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!playable)
                                    {
                                        // File does not exist; turn off the downloaded flag
                                        activity.mCacheService.setDownloaded(url, false);
                                        updatePlaylist = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean playable = (activity.mCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.mCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (playable)
                                    {
                                        // File exists; set its downloaded flag
                                        activity.mCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // File is missing; reset the state to no download
                                        activity.mCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updatePlaylist = true;
                                }

                                // A queued row is enqueued again while downloads are allowed. Otherwise a row
                                // marked playing or streaming is set to STOPPED unless it is the
                                // service's current track of this playlist.
                                final CacheItem.CacheState state = cacheItem.state;

                                // Recover the queued state if downloads are allowed
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.mCacheService.enqueueDownload(item.uri);
                                }
                                else
                                {
                                    // Fix up the playing flag if we are on a different track
                                    if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING)
                                    {
                                        // PLAYING or STREAMING on a row that is not the service's
                                        // current track of this list becomes STOPPED.
                                        if (!playingList || !sameItem)
                                        {
                                            activity.mCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                            updatePlaylist = true;
                                        }
                                    }
                                }
                            }

                            // Fix up the cache playing state if this is the current item
                            if (playingList && sameItem)
                            {
                                if (activity.mAudioService.isPlaying())
                                {
                                    if (activity.mAudioService.isStreaming())
                                        activity.mCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.mCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                else if (activity.mAudioService.isPaused())
                                    activity.mCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                else
                                    continue;
                                updatePlaylist = true;
                            }
                        }
                    }
                }
                else
                {
                    // Synchronize only the cache flags
                    final int size = activity.mPlaylist.size();
                    for (int i = 0; i < size; ++i)
                    {
                        if (isCancelled())
                            break;

                        // Get track at this position
                        AudioItem item = activity.mPlaylist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.mCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.mCacheService.getCacheItem(url);
                                boolean downloaded = cacheItem.downloaded;
                                if (downloaded)
                                {
                                    boolean playable = (activity.mCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.mCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (!playable)
                                    {
                                        // File does not exist; turn off the downloaded flag
                                        activity.mCacheService.setDownloaded(url, false);
                                        updatePlaylist = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean playable = (activity.mCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.mCacheService.getFilePath(cacheItem.fileName)).exists());
                                    if (playable)
                                    {
                                        // File exists; set its downloaded flag
                                        activity.mCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        // File is missing; reset the state to no download
                                        activity.mCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    updatePlaylist = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(updatePlaylist);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Boolean updated)
        {
            // A single notifyDataSetChanged after the loop redraws every row once.
            if (!isCancelled() && updated && activity.mPlaylistView != null)
            {
                // Refresh the list once (versus re-refreshing each item)
                RecyclerView.Adapter adapter = activity.mPlaylistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

// ----------------------------------------------------------
//
// Broadcast Receivers
//
// ----------------------------------------------------------
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String stateText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // valueOf throws when the STATE extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state)
                {
                case Stopped:
                    // Stopped resets the seek bar, the time text and the buttons, and stops the
                    // blinking with the time left visible.
                    if (mSeekBar == null)
                        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (mSeekBar != null)
                        mSeekBar.setProgress(0);
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);

                    // Stop blinking the pause button
                    if (mBlinker != null && mCurrentTimeTextView != null)
                    {
                        mBlinker.stop();
                        mCurrentTimeTextView.setVisibility(View.VISIBLE);
                    }

                    // Don't erase the "no track" text
                    if (mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;
                // Preparing shows the new now-playing text and the pause button and resets the
                // position to zero before playback begins.
                case Preparing:
                    if (mAudioService != null)
                        setTrackTitle(mAudioService.getNowPlayingText());
                    updatePlayPauseButtons(true);

                    // Stop blinking the pause button
                    if (mBlinker != null && mCurrentTimeTextView != null)
                    {
                        mBlinker.stop();
                        mCurrentTimeTextView.setVisibility(View.VISIBLE);
                    }

                    if (mSeekBar != null)
                        mSeekBar.setProgress(0); // Back to zero
                    setTimeText("0:00");
                    break;
                case Playing:
                    // Playing restarts the once-a-second progress updates through
                    // refreshPlaybackUi and stops any blinking.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);

                    // Stop blinking the pause button
                    if (mBlinker != null && mCurrentTimeTextView != null)
                    {
                        mBlinker.stop();
                        mCurrentTimeTextView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused shows the play button and starts the blinking time text.
                case Paused:
                    updatePlayPauseButtons(false);

                    // Start blinking the pause button
                    if (mBlinker != null)
                    {
                        mBlinker.start();
                    }
                    break;
                }

                // Every state change redraws the rows so their play markers follow the service.
                RecyclerView.Adapter adapter = mPlaylistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if (mSeekBar != null)
                {
                    // A missing SEEK_POSITION extra reads as 0 and shows "0:00".
                    int seekTo = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    mSeekBar.setProgress(seekTo);
                    setTimeText(TimeFormatter.format(seekTo));
                }
                else
                {
                    int seekTo = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekTo));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Change our UI to the new now playing text
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A text arriving while stopped is shown blank
                // unless the title already reads no_track.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (mAudioService != null && mAudioService.getState() == AudioService.PlaybackState.Stopped &&
                    mStatusText != null && !mStatusText.equals(getString(R.string.no_track)))
                {
                    text = "";
                }

                setTrackTitle(text);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // The service's error message replaces the track title; a missing message leaves
                // the title alone.
                String errorMsg = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMsg != null)
                {
                    // Change the UI to display the error
                    setTrackTitle(errorMsg);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Registered in onStart for RINGTONE_SET and ERROR; it takes no action for either.
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Points the given playlist at the service's current track, if the service plays
     * the same playlist, and hands it to the service.
     */
    private void syncServicePlaylist(Playlist list)
    {
        if (mAudioService != null && list != null)
        {
            Playlist serviceList = mAudioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // Callers pass mPlaylist as list, so an object identical to the service's playlist
                // keeps its index as is.
                if (!serviceList.isIdentical(mPlaylist))
                {
                    if (!serviceList.isSamePlaylist(list))
                        return;

                    // We may have a match on the service's playlist index
                    int index = serviceList.getCurrentIndex();
                    // The service's index is trusted only when the item there matches the
                    // service's current item; otherwise the current item is looked up by identity,
                    // then by URI. Example: the service at index 4 with the item moved to row 2
                    // selects row 2.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), mAudioService.getCurrentItem()))
                    {
                        // Look up the service's current track in this list
                        AudioItem currentItem = mAudioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = list.indexOf(currentItem);
                            if (index == -1)
                                index = list.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    // A lookup that fails leaves the list's current index unchanged.
                    if (list.isValidIndex(index))
                        list.setCurrentIndex(index);
                }
                // The list takes over the service's playback state so the adapter marks the right
                // row.
                list.playbackState = mAudioService.getState();
            }
            // The list is handed to the service even when the service had no playlist.
            mAudioService.setPlaylist(list);
            mAudioService.playerType = 3;
        }
    }

    /**
     * Applies manager results: LOADED and EXPANDED install the manager's playlist with repeat and
     * shuffle modes, sync it with the service and redraw; NOT_LOADED starts an expansion; an
     * ERROR_EXPANDING status stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before mPlaylist is replaced, so it compares the service's playlist
                // with the playlist this activity had before the load.
                boolean autoStart = (mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));

                SharedPreferences prefs = getPlaybackPrefs();
                String savedRepeat = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                // A loaded playlist takes the saved REPEAT_MODE, or OFF when none is saved; an
                // unknown name makes valueOf throw IllegalArgumentException.
                Playlist.RepeatMode repeat = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = defaultPlaylistMode();

                Playlist list = Radio194858_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    // Set the managed playlist
                    mPlaylist = list;

                    // A loaded playlist starts with the saved repeat mode (off when none is
                    // saved) and the default shuffle mode, whatever it was saved with.
                    mPlaylist.repeatMode = repeat;
                    mPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(mPlaylist);

                    // Set the adapter
                    refreshPlaylistView();

                    // Save the initial playlist
                    savePlaylistFile();

                    if (autoStart)
                    {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }

                    // Refresh playback UI
                    refreshPlaybackUi();

                    // Start blinking if this playlist is paused
                    if (mAudioService != null && isPlayingPlaylist())
                    {
                        // A playlist loaded while the service is paused on it starts the blinking
                        // at once.
                        if (mAudioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (mBlinker != null)
                                mBlinker.start();
                        }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Expand the playlist
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean autoStart = (mAudioService != null && (mAudioService.getPlaylist() == null || mAudioService.getPlaylist().isSamePlaylist(mPlaylist)));

                // An expanded playlist always starts with repeat OFF, whatever REPEAT_MODE holds.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = defaultPlaylistMode();

                Playlist list = Radio194858_PlaylistManager.getCurrentPlaylist();
                if (list != null)
                {
                    // Set the managed playlist
                    mPlaylist = list;

                    mPlaylist.repeatMode = repeat;
                    mPlaylist.shuffleMode = shuffle;

                    syncServicePlaylist(mPlaylist);

                    // Refresh the playlist view
                    refreshPlaylistView();

                    if (autoStart)
                    {
                        mAudioService.setPlaylist(mPlaylist);
                        mAudioService.playerType = 3;
                    }
                }

                // Stop animating the action item
                hideRefreshAction();
            }
            else if ("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // No need to do anything
            }
            else if ("com.renbelix.narodnamuzika.Radio194858.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws when the STATUS extra names no PlaylistStatus constant. Only
                    // an expansion error changes the screen; load and save errors are ignored.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }
}
