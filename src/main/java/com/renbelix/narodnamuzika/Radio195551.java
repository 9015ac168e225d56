/*
 * Shows one radio station's playlist in a list with play, pause and stop controls, and drives
 * playback through a bound audio service and local broadcasts. onCreate either builds the playlist
 * directly from resource arrays or asks a playlist manager service to load a saved copy, falling
 * back to an expansion when the load is reported as failed. The resulting playlist goes to the
 * list adapter and, when the service holds the same list, to the service. onStart binds the audio
 * and cache services and registers three receivers, and onStop undoes each of these, so bound
 * state and receivers exist only between those two calls. Playback state, position and now-playing
 * text reach the controls through broadcasts, while a repeating runnable and a blink timer keep
 * the time display current. The row context menu offers track info, sharing and sound-setting
 * actions, and the sound actions pass through a write-settings check and a storage permission
 * request that keep the pending action in two fields.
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

public class Radio195551 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable is its only
     * caller here.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Context menu group ids. onCreateItemContextMenu stores the action in the group id and the
     * list row in the item id, and onContextItemSelected switches on the group. The first three
     * values equal the sound type codes that requestRingtonePermission and
     * onRequestPermissionsResult switch on.
     */
    private static final int MENU_CONTEXT_SET_RINGTONE = 1;
    private static final int MENU_CONTEXT_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_CONTEXT_SET_ALARM_SOUND = 3;
    private static final int MENU_CONTEXT_SHARE = 4;
    private static final int MENU_CONTEXT_TRACK_INFO = 6;
    private static final int MENU_CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_CONTEXT_DOWNLOAD = 12;
    private static final int MENU_CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int MENU_CONTEXT_PLAY_FROM_NETWORK = 14;
    private static final int MENU_CONTEXT_PLAY_FROM_CACHE = 15;
    private static final int MENU_CONTEXT_PAUSE = 16;
    private static final int MENU_CONTEXT_STOP = 17;
    private static final int MENU_CONTEXT_MARK_COMPLETED = 18;
    private static final int MENU_CONTEXT_DELETE = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog; showing
     * DIALOG_GETTING_TRACK_INFO is what starts a track info fetch.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it before
     * resuming a pending sound request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate. The write side and the
     * read side use the same constants, so renaming one key affects both.
     */
    private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_LAST_BAD_HTML = "LastBad7Html";
    private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_IS_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_STATUS_TEXT = "StatusText";

    /**
     * Index handed to StationNames. It stays -1 until onCreate fills in the default, and it is
     * read only for the share text fallback used when a track yields no description.
     */
    int stationIndex = -1;

    //  What permission does the user have to grant?
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest this records which sound type (1 ringtone, 2
     * notification, 3 alarm) and which list row are waiting for a permission answer. -1 in both
     * means nothing is pending, and onActivityResult resumes only when both differ from -1.
     */
    private int pendingPermissionCode = -1;

    /** Stream type */
    private PlayerType streamType = PlayerType.STREAM;

    /** Toast for status string */
    private Toast toast = null;

    /** Theme colors */
    private int themeColor = 0xDFFFFFFF;
    /**
     * applyThemeColors overwrites both fields, first when onCreate calls it and again from
     * onToolbarSwatchReady.
     */
    private int themeColorDark = 0xDFFFFFFF;

    /** Toolbar swatch color */
    private int toolbarColor;

    /** Service tracking */
    private boolean serviceBound = false;
    /**
     * Set before bindService in onStart and playTrack, so onStart does not issue a second bind
     * while the first is still connecting. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;

    /**
     * Taken from the binder in onServiceConnected and set to null in onDestroy.
     * onServiceDisconnected only clears serviceBound, so code tests this field for null before
     * each use.
     */
    private AudioService audioService;
    /**
     * Turns true only once the cache service connects, and turns false on disconnect or in onStop
     * after unbinding.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The receivers are created and registered in onStart, then unregistered and set to null in
     * onStop; the null checks in onStart keep a receiver from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated once when DIALOG_TRACK_INFO is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /** Track info data */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. They are written just before
     * showDialog(DIALOG_TRACK_INFO) and saved in the instance state, so onPrepareDialog can refill
     * a dialog that is restored after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the track info dialog is requested until its OK button or a cancel
     * clears it.
     */
    boolean showingTrackInfo;
    /**
     * Row whose info is being fetched. It is non-null while the progress dialog is up and is saved
     * as a parcelable, so onCreate can tell that a fetch was pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it; the result callbacks set it back to null.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by differsFromLastBad: a live stream whose uri equals this value gets an info
     * dialog built from item data, with no network query. The value is carried through the
     * instance state.
     */
    volatile String lastBadHtml;

    /** Current playlist */
    private Playlist playlist;

    /** True if playlist is expandable / retained on saved instance state and onCreate */
    private boolean playlistExpandable;

    /** An audio track should start playing when the playlist has been loaded */
    private boolean autoPlayPending;

    private CacheLoader pendingServiceTask;

    //region Status values
    private String statusText;
    //endregion

    //region Views
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is stored under listIndex in onPause and before a refresh, and
     * refreshAdapter scrolls back to that row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up lazily by setTrackTitle. playTrack and onStop reset it to null, and
     * refreshPlayerUi pulls the service's now-playing text only while it is null, that is, once
     * after each reset.
     */
    private TextView trackTitleView;
    /**
     * Looked up only in the Stopped branch of the service receiver; while it is null, position
     * updates change only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    //endregion

    private boolean needRefreshAction;
    /**
     * Held so that updateRefreshItem and stopRefreshAnimation can expand and collapse its action
     * view. It is null before the menu is created and when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed, so
     * onCreateOptionsMenu can start it once the item is found. It is saved across recreation.
     */
    private boolean progressWhenReady;

    //  Configuration has been retained?
    private boolean configRetained;

    /**
     * Screen rotation read in onCreate; it stays -1 if no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Track to play automatically, taken from the launch intent
     */
    private int autoPlayTrack = -1;

    /**
     * Blinks the current time while playback is paused
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick flips the time text between visible and invisible, so the text shows on every
        // other tick. A stop can land on an invisible tick, so every caller that stops the blinker
        // makes the text visible again.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);

                else
                    currentTimeView.setVisibility(View.INVISIBLE);

                blinkVisible = !blinkVisible;
            }
        }
    });

    //region Action bar
    /** Share action */
    private boolean shareEnabled = true;
    /**
     * shareEnabled gates the Share entry of the row context menu and its handler; showShareAction
     * decides whether the toolbar share item stays and is pinned as an action.
     */
    private boolean showShareAction = true;
    //endregion

    //region Context menu and actions
    private boolean ringtoneEnabled = false;
    /**
     * Each flag gates both the context menu entry and its handler, so with false the sound item is
     * neither offered nor acted on. The ringtone entry also requires a telephony device.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    //endregion

    //  Service connection
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        // On connect this stores the service, refreshes the controls, restarts the blink if the
        // service is paused on this playlist, then reconciles the two playlists and serves a
        // pending auto-play. The reconcile step needs a loaded playlist; when the playlist arrives
        // later, PlaylistManagerReceiver and refreshAdapter perform the same hand-over and
        // auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is cast to ServiceBinder, whose serviceRef yields the service object.
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            refreshPlayerUi();

            if ((null != audioService) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                {
                    blinker.start();
                }
            }

            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();

                    // There are three outcomes. If the service holds the same non-empty playlist,
                    // this activity adopts the service's object. If the service has no playlist or
                    // an empty one, it receives ours. If it holds a different non-empty playlist,
                    // neither branch runs and that other playlist keeps its place.
                    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                    {
                        if (playlist.isSamePlaylist(audioServicePlaylist))
                        {
                            //  Synchronize the two playlists
                            playlist = audioServicePlaylist;
                            // After the swap both sides share one Playlist object, so index and
                            // state changes made by the service are what this activity reads.
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);

                            //  Sync RecyclerView selected state
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

                            if (adapter != null)
                            {
                                adapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }

                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                    }

                    // Should the selected track be played?
                    if (autoPlayTrack >= 0)
                    {
                        // A track index from the launch intent takes priority over a generic
                        // auto-play of the first row. Clearing both flags keeps refreshAdapter
                        // from starting playback a second time.
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    }

                    else
                    {
                        if (autoPlayPending)
                        {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }
        }

        // Only the flag is cleared; audioService still holds its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    // Service connection
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        // On every connect this points the cache service at the shared cache file and asks it to
        // fold in and delete this station's own cache file.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195551_cache.dat");
        }

        // Drops the pending task together with the bound flag; audioCacheService keeps its
        // reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            pendingServiceTask = null;
        }
    };
    //endregion

    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built on the main thread, so runnables posted from task
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    //region Runnables
    /**
     * Updates the player UI
     */
    private Runnable progressUpdater = new Runnable()
    {
        // Shows the service's position and reposts itself every 1000 ms while the service reports
        // playing, so the chain ends by itself after a pause or stop. A position of -1 means none
        // is known and shows 0:00. refreshPlayerUi removes pending callbacks before posting, which
        // keeps a single chain running.
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }

                    else
                    {
                        // With no position the bar receives -1, which a SeekBar clamps to its
                        // minimum.
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }

                else
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        setTimeText(TimeFormatter.format(pos));
                    }

                    else
                    {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };
    //endregion

    //region Dialogs and menus

    private void applyThemeColors(int themeColor)
    {
        //  -1 means: take the primary color from the toolbar theme
        if (themeColor == 0xffffffff)
        {
            //  Get theme primary color
            int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

            // When the toolbar theme attribute does not resolve, themeColor keeps the value it
            // already had.
            if (resid != 0)
            {
                this.themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resid));
            }
        }

        else
        {
            this.themeColor = themeColor;
        }

        // The darker color defaults to the main color. It is replaced by the toolbar theme's
        // accent when that attribute resolves, with the main color passed in as the fallback.
        themeColorDark = this.themeColor;

        //  Lookup color via attribute
        int resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);

        if (resid != 0)
        {
            themeColorDark = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, resid), this.themeColor);
        }

        //  Update UI
        ImageView image = (ImageView)findViewById(R.id.play);

        // Each control is looked up by id on every call instead of through the cached fields, and
        // a missing view is skipped, so the call is harmless before the controls stub is inflated.
        if (image != null)
        {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView)findViewById(R.id.pause);

        if (image != null)
        {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);

        if (text != null)
        {
            text.setTextColor(this.themeColor);
        }

        text = (TextView)findViewById(R.id.time_current);

        if (text != null)
        {
            text.setTextColor(this.themeColor);
        }

        image = (ImageView)findViewById(R.id.stop);

        if (image != null)
        {
            image.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the share text for one track. It uses the title, then album, artist and year in
     * parentheses for whichever are non-empty, then the uri when the item has a shareable one. For
     * title T, empty album, artist A, year Y and a shareable uri U the inner text is T (A, Y) U.
     * Without a title only the uri is used. The result always goes through the listening_to format
     * string, even when the inner text is empty.
     */
    private String describeTrack(AudioItem selected)
    {
        String title = "";

        if (selected != null)
        {
            String selectedTitle = selected.title;
            if (selectedTitle != null && selectedTitle.length() > 0)
            {
                String album = selected.album;
                String artist = selected.artist;
                // The local named genre holds the year field.
                String genre = selected.year;

                //   Do we have any of the extended attributes?
                boolean hasAlbum = (album != null && album.length() > 0) ? true : false;
                boolean hasArtist = (artist != null  && artist.length() > 0) ? true : false;
                boolean hasGenre = (genre != null  && genre.length() > 0) ? true : false;

                title = selectedTitle;

                //   Concatenate title with extended attributes
                if (hasAlbum != false || hasArtist != false || hasGenre != false)
                {
                    // Parts are joined with a comma and a space in the fixed order album, artist,
                    // year; the nested branches decide which present part comes first without a
                    // leading separator.
                    title = selectedTitle + " (";

                    if (hasAlbum != false)
                    {
                        title += album;

                        if (hasArtist != false)
                        {
                            title += ", " + artist;
                        }

                        if (hasGenre)
                        {
                            title += ", " + genre;
                        }
                    }

                    else if (hasArtist != false)
                    {
                        title += artist;

                        if (hasGenre != false)
                        {
                            title += ", " + genre;
                        }
                    }

                    else
                    {
                        title += genre;
                    }

                    title += ")";
                }

                //   Add the URL
                boolean isUrl = selected.hasShareableUri();

                // A space separates the uri only when some text precedes it.
                if (isUrl != false)
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }

                    title += selected.uri;
                }
            }

            //   No title attribute - simply output the URL
            else
            {
                String url = selected.uri;

                if (url != null && url.length() > 0)
                {
                    title =  selected.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Creates the list adapter on first use and afterwards only swaps its playlist, then scrolls
     * to the row saved by savePlaybackState. When both playlist and service exist it also serves a
     * pending auto-play. A track starts only if the service is stopped or is paused on another
     * playlist, so playback that is already running, or paused on this list, is left alone.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The activity serves as context and as the listener for both row clicks and context
            // menus.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio195551));
        }

        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(this.playlist);
            }
        }

        //  restore the list position for this activity
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null)
        {
            // Defaults to row 0 when nothing was saved yet.
            int listIndex = preferences.getInt("listIndex", 0);

            // restore the visible item in the list
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            //  Should selected track be played?
            if (autoPlayTrack >= 0)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                // Example: a service paused on this same playlist gives isSame true, so nothing
                // starts; a service paused on another station gives false, and the requested row
                // plays.
                if (audioService.isStopped() || (audioService.isPaused() && (isSame == false)))
                {
                    playTrack(autoPlayTrack);
                }

                // The launch index is consumed even when it was not played, so it cannot fire on a
                // later refresh.
                autoPlayTrack = -1;
            }

            else if (autoPlayPending)
            {
                boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && (isSame == false)))
                {
                    playTrack(0);
                }
            }

            else
            {
                // No auto-play was pending, so there is nothing to clear.
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, unlike getPreferences, which is private to this activity class.
     * Shuffle and repeat modes are stored here, while the list position lives in the per-activity
     * file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolves the shuffle mode in priority order: the saved preference, then the playlist's own
     * mode, then the service's, then SEQUENTIAL. A saved name that matches no constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        //  Playlist mode
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }

            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }

            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the list position and the current playback state
     */
    private void savePlaybackState()
    {
        // Nothing is saved before the list has a layout manager. A list with no completely visible
        // row reports -1, which is stored as row 0.
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // Playback state and current index go to the same per-activity file when a
                        // playlist exists. commit writes synchronously before returning.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Indicates whether the audio service holds this activity's playlist
     *
     * @return The current playlist is the service's playlist
     */
    private boolean isPlaylistPlaying()
    {
        // True whenever the service holds this playlist, whatever its playback state; a paused or
        // stopped service still counts.
        boolean isPlaying = false;

        if (audioService != null)
        {
            if (playlist != null)
            {
                isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }

        return isPlaying;
    }

    /**
     * Indicates whether the app may modify system settings
     *
     * @return the app may modify system settings
     */
    private boolean canWriteSettings()
    {
        //  Starting in API level 23, WRITE_SETTINGS permission changed from install-time to run-time
        boolean canWrite = false;

        // From API 23 the check is made at run time. Earlier releases grant the permission at
        // install, so the method returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        else
        {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Asks for storage permission if needed, then sets the ringtone, notification or alarm sound
     */
    private void requestRingtonePermission(final int ringtoneType, final int position)
    {
        //  Set the pending request status - we'll check after the dialog
        pendingPermissionRequest = ringtoneType;
        pendingPermissionCode = position;

        // There are three outcomes. If storage permission is already granted, the service starts
        // at once and the pending pair is cleared. Otherwise the system request is made, preceded
        // by a confirm dialog when a rationale should be shown. In both request paths the sound
        // type is the request code, so onRequestPermissionsResult maps 1, 2 and 3 back to
        // ringtone, notification and alarm and reads the row from pendingPermissionCode.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:

                                // The request code is read from the field at click time; it still
                                // equals ringtoneType unless another request replaced it in the
                                // meantime.
                                ActivityCompat.requestPermissions(Radio195551.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:

                                // Declining, or any other button, drops the pending pair so that a
                                // later return from settings does not resume it.
                                pendingPermissionRequest = -1;
                                pendingPermissionCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                    }
                });
            }

            else
            {
                ActivityCompat.requestPermissions(Radio195551.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }

        else
        {
            //  Permission is granted, so we can perform the operation
            switch (ringtoneType)
            {
                // The local codes 1 to 3 are translated here into RingtoneManager types; they are
                // not those types themselves.
                case 1:

                    startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:

                    startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:

                    startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:

                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionCode = -1;
        }
    }

    /**
     * Stores the pending pair, then offers to open the system screen that lets this app modify
     * settings. The answer returns through onActivityResult with REQUEST_WRITE_SETTINGS, which
     * continues with the storage permission step if writing is now allowed.
     */
    private void requestWriteSettingsPermission(final int ringtoneType, final int position)
    {
        //  Set the pending request status - we'll check after the dialog
        pendingPermissionRequest = ringtoneType;
        pendingPermissionCode = position;

        //  Ask the user if we should navigate to the app specific permissions screen
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:

                        // The package uri names this app, so the screen opens on its own entry.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:

                        pendingPermissionRequest = -1;
                        pendingPermissionCode = -1;
                        break;
                }
            }
        },
        new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the maximum age
     * in milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, and a not-loaded answer leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.action.LOAD", null, this, Radio195551_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195551_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static holder rather than the intent, so it is
     * set before startService. The file name is the same one loadPlaylist reads.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.action.SAVE", null, this, Radio195551_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195551_playlist.json");
        Radio195551_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds an empty playlist that carries the path, the modes and the owner class, stores it in
     * the manager's holder, and sends the resource array ids so the manager can fill it. The
     * manager is also told to save the result. A PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING
     * status then ends the refresh animation started at the end of this method.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195551_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio195551/radio_playlist_586937_236164_195551";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio195551_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195551_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195551_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195551_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195551_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195551_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * If the menu item is not created yet, progressWhenReady stays true and onCreateOptionsMenu
     * starts the animation later; otherwise the animation starts now and the flag is cleared.
     */
    private void updateRefreshItem()
    {
        progressWhenReady = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
    }

    /**
     * Clears progressWhenReady as well, so a menu rebuilt later does not restart an animation that
     * has already ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Writes the mode to this playlist and to the service's playlist, which may be the same
     * object, then saves its name so getPlaylistMode returns it first next time. The toast shows
     * only for a non-empty reason, and the menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String reason)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist;

        if (audioService != null)
        {
            audioPlaylist = audioService.getPlaylist();
        }

        else
        {
            audioPlaylist = null;
        }

        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = mode;
        }

        //  Save the playlist mode
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (reason != null && reason.length() > 0)
        {
            showToast(reason);
        }
    }

    /**
     * The service is updated through its setter, while this playlist's field is set directly. The
     * saved name is read back when a loaded playlist arrives; an expanded playlist is set to OFF
     * instead.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String reason)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getPrefs();

        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (reason != null && reason.length() > 0)
        {
            showToast(reason);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener clickListener, final DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(R.string.ok, clickListener)
                .setNegativeButton(R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Acts only when the service holds this playlist. With a current track it fills the title and
     * time and restarts the one-second progress chain while playing; without one it shows 0:00.
     * The play and pause buttons are updated in both cases.
     */
    private void refreshPlayerUi()
    {
        if (null != audioService && isPlaylistPlaying())
        {
            if (audioService.hasCurrentTrack())
            {
                // The now-playing text is pulled only after playTrack or onStop cleared the cached
                // view; at other times the broadcasts keep the title current.
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String text = "0:00";

                if (pos != -1)
                {
                    text = TimeFormatter.format(pos);
                }

                setTimeText(text);

                if (audioService.isPlaying() && currentTimeView != null)
                {
                    // Removing first keeps a single update chain even when this runs several times
                    // while playing.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }

            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when the service is playing this playlist; in every other case play
        // is shown, so when both buttons exist exactly one of them is visible.
        boolean show_pause = false;

        if (playing && isPlaylistPlaying())
        {
            show_pause = true;
        }

        //  Play button
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (show_pause)
            {
                playButton.setVisibility(View.GONE);
            }

            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        //  Pause button
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (show_pause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }

            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks in order: mounted external storage, a loaded playlist, a valid row, a track that is
     * not live, and a telephony device for the ringtone type. Each failure shows a long toast and
     * stops. On success the item, the playlist folder and the RingtoneManager type go to
     * SetRingtoneService, whose broadcasts reach SetRingtoneReceiver.
     */
    private void startRingtoneService(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == false)
        {
            Toast.makeText(Radio195551.this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }

        else
        {
            if (playlist != null)
            {
                AudioItem selectedItem = null;

                if (playlist.isValidIndex(position) != false)
                {
                    selectedItem = playlist.getItem(position);
                }

                if (selectedItem != null)
                {
                    if (selectedItem.type.isLiveStream())
                    {
                        Toast.makeText(Radio195551.this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    //  A ringtone cannot be set on a device without telephony
                    if (isPhoneDevice() == false && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Radio195551.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(Radio195551.this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", selectedItem);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }

                else
                {
                    Toast.makeText(Radio195551.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }

            else
            {
                Toast.makeText(Radio195551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Every caller here passes one of the three
     * types; any other value throws.
     */
    private String ringtoneTypeName(int ringtone)
    {
        int resId;

        switch (ringtone)
        {
            case RingtoneManager.TYPE_ALARM:

                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:

                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:

                resId = R.string.ringtone;
                break;

            default:

                throw new IllegalArgumentException("Invalid type: " + ringtone);
        }

        return getString(resId);
    }

    /**
     * Fills the dialog fields from a stream result and shows the dialog. The work is posted to the
     * handler, so the dialog calls run on the UI thread whichever thread delivers the result. With
     * a result, the title gains the current song and the stream status lists online state,
     * listener counts and bitrate, one per line; with none, only the item title is used. Artist,
     * album and year are always blank for streams.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo trackInfo)
    {
        // Clearing these first means that a cancel of the progress dialog arriving now finds no
        // task to cancel.
        trackInfoTask = null;
        pendingTrackItem = null;

        //   Prepare dialog and show it on the UI thread
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String status = "";

                    if (trackInfo != null && trackInfo != StreamInfo.empty())
                    {
                        String nl = System.getProperty("line.separator");
                        String title = trackInfo.getSongTitle();

                        // An empty song title leaves the item title alone.
                        if (title.length() > 0)
                        {
                            // For item title T and song S the title reads T, a blank line, then S.
                            trackInfoTitle = trackItem.title + nl + nl + trackInfo.getSongTitle();
                        }

                        else
                        {
                            trackInfoTitle = trackItem.title;
                        }

                        // A non-zero status is shown as online, zero as offline.
                        if (trackInfo.status != 0)
                        {
                            status = getString(R.string.metadata_status_online) + nl;
                        }

                        else
                        {
                            status = getString(R.string.metadata_status_offline) + nl;
                        }

                        // Current and unique listener counts share one line; peak, maximum and
                        // bitrate follow on their own lines, and the last line has no trailing
                        // separator.
                        status = status + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl;
                        status = status + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl;
                        status = status + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl;
                        status = status + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }

                    else
                    {
                        trackInfoTitle = trackItem.title;
                    }

                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBad(trackItem.uri);
                }
            });
        }
    }

    /**
     * One toast is reused, so a quick second message replaces the visible text instead of queuing
     * behind it; null or empty text is ignored.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up once and caches it; nothing happens while the controls are absent.
     */
    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Start playing a track.
     *
     * @param position The track to play
     */
    private void playTrack(int position)
    {
        // Marks the row current in this playlist. When the adapter has an item there and the
        // service is known, it hands the playlist to the service and sends a play intent with the
        // row index; without a service only the index changes. The title cache is reset so that
        // refreshPlayerUi reloads the now-playing text, and an unbound service is bound with the
        // same intent.
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        // Requires the list view from onCreate; the item is read through the adapter, which holds
        // the playlist set by refreshAdapter.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        // Get the item
        AudioItem item = (adapter != null) ? adapter.getItem(position) : null;

        if (item != null && audioService != null)
        {
            //  The audio service must hold our playlist
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            //  Send intent to service to play track at position
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(intent);

            trackTitleView = null;

            // Binding is needed when playback starts before onServiceConnected has run; once the
            // service is bound, the controls are refreshed directly.
            if (serviceBound == false)
            {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }

            else
            {
                refreshPlayerUi();
            }
        }
    }

    /**
     * The text is kept in statusText so that it survives recreation and so that stop handling can
     * tell whether the no_track text is already shown.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Counts as a phone unless a TelephonyManager reports no phone type; without a manager the
     * answer is true.
     */
    private boolean isPhoneDevice()
    {
        boolean isPhone = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (manager != null)
        {
            isPhone = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return isPhone;
    }

    /**
     * Hands a loaded playlist to the audio service, keeping its current track and state
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Callers have already assigned the new playlist to the field, so the identical test
        // compares the service's playlist with the new one. If the service plays a different
        // playlist it keeps it, and the method returns early. Otherwise the current track is
        // carried over: the service's index is reused when it still points at the playing item; if
        // not, the item is searched by object and then by uri. Example: index 3 now holds another
        // item and the playing item sits at 1 in the new list, so the new index is 1.
        if (audioService != null && newPlaylist != null)
        {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null)
            {
                Playlist.prepare();

                if (audioServicePlaylist.isIdentical(playlist) == false)
                {
                    if (audioServicePlaylist.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }

                    int trackIndex = audioServicePlaylist.getCurrentIndex();

                    if (trackIndex == -1 || AudioItem.areSame(audioServicePlaylist.getItem(trackIndex), audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        trackIndex = -1;

                        if (currentTrack != null)
                        {
                            //  Find by object
                            trackIndex = newPlaylist.indexOf(currentTrack);

                            if (trackIndex == -1)
                            {
                                //  Find by URI
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex) != false)
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                //   Sync playback state
                newPlaylist.playbackState = audioService.getState();
            }

            // Also reached when the service had no playlist, which then simply receives the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }
    //endregion

    //region Interfaces
    @Override
    public final void onItemClick(int listIndex)
    {
        //  Invalid index - do nothing
        if (listIndex < 0)
        {
            return;
        }

        // Starts the tapped row through playTrack, which also binds the service if that is still
        // needed.
        playTrack(listIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the action as group id and the row as item id, the layout that
     * onContextItemSelected reads back. Nothing is added for an invalid row, and a row whose item
     * is null gets the generic header and no track info entry. The sound and share entries depend
     * on their enable flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int listItemPosition)
    {
        if (playlist == null)
        {
            return;
        }

        //  Make sure the selected row is valid
        if (playlist.isValidIndex(listItemPosition))
        {
            AudioItem selected = playlist.getItem(listItemPosition);

            if (selected != null)
            {
                contextMenu.setHeaderTitle(selected.title);
                contextMenu.add(MENU_CONTEXT_TRACK_INFO, listItemPosition, 0, R.string.audio_context_menu_track_info);
            }

            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled != false && isPhoneDevice())
            {
                contextMenu.add(MENU_CONTEXT_SET_RINGTONE, listItemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundEnabled != false)
            {
                contextMenu.add(MENU_CONTEXT_SET_NOTIFICATION_SOUND, listItemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundEnabled != false)
            {
                contextMenu.add(MENU_CONTEXT_SET_ALARM_SOUND, listItemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled != false)
            {
                contextMenu.add(MENU_CONTEXT_SHARE, listItemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }
    //endregion

    //region Receivers
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Handles the playlist manager's answers. A loaded playlist takes the saved repeat mode
         * and the resolved shuffle mode, is synced into the service, shown and saved back. An
         * expanded playlist gets repeat OFF and ends the refresh animation. A failed load starts
         * an expansion, and among the error statuses only the expanding error changes anything.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean autoPlay = false;
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the field is replaced, so it compares the service with the
                // previous playlist: true when the service has none or holds one that
                // isSamePlaylist matches with the previous one. Only then is the new playlist
                // forced into the service below.
                autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                // A missing preference gives OFF; an unknown stored name makes valueOf throw.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();

                //  Set loaded playlist
                Playlist loadedPlaylist = Radio195551_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    //  Update playlist in UI
                    refreshAdapter();
                    savePlaylist();

                    if (autoPlay != false)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlayerUi();

                    // A service paused on this playlist restarts the blinking time text, as
                    // onServiceConnected does.
                    if ((audioService != null) && isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            else if ("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved copy exists, so the playlist is rebuilt from resources, which
                // also starts the refresh animation.
                expandPlaylist();
            }

            else if ("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                autoPlay = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistMode();

                //  Set expanded playlist
                Playlist expandedPlaylist = Radio195551_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;

                    syncServicePlaylist(playlist);

                    //  Update playlist in UI
                    refreshAdapter();

                    if (autoPlay != false)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }

            else if ("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }

            else if ("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

                if (status != null)
                {
                    // The status string must name a PlaylistStatus constant, or valueOf throws.
                    PlaylistStatus result = PlaylistStatus.valueOf(status);

                    switch (result)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:

                            break;

                        case ERROR_EXPANDING:

                            //  Stop the animation if the refresh action initiated the expand
                            stopRefreshAnimation();
                            break;

                        default:

                            break;
                    }
                }
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Updates the controls from the audio service's broadcasts, but only while the service
         * holds this playlist; with no service isPlaylistPlaying is false and every broadcast is
         * dropped. State changes switch the buttons, the blink and the time text, and each one
         * ends with a full adapter refresh so the rows redraw with the new state.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            //   Ignore broadcasts while the service plays another playlist
            if (isPlaylistPlaying() == false)
            {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String stateChange = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                //   Handle the state change
                switch (AudioService.PlaybackState.valueOf(stateChange))
                {
                    case Playing:

                        refreshPlayerUi();
                        updatePlayPauseButtons(true);

                        if (blinker != null)
                        {
                            // Stopping the blink can leave the text hidden on an off tick, so it
                            // is made visible explicitly.
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    case Preparing:

                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A new track is being prepared, so the position and the time restart at
                        // zero.
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:

                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        //  Clear the status text unless it already says there is no track
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // Paused is the only handled state that starts the blink; Playing, Preparing
                    // and Stopped stop it.
                    case Paused:

                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;

                    default:

                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }

            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }

                else
                {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            }

            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                //  Retrieve now playing string
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // A non-empty text is blanked while the service is stopped, unless the title
                // already shows no_track; an empty or missing text becomes no_track. Example: with
                // the service stopped, title Song A and incoming text Song B, the title becomes
                // empty.
                if (status != null && status.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            status = "";
                        }
                    }
                }

                else
                {
                    status = getString(R.string.no_track);
                }

                setTrackTitle(status);
            }

            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }

            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // The error message replaces the title; a missing message leaves the title
                // unchanged.
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

                if (status != null)
                {
                    //  Display the error string
                    setTrackTitle(status);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }

            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
    //endregion

    //region Tasks
    final class CacheSyncTask extends AsyncTask
    {
        Radio195551 activity;

        /**
         * Reconciles each playlist row that has a cache entry with the files on disk and with
         * playback. A row flagged downloaded whose file is gone loses the flag; an unflagged row
         * in DOWNLOADED state gains the flag when its file exists and otherwise falls back to
         * NONE. Queued rows are enqueued when downloads are allowed, PLAYING or STREAMING rows
         * that are not the current track become STOPPED, and the current track's state follows the
         * service. The result tells onPostExecute whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null)
            {
                boolean cacheDownloadAvailable = NetworkState.isDownloadAllowed();
                AudioItem currentTrack;
                String cacheKey;

                if (activity.audioService != null)
                {
                    boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    boolean isCurrentTrack;

                    //  Get non-null track reference
                    if (isPlaylistPlaying != false)
                    {
                        currentTrack = activity.audioService.getCurrentItem();
                    }

                    else
                    {
                        // When the service plays another playlist, rows are compared with
                        // AudioItem.empty() rather than with the service's current item.
                        currentTrack = AudioItem.empty();
                    }

                    int totalTracks = activity.playlist.size();

                    for (int i = 0; i < totalTracks; i++)
                    {
                        // Checked on every row, so cancel(true) from onStop ends the scan between
                        // rows.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            cacheKey = track.uri;
                            isCurrentTrack = track.isSameAs(currentTrack);

                            //   Cache operations
                            if (activity.audioCacheService.hasItem(cacheKey) != false)
                            {
                                //   Handle downloaded items whose cached file is missing
                                CacheItem item = activity.audioCacheService.getCacheItem(cacheKey);

                                if (item.downloaded != false)
                                {
                                    boolean pathExists = false;

                                    // A missing or empty file name counts as a missing file.
                                    if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0)
                                    {
                                        String filePath = activity.audioCacheService.getFilePath(item.fileName);
                                        File cachedFile = new File(filePath);
                                        pathExists = cachedFile.exists();
                                    }

                                    if (pathExists == false)
                                    {
                                        activity.audioCacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                }

                                else
                                {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean pathExists = false;

                                        if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0)
                                        {
                                            String filePath = activity.audioCacheService.getFilePath(item.fileName);
                                            File cachedFile = new File(filePath);
                                            pathExists = cachedFile.exists();
                                        }

                                        if (pathExists != false)
                                        {
                                            activity.audioCacheService.setDownloaded(cacheKey, true);
                                        }

                                        else
                                        {
                                            activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState status = item.state;

                                // Downloads are enqueued only when NetworkState allows them and
                                // the track is downloadable and not live.
                                if (cacheDownloadAvailable != false && status == CacheItem.CacheState.QUEUED)
                                {
                                    if (track.isDownloadable() != false && !track.type.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(track.uri);
                                    }
                                }

                                else
                                {
                                    if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    {
                                        // A row left in PLAYING or STREAMING after playback moved
                                        // to another row, or to another playlist, is reset to
                                        // STOPPED.
                                        if (isPlaylistPlaying == false || (isCurrentTrack == false))
                                        {
                                            activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }

                            //  Handle current track
                            if (isPlaylistPlaying != false && isCurrentTrack != false)
                            {
                                // The current row's state follows the service: STREAMING or
                                // PLAYING while playing, depending on whether it streams, and
                                // PAUSED while paused; a stopped service changes nothing here.
                                if (activity.audioService.isPlaying() != false)
                                {
                                    if (activity.audioService.isStreaming() != false)
                                    {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    }

                                    else
                                    {
                                        activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                }

                                else if (activity.audioService.isPaused() != false)
                                {
                                    activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }

                //  The audio service has not been bound yet - still detect missing cache files
                else
                {
                    // Without a service there is no current track, so only the file checks run.
                    int totalTracks = activity.playlist.size();

                    for (int i = 0; i < totalTracks; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem track = activity.playlist.getItem(i);

                        if (track != null)
                        {
                            cacheKey = track.uri;

                            //   Cache operations
                            if (activity.audioCacheService.hasItem(cacheKey) != false)
                            {
                                //   Handle downloaded items whose cached file is missing
                                CacheItem item = activity.audioCacheService.getCacheItem(cacheKey);

                                if (item.downloaded != false)
                                {
                                    boolean pathExists = false;

                                    if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0)
                                    {
                                        String filePath = activity.audioCacheService.getFilePath(item.fileName);
                                        File cachedFile = new File(filePath);
                                        pathExists = cachedFile.exists();
                                    }

                                    if (pathExists == false)
                                    {
                                        activity.audioCacheService.setDownloaded(cacheKey, false);
                                        changed = true;
                                    }
                                }

                                else
                                {
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean pathExists = false;

                                        if (activity.audioCacheService != null && item.fileName != null && item.fileName.length() > 0)
                                        {
                                            String filePath = activity.audioCacheService.getFilePath(item.fileName);
                                            File cachedFile = new File(filePath);
                                            pathExists = cachedFile.exists();
                                        }

                                        if (pathExists != false)
                                        {
                                            activity.audioCacheService.setDownloaded(cacheKey, true);
                                        }

                                        else
                                        {
                                            activity.audioCacheService.setStatus(cacheKey, CacheItem.CacheState.NONE);
                                        }

                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The raw AsyncTask type returns Object, so the flag is boxed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Redraws the list only when the scan finished without being cancelled and changed some
         * entry.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            if (isCancelled() == false && changed != false)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    //endregion

    //region Activity lifecycle
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons. Play, pause and stop go to the service as intents and do
     * nothing until it is bound. Previous and next go to the service only while it holds this
     * playlist; otherwise they just move the selection in this playlist. Shuffle toggles between
     * its two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
     * toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                //  The audio service must hold our playlist
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                //  Play (resume playback)
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Resumes at this playlist's current row, or at row 0 when no playlist is loaded.
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }

        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }

        else if (id == R.id.prev)
        {
            //  Go to previous track
            if (isPlaylistPlaying() != false)
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }

            else
            {
                //  Update the playlist - selected item goes to previous item
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(Radio195551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.next)
        {
            //  Go to next track
            if (isPlaylistPlaying() != false)
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }

            else
            {
                //  Update the playlist - selected item goes to next item
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }

                else
                {
                    Toast.makeText(Radio195551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            //  Toggle shuffle
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }

            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            //  Cycle repeat mode - off, track, all
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // The cycle starts from the playlist's repeat mode, or from OFF without a playlist;
            // for example, ONE_TRACK becomes ALL_TRACKS.
            switch (repeatMode)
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

                default:

                    break;
            }
        }
    }

    /**
     * Handles a row menu choice: the group id selects the action and the item id is the row.
     * Actions that start playback set reportEvent, so the analytics names are fetched once after
     * the switch. Unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        Intent intent;
        boolean isPlaying;
        // onCreateItemContextMenu stores the list row as the item id and the action as the group
        // id. A value of -1 cannot be a row.
        int listItemPosition = item.getItemId();

        //  Ignore invalid list items
        if (listItemPosition == -1)
        {
            return super.onContextItemSelected(item);
        }

        boolean reportEvent = false;

        switch (item.getGroupId())
        {
            case MENU_CONTEXT_TRACK_INFO:

                if (playlist != null)
                {
                    AudioItem trackItem = playlist.getItem(listItemPosition);

                    if (trackItem != null)
                    {
                        trackItem.type.isLiveStream();
                        // Setting the pending row and showing the progress dialog starts the
                        // fetch, because onPrepareDialog reads pendingTrackItem.
                        pendingTrackItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                break;

            case MENU_CONTEXT_SET_RINGTONE:

                if (ringtoneEnabled != false)
                {
                    // Sound settings need two grants: write-settings access first, then storage
                    // permission. Without the first, the user is sent to the settings screen and
                    // the flow resumes in onActivityResult.
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(1, listItemPosition);
                    }

                    else
                    {
                        requestWriteSettingsPermission(1, listItemPosition);
                    }
                }

                break;

            case MENU_CONTEXT_SET_NOTIFICATION_SOUND:

                if (notificationSoundEnabled != false)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(2, listItemPosition);
                    }

                    else
                    {
                        requestWriteSettingsPermission(2, listItemPosition);
                    }
                }

                break;

            case MENU_CONTEXT_SET_ALARM_SOUND:

                if (alarmSoundEnabled != false)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(3, listItemPosition);
                    }

                    else
                    {
                        requestWriteSettingsPermission(3, listItemPosition);
                    }
                }

                break;

            case MENU_CONTEXT_SHARE:

                if (shareEnabled != false)
                {
                    intent = null;

                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(listItemPosition);

                        if (selected != null)
                        {
                            String message = describeTrack(selected);

                            // Falls back to the station name when the description text is empty.
                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }

                        else
                        {
                            Toast.makeText(Radio195551.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    else
                    {
                        Toast.makeText(Radio195551.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                break;

            case MENU_CONTEXT_DOWNLOAD_AND_PLAY:

                if (playlist != null)
                {
                    audioItem = playlist.getItem(listItemPosition);

                    //  Must be a downloadable item for download to succeed
                    if (audioItem != null && (audioItem.isDownloadable() != false && !audioItem.type.isLiveStream()))
                    {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // equal intents and the same code, Android would return the existing
                        // PendingIntent, and its extras would be reused.
                        int requestCode = IdGenerator.next();
                        Playlist downloadPlaylist = playlist;
                        String audioItemTitle = audioItem.title;
                        //  Intent that plays the track once it is downloaded
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", listItemPosition);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                        if (downloadPlaylist != null)
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", downloadPlaylist.id);
                        }

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195551_PlaylistManager.getPrefix());

                        if (audioItemTitle != null && !audioItemTitle.isEmpty())
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", audioItemTitle);
                        }

                        //  Intent that reloads the playlist before playback
                        Intent loadPlaylistIntent = Radio195551_PlaylistManager.createLoadIntent(this, "Radio195551_playlist.json");
                        // The play intent also carries a PendingIntent that loads this station's
                        // playlist file, next to the playlist id and the manager prefix.
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));
                        PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

                        //  Start failed
                        if (pendingPlay == null)
                        {
                            Toast.makeText(Radio195551.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        else
                        {
                            // A bound cache service is called directly; otherwise the same
                            // download is requested through a service intent with autoplay set.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pendingPlay);
                            }

                            else
                            {
                                intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }

                            reportEvent = true;
                        }
                    }
                }

                break;

            case MENU_CONTEXT_DOWNLOAD:

                if (playlist != null)
                {
                    AudioItem selectedTrack = playlist.getItem(listItemPosition);

                    //  Must be a downloadable item for download to succeed
                    if (selectedTrack != null && (selectedTrack.isDownloadable() != false && !selectedTrack.type.isLiveStream()))
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(selectedTrack.uri);
                        }

                        else
                        {
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedTrack.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }

                break;

            case MENU_CONTEXT_CANCEL_DOWNLOAD:

                // Cancelling needs the bound cache service; without it the choice is ignored.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem selectedTrack = playlist.getItem(listItemPosition);

                    if (selectedTrack != null)
                    {
                        audioCacheService.cancelDownload(selectedTrack.uri);
                    }
                }

                break;

            case MENU_CONTEXT_PLAY_FROM_NETWORK:

                playTrack(listItemPosition);
                reportEvent = true;
                break;

            case MENU_CONTEXT_PLAY_FROM_CACHE:

                playTrack(listItemPosition);
                reportEvent = true;
                break;

            case MENU_CONTEXT_PAUSE:

                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track.
                isPlaying = ((audioService != null) && (playlist != null));

                if (isPlaying != false)
                {
                    isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemPosition)) ? true : false;
                }

                if (isPlaying != false)
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_CONTEXT_STOP:

                isPlaying = ((audioService != null) && (playlist != null));

                if (isPlaying != false)
                {
                    isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listItemPosition)) ? true : false;
                }

                if (isPlaying != false)
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_CONTEXT_MARK_COMPLETED:

                boolean markedCompleted = false;

                // Marking a row completed resets its saved progress to 0, and when the row is the
                // one playing, playback stops first. Without a cache service a playing row is
                // stopped but its progress is not reset, and any other row is left untouched.
                if (audioService != null && playlist != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    isPlaying = (playlist.isSamePlaylist(audioServicePlaylist) && playlist.isCurrentIndex(listItemPosition)) ? true : false;

                    if (isPlaying != false)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(listItemPosition), 0);
                        }

                        markedCompleted = true;
                    }

                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(listItemPosition), 0);
                        markedCompleted = true;
                    }

                    if (markedCompleted != false)
                    {
                        RecyclerView.Adapter recyclerAdapter = recyclerView.getAdapter();

                        if (recyclerAdapter != null)
                        {
                            recyclerAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_CONTEXT_DELETE:

                if (playlist != null)
                {
                    audioItem = playlist.getItem(listItemPosition);

                    if (audioItem != null)
                    {
                        // Deletes the cached file directly, or through a service intent when the
                        // cache service is not bound.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }

                        else
                        {
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }

                break;

            default:

                return super.onContextItemSelected(item);
        }

        if (reportEvent != false)
        {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Sets up the controls and the list, restores dialog and status state, then obtains the
     * playlist. If the playlist manager is idle, an expandable playlist is loaded from its saved
     * file, with an expansion following a failed load, while a fixed one is built from resource
     * arrays at once. If the manager is still busy, its broadcast will deliver the playlist and
     * only the refresh flags are set here. Theme colors come last, after the controls exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //  Get local broadcast manager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        //  Set title string
        setToolbarTitle(R.string.Radio195551_activity_title);

        //  Inflate the playback controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null)
        {
            // The controls layout replaces the stub; NO_ID keeps the id that the inflated root has
            // in its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        //   Create a layout manager and set it on the recycler view
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
        {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        //  True while the track info dialog is shown or being prepared
        boolean trackInfoPending = false;

        if (savedInstanceState != null)
        {
            // A pending fetch also counts as showing, so the playlist is then loaded with a
            // maximum age of zero below.
            trackInfoPending = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_HTML);
            pendingTrackItem = (AudioItem)savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);

            if (pendingTrackItem != null)
            {
                trackInfoPending = true;
            }

            //  Restore track info
            trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_IS_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null && savedInstanceState == null)
        {
            // Read only on a fresh launch, so the launch track is not played again after
            // recreation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        //  Create data for list view
        if (Radio195551_PlaylistManager.isLoadingOrExpanding(this) == false)
        {
            //  Determine whether this playlist has to be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195551_track_types, R.array.Radio195551_track_files);

            if (playlistExpandable != false)
            {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; a track info dialog that was showing or pending at
                // recreation makes the maximum age zero.
                loadPlaylist ((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }

            else
            {
                //  Build Playlist object from resources
                Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
                playlistBuilder.path = "Radio195551/radio_playlist_586937_236164_195551";
                Playlist.PlaylistExpander resourceBuilder = playlistBuilder.withResources(this, R.array.Radio195551_track_files,
                        R.array.Radio195551_track_titles, R.array.Radio195551_track_descriptions,
                        R.array.Radio195551_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshAdapter();
            }
        }

        else
        {
            if (savedInstanceState == null)
            {
                // The chained assignment sets both flags to the same result.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195551_track_types, R.array.Radio195551_track_files);
            }

            //  Animate refresh icon while playlist manager runs
            if (Radio195551_PlaylistManager.isExpanding(this) != false)
            {
                // Only an expansion animates the refresh item; a load in progress does not.
                updateRefreshItem();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // 0xffffffff is -1 as an int, which applyThemeColors takes as a request for the toolbar
        // theme's text color.
        applyThemeColors(0xffffffff);
    }

    /**
     * Managed dialogs are built once here and reused until removeDialog, while onPrepareDialog
     * runs on every showDialog. The track info dialog keeps its view in trackInfoView, and both
     * its OK button and a cancel clear showingTrackInfo, so it is not restored after recreation.
     * The progress dialog's cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        AlertDialog.Builder builder = null;
        ProgressDialog progress;

        switch (id)
        {
            case DIALOG_TRACK_INFO:

                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);

                //  Create the dialog and assign default event handlers
                dlg = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                //  Progress spinner while waiting for track info
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Removing the dialog makes the next request build it afresh.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dlg = progress;
                break;

            default:

                dlg = super.onCreateDialog(id);
                break;
        }

        return dlg;
    }

    /**
     * Inflates the options menu, pins the share item when enabled, and keeps or removes the
     * refresh item according to needRefreshAction. A refresh animation requested before the menu
     * existed is started here. The base class's three-argument variant supplies the return value.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu option_menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, option_menu);

        if (showShareAction != false)
        {
            MenuItem menuItem = option_menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        else
        {
            option_menu.removeItem(R.id.share);
        }

        //  Can this playlist be expanded? Keep the refresh item so its animation can be updated
        if (needRefreshAction != false)
        {
            refreshMenuItem = option_menu.findItem(R.id.refresh);

            if (progressWhenReady != false)
            {
                updateRefreshItem();
            }
        }

        else
        {
            refreshMenuItem = null;
            option_menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, option_menu, false);
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Layout used when the base activity asks for the content view.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels a running track info fetch and drops the pending row and the service reference
     * before the base teardown.
     */
    @Override
    protected void onDestroy()
    {
        //   Cancel our task
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Share builds its text from the service's now-playing line plus a shareable uri, or from
     * describeTrack for this playlist's current row, or from the station name when both give
     * nothing. Refresh saves the list position and expands the playlist again. Shuffle choices are
     * applied but still reported as unhandled, so the base class sees them too; repeat choices
     * need a playlist. Anything unhandled goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean wasHandled = true;

        int itemId = item.getItemId();

        switch (itemId)
        {
            case R.id.share:
            {
                String title = "";

                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String serviceTitle = audioService.getNowPlayingText();

                    // The no_track text is not shared as a title.
                    if (serviceTitle != null && serviceTitle.length() > 0 && !serviceTitle.equals(getString(R.string.no_track)))
                    {
                        title = getString(R.string.listening_to, serviceTitle);
                    }

                    AudioItem selected = audioService.getCurrentItem();

                    if (selected != null)
                    {
                        if (selected.hasShareableUri() != false)
                        {
                            if (title.length() > 0)
                            {
                                title += " ";
                            }

                            title += selected.uri;
                        }
                    }
                }

                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem selected = playlist.getCurrentItem();
                    title = describeTrack(selected);
                }

                if (title.length() == 0)
                {
                    title = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);
                break;
            }

            case R.id.goto_current_track:

                // This item only shows a toast.
                Toast.makeText(Radio195551.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:

                //  Run playlist refresh service
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasHandled = false;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasHandled = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }

                else
                {
                    wasHandled = false;
                }

                break;

            case R.id.repeat_mode_all:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }

                else
                {
                    wasHandled = false;
                }

                break;

            case R.id.repeat_mode_single:

                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }

                else
                {
                    wasHandled = false;
                }

                break;

            case R.id.stop:
            {
                //  Stop current track
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:

                wasHandled = false;
                break;
        }

        //   Give base class a chance to handle the menu action
        if (wasHandled == false)
        {
            if (super.onOptionsItemSelected(item))
            {
                wasHandled = true;
            }
        }

        return wasHandled;
    }

    /**
     * Saves the list position and playback state whenever the activity leaves the foreground, and
     * clears configRetained, which onRetainCustomNonConfigurationInstance sets again during a
     * configuration change.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        //  Capture playback state
        savePlaybackState();
        configRetained = false;
    }

    /**
     * For the info dialog, fills each section from the saved fields and hides its heading, divider
     * and text when the field is empty. For the progress dialog, starts the fetch: live streams
     * query stream info, local assets are read from the app's assets, and other items are read
     * remotely. Each path ends by showing the info dialog or removing the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo != false && trackInfoView != null)
            {
                TextView textView;

                //  Title
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (textView != null)
                {
                    String title = trackInfoTitle;

                    // An empty title is shown as track_has_no_title rather than left blank.
                    if (title == null || title.length() <= 0)
                    {
                        title = getString(R.string.track_has_no_title);
                    }

                    textView.setText(title);
                }

                //  Artist
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                //   Hide artist info
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistDivider != null)
                    {
                        artistDivider.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                //  Album
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                //   Hide album info
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumDivider != null)
                    {
                        albumDivider.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                //  Year
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                //   Hide year info
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearDivider != null)
                    {
                        yearDivider.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                //  Shoutcast data (for streams)
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                //   Hide shoutcast info
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastDivider != null)
                    {
                        shoutcastDivider.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                //  Description
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        //  Scrollview holds description
                        ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            final ScrollView targetScrollView = scrollView;
                            // Deferred with post so the scroll runs after the dialog lays out the
                            // text; before layout there is no content height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    targetScrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                //   Hide description
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionDivider != null)
                    {
                        descriptionDivider.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }

        //  Start retrieving the track info for the pending item
        else if (id == DIALOG_GETTING_TRACK_INFO)
        {
            final AudioItem trackItem = pendingTrackItem;

            if (trackItem != null)
            {
                // Live streams query stream info unless their uri equals lastBadHtml, in which
                // case the dialog shows item data only.
                if (trackItem.type.isLiveStream() != false)
                {
                    //  Do not query a stream that failed before
                    if (differsFromLastBad(trackItem.uri) != false)
                    {
                        pendingTrackItem = trackItem;
                        StreamInfoTask task = new StreamInfoTask(new TrackInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo streamInfo)
                            {
                                showTrackInfo(trackItem, streamInfo);
                            }
                        });

                        trackInfoTask = task;
                        task.execute(trackItem.uri);
                    }

                    else
                    {
                        showTrackInfo(trackItem, StreamInfo.empty());
                    }
                }

                else
                {
                    pendingTrackItem = trackItem;

                    //   Shared by the asset and the remote task
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo tags)
                        {
                            // A null result is accepted and leaves each tag null; the title then
                            // falls back to the item's title.
                            String title = tags != null ? tags.title : null, album = tags != null ? tags.album : null, artist = tags != null ? tags.artist : null, year = tags != null ? tags.year : null;
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = (title != null && title.length() > 0) ? title : trackItem.title;
                            trackInfoAlbum = album;
                            trackInfoArtist = artist;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (trackItem.isAsset() != false)
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        String fileName = trackItem.uri;

                        //  Prefix the playlist folder
                        if (playlist != null && playlist.folder != null && !"".equals(playlist.folder))
                        {
                            // Example: folder f and uri a.mp3 give the asset name f/a.mp3.
                            StringBuilder builder = new StringBuilder(playlist.folder);
                            builder.append("/");
                            builder.append(fileName);
                            fileName = builder.toString();
                        }

                        try
                        {
                            AssetFileDescriptor fd = getAssets().openFd(fileName);
                            assetTask.execute(fd);
                        }

                        catch(IOException e)
                        {
                            // A missing asset still shows the dialog, using the item's own title
                            // and description. Posting it lets this prepare call return before the
                            // progress dialog is removed.
                            e.printStackTrace();
                            //   Local file not found
                            trackInfoTask = null;
                            pendingTrackItem = null;

                            //   Queue dialog with UI thread
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoShoutcast = "";
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = trackItem.description;
                                        trackInfoTitle = trackItem.title;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    }

                    else
                    {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(trackItem.uri);
                    }
                }
            }

            //   No item
            else
            {
                // No row is pending, so the progress dialog is removed once this call returns.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission and map to ringtone, notification
     * and alarm; on a grant, the row saved in pendingPermissionCode is used. The pending pair is
     * cleared afterwards for every code, including a denial or a code passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startRingtoneService(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionCode = -1;
    }

    /**
     * On return from the write-settings screen, the sound request resumes with the storage step if
     * writing is now allowed and a pair is pending; otherwise the pair is dropped. Other request
     * codes only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        //  Returning from the system's write settings screen
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings() != false)
            {
                if (pendingPermissionRequest != -1 && pendingPermissionCode != -1)
                {
                    requestRingtonePermission(pendingPermissionRequest, pendingPermissionCode);
                }
            }

            else
            {
                //  Settings permission not granted
                pendingPermissionRequest = -1;
                pendingPermissionCode = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is saving or expanding
     * it, cancels the cache scan, unbinds both services, unregisters the receivers, stops the
     * progress chain and the blink, and ends the refresh animation. The cached title and seek bar
     * views are reset so that they are looked up again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // A fixed playlist built from resources is not written to file here.
        if (playlistExpandable == true && (Radio195551_PlaylistManager.isSavingOrExpanding(this) == false))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        //  Unbind from service
        if (serviceBound != false)
        {
            // Unbinding only when bound avoids the exception that unbindService raises for a
            // connection that is not registered.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        //  Unregister the receivers
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeView != null)
        {
            currentTimeView.removeCallbacks(progressUpdater);
        }

        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (blinker != null)
        {
            blinker.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * configRetained stays true from here until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When the activity comes back, an expandable playlist is refreshed according to the manager's
     * last status: after an expansion it is expanded again, and after a save it is reloaded with a
     * 24-hour maximum age. Other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio195551_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }

            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist (86400000L);
            }
        }
    }

    /**
     * The scroll offset is stored only while the info dialog is showing, so otherwise onCreate
     * reads 0. A pending row is stored only when one exists, and its presence is what onCreate
     * uses to detect a pending fetch.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingTrackItem);
        }

        //   Values needed to redisplay the dialog
        outState.putString(SAVED_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SAVED_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo != false && trackInfoView != null)
        {
            View findViewById = trackInfoView.findViewById(R.id.scrollview);

            if (findViewById != null)
            {
                trackInfoScrollY = findViewById.getScrollY();
                outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, progressWhenReady);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_IS_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless it is bound or
     * binding, and binds the cache service if it is not bound. It then registers the three
     * receivers that onStop unregisters and refreshes the controls from whatever the service
     * already knows.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        //  Bind to the audio service
        if (serviceBound == false && serviceBinding == false)
        {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheServiceBound turns true only in onServiceConnected.
        if (!cacheServiceBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            //   Register for audio service events
            IntentFilter audioServiceFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            //   Register for ringtone events
            IntentFilter setRingtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            //   Register for playlist manager events
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195551.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlayerUi();
    }

    /**
     * When no swatch was found, the controls panel keeps its background, and the title text color
     * is still applied to the controls.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor)
    {
        LinearLayout panel;

        //   -1 means no swatch color was found
        if (rgb != -1)
        {
            toolbarColor = rgb;
            panel = (LinearLayout)findViewById(R.id.music_controls);

            if (panel != null)
            {
                panel.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }
    //endregion

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195551_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the key material.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private static String getEventName()
    {
        // Evaluates to radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * False for a null uri; otherwise true unless the uri equals lastBadHtml. Example: with
     * lastBadHtml null and uri x, the result is true.
     */
    private boolean differsFromLastBad(String whichItem)
    {
        //  True if the item is not the one that last failed
        return (whichItem != null && false == whichItem.equals(lastBadHtml)) ? true : false;
    }
}
