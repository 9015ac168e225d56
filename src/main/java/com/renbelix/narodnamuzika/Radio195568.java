/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, while
 * a bound AudioCacheService keeps records of cached copies. The playlist is either built on the
 * spot from resource arrays or, when those arrays call for expansion, loaded or expanded by the
 * Radio195568_PlaylistManager service. That service hands the result back through its static
 * current playlist and a local broadcast. onStart binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it, so service events reach the screen only
 * between those two calls. Playback broadcasts drive the title, time text, seek bar, play/pause
 * buttons and a blink timer, and the options and context menus route to playing, sharing, track
 * info dialogs and setting a track as a system sound behind permission prompts.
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
import java.util.concurrent.TimeUnit;

/**
 * Acts as its own click listener for the transport buttons and receives the adapter's row click
 * and context menu callbacks, so every user action on the list comes back into this activity.
 */
public class Radio195568 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance; isParentReachable queries it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady gets a swatch other than -1; it then becomes the
     * background of the music controls.
     */
    private int toolbarSwatch;

    private static boolean appReady = true;
    
    /**
     * -1 means not chosen yet; onCreate replaces it with the default from StationNames, and the
     * share actions use it for the fallback station name.
     */
    int stationIndex = -1;

    // Non-configuration instance state.  Retained when the activity restarts due to orientation change.
    private boolean retainingConfig;

    /**
     * The receiver fields are non-null only while registered: onStart creates and registers each
     * one that is null, and onStop unregisters it and sets it back to null, so a second onStart
     * never registers twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcasts only, so the receivers hear intents sent inside this app process through
     * the same manager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The pending pair holds a request code (1, 2 or 3) and the playlist row index across a
     * rationale dialog, the system permission prompt or the write-settings screen; -1 in both
     * means nothing is pending, and every outcome path resets them to -1.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionArg = -1;

    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Kept so showToast can reuse one Toast and replace its text, instead of queuing a new toast
     * for each message.
     */
    private Toast toast = null;

    // The following fields are used to show track info.
    int trackInfoScrollY;
    /**
     * These strings fill the track info dialog in onPrepareDialog and are written to the
     * saved-instance bundle, so an open dialog comes back with the same content after recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Non-null while track info for this item is being fetched; onCreate treats a restored
     * non-null value as a dialog to bring back.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it and
     * set it to null.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with an item URI by isNewHtml; a live stream whose URI equals it gets no fetch.
     * Being volatile, a write made on another thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Inflated once in onCreateDialog and reused by onPrepareDialog and by onSaveInstanceState for
     * the scroll offset.
     */
    private View trackInfoView;

    /**
     * True when the resource arrays need expanding; the playlist then comes from the playlist
     * manager service, onStop saves it and onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; when set, onServiceConnected or setupTrackList plays row 0 and then
     * clears it.
     */
    private boolean autoPlay;
    /**
     * The activity's playlist; onServiceConnected swaps in the service's own instance when both
     * describe the same playlist, so index and state are shared.
     */
    private Playlist playlist;
    
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Variables related to whether we're showing or not showing the refresh (progressbar) menu item:
    private boolean progressStarted;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Null when the menu has not been built or the refresh item was removed; the animation helpers
     * check it before touching the action view.
     */
    private MenuItem refreshMenuItem;

    // Toolbar colors:
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Derived from the toolbar theme in applyToolbarColor, falling back to toolbarColor.
     */
    private int toolbarAccentColor = 0xDFFFFFFF;

    // Audio service-related:
    private boolean serviceBound = false;
    /**
     * Set while a bind is in flight, so onStart does not call bindService again before
     * onServiceConnected; onStop clears both flags after unbinding.
     */
    private boolean serviceStarting = false;
    /**
     * Taken from the ServiceBinder's weak reference on connect, so it can be null; onStop leaves
     * it set and onDestroy clears it.
     */
    private AudioService audioService;
    /**
     * These flags gate the context menu entries and their handlers; with the values here only the
     * share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareEnabled = true;
    /**
     * Looked up lazily in the Stopped branch of the receiver; onStop sets it back to null so it is
     * found again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing and saved in
     * the instance bundle.
     */
    private String statusText;
    /**
     * Row to play once the service connects, read from the launching intent; -1 means none, and it
     * is reset after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Flipped on every blinker tick; stopping the blink forces the time visible but leaves this
     * flag as it is.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so runnables posted from background track
     * info tasks run on that thread.
     */
    private final Handler handler = new Handler();
    
    // Audio cache-related:
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheLoader serviceHandle;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Ids for the legacy showDialog/onCreateDialog/onPrepareDialog dialog API.
     */
    private static final int DIALOG_TRACK_INFO = 2, DIALOG_PROGRESS_TRACK = 3;

    /**
     * Each code serves as the runtime permission request code, as the which argument of
     * setMediaWithPermission and as the stored pendingPermissionRequest, so all three paths share
     * one mapping to a ringtone type.
     */
    private static final int REQUEST_SET_RINGTONE = 1, REQUEST_SET_NOTIFICATION_SOUND = 2,
            REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, kept apart from 1 to 3 so
     * onActivityResult can tell it from permission codes.
     */
    private static final int REQUEST_SETTINGS = 50;
    
    /**
     * Ticks once a second while playing: it reads the service position, shows it in the seek bar
     * and as formatted time, and re-posts itself only if the service still plays, so the chain
     * ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, so the text falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // The tick is posted on whichever of the two views exists: the seek bar
                        // here, the time view in the branch below.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Without a seek bar only the time text is kept up to date.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Reconciles the cache service's records with the files on disk and with what the service is
     * playing. doInBackground returns whether any record changed, and onPostExecute then redraws
     * the list; the context field has to be set before execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio195568 context;

        /**
         * Reads the activity's fields from the background thread and reports a change through the
         * returned Boolean.
         */
        protected final Object doInBackground(Object[] args)
        {
            boolean needUpdate = false;
            boolean downloadAllowed;
            // Nothing is checked unless both a playlist and a bound cache service exist.
            if (context.playlist != null && context.cacheService != null)
            {
                downloadAllowed = NetworkState.isDownloadAllowed();
                if (context.audioService != null)
                {
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, and every later current-item test is also combined with
                    // samePlaylist.
                    boolean samePlaylist = context.playlist.isSamePlaylist(context.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? context.audioService.getCurrentItem() : AudioItem.empty();
                    int len = context.playlist.size();
                    // The loop checks isCancelled on each row so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < len && !isCancelled(); ++i)
                    {
                        AudioItem item = context.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (context.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = context.cacheService.getCacheItem(uri);
                            // A record flagged as downloaded whose file is gone has its flag
                            // cleared.
                            if (cacheItem.downloaded)
                            {
                                boolean downloaded;
                                // The file is checked only with a non-empty path. With no path, the
                                // item counts as not downloaded.
                                if (context.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    File file = new File(context.cacheService.getFilePath(cacheItem.fileName));
                                    downloaded = file.exists();
                                }
                                else
                                    downloaded = false;
                                if (!downloaded)
                                {
                                    context.cacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean downloaded;
                                if (context.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    File file = new File(context.cacheService.getFilePath(cacheItem.fileName));
                                    downloaded = file.exists();
                                }
                                else
                                    downloaded = false;
                                if (downloaded)
                                {
                                    context.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    context.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                            // State is read from the record fetched at the top of this row.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued rows are enqueued again only when downloads are allowed and
                            // the item can be downloaded and is not a live stream.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    context.cacheService.enqueueDownload(item.uri);
                                }
                            }
                            else
                            {
                                // A row still marked playing or streaming is set to STOPPED unless
                                // it is the service's current item in this same playlist.
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    if (!samePlaylist || !isCurrentItem)
                                    {
                                        context.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        needUpdate = true;
                                    }
                                }
                            }
                        }
                        // The current row's state mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused; a stopped current row is left as it is.
                        if (samePlaylist && isCurrentItem)
                        {
                            boolean playing = context.audioService.isPlaying();
                            if (playing)
                            {
                                if (context.audioService.isStreaming())
                                {
                                    context.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    needUpdate = true;
                                }
                                else
                                {
                                    context.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    needUpdate = true;
                                }
                            }
                            else if (context.audioService.isPaused())
                            {
                                context.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                needUpdate = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no audio service only the file-existence checks run; playback states
                    // are not touched.
                    int playlistLen = context.playlist.size();
                    for (int i = 0; i < playlistLen && !isCancelled(); ++i)
                    {
                        AudioItem item = context.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (context.cacheService.hasItem(uri))
                        {
                            CacheItem cacheItem = context.cacheService.getCacheItem(uri);
                            if (cacheItem.downloaded)
                            {
                                boolean downloaded;
                                if (context.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    File file = new File(context.cacheService.getFilePath(cacheItem.fileName));
                                    downloaded = file.exists();
                                }
                                else
                                {
                                    downloaded = false;
                                }
                                if (!downloaded)
                                {
                                    context.cacheService.setDownloaded(uri, false);
                                    needUpdate = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean downloaded;
                                if (context.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                {
                                    File file = new File(context.cacheService.getFilePath(cacheItem.fileName));
                                    downloaded = file.exists();
                                }
                                else
                                {
                                    downloaded = false;
                                }
                                if (downloaded)
                                {
                                    context.cacheService.setDownloaded(uri, true);
                                }
                                else
                                {
                                    context.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (context.playlist != null)
            {
                AudioCacheService service = context.cacheService;
            }
            // Boxed because this AsyncTask is raw and passes results as Object.
            return new Boolean(needUpdate);
        }

        /**
         * Runs on the UI thread; the list is redrawn only when not cancelled, something changed
         * and the recycler exists.
         */
        protected final void onPostExecute(Object result)
        {
            boolean needUpdate = ((Boolean) result).booleanValue();
            if (!isCancelled() && needUpdate && context.recyclerView != null)
            {
                RecyclerView.Adapter adapter = context.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty, so a cancelled run simply drops its result.
         */
        protected final void onCancelled()
        {
        }
    }

    /**
     * On connect, stores the service, refreshes the controls and restarts the blink if our
     * playlist is paused there. It then reconciles playlists: an empty service playlist gets ours,
     * a matching one replaces ours so both share one object, and a different one is left playing.
     * Last, any pending auto play starts.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds the service through a reference whose get can return null, which is
            // why the steps below check audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist())
            {
                AudioService.PlaybackState pbState = audioService.getState();
                if (pbState == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null)
            {
                Playlist pl = audioService.getPlaylist();
                // Handing over our playlist here lets later play intents refer to our rows by
                // index.
                if (pl == null || pl.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(pl))
                {
                    // Adopting the service's instance keeps the current index and playback state
                    // the service updates visible to the adapter.
                    playlist = pl;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(pl);
                    }
                }
                // Auto play runs after the playlist hand-over so playTrack works on the right
                // list; a given row wins over plain auto play, and both are cleared so this
                // happens once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlay = false;
                }
                else if (autoPlay)
                {
                    playTrack(0);
                    autoPlay = false;
                }
            }
        }

        // Only the bound flag is cleared; the service reference stays until onDestroy.
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    
    /**
     * On connect, points the cache service at the shared cache file before asking it to merge and
     * delete this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195568_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // The handle is dropped with the binding.
            cacheBound = false;
            serviceHandle = null;
        }
    };
    
    /**
     * Each tick flips the time text between invisible and visible; with blinkVisible starting
     * false, the ticks go invisible, visible, invisible, and so on.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        public void run()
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

    /**
     * Lower-cases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Inflates the controls, finds the buttons and list, restores saved state, then gets the
     * playlist from either the manager service or the resource arrays, and finally colors the
     * controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195568_activity_title);

        // The controls live in a ViewStub, so the buttons below exist only after this inflate;
        // NO_ID keeps the id the inflated layout gives its root.
        final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is optional; only those present in the inflated layout get this activity as
        // click listener.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The recycler is required by the layout; there is no null check here and later code uses
        // it directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A new instance always holds -1 here, so the default station index is looked up on each
        // creation.
        if (stationIndex == -1)
        {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // On recreation the dialog and header state comes back from the bundle under the same keys
        // onSaveInstanceState writes.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was still running when the activity went away also counts as track info
            // to restore.
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed to the title view right away.
            if (statusText != null)
                setTrackTitle(statusText);
            // The two refresh flags let onCreateOptionsMenu rebuild the refresh item and its
            // animation in the same state.
            progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Auto play is read only on a fresh launch, so recreation, such as on rotation, does not
        // start the track again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlay = false;

        // When the manager is idle, an expandable playlist is requested from it: the max age is 0
        // when track info must be restored and otherwise one day, 86,400,000 ms. A plain playlist
        // is built here from the resource arrays instead.
        if (!Radio195568_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195568_track_types, R.array.Radio195568_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                loadPlaylist((showingTrackInfo || restoringTrackInfo) ? 0 : TimeUnit.DAYS.toMillis(1));
            }
            else
            {
                // The inline playlist uses automatic expansion, the saved shuffle mode, repeat off
                // and this class as owner.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195568/radio_playlist_586937_236164_195568";
                expander = expander.withResources(this, R.array.Radio195568_track_files,
                        R.array.Radio195568_track_titles, R.array.Radio195568_track_descriptions,
                        R.array.Radio195568_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupTrackList();
            }
        }
        else
        {
            // While the manager is busy, a fresh launch recomputes the expandable flags, while a
            // recreation keeps the restored ones; the manager's result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null)
            {
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Radio195568_track_types, R.array.Radio195568_track_files);
            }
            if (Radio195568_PlaylistManager.isExpanding(this))
            {
                // An expansion in progress is shown by the refresh animation, or remembered until
                // the menu exists.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Content ads are loaded into the layout's ad container.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The current rotation is recorded when a display is available.
        final Display defaultDisplay = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
        {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    private int displayRotation = -1;

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing
     * without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request and row, then takes one of three paths: a rationale dialog before
     * the system prompt, the system prompt alone, or, if storage permission is already granted,
     * setting the sound at once. Example: ringtone for row 4 with permission held calls
     * setRingtone(4, TYPE_RINGTONE) and resets the pending pair.
     */
    private void setMediaWithPermission(final int which, final int itemId)
    {
        pendingPermissionRequest = which;
        pendingPermissionArg = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener()
                        {
                            // This which is the dialog button and shadows the method's argument,
                            // so the request code comes from pendingPermissionRequest.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                    {
                                        // The answer arrives in onRequestPermissionsResult under
                                        // this request code.
                                        ActivityCompat.requestPermissions(Radio195568.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                        break;
                                    }
                                    // Declining clears the pending pair so a later result cannot
                                    // act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                    {
                                        pendingPermissionRequest = -1;
                                        pendingPermissionArg = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                            }
                        });
            }
            else
            {
                // Without a rationale the system prompt is shown directly; the pending pair stays
                // for onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, which);
            }
        }
        else
        {
            int ringtoneType = -1;
            // Codes other than 1, 2 and 3 do nothing, but the pending pair is still reset below.
            switch (which)
            {
                case REQUEST_SET_RINGTONE:
                {
                    ringtoneType = RingtoneManager.TYPE_RINGTONE;
                    setRingtone(itemId, ringtoneType);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_SOUND:
                {
                    ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                    setRingtone(itemId, ringtoneType);
                    break;
                }
                case REQUEST_SET_ALARM_SOUND:
                {
                    ringtoneType = RingtoneManager.TYPE_ALARM;
                    setRingtone(itemId, ringtoneType);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionArg = -1;
        }
    }

    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it, and it
     * is saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Asks the playlist manager service to load the JSON playlist file, passing the maximum age in
     * milliseconds; the outcome comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.action.LOAD", null, this,
                Radio195568_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195568_playlist.json");
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * Can be called from a fetch task: it clears the fetch markers at once, then posts the dialog
     * work to the handler so view code runs on the activity's thread.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        pendingTask = null;
        trackInfoItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next fetch
                    // recreates it and onPrepareDialog runs again.
                    removeDialog(DIALOG_PROGRESS_TRACK);
                    String shoutcastInfo;
                    // Stream details are used only when info is present and is not the shared
                    // empty value.
                    if (info != null && info != StreamInfo.empty())
                    {
                        // The song title goes below the item title after two line separators, e.g.
                        // "Station" and "Song" give "Station", a blank line, then "Song".
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + lineSeparator + lineSeparator +
                                    info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A status other than 0 reads as online; listener counts, peak, maximum
                        // and bitrate follow, one per line.
                        shoutcastInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcastInfo = "";
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so onPrepareDialog hides those rows for
                    // this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses a created dialog and runs onPrepareDialog, which fills the
                    // fields set above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only when the service exists and its playlist is the same playlist as ours; the
     * receiver, buttons and UI refresh all depend on this.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Reads the player type, binds the audio and cache services if needed, registers the local
     * receivers, then refreshes the controls.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarting blocks a second bind while the first is still connecting.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                    AudioService.class);
            // The player type extra 3 matches the playerType value assigned to the service
            // everywhere else in this class.
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The audio receiver listens for state, now-playing text, position, track change and error
        // broadcasts.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        // The ringtone receiver listens for the set and error results of SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        // The playlist receiver hears the manager's loaded, not loaded, saved, expanded and error
        // broadcasts.
        if (playlistReceiver == null)
        {
            IntentFilter playListFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playListFilter.addAction("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playListFilter.addAction("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playListFilter.addAction("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playListFilter.addAction("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.ERROR");
            playListFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playListFilter);
            }
        }
        
        updatePlaybackUi();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks that this stop is a configuration change with retained state; onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    /**
     * Saves an expandable playlist unless the manager is busy with it, then cancels the sync task,
     * unbinds both services, unregisters the receivers and stops the time updates, blink and
     * refresh animation.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        
        if (playlistExpandable && !Radio195568_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        if (cacheSyncTask != null)
        {
            // Cancelled with interruption and dropped, so its result never reaches onPostExecute.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            // Both playback flags are reset so the next onStart binds again.
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        if (currentTimeView != null)
        {
            // Stops the once-a-second position ticks.
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Cached views are dropped so they are looked up again, and a null title view makes
        // updatePlaybackUi reload the title from the service.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (blinker != null)
        {
            // The time is left visible so it is not stuck hidden mid-blink.
            blinker.stop();
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    /**
     * Cancels any running track info fetch before the activity goes away, so it does not post into
     * a destroyed activity's dialogs.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Uses the saved "PLAYLIST_MODE" name first, then the playlist's mode, then the service's,
     * then SEQUENTIAL. Enum valueOf throws for a name that is no constant, and setPlaylistMode
     * only ever writes mode.name().
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Private preferences holding the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195568_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Saves the list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        
        savePlaybackState();
        retainingConfig = false;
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
     * For expandable playlists, refreshes ads and reads the manager's status: an expanded playlist
     * is expanded again, a saved one is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio195568_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(TimeUnit.DAYS.toMillis(1));
            }
        }
    }

    /**
     * Shows the refresh progress through the menu item's action view when the item exists;
     * otherwise it records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStarted = false;
        }
        else
        {
            progressStarted = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the pending flag.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStarted = false;
    }

    /**
     * Builds an unexpanded playlist with this path and the saved shuffle mode and passes it to the
     * manager through its static current playlist before starting the service. The resource array
     * ids go as extras, and the manager is asked to save after expanding; the result comes back as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        // The application context is used for this intent.
        Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio195568_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195568/radio_playlist_586937_236164_195568";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist playlistToExpand = expander.build();
        Radio195568_PlaylistManager.setCurrentPlaylist(playlistToExpand);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195568_track_files);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195568_track_titles);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195568_track_descriptions);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195568_track_types);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195568_playlist.json");
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Inflates the list menu; share is pinned to the toolbar with its icon when enabled and
     * removed otherwise, and refresh is kept only when needRefresh is set, replaying an animation
     * requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareEnabled)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStarted)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // false tells the base class this is the options menu, not a context menu.
        final boolean contextMenu = false;
        return super.onCreateOptionsMenu(menuInflater, menu, contextMenu);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Does nothing unless the service plays our playlist. The title is reloaded from the service
     * only when the title view was dropped, the time comes from the service position, and the tick
     * chain is removed before re-posting so only one chain runs.
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isPlayingPlaylist())
        {
            boolean hasCurrentItem = audioService.hasCurrentTrack();
            if (hasCurrentItem)
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                boolean playing = audioService.isPlaying();
                if (playing)
                {
                    if (currentTimeView != null)
                    {
                        currentTimeView.removeCallbacks(progressUpdater);
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else
            {
                // With no current track the time shows 0:00.
                setTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            // Buttons are updated whether or not there is a current track.
            updatePlayerButtons(playing);
        }
    }

    /**
     * Event Handling for Individual menu item selected.
     * Identify single menu item by it's id
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh:
            {
                // The list position and state are saved before the manager is asked to expand
                // again.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Each repeat entry needs a playlist; without one the item goes to the superclass.
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            }
            // Builds the share text from the service's now-playing text, appending the item URI
            // when it may be shared; without a current service track it uses the playlist's
            // current item; with neither, the station name. Example: now playing "Song" with a
            // shareable URI U gives the listening_to text for "Song", a space, then U.
            case R.id.share:
            {
                String station = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String nowPlaying = audioService.getNowPlayingText();
                    // A now-playing text equal to the no_track string is left out.
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track)))
                    {
                        station = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audItem = audioService.getCurrentItem();
                    if (audItem != null && audItem.hasShareableUri())
                    {
                        if (station.length() > 0) station += " ";
                        station += audItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    station = buildTrackDescription(playlist.getCurrentItem());
                }
                String subject = station.length() == 0 ?
                        getString(R.string.listening_to, StationNames.getName(this, stationIndex)) :
                        station;
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // The shuffle entries leave handled false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
            {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Stopping goes through the service's stop action intent rather than a direct call.
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
            }
        }
        // Items this switch does not claim go to the superclass, whose answer is returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the first fully visible row, 0 if none, plus the playlist's state and current index
     * in this activity's preferences; setupTrackList scrolls back to that row. commit writes
     * synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) index = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The manager reads the playlist from its static slot, so setCurrentPlaylist has to run before
     * the SAVE intent is started.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.action.SAVE", null,
                this, Radio195568_PlaylistManager.class);
        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195568_playlist.json");
        Radio195568_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Writes the track info fields, dialog flags, refresh flags and status text under the keys
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is stored and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Asks the shared checker whether a parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The candidate parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * audio_main must provide the views onCreate looks up, and the recycler in particular, which
     * is used without a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Maps the request code to a ringtone type and acts only if the first result is granted, using
     * the stored row index; any other code goes to the superclass. The pending pair is cleared for
     * every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                break;
            }
            case REQUEST_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingPermissionArg, RingtoneManager.TYPE_ALARM);
                    break;
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionRequest = -1;
        pendingPermissionArg = -1;
    }

    /**
     * Back from the write-settings screen, the write permission is checked again: if it is granted
     * and a request is pending, the flow goes on to the storage permission step, otherwise the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingPermissionArg != -1)
                {
                    setMediaWithPermission(pendingPermissionRequest, pendingPermissionArg);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingPermissionArg = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before API 23 (M) writing settings needs no runtime grant, so this is true; from M on,
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request and row, then asks for confirmation before opening the system
     * screen that grants this app write-settings access; the return is handled in onActivityResult
     * under REQUEST_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int which, final int itemId)
    {
        pendingPermissionRequest = which;
        pendingPermissionArg = itemId;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener()
                {
                    // As in setMediaWithPermission, this which is the dialog button.
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingPermissionRequest = -1;
                                pendingPermissionArg = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingPermissionArg = -1;
                    }
                });
    }

    /**
     * Runs on each showDialog. For the info dialog it fills the views from the trackInfo fields;
     * for the progress dialog it starts the right fetch for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // The fields are not applied unless the dialog is meant to be showing and its view
                // has been inflated.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    // An empty or null title shows the track_has_no_title text instead.
                    textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Start artist:
                View view = trackInfoView.findViewById(R.id.artist_heading);
                View viewLine = trackInfoView.findViewById(R.id.artist_line);
                TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (heading, divider line and value) is shown only for a non-empty
                // value and hidden as a group otherwise; album, year, stream details and
                // description follow the same pattern.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoArtist);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }
                // End artist.
                // Start album:
                view = trackInfoView.findViewById(R.id.album_heading);
                viewLine = trackInfoView.findViewById(R.id.album_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoAlbum);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }
                // End album.
                // Start year:
                view = trackInfoView.findViewById(R.id.year_heading);
                viewLine = trackInfoView.findViewById(R.id.year_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoYear);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }
                // End year.
                // Start shoutcast:
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                viewLine = trackInfoView.findViewById(R.id.shoutcast_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoShoutcast);
                        valueText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }
                // End shoutcast.
                // Start description:
                view = trackInfoView.findViewById(R.id.description_heading);
                viewLine = trackInfoView.findViewById(R.id.description_line);
                valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (view != null)
                    {
                        view.setVisibility(View.VISIBLE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.VISIBLE);
                    }
                    if (valueText != null)
                    {
                        valueText.setText(trackInfoDescription);
                        valueText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied only in the description branch,
                        // posted so it runs after the new text is laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (view != null)
                    {
                        view.setVisibility(View.GONE);
                    }
                    if (viewLine != null)
                    {
                        viewLine.setVisibility(View.GONE);
                    }
                    if (valueText != null)
                    {
                        valueText.setVisibility(View.GONE);
                    }
                }
                // End description.
                break;
            }
            // Picks the fetch by item kind: live streams get stream info, assets are read through
            // a file descriptor, other items are fetched remotely. Each task reports back through
            // a listener, and a missing item posts the error task.
            case DIALOG_PROGRESS_TRACK:
            {
                AudioItem theItem = trackInfoItem;
                if (theItem != null)
                {
                    if (theItem.type.isLiveStream())
                    {
                        // A live stream whose URI equals lastBadHtml is not fetched again; its
                        // dialog opens with empty stream info.
                        if (!isNewHtml(theItem.uri))
                        {
                            showTrackInfo(theItem, StreamInfo.empty());
                            break;
                        }
                        // trackInfoItem is set again so it survives recreation while the task
                        // runs.
                        trackInfoItem = theItem;
                        Radio195568TrackInfoListener infoTask = new Radio195568TrackInfoListener(this, theItem);
                        pendingTask = new StreamInfoTask(infoTask);
                        String strings[] = {theItem.uri};
                        ((StreamInfoTask) pendingTask).execute(strings);
                    }
                    else
                    {
                        // The ready listener receives the result for this item when the task
                        // finishes.
                        trackInfoItem = theItem;
                        Radio195568TrackInfoReadyListener listener = new Radio195568TrackInfoReadyListener(this, theItem);
                        if (theItem.isAsset())
                        {
                            String uri = theItem.uri;
                            pendingTask = new AssetInfoTask(listener);
                            try
                            {
                                // Asset paths are prefixed with the playlist folder when there is
                                // one: folder "music" and URI "a.mp3" give "music/a.mp3"; with no
                                // folder the URI is used as is.
                                String folder = playlist != null ? playlist.folder : null;
                                String fullPath = null;
                                if (folder != null && !"".equals(folder))
                                {
                                    fullPath = folder + "/" + uri;
                                }
                                else
                                {
                                    fullPath = uri;
                                }
                                // openFd throws IOException for a missing or compressed asset. The
                                // catch then clears the fetch markers and posts Radio195568ShowTrackInfoTask.
                                AssetFileDescriptor afd = getAssets().openFd(fullPath);
                                ((AssetInfoTask) pendingTask).
                                        execute(new AssetFileDescriptor[]{afd});
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                pendingTask = null;
                                trackInfoItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio195568ShowTrackInfoTask(this, theItem));
                                }
                            }
                        }
                        else
                        {
                            // Any item that is neither a live stream nor an asset is fetched by
                            // URI in the background.
                            pendingTask = new RemoteInfoTask(listener);
                            String strings[] = {theItem.uri};
                            ((RemoteInfoTask) pendingTask).execute(strings);
                        }
                    }
                }
                else
                {
                    // With no item to fetch, Radio195568TrackInfoErrorTask is posted instead.
                    if (handler != null)
                    {
                        handler.post(new Radio195568TrackInfoErrorTask(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Called once per id until removeDialog; the info view is kept in trackInfoView for
     * onPrepareDialog, and OK or cancel clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater factory = LayoutInflater.from(this);  
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);  
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }
            // An indeterminate progress dialog; cancelling it stops the fetch and removes the
            // dialog so the next request builds a fresh one.
            case DIALOG_PROGRESS_TRACK:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        // Nothing is reset when no task is pending.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_TRACK);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * -1 means resolve the text color from the toolbar_theme attribute; if the attribute does not
     * resolve, toolbarColor keeps its previous value, starting as 0xDFFFFFFF. The accent color is
     * derived from it, then play, pause and stop are tinted with SRC_IN and the title and time
     * text take the color.
     */
    private void applyToolbarColor(int theColor)
    {
        if (theColor == -1)
        {
            int theId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theId != 0)
            {
                theColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theId));
                toolbarColor = theColor;
            }
        }
        else
        {
            toolbarColor = theColor;
        }
        toolbarAccentColor = toolbarColor;
        int theId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theId != 0)
        {
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theId), toolbarColor);
        }
        // This colors the play image:
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null)
        {
            play.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        // This colors the pause image:
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null)
        {
            pause.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        // This sets the track title text color:
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(toolbarColor);
        }
        // This sets the track time text color:
        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
        {
            trackTime.setTextColor(toolbarColor);
        }
        // This colors the stop image:
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null)
        {
            stop.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch of -1 means none, leaving the controls' background as it is; the given color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantSwatch, int theColor)
    {
        if (lightVibrantSwatch != -1)
        {
            toolbarSwatch = lightVibrantSwatch;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null)
                playerControls.setBackgroundColor(toolbarSwatch);
        }
        applyToolbarColor(theColor);
    }

    /**
     * False for a null URI or one equal to lastBadHtml, true otherwise.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the share line for an item: title, then non-empty artist, album and year in
     * parentheses joined by ", ", then the URI if it may be shared. Example: title "T", artist
     * "A", no album, year "Y" gives "T (A, Y)". With no title the URI alone is used, and the
     * result is wrapped in the listening_to text.
     */
    private String buildTrackDescription(AudioItem item)
    {
        String description = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }
                if (item.hasShareableUri())
                {
                    description = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    description = title;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    description = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, description);
    }

    /**
     * Moves the playlist index first, so even with no item or service the list's current row
     * changes. It then hands the playlist to the service and sends a play intent with the index,
     * drops the cached title view so the title is reloaded, and binds with the same intent if not
     * bound yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoStart(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
        startService(intent);

        trackTitleView = null;

        // Binding here also sets serviceStarting so onStart does not bind a second time.
        if (!serviceBound)
        {
            serviceStarting = true;
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updatePlaybackUi();
    }

    // Applies the playback state of the service's current playlist to the given playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) return;
        // The service's playback state is copied only when it already has a playlist.
        Playlist currPl = audioService.getPlaylist();
        if (currPl != null)
        {
            Playlist.prepare();
            // When the service's playlist is not the identical object as our playlist field, the
            // index is carried over only if it describes the same playlist as newPlaylist;
            // otherwise the method returns without handing anything over.
            if (!currPl.isIdentical((Object) playlist))
            {
                if (!currPl.isSamePlaylist(newPlaylist)) return;
                int currIndex = currPl.getCurrentIndex();
                // The service's index is trusted only if its row holds the service's current item;
                // otherwise the item is found in the new list by item, then by URI. Example: a
                // service index of 3 whose item now sits at row 5 yields index 5.
                if (currIndex == -1 || !AudioItem.areSame(currPl.getItem(currIndex), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null)
                    {
                        currIndex = newPlaylist.indexOf(item);
                        if (currIndex == -1)
                        {
                            currIndex = newPlaylist.indexOfUri(item.uri);
                        }
                    }
                    else
                    {
                        currIndex = -1;
                    }
                }
                // An index that is not valid in the new list, -1 included, leaves its current
                // index unchanged.
                if (newPlaylist.isValidIndex(currIndex))
                    newPlaylist.setCurrentIndex(currIndex);
            }
            newPlaylist.playbackState = audioService.getState();
        }
        // The service ends up with newPlaylist.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Ignores every broadcast unless the service plays our playlist, then updates the title, time,
     * seek bar, buttons and blink for each action.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) return;
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant; Enum valueOf throws for a
                // null or unknown name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState)
                {
                    // Preparing shows the pause button, stops any blink and resets progress, since
                    // a new track is starting.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayerButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress, shows play, stops the blink and clears the title
                    // unless it already shows no_track.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayerButtons(false);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Playing refreshes the whole control area, which also restarts the tick
                    // chain.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayerButtons(true);
                        if (blinker != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blink so the frozen time
                    // flashes.
                    case Paused:
                    {
                        updatePlayerButtons(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can reflect the new state.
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
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else
                {
                    if (audioService != null)
                    {
                        AudioService.PlaybackState pbState = audioService.getState();
                        if (pbState == AudioService.PlaybackState.Stopped && statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Negative positions are ignored; others start playback of that row.
     */
    @Override
    public void onItemClick(int pos)
    {
        if (pos < 0) return;
        playTrack(pos);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Both result actions are matched but nothing follows in either branch.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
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
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * True when there is no TelephonyManager or the device reports a phone type other than NONE; a
     * device with no phone radio gives false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the three RingtoneManager types to display names and throws IllegalArgumentException
     * for any other type.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * Requires mounted external storage, a playlist and a valid row. Live streams are refused, and
     * ringtones also need a phone; otherwise SetRingtoneService gets the item, playlist folder and
     * type. Each failure shows its own toast.
     */
    private void setRingtone(int itemId, int ringtoneType)
    {
        String mediaState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(mediaState))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String errorMsg = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                    }
                    else if (hasPhoneService() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(serviceIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String errorMsg = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The menu item id is the row index and the group id is the action, so onContextItemSelected
     * reads both from the chosen item: 6 track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int i)
    {
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem item = playlist.getItem(i);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                // A row with no item still gets the media and share entries, under a generic
                // header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasPhoneService())
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the item's group id, with the row index taken from its item id; an id of -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int i = item.getItemId();
        if (i == -1)
            return super.onContextItemSelected(item);
        AudioItem audioItem = null;
        switch (item.getGroupId())
        {
            // Each sound entry checks its allowed flag, then the write-settings grant, then the
            // storage permission through setMediaWithPermission.
            case 1:
            {
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                    {
                        setMediaWithPermission(REQUEST_SET_RINGTONE, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, i);
                    }
                }
                break;
            }
            case 2:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        setMediaWithPermission(REQUEST_SET_NOTIFICATION_SOUND, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, i);
                    }
                }
                break;
            }
            case 3:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        setMediaWithPermission(REQUEST_SET_ALARM_SOUND, i);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, i);
                    }
                }
                break;
            }
            case 4:
            {
                // Shares the row's description, or the station name when the description is empty.
                if (shareAllowed)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String description = buildTrackDescription(audioItem);
                            String subject = description.length() == 0 ?
                                    getString(R.string.listening_to, StationNames.getName(this, stationIndex)) :
                                    description;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, subject);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Setting trackInfoItem before showDialog lets onPrepareDialog start the fetch for
            // this row.
            case 6:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_PROGRESS_TRACK);
                    }
                }
                break;
            }
            // Downloads the row and plays it afterwards: a pending play intent carries the track
            // index, player type, playlist id, manager prefix, title and a pending intent to
            // reload the playlist, and is given to the cache service directly or sent inside a
            // DOWNLOAD intent.
            case 11:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Fresh request codes from IdGenerator keep this PendingIntent and the
                        // load one apart, since PendingIntents with the same code and equal
                        // intents are treated as one.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", i);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195568_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio195568_PlaylistManager.createLoadIntent(this,
                                "Radio195568_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a pending intent nothing is downloaded; the break still reaches
                        // the final return true.
                        if (playPendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Queues the row for download with no playback, through the bound cache service or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the cache service to be bound; there is no intent
            // fallback here.
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both groups simply play the row.
            case 14:
            case 15:
            {
                playTrack(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the service plays our playlist and the row is
            // playable.
            case 16:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Stops the service when it plays our playlist and resets the row's saved progress to
            // 0; otherwise it only resets progress through the cache service. Either change
            // redraws the list.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    boolean doUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(i))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(i), 0);
                        }
                        doUpdate = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(i), 0);
                        doUpdate = true;
                    }
                    if (doUpdate)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(i);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Routes the control buttons. Play hands our playlist to the service and plays its current
     * index, or 0 without a playlist. Previous and next go through the service only when it plays
     * our playlist, otherwise they move the local index. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) return;
        int viewId = view.getId();
        if (viewId == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int itemId = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Without service playback only the local current row moves, and the list is
                // redrawn to show it.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else 
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            // The toggle starts from the saved mode, so it flips what the user last chose even
            // before a playlist exists.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // With no playlist the cycle starts from OFF, so the first press selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single toast is re-texted and shown again.
     */
    private void showToast(String toastText)
    {
        if (toastText != null && toastText.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * statusText is recorded even when no title view is found, so it is still saved and restored.
     */
    private void setTrackTitle(final String title)
    {
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * Finds the time view on first use and caches it; the tick chain and the blinker read the same
     * field.
     */
    private void setTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * The pause button shows only when playing and the service plays our playlist; play shows
     * otherwise, so exactly one of them is visible when both exist.
     */
    private void updatePlayerButtons(boolean playing)
    {
        boolean showPause = playing && isPlayingPlaylist();

        // Start play button:
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        // End play button.
        // Start pause button:
        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
        // End pause button.
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then scrolls to the saved row.
     * Pending auto play starts only if the service is stopped, or paused on another playlist, and
     * the flags are cleared whether or not it played.
     */
    private void setupTrackList()
    {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195568);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int startIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(startIndex);
            }
        }
        // Auto play waits for both the playlist and the service; until then onServiceConnected
        // handles it.
        if (playlist == null || audioService == null) return;
        if (autoPlayTrack >= 0)
        {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame))
            {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
            autoPlay = false;
        }
        else if (autoPlay)
        {
            boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isSame))
            {
                playTrack(0);
            }
            autoPlay = false;
        }
    }
    
    /**
     * Sets the mode on our playlist and on the service's, stores its name under "PLAYLIST_MODE"
     * and shows the message only when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service takes the mode through its setter, our playlist through its field, and the name
     * is stored under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }
    
    /**
     * Takes playlists delivered by the manager service, applies the saved modes, syncs them to the
     * audio service and rebuilds the list; a playlist that could not be loaded triggers an
     * expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or plays the same playlist as our old one.
                boolean restartPlayer = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                // The saved repeat name is read with Enum valueOf, so it must match a constant;
                // with nothing saved, repeat is OFF.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio195568_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    // Repeat takes the saved mode on every load, while shuffle comes from
                    // getPlaylistMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing before setupTrackList lets any pending auto play see the service
                    // already holding the new playlist.
                    syncServicePlaylist(playlist);
                    setupTrackList();

                    // The loaded playlist is saved back through the manager right away.
                    savePlaylist();

                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // As on connect, a paused playback of our playlist restarts the blink.
                    if (audioService != null && isPlayingPlaylist())
                    {
                        AudioService.PlaybackState pbState = audioService.getState();
                        if (pbState == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // After an expansion repeat starts at OFF rather than the saved mode, and no save
                // is started here because the expand request already asked the manager to save.
                boolean restartPlayer = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio195568_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupTrackList();
                    if (restartPlayer)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh animation ends whether or not a playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.renbelix.narodnamuzika.Radio195568.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes anything on screen, by stopping the refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }
}
