/*
 * Runs a radio playlist screen: a RecyclerView of stations with play, pause and stop controls,
 * backed by a bound AudioService for playback and a bound AudioCacheService for cached files. The
 * playlist is either built directly from resource arrays or, when it can be expanded, obtained
 * from Radio194882_PlaylistManager, which is driven by intents and answers through local
 * broadcasts that replace the shared playlist field and hand it to the service. onCreate picks the
 * playlist source, onStart binds both services and registers the receivers, and onStop saves,
 * unbinds and unregisters them again. Track details flow from managed dialog 3 through a
 * background info task and showTrackInfo into dialog 2. Ringtone-style requests pass the
 * write-settings screen and the storage permission before SetRingtoneService is started, while
 * shuffle and repeat modes persist in a named preferences file.
 */
package com.renbelix.narodnamuzika;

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

/**
 * Acts as its own click, row-click and context-menu listener, so the adapter created in
 * refreshList receives this one instance for all three roles.
 */
public class Radio194882 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Station named in the share fallback text; it stays -1 until onCreate replaces it with
     * StationNames.getDefaultIndex.
     */
    int stationIndex = -1;

    /**
     * One checker shared by every instance of this screen, used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker=new AndromoActivity.ParentChecker();

    private static boolean sEnabled = true;
    /**
     * Sound request waiting on a dialog, the settings screen or a permission result: 1 ringtone, 2
     * notification, 3 alarm, -1 none. The same value is used as the permission request code, so
     * onRequestPermissionsResult can map the answer back. Every outcome of those flows resets it
     * to -1 together with pendingIndex.
     */
    private int permissionRequest = -1;
    /**
     * Playlist index that the pending sound request applies to; -1 when nothing is pending.
     */
    private int pendingIndex = -1;
    /**
     * The station list; its adapter is created once in refreshList and redrawn after state, cache
     * or index changes.
     */
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * True when the playlist is loaded, expanded and saved through the playlist manager rather
     * than built directly from resources; it survives recreation through the instance state.
     */
    private boolean playlistExpandable;
    private Toast toast = null;
    private boolean retaining;
    /**
     * True while the track info dialog is up; saved and restored so onPrepareDialog can refill the
     * dialog after recreation, and cleared by the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The shared playlist: built in onCreate or replaced by PlaylistManagerReceiver. After syncing
     * it can be the very object the service holds, so index and mode changes then reach both sides
     * at once.
     */
    private Playlist playlist;
    /**
     * Tint for the control icons and texts; the starting value only lasts until applyToolbarColor
     * runs at the end of onCreate.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView titleView;
    private String statusText;
    private TextView timeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Local broadcast manager obtained in onCreate; onStart and onStop register and unregister the
     * three receivers through it, so it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * When true, the next service connection or refreshList starts track 0; onCreate sets it false
     * and each consumer resets it after use.
     */
    private boolean autoPlayFirst;
    /**
     * serviceBound is true while the playback binding is live; bindRequested keeps onStart from
     * binding a second time while a bind is still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the per-item context menu: each one gates both adding its entry and acting on
     * its selection, so with these values the sound entries are neither offered nor acted on while
     * share is.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * needRefreshAction keeps the refresh menu item; startProgressWhenReady remembers a spinner
     * request made before that item existed and is replayed by onCreateOptionsMenu. Both survive
     * recreation.
     */
    private boolean needRefreshAction;
    private boolean startProgressWhenReady;
    /**
     * Service instances taken from the binders by the connection callbacks; every use in this
     * class checks them for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean cacheBound;
    /**
     * Item whose details are being fetched behind the progress dialog; set before showDialog(3),
     * cleared when the result arrives or the fetch is cancelled, and parcelled into the instance
     * state so a restart can resume the lookup.
     */
    AudioItem trackInfoItem;
    private View infoView;
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheLoader;
    /**
     * Receivers for service state, ringtone results and playlist manager results; each is non-null
     * only between its registration in onStart and its removal in onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean blinkVisible = false;
    /**
     * Created on the thread that runs field initialisers for the activity, the main thread, so
     * info task callbacks post their dialog work here.
     */
    private final Handler handler = new Handler();
    /**
     * Scroll offset of the track info description, captured in onSaveInstanceState and reapplied
     * once the dialog is laid out.
     */
    int scrollY;
    /**
     * Texts for the track info dialog, filled by showTrackInfo or from the instance state and read
     * by onPrepareDialog; a null or empty value hides that dialog section.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Live-stream URI for which no stream info is fetched again; isNewBadHtml compares against it
     * and any real fetch result clears it. Volatile because the info task callback writes it.
     * Saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none. The service connection or refreshList plays it once and resets it.
     */
    private int autoPlayIndex = -1;
    /**
     * Refresh menu item found in onCreateOptionsMenu; null when that item was removed or the menu
     * is not built yet.
     */
    private MenuItem refreshItem;
    /**
     * Running track info fetch, cancelled from the progress dialog and in onDestroy.
     */
    TrackInfoTask infoTask;

    /**
     * Toolbar swatch used as the controls background.
     */
    private int controlsColor;

    private ServiceConnection playbackConnection=new ServiceConnection() {
        // Runs when the playback service binds: it updates the controls, reconciles playlists so
        // the screen and the service work on one list, and finally consumes any pending autoplay
        // request.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            // The service comes out of the binder's reference; each use below checks it for null.
            audioService=(AudioService) ((ServiceBinder)binder).serviceRef.get();
            serviceBound=true;
            updateControls();
            // A service already paused on this playlist restarts the blinking time display that
            // marks a pause.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (null != blinkTimer)
                        blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();

                // An idle service with no tracks receives this playlist without starting playback;
                // a service holding some other playlist keeps it.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(serviceList)) {
                    // Adopting the service's instance means index and playback state changes made
                    // by the service show up here and in the adapter without copying.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    final PlaylistAdapter adapter =
                        (PlaylistAdapter) recycler.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }

                // An explicit autoplay index wins over autoPlayFirst, and both are cleared so one
                // connection plays at most once. Example: AutoPlayTrack 4 plays index 4 and leaves
                // autoPlayIndex at -1. Autoplay only runs when both the playlist and the service
                // exist.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound=false;
        }
    };

    private ServiceConnection cacheConnection=new ServiceConnection() {
        // Points the cache service at the shared cache file and folds this screen's own cache file
        // into it.
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder binder) {
            cacheService=(AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            cacheBound=true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio194882_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The binding is gone, so the loader tied to it is dropped too.
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Tick action for the pause indicator: each run flips the time view between visible and
     * invisible. The state handlers start it on Paused and stop it, restoring visibility, on
     * Playing, Preparing and Stopped.
     */
    private BlinkTimer blinkTimer=new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView == null)
                return;

            timeView.setVisibility(blinkVisible?View.VISIBLE:View.INVISIBLE);
            blinkVisible=!blinkVisible;
        }
    });

    /**
     * Once-a-second progress loop: reads the service position, puts it on the seek bar when one is
     * cached and into the time text, and reschedules itself only while the service reports
     * playing, so a pause or stop ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater=new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int pos;

                if (seekBar != null) {
                    pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater,1000);
                }
                else {
                    // Without a seek bar the loop runs on the time view, which setTimeText looks
                    // up when it is still null.
                    pos = audioService.getPosition();
                    if (pos != -1)
                        setTimeText(TimeFormatter.format(pos));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater,1000);
                }
            }
        }
    };

    /**
     * Entry for a sound request once system settings are writable: it records the request, then
     * asks for external storage write permission when missing, or acts right away. The request
     * code handed to the system is the sound type, 1 to 3, which onRequestPermissionsResult
     * switches on.
     */
    private void checkPermissionAndSet(int ringtoneType, int playlistIndex) {
        permissionRequest = ringtoneType;
        pendingIndex = playlistIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user declined before, a rationale dialog comes first and the system prompt
            // follows only a positive answer.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
                showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio194882.this, new String[]
                                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequest);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Declining or dismissing drops the pending request, so a later
                                // onActivityResult cannot replay it.
                                permissionRequest = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                permissionRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequest = -1;
                        pendingIndex = -1;
                    }
                });
            else
                ActivityCompat.requestPermissions(this, new String[]
                        {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
        }
        else {
            // Permission already granted: the code maps to a RingtoneManager type, for example 2
            // becomes TYPE_NOTIFICATION, and the pending state is cleared at once.
            switch (ringtoneType) {
                case 1:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(playlistIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequest = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist if it is no older than
     * maxAge milliseconds; the outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver, the second one triggering expansion. Callers pass 86400000, one
     * day, or 0.
     */
    private void loadPlaylist(long maxAge) {
        //------------------------------------------------------------
        // Start the playlist manager to load the playlist.
        //------------------------------------------------------------
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.action.LOAD",
            null, this, Radio194882_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio194882_playlist.json");

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAge);

        startService(intent);
    }

    /**
     * Result callback for the info tasks. The task fields are cleared immediately; all dialog and
     * text work is posted to handler, which removes the progress dialog, builds the texts and
     * shows dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask=null;
        trackInfoItem=null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    // With no stream info only the item title is shown and the stream section
                    // stays hidden.
                    if (info == null || info == StreamInfo.empty()) {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    else {
                        // Example: item title Radio with song title Tune gives Radio, two line
                        // separators, then Tune; an empty song title leaves just Radio.
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                            trackTitle = item.title + nl + nl + info.getSongTitle();
                        else
                            trackTitle = item.title;

                        // Stream details become five lines joined by the platform line separator:
                        // online or offline by whether status is non-zero, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate.
                        trackShoutcast = getString((info.status != 0)?
                                R.string.metadata_status_online: R.string
                                .metadata_status_offline) + nl + getString
                            (R.string.metadata_current_listeners,info
                                .currentListeners, info.uniqueListeners)
                            + nl + getString
                            (R.string.metadata_peak_listeners,info
                                .peakListeners)
                            + nl + getString
                            (R.string.metadata_max_listeners,info
                                .maxListeners)
                            + nl + getString(R.string.metadata_bitrate,info
                                .bitrate);
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds share text for one item, wrapped in the listening_to string. The title comes first,
     * then whichever of album, artist and year are non-empty in parentheses, comma separated, then
     * a shareable URI after a space. Example: title Song, album A, no artist, year 1999 gives Song
     * (A, 1999). Without a title only the URI is used; a null item leaves an empty body inside the
     * wrapper.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String nowTrack = "";

        if (item != null) {
            final String title = item.title;

            if (title != null && title.length() > 0) {
                nowTrack = title;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    nowTrack += " (";

                    if (hasAlbum) {
                        nowTrack += album;

                        if (hasArtist) {
                            nowTrack += ", " + artist;

                            if (hasYear)
                                nowTrack += ", " + year;
                        }
                        else if (hasYear)
                            nowTrack += ", " + year;
                    }
                    else if (hasArtist) {
                        nowTrack += artist;

                        if (hasYear)
                            nowTrack += ", " + year;
                    }
                    else if (hasYear)
                        nowTrack += year;

                    nowTrack += ")";
                }

                if (item.hasShareableUri()) {
                    if (nowTrack.length() > 0)
                        nowTrack += " ";

                    nowTrack += item.uri;
                }
            }
            else {
                final String url = item.uri;

                if (url != null && url.length() > 0)
                    nowTrack = item.uri;
            }
        }

        return getString(R.string.listening_to, nowTrack);
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null URI counts as new.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * OK and Cancel share one listener, so callers tell them apart by the button constant; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showChoiceDialog(String message,
        android.content.DialogInterface.OnClickListener onClick,
        android.content.DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, onClick)
            .setNegativeButton(R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create().show();
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, which may be the
     * same object after syncing, then persists its enum name under PLAYLIST_MODE, the first place
     * getShuffleMode looks. commit writes synchronously. A null or empty message skips the toast.
     */
    private void setShuffle(final Playlist.ShuffleMode shuffleMode,
        final String message) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        final Playlist servicePlaylist =
            (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Same pattern for repeat: the service is told through setRepeatMode, the local playlist field
     * is set, and the name stored under REPEAT_MODE is what PlaylistManagerReceiver reapplies
     * after a load.
     */
    private void setRepeat(final Playlist.RepeatMode repeatMode,
        final String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Codes 1 to 3 come from checkPermissionAndSet and carry the sound type; a grant runs
     * setAsSound on pendingIndex. An empty grantResults array counts as a denial. The pending
     * state is reset whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestcode,
        String[] permissions, int[] grantResults) {

        switch (requestcode) {
            case 1:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestcode,permissions,
                    grantResults);

                break;
        }

        permissionRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Negative indexes are ignored; any other tapped row starts playing through playTrack.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0)
            return;

        playTrack(index);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 shows track info in an inflated view kept in infoView so onPrepareDialog can fill
     * it every time; dialog 3 is an indeterminate progress shown while the info task runs. Other
     * ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;

        switch (id) {
            case 2:
                infoView = LayoutInflater.from(this).inflate(R.layout
                    .audio_track_info,null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(infoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                            int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                    getString(R.string.getting_track_info));

                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface
                    .OnCancelListener() {
                    // Cancelling the progress stops the fetch and removes the dialog so it is
                    // created afresh next time; with no task running the cancel does nothing more.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the item and service references before the superclass
        // tears the activity down.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Reuses one Toast so quick successive messages replace its text rather than queueing several
     * toasts; empty messages are skipped.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Picks the tint for the controls. 0xffffffff acts as a no-colour marker and falls back to the
     * text colour of the toolbar theme when that attribute resolves; otherwise themeColor keeps
     * its previous value. accentColor derives from the same theme with themeColor as fallback. The
     * play, pause and stop icons are tinted with SRC_IN and the title and time texts recoloured;
     * missing views are skipped.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor == 0xffffffff) {
            int theme = ThemeUtils
                .resolveAttr(this,R.attr.toolbar_theme);

            if (theme != 0) {
                themeColor = ThemeUtils
                    .getTextColor(ThemeUtils.getThemedContext(this,theme));
            }
        }
        else
            themeColor = swatchColor;

        accentColor = themeColor;
        int theme = ThemeUtils
            .resolveAttr(this,R.attr.toolbar_theme);

        if (theme != 0) {
            accentColor = ThemeUtils
                .getAccentColor(ThemeUtils.getThemedContext(this,theme),themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);

        if (play != null)
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        ImageView pause = (ImageView) findViewById(R.id.pause);

        if (pause != null)
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

        TextView title = ((TextView) findViewById(R.id.track_title));

        if (title != null)
            title.setTextColor(themeColor);

        TextView time = (TextView) findViewById(R.id.time_current);

        if (time != null)
            time.setTextColor(themeColor);

        final ImageView stop = (ImageView) findViewById(R.id.stop);

        if (stop != null)
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onActivityResult(int requestcode, int resultcode,
        Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. The grant is
        // checked through canWriteSettings rather than the result code: with the grant and a
        // pending request the flow continues into the storage permission check, otherwise the
        // request is dropped.
        if (requestcode == 50) {
            if (canWriteSettings()) {
                if (permissionRequest != -1 && pendingIndex != -1)
                    checkPermissionAndSet(permissionRequest, pendingIndex);
            }
            else {
                permissionRequest = -1;
                pendingIndex = -1;
            }
        }

        super.onActivityResult(requestcode,resultcode,data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        int id;

        if (v != null) {
            id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                        (playlist != null)?playlist.getCurrentIndex(): 0);

                    // Player type 3 goes with every play request from this screen and matches the
                    // value set on the service.
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio194882.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist())
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recycler.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio194882.this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffle(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffle(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                final Playlist.RepeatMode repeatMode = (playlist != null
                    && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch(repeatMode) {
                    case OFF:
                        setRepeat(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeat(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeat(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }

                return;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean isHandled=false;
        String nowTrack;
        String sharePrompt;
        Intent shareIntent;
        final Playlist playlistCopy=playlist;

        switch (menuitem.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffle(Playlist.ShuffleMode.SHUFFLE,null);
                break;
            case R.id.shuffle_mode_off:
                setShuffle(Playlist.ShuffleMode.SEQUENTIAL,null);
                break;
            case R.id.repeat_mode_off:
                // Repeat entries act and count as handled only when a playlist exists.
                if (playlistCopy != null) {
                    setRepeat(Playlist.RepeatMode.OFF,null);
                    isHandled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlistCopy != null) {
                    setRepeat(Playlist.RepeatMode.ONE_TRACK,null);
                    isHandled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlistCopy != null) {
                    setRepeat(Playlist.RepeatMode. ALL_TRACKS,null);
                    isHandled = true;
                }

                break;
            // Refresh remembers the scroll position and rebuilds the playlist from resources,
            // showing the spinner until PLAYLIST_EXPANDED or an expanding error arrives.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();

                isHandled = true;
                break;
            case R.id.share:
                nowTrack = "";

                // Share prefers the service's now-playing text, skipping the no_track placeholder,
                // and appends the current item's shareable URI; without a current service track it
                // uses the local current item; an empty result falls back to the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                        nowTrack = getString(R.string.listening_to, title);

                    final AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.hasShareableUri()) {
                        if (nowTrack.length() > 0)
                            nowTrack += " ";

                        nowTrack += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    final AudioItem item = playlist.getCurrentItem();
                    nowTrack = buildNowPlayingText(item);
                }

                sharePrompt = nowTrack;

                if (sharePrompt.length() == 0) {
                    sharePrompt = getString(R.string.listening_to,
                        StationNames.getName(this, stationIndex));
                }

                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                    sharePrompt);

                startActivity(shareIntent);
                isHandled = true;
                break;
            case R.id.goto_current_track:
                // This entry always answers with the no-current-track toast.
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();

                isHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass()));
                }
                isHandled = true;
        }

        if (!isHandled) {
            if (!super.onOptionsItemSelected(menuitem)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        // Saves the first visible row and the playback state so refreshList can restore them
        // later.
        super.onPause();
        saveListPosition();
        retaining=false;
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView textView=(TextView)infoView
                    .findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0
                        ? trackTitle : getString(R.string.track_has_no_title));
                }

                View heading;
                View line;

                heading=infoView.findViewById(R.id
                    .artist_heading);

                line=infoView.findViewById(R.id.artist_line);

                textView =(TextView)infoView.findViewById(R.id
                    .artist_text);

                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView !=null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading=infoView.findViewById(R.id
                    .album_heading);

                line=infoView.findViewById(R.id.album_line);

                textView =(TextView)infoView.findViewById(R.id
                    .album_text);

                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading=infoView.findViewById(R.id
                    .year_heading);

                line=infoView.findViewById(R.id.year_line);

                textView =(TextView)infoView.findViewById(R.id
                    .year_text);

                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading=infoView.findViewById(R.id
                    .shoutcast_heading);

                line=infoView.findViewById(R.id.shoutcast_line);

                textView =(TextView)infoView.findViewById(R.id
                    .shoutcast_text);

                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView !=null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                heading=infoView.findViewById(R.id
                    .description_heading);

                line=infoView.findViewById(R.id.description_line);

                textView =(TextView)infoView.findViewById(R.id
                    .description_text);

                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null)
                        heading.setVisibility(View.VISIBLE);

                    if (line != null)
                        line.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView finalScrollview =
                            (ScrollView) infoView.findViewById(R.id
                            .scrollview);

                        if (finalScrollview != null) {
                            // Posting lets the saved scroll offset apply after the new text has
                            // been laid out.
                            finalScrollview.post(new Runnable() {
                                @Override
                                public void run() {
                                    finalScrollview.scrollTo(0, scrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null)
                        heading.setVisibility(View.GONE);

                    if (line != null)
                        line.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // Live streams go to StreamInfoTask unless their URI equals lastBadHtml, in which
                // case the details dialog opens at once with empty stream info.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;

                        final TrackInfoTask.Listener callback =
                            new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(
                                StreamInfo result) {

                                // Any real result clears lastBadHtml.
                                if (result != null && result != StreamInfo
                                    .empty())
                                    lastBadHtml = null;

                                showTrackInfo(item, result);
                            }
                        };

                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                    else
                        showTrackInfo(item, StreamInfo.empty());
                }
                else {
                    trackInfoItem = item;

                    final TrackInfoTask.Listener callback =
                        new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Bundled assets are opened as file descriptors, with the playlist folder
                    // prefixed when set; example: folder music and URI a.mp3 open music/a.mp3.
                    // Other items are fetched by RemoteInfoTask.
                    if (item.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            String url = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder))
                                url = folder + "/" + url;

                            task.execute(getAssets().openFd(url));
                        }
                        catch(IOException e) {
                            // When the asset cannot be opened the dialog still shows, with the
                            // title and description only.
                            e.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackTitle = item.title;
                                        trackShoutcast = "";
                                        trackArtist = "";
                                        trackAlbum = "";
                                        trackYear = "";
                                        trackDescription = item.description;
                                        scrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(item.uri);
                    }
                }
            }
            else {
                // No item to look up: the progress dialog is replaced by an error message.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            new android.support.v7.app.AlertDialog.Builder(Radio194882.this)
                                .setTitle(R.string
                                    .track_info_error_dialog_title)
                                .setMessage(R.string
                                    .track_info_error_dialog_message)
                                .setPositiveButton(R.string.ok,new DialogInterface
                                    .OnClickListener() {
                                    @Override
                                    public final void onClick(
                                        DialogInterface dialog,int which) {
                                    }
                                })
                                .create().show();
                        }
                    });
                }
            }
        }
    }
	
	@Override
	protected void onRestart() {
		super.onRestart();
        
        // Back from stopped, an expandable playlist is refreshed according to the manager's saved
        // status: EXPANDED expands again from resources, SAVED loads the file if it is at most one
        // day old; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.refresh();

            switch (Radio194882_PlaylistManager.readStatus(this)) {
                case EXPANDED:
                	expandPlaylist();

                    break;
                case SAVED:
                	loadPlaylist(86400000L);
                    
                	break;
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
		// Marks a restart for a configuration change; onPause clears the flag again.
		retaining=true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	
	@Override
	public void onSaveInstanceState(Bundle outState){
		// Stores the dialog state, the lookup in progress and the screen flags under keys that
		// onCreate reads back.
		super.onSaveInstanceState(outState);
        
        // Only an unfinished lookup is parcelled, so a restored item means the lookup was
        // interrupted.
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The dialog's current scroll offset is captured into scrollY first, so a reopened dialog
        // lands at the same place.
        if (showingTrackInfo && infoView != null) {
            View scrollview = infoView.findViewById(R.id.scrollview);

            if (scrollview != null) {
                scrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY",scrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady",startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
	}
	
	@Override
	protected void onStart() {
		// Binds the playback service once, marking the request so a repeated onStart does not bind
		// twice, and binds the cache service. Each receiver is registered only while its field is
		// null, which onStop restores, so registrations never pile up. Finally the controls
		// reflect whatever the service is already doing.
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested=true;
            final Intent intent=new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
                this, AudioService.class);

            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            // This binding reaches cacheConnection, which sets the cache file and merges this
            // screen's cache file.
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
                broadcaster.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                broadcaster.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            final IntentFilter filter =
                new IntentFilter("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");

            filter.addAction("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_SAVED");

            filter.addAction("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");

            filter.addAction("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
                broadcaster.registerReceiver(playlistReceiver, filter);
        }

        updateControls();
	}
		
	@Override
	protected void onStop() {
		// Undoes onStart: saves an expandable playlist unless the manager is already saving or
		// expanding it, cancels cache syncing, unbinds both services, unregisters the receivers
		// and stops the progress loop and blinking.
		super.onStop();

        if (playlistExpandable) {
            if (!Radio194882_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            // Unbinding clears bindRequested too, so the next onStart binds afresh.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested=false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcaster.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcaster.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcaster.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        if (timeView != null)
            timeView.removeCallbacks(progressUpdater);

        // titleView and seekBar are dropped so they are looked up again, which also lets
        // updateControls rewrite the title on the next start.
        titleView = null;
        seekBar = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (timeView != null)
                timeView.setVisibility(View.VISIBLE);
        }
        stopRefreshProgress();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the screen: inflates the controls, wires the buttons, sets up the list, restores
		// saved state, picks the playlist source and applies colours. broadcaster is set first
		// because onStart depends on it.
		super.onCreate(savedInstanceState);
        broadcaster = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194882_activity_title);
		
		//----------------------------------------------------
		// Inflate the music controls view stub.
		//----------------------------------------------------
        ViewStub stub = null;
        View controlsView = null;

        stub = (ViewStub) findViewById(R.id.music_controls);

        // The stub's layout becomes radio_controls; NO_ID leaves the inflated root with the id
        // from that layout. A failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            controlsView = stub.inflate();

            if (controlsView == null)
                stub.setVisibility(View.GONE);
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

        //-------------------------------------------------------------------
        // Initialize the list.
        //-------------------------------------------------------------------
        recycler = (RecyclerView)findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // Only an unset index is replaced by the default station.
        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        //--------------------------------------------------------------------
        // Load the activity state.
        //--------------------------------------------------------------------
        boolean trackInfoWasLoaded = false;

        // Restoring brings back the dialog texts, the lookup in progress and the menu flags; a
        // saved status text is shown again at once.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean
                ("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            trackInfoItem = savedInstanceState.getParcelable
                ("GettingTrackInfo");

            if (trackInfoItem != null)
                trackInfoWasLoaded = true;

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY",0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean
                ("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean
                ("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean
                ("PlaylistIsExpandable");
        }
        //--------------------------------------------------------------------

        final Intent intent = getIntent();

        // The autoplay extra is honoured only on a fresh launch, not when restoring, so recreation
        // does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // With the manager idle, an expandable list is loaded through it, using max age 0 when a
        // lookup was interrupted or the dialog was showing and one day otherwise; a fixed list is
        // built directly from the resource arrays and shown. With the manager busy, only the flags
        // are derived and its broadcast delivers the list later.
        if (!Radio194882_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio194882_track_types, R.array.Radio194882_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                long timeframe = (trackInfoWasLoaded ||
                    showingTrackInfo) ? 0 : 86400000L;

                loadPlaylist(timeframe);
            }
            else {
                //------------------------------------------------------------
                // Add all the tracks if the playlist is not expandable.
                //------------------------------------------------------------
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194882/radio_playlist_586937_236164_194882";

                final Playlist.PlaylistExpander tracks = expander.withResources(this,
                    R.array.Radio194882_track_files, R.array.Radio194882_track_titles,
                    R.array.Radio194882_track_descriptions, R.array.Radio194882_track_types);

                // A fixed list always starts with repeat OFF and the saved or fallback shuffle
                // mode; the owner class name ties it to this screen.
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.ownerClassName = getClass().getName();
                playlist = tracks.build();

                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194882_track_types, R.array.Radio194882_track_files);

                needRefreshAction = playlistExpandable;
            }

            // An expansion already running restarts the spinner, deferred until the menu exists if
            // needed.
            if (Radio194882_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,(LinearLayout)findViewById(R
            .id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context
            .WINDOW_SERVICE);

        Display displayMetrics = wm.getDefaultDisplay();

        if (displayMetrics != null)
            rotation = displayMetrics.getRotation();

        // Marker colour: the toolbar theme's text colour is used until a swatch arrives.
        applyToolbarColor(0xffffffff);
	}

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
                startRefreshProgress();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater,menu,false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,(LinearLayout)findViewById(R
            .id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(final int swatch,
        final int contrastColor) {

        if (swatch != 0xffffffff) {
            controlsColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
                layout.setBackgroundColor(controlsColor);
        }

        applyToolbarColor(contrastColor);
    }

    private static String eventName() {
        // Yields radio_event.
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Asks the playlist manager to rebuild the playlist from the resource arrays. A template
        // with path, modes and owner class is registered with the manager first, and the array ids
        // and file name travel in the intent. The spinner runs until PLAYLIST_EXPANDED or an
        // expanding error stops it.
        final Intent intent=new Intent("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio194882_PlaylistManager.class);
        
        final Playlist.PlaylistExpander playlistExpander =
            new Playlist.PlaylistExpander(this);

        playlistExpander.path =
            "Radio194882/radio_playlist_586937_236164_194882";

        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();

        Radio194882_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R
            .array.Radio194882_track_files);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio194882_track_titles);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio194882_track_descriptions);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R
            .array.Radio194882_track_types);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio194882_playlist.json");

        // Saving after expansion lets a later start load the file instead of expanding again.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Checks the context menu configuration and builds the context menu.
     * @param menu
     *  The menu to build.
     * @param index
     *  The playlist index.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu,
        final int index) {

        // Nothing is added for an invalid index. Every entry uses the playlist index as its item
        // id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            // Group ids: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string
                    .audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry also needs a device that reports telephony.
            if (ringtoneEnabled && hasPhoneService())
                menu.add(1, index, 0, R.string
                    .audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, index, 0, R.string
                    .audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, index, 0, R.string
                    .audio_context_menu_alarm_sound);

            if (shareEnabled) {
                menu.add(4, index, 0, R.string
                    .audio_context_menu_share);
            }
        }
    }

    /**
     * Uses the context menu configuration to determine which context
     * menu item was selected.
     * @param menuitem
     *  The selected context menu item.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuitem) {
        // The item id carries the playlist index and the group id the chosen action.
        final int playlistIndex = menuitem.getItemId();
        final int groupId = menuitem.getGroupId();

        // A -1 item id has no row index, so such items go to the superclass.
        if (playlistIndex == -1)
        	return super.onContextItemSelected(menuitem);
        
        Intent intent=null;

        switch (groupId) {
            // Sound entries need permission to write system settings first; without it the
            // settings screen is offered and onActivityResult resumes the request.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings())
                        checkPermissionAndSet(1, playlistIndex);
                    else
                        requestWriteSettings(1, playlistIndex);
                }

                return true;
            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings())
                        checkPermissionAndSet(2, playlistIndex);
                    else
                        requestWriteSettings(2, playlistIndex);
                }

                return true;
            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings())
                        checkPermissionAndSet(3, playlistIndex);
                    else
                        requestWriteSettings(3, playlistIndex);
                }

                return true;
            // Share builds text for the selected item, not the current one, and starts an
            // ACTION_SEND activity with it.
            case 4: // share
                if (shareEnabled) {
                    String nowTrack;
                    String nowText;
                    Playlist playlistCopy;

                    playlistCopy = playlist;

                    if (playlistCopy != null) {
                        final AudioItem share=playlistCopy.getItem
                            (playlistIndex);

                        if (share != null) {
                            nowText = buildNowPlayingText(share);

                            if (nowText.length() != 0)
                                nowTrack = nowText;
                            else
                                nowTrack = getString(R.string.listening_to,
                                    StationNames.getName(this, stationIndex));

                            Intent shareIntent = new Intent(
                                android.content.Intent.ACTION_SEND);

                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(
                                android.content.Intent.EXTRA_TEXT, nowTrack);

                            intent = shareIntent;
                        }
                        else
                            Toast.makeText(this,R.string
                                .error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this,R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();

                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Track info stores the item and shows the progress dialog, whose onPrepareDialog
            // starts the fetch.
            case 6: // track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);

                    if (item != null) {
                        item.type.isLiveStream();
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            // Play cases break out of the switch to reach the analytics calls at the end.
            case 14:
            case 15: // play
                playTrack(playlistIndex);
                break;
            // Pause and stop act only when the service holds this playlist and the index is
            // playable; the item counts as handled either way.
            case 16: // pause
                if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isPlayable(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            case 17: // stop
                if (audioService != null
                    && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())
                    && playlist.isPlayable(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;
            // Resetting progress stops playback when the service holds this playlist and the index
            // is playable, then zeroes the cached progress; otherwise only the cache entry is
            // zeroed, and only with a bound cache service. The list is redrawn after a change.
            case 18: // reset progress
                boolean refresh = false;

                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isPlayable(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(playlistIndex), 0);

                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(playlistIndex), 0);
                        refresh = true;
                    }

                    if (refresh) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Queueing a download uses the bound cache service or, while unbound, a DOWNLOAD
            // intent with autoplay off. Live streams and items that are not downloadable are
            // skipped.
            case 12: // download to cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);

                    if (item != null && item.isDownloadable() && !item.type
                        .isLiveStream()) {

                        if (cacheService != null)
                            cacheService.enqueueDownload(item.uri);
                        else {
                            Intent cacheIntent = new Intent
                                ("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);

                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);

                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);

                            startService(cacheIntent);
                        }
                        return true;
                    }
                }
                return true;
            // Download-then-play wraps a PLAY intent for this track in a PendingIntent handed to
            // the cache service, directly or in a DOWNLOAD intent with autoplay on. The play
            // intent carries the track index, player type 3, playlist id, manager prefix, title
            // and a PendingIntent that loads the saved playlist file.
            case 11: // download to cache and play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);

                    if (item != null && item.isDownloadable() && !item.type
                        .isLiveStream()) {
                        // Separate IdGenerator values serve as request codes for the two
                        // PendingIntents.
                        int cacheRequest = IdGenerator.next();
                        Playlist playlistCopy = playlist;
                        String itemTitle = item.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                            null, this, AudioService.class);

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                            playlistIndex);

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);

                        if (playlistCopy != null)
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                playlistCopy.id);

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio194882_PlaylistManager.getPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE",
                                itemTitle);
                        }

                        Intent loadIntent = Radio194882_PlaylistManager
                            .createLoadIntent(this, "Radio194882_playlist.json");

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.next(),
                            loadIntent, 0));

                        final PendingIntent autoplayIntent =
                            PendingIntent.getService(this, cacheRequest,
                            playIntent, 0);

                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true,
                                    autoplayIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent
                                    ("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);

                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);

                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);

                                startService(cacheIntent);
                            }

                            break;
                        }

                        // Reached only when the autoplay PendingIntent could not be created.
                        Toast.makeText(this, R.string
                            .error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Cancelling needs the bound cache service; deleting falls back to a DELETE intent
            // while unbound.
            case 13: // cancel download
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(playlistIndex);

                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                return true;
            case 19: // delete cached file
                if (playlist != null) {
                    AudioItem item = playlist.getItem(playlistIndex);

                    if (item != null) {
                        if (cacheService != null)
                            cacheService.deleteCachedFile(item.uri);
                        else {
                            Intent deleteIntent = new Intent
                                ("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);

                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                return true;
            default:
            	return super.onContextItemSelected(menuitem);
        }

        eventName();
        getActivityTitleForAnalytics();
        
        return true;
    }

    private boolean hasPhoneService() {
        // True unless a TelephonyManager exists and reports PHONE_TYPE_NONE, so an unavailable
        // manager is treated as having telephony.
        TelephonyManager manager =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

        return manager == null || manager.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setAsSound(final int playlistIndex, final int ringtoneType) {
        // Last step of a sound request: it needs mounted external storage, a valid index, an item
        // that is not a live stream and, for ringtones, telephony, and toasts the reason
        // otherwise. The item, its folder and the RingtoneManager type go to SetRingtoneService,
        // which reports through the SetRingtoneService broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                final AudioItem sound=
                    (playlist.isValidIndex(playlistIndex)) ? playlist
                        .getItem(playlistIndex) : null;

                if (sound != null) {
                    if (sound.type.isLiveStream()) {
                        Toast.makeText(this,getString(R.string
                            .unable_to_set_live_stream,getSoundTypeName
                            (ringtoneType)),Toast.LENGTH_LONG).show();

                        return;
                    }

                    if (!hasPhoneService() && ringtoneType == RingtoneManager
                        .TYPE_RINGTONE) {

                        Toast.makeText(this,R.string
                            .unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM",sound);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE",ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(this,R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this,R.string.error_no_playlist,Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this,getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(ringtoneType)),Toast.LENGTH_LONG).show();
    }

    /**
     * Request permission for setting other settings.
     */
    private void requestWriteSettings(final int ringtoneType,
        final int playlistIndex) {
        // Records the request so onActivityResult can resume it after the settings screen.
        permissionRequest = ringtoneType;
        pendingIndex = playlistIndex;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings
                            .ACTION_MANAGE_WRITE_SETTINGS);

                        // The package URI opens the write-settings page for this app; code 50 is
                        // matched in onActivityResult.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));

                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequest = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        permissionRequest = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequest=-1;
                pendingIndex=-1;
            }
        });
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so this returns true
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private String getSoundTypeName(final int ringtoneType) {
        // Label for a RingtoneManager type in toast messages; any other value throws
        // IllegalArgumentException, and the callers pass only the three sound types.
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException(
                    "Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    private void setTimeText(final String text) {
        // Looks the time view up lazily; without one the text is dropped.
        if (timeView == null) {
            timeView=(TextView)findViewById(R.id
                .time_current);
        }

        if (timeView != null) {
            timeView.setText(text);
        }
    }

    private void setTitleText(final String title) {
        // statusText is kept even without a view, because it is saved and compared against the
        // no_track placeholder.
        statusText = title;

        if (titleView == null) {
            titleView=(TextView)findViewById(R.id
                .track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void playTrack(final int trackIndex) {
        // Sets the local current index even when nothing plays; the adapter's item at that index
        // confirms the row exists.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        final PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();

        final AudioItem item=
            (adapter != null) ? adapter.getItem(trackIndex) : null;

        // With a known service the playlist is handed over and a play intent for this index is
        // sent. titleView is cleared so the next updateControls rewrites the title. If the binding
        // has lapsed, the same intent is reused to bind again; otherwise the controls update now.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            titleView = null;

            if (!serviceBound) {
                bindRequested = true;

                bindService(intent, playbackConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
                updateControls();
        }
    }
	
	/**
	 * Use to get an identifier for the activity.
	 * @return
	 * The identifier for the activity.
	 */
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	/**
	 * Use to get the title for analytics.
	 * @return
	 * The title for the activity, if available.
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio194882_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(
			R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
        // Uses the shared static checker with the material style name.
        return parentChecker.isReachable(this, "material");
	}

    /**
     * Background pass that makes cache entries agree with the files on disk and with what the
     * service is playing. It reads everything through its activity field, which must be set before
     * execute, and returns whether anything changed; onPostExecute then redraws the list when
     * something changed and the task was not cancelled. Both loops stop early on cancellation.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194882 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Object syncResult) {
            final Boolean modified = (Boolean) syncResult;

            if (!isCancelled()) {
                if (modified && activity.recycler != null) {
                    final RecyclerView.Adapter adapter = activity.recycler
                        .getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            else {
                // Decides whether QUEUED entries get enqueued again in this pass.
                boolean downloadAllowed=NetworkState.isDownloadAllowed();
                AudioService audioService=activity.audioService;

                if (audioService != null) {
                    boolean matches=activity.playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() stands in for the
                    // current item and matches is false, so every PLAYING or STREAMING row becomes
                    // STOPPED and no row is marked current.
                    final AudioItem currentItem = (matches) ? audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String itemUrl = item.uri;
                            final boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(itemUrl)) {
                                final CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(itemUrl);

                                // Example: an entry flagged downloaded whose file is gone gets the
                                // flag cleared; an entry in DOWNLOADED state without the flag gets
                                // it set if the file exists, or falls back to NONE if not.
                                if (cacheItem.downloaded) {
                                    boolean fileOnDisk = activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length()
                                        > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (!fileOnDisk) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOnDisk = activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length()
                                        > 0 && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();

                                    if (fileOnDisk)
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    else
                                        activity.cacheService.setStatus(itemUrl, CacheItem.CacheState.NONE);

                                    changed = true;
                                }

                                final CacheItem.CacheState cacheState = cacheItem.state;

                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.enqueueDownload(item.uri);
                                }
                                else
                                if ((cacheState == CacheItem.CacheState.PLAYING
                                    || cacheState == CacheItem.CacheState.STREAMING)
                                    && (!matches || !isCurrentItem)) {

                                    activity.cacheService.setStatus(itemUrl,
                                        CacheItem.CacheState.STOPPED);

                                    changed = true;
                                }
                            }

                            //---------------------------------------------------------
                            // Make sure the current item displays the right status.
                            //---------------------------------------------------------
                            if (matches && isCurrentItem) {
                                final CacheItem.CacheState state;

                                if (activity.audioService.isPlaying()) {
                                    state = (activity.audioService.isStreaming()) ?
                                        CacheItem.CacheState.STREAMING : CacheItem
                                        .CacheState.PLAYING;
                                }
                                else if (activity.audioService.isPaused())
                                    state = CacheItem.CacheState.PAUSED;
                                else
                                    continue;

                                activity.cacheService.setStatus(itemUrl, state);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run.
                    final int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            final String itemUrl = item.uri;

                            if (activity.cacheService.hasItem(itemUrl)) {
                                final CacheItem cacheItem =
                                    activity.cacheService.getCacheItem(itemUrl);

                                if (cacheItem.downloaded) {
                                    boolean fileOnDisk = activity.cacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length()
                                        > 0 && new File(activity.cacheService.getFilePath
                                        (cacheItem.fileName)).exists();

                                    if (!fileOnDisk) {
                                        activity.cacheService.setDownloaded(itemUrl, false);
                                        changed = true;
                                    }
                                }
                                else
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOnDisk = activity.cacheService != null
                                        && cacheItem.fileName != null
                                        && cacheItem.fileName.length() > 0
                                        && new File(activity.cacheService.getFilePath
                                        (cacheItem.fileName)).exists();

                                    if (fileOnDisk)
                                        activity.cacheService.setDownloaded(itemUrl, true);
                                    else
                                        activity.cacheService.setStatus(itemUrl, CacheItem
                                            .CacheState.NONE);

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed for the raw AsyncTask result type; onPostExecute unboxes it.
            return new Boolean(changed);
        }
    }

    private void saveListPosition() {
        // Stores the first fully visible row, 0 when none is, plus the playlist's playback state
        // and current index in the activity's own preferences; refreshList reads listIndex back.
        if (layoutManager != null) {
            int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition
                ();

            if (firstIndex == -1)
                firstIndex = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState
                            .name());
                        editor.putInt("currentTrack", playlist
                            .getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Shuffle mode by priority: saved preference, local playlist, service, then SEQUENTIAL. A
        // saved name that is not an enum constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            final String name = prefs.getString("PLAYLIST_MODE", null);

            if (name != null)
                shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private SharedPreferences getPrefs() {
        // Named preferences holding shuffle and repeat modes, separate from getPreferences, which
        // keeps the list position.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both sides exist and the service's playlist counts as the same as this
        // one.
        if (audioService != null && playlist != null)
            return playlist.isSamePlaylist(audioService.getPlaylist());

        return false;
    }

    private void savePlaylist() {
        // Registers the current playlist with the manager, then asks it to write the JSON file;
        // the PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent(
            "com.renbelix.narodnamuzika.Radio194882.PlaylistManager.action.SAVE", null,
            this, Radio194882_PlaylistManager.class);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
            "Radio194882_playlist.json");

        Radio194882_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause replaces play only while playing this playlist; the other button is hidden with
        // GONE.
        boolean showPause;

        if (isPlaying && isPlayingThisPlaylist())
            showPause = true;
        else
            showPause = false;

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void updateControls() {
        // Syncs the controls with the service, only while it holds this playlist. The title is set
        // only when titleView is null, which onStop and playTrack arrange, so ordinary refreshes
        // keep text set by broadcasts.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null)
                    setTitleText(audioService.getNowPlayingText());

                final int pos = audioService.getPosition();

                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && timeView != null) {
                    // Any run queued through the time view is removed before reposting, so
                    // repeated calls do not stack progress loops.
                    timeView.removeCallbacks(progressUpdater);
                    timeView.postDelayed(progressUpdater, 1000);
                }
            }
            else
                setTimeText("0:00");

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void stopRefreshProgress() {
        // Collapses the spinner action view and cancels any deferred start.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    private void startRefreshProgress() {
        // Expands the refresh item's action view; when the menu is not built yet the request is
        // remembered for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else
            startProgressWhenReady = true;
    }

    private void refreshList() {
        // Attaches the adapter once and later just swaps its playlist, restores the saved scroll
        // row, and runs any pending autoplay.
        if (recycler == null)
            return;

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio194882));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)
                recycler.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if (playlist != null && audioService != null) {
            // Autoplay fires only when the service is stopped, or paused on a different playlist;
            // example: paused on this playlist, AutoPlayTrack is dropped without playing. The
            // index is consumed either way.
            if (autoPlayIndex >= 0) {
                boolean playlistChanged = !playlist.isSamePlaylist(audioService
                    .getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() &&
                    playlistChanged))
                    playTrack(autoPlayIndex);

                autoPlayIndex = -1;
            }
            else {
                if (!autoPlayFirst)
                    return;

                boolean playlistChanged = !playlist.isSamePlaylist(audioService
                    .getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() &&
                    playlistChanged))
                    playTrack(0);
            }

            autoPlayFirst = false;
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors service broadcasts into the controls and ignores every one of them unless the
         * service holds this playlist.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                    intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                final RecyclerView.Adapter adapter;

                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // The state name goes through valueOf, so a missing or unknown name throws.
                // Playing and Preparing stop the blink and show pause, Paused starts the blink,
                // and Stopped zeroes the seek bar and time.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);

                        if (null != blinkTimer && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        updatePlayButtons(false);

                        if (null != blinkTimer && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // Stopped clears the title unless it already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals
                            (getString(R.string.no_track)))
                            setTitleText("");

                        break;
                    case Paused:
                        updatePlayButtons(false);

                        if (null != blinkTimer)
                            blinkTimer.start();

                        break;
                    case Preparing:
                        if (audioService != null)
                            setTitleText(audioService.getNowPlayingText());

                        updatePlayButtons(true);

                        if (null != blinkTimer && timeView != null) {
                            blinkTimer.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;
                }

                // Rows are redrawn after every state change.
                adapter = recycler.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts update the seek bar when one is cached and always the time
                // text.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                }
                else {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                action)) {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no_track placeholder; while stopped, non-empty text
                // blanks the title unless it already shows the placeholder.
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() ==
                    AudioService.PlaybackState.Stopped) {

                    if (statusText != null && !statusText.equals(getString(R
                        .string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTitleText(nowPlaying);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message.
                final String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");

                if (message != null)
                    setTitleText(message);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if(!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies playlist manager results. Loaded and expanded lists replace the local playlist
         * and take the modes, then a reconciliation step copies the service's current track and
         * state into the new list before handing it over.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean refreshPlaylist;

            if("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(
                action)) {
                //----------------------------------------------------------------------------
                // Update the playlist if it's loaded after expansion or load, but preserve
                // the shuffle and repeat modes.
                //----------------------------------------------------------------------------
                refreshPlaylist = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                // refreshPlaylist was computed above against the playlist being replaced, before
                // playlist is reassigned. It is true when the service has no list or its list
                // matches the old local one. Repeat comes from the saved mode on load (OFF when
                // none is saved); shuffle comes from getShuffleMode.
                final SharedPreferences prefs = getPrefs();
                final String repeatName = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                // A stored name that is not a RepeatMode constant throws here.
                final Playlist.RepeatMode repeatMode = repeatName != null
                    ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Radio194882_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    (new Runnable() {
                        @Override
                        public void run() {
                            // Reconciliation: a service without a list simply receives the new
                            // one; an identical service list only passes on its state; a matching
                            // but different list locates the service's current track in the new
                            // one, by item and then by URI, keeping the old index when it still
                            // points at that track. A list from another playlist returns early and
                            // is not replaced.
                            final Playlist playlistCopy = playlist;

                            if (audioService != null && playlistCopy != null) {
                                final Playlist servicePlaylist = audioService.getPlaylist();

                                if (servicePlaylist != null) {
                                    Playlist.prepare();

                                    //-----------------------------------------------------------
                                    // Match the state.
                                    //-----------------------------------------------------------
                                    if (!servicePlaylist.isIdentical(playlist)) {
                                        if (!servicePlaylist.isSamePlaylist(playlistCopy))
                                            return;

                                        int newIndex = servicePlaylist
                                            .getCurrentIndex();

                                        if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem
                                            (newIndex),audioService.getCurrentItem())) {

                                            final AudioItem item=audioService.getCurrentItem();

                                            if (item != null) {
                                                newIndex=playlistCopy.indexOf(item);

                                                if (newIndex == -1)
                                                    newIndex=playlistCopy.indexOfUri(item.uri);
                                            }
                                            else
                                                newIndex=-1;
                                        }

                                        // Example: service index 5 no longer holds the current
                                        // track, which sits at 7 in the new list, so 7 is set; -1
                                        // leaves the index as it was.
                                        if (playlistCopy.isValidIndex(newIndex))
                                            playlistCopy.setCurrentIndex(newIndex);
                                    }

                                    playlistCopy.playbackState = audioService.getState();
                                }

                                audioService.setPlaylist(playlistCopy);
                                audioService.playerType = 3;
                            }
                        }
                    })
                    .run();

                    // After a load the list is shown and written back to the saved file.
                    refreshList();
                    savePlaylist();

                    if (refreshPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateControls();

                    // A paused service restarts the blink indicator.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (null != blinkTimer)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals
                (action)) {

                // No usable saved list: it is rebuilt from resources.
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals
                (action)) {

                refreshPlaylist = audioService != null && (audioService.getPlaylist() == null
                    || audioService.getPlaylist().isSamePlaylist(playlist));

                // An expanded list always starts with repeat OFF and is not saved here, because
                // the expand request already asks the manager to save.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loaded = Radio194882_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    (new Runnable() {
                        @Override
                        public void run() {
                            final Playlist playlistCopy = playlist;

                            if (audioService != null && playlistCopy != null) {
                                final Playlist servicePlaylist = audioService.getPlaylist();

                                if (servicePlaylist != null) {
                                    Playlist.prepare();

                                    //-----------------------------------------------------------
                                    // Match the state.
                                    //-----------------------------------------------------------
                                    if (!servicePlaylist.isIdentical(playlist)) {
                                        if (!servicePlaylist.isSamePlaylist(playlistCopy))
                                            return;

                                        int newIndex = servicePlaylist
                                            .getCurrentIndex();

                                        if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem
                                            (newIndex),audioService.getCurrentItem())) {

                                            final AudioItem item=audioService.getCurrentItem();

                                            if (item != null) {
                                                newIndex=playlistCopy.indexOf(item);

                                                if (newIndex == -1)
                                                    newIndex=playlistCopy.indexOfUri(item.uri);
                                            }
                                            else
                                                newIndex=-1;
                                        }

                                        if (playlistCopy.isValidIndex(newIndex))
                                            playlistCopy.setCurrentIndex(newIndex);
                                    }

                                    playlistCopy.playbackState = audioService.getState();
                                }

                                audioService.setPlaylist(playlistCopy);
                                audioService.playerType = 3;
                            }
                        }
                    })
                    .run();

                    refreshList();

                    if (refreshPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner stops even when no list came back.
                stopRefreshProgress();
            }
            else if ("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals
                (action)) {
            }
            else if ("com.renbelix.narodnamuzika.Radio194882.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status=intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // Only expanding errors affect the screen, by stopping the spinner; load and
                    // save errors are ignored. valueOf throws on an unknown status name.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }
}
