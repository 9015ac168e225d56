/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * sends play, pause, stop, next and previous commands to a bound AudioService as intents. onStart
 * binds the audio and cache services and registers three local broadcast receivers, and onStop
 * saves the playlist and undoes each of those steps. The receivers update the title, time, seek
 * bar and play/pause buttons as the service and the playlist manager report back. A playlist comes
 * straight from resource arrays, or, when it is expandable, from a separate playlist manager
 * service that loads, expands and saves a JSON file and answers by broadcast. Each row has a
 * context menu offering track info, sharing, and setting the track as a ringtone, notification or
 * alarm sound behind write-settings and storage permission prompts.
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
 * Implements the click, item click and context menu listener interfaces, so the buttons and
 * PlaylistAdapter call straight back into this activity with a view or a row position.
 */
public class Radio195582 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * True while the track info dialog should be on screen. showTrackInfo sets it, and the
     * dialog's OK and cancel listeners clear it. It is saved across recreation, and while set it
     * makes onCreate ask for a playlist with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * Stays -1 until onCreate asks StationNames for the default index. It is read only to build
     * the station-name fallback for shared text.
     */
    int stationIndex = -1;

    private static boolean showLogo = true;
    /**
     * Static, so a single checker serves every instance of this screen.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * These references are non-null only between onStart and onStop. The null checks in onStart
     * keep a receiver from being registered twice.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Last toolbar color reported by onToolbarSwatchReady. The same color is painted behind the
     * music controls.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved in the bundle and compared with the no_track string.
     */
    private String statusText;

    /**
     * View inflated for dialog 2. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    View trackInfoView;
    /**
     * Scroll offset of the track info description. A posted scrollTo restores it after the text is
     * set, and showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;
    /**
     * Texts shown as rows of the track info dialog. A null or empty value hides that row's
     * heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. A non-null value in the
     * saved bundle makes onCreate treat track info as pending.
     */
    AudioItem pendingItem;
    /**
     * The running fetch, kept so that cancelling dialog 3 or destroying the activity can cancel
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * isNewTrackInfo compares this with an item's uri; when they are equal, a live stream skips
     * the fetch and shows empty info.
     */
    volatile String lastBadHtml;

    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlist
     * expandability.
     */
    private boolean needRefresh;
    /**
     * Records that the refresh spinner was asked for before the menu item existed;
     * onCreateOptionsMenu replays the request once the item is found.
     */
    private boolean progressWhenReady;
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;

    private Playlist playlist;
    /**
     * A value of -1 means no ringtone request is pending. Both fields are set together before a
     * permission or settings prompt and cleared together when the prompt ends. The type (1, 2 or
     * 3) also serves as the permission request code.
     */
    private int pendingRingtoneType = -1;
    private int pendingItemIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;

    private int themeColor       = -536870913;
    private int themeTextColor   = -536870913;

    private boolean activityPaused;
    /**
     * audioBinding marks a bind in flight, so onStart does not bind again before
     * onServiceConnected sets audioBound. onStop clears both.
     */
    private boolean audioBound   = false;
    private boolean audioBinding = false;
    private boolean cacheBound;

    /**
     * Fixed flags gating both the context menu entries and their handlers. With these values a
     * row's menu offers track info and share only.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;

    /**
     * Toggled by the blinkTimer runnable to alternate the time text between visible and invisible.
     */
    private boolean blinkOn     = false;
    /**
     * Created at construction with that thread's looper. It posts dialog changes so they run after
     * the current call returns, wherever the info callback arrived from.
     */
    private final Handler handler = new Handler();
    private int  displayRotation = -1;

    /**
     * autoPlayTrack holds the AutoPlayTrack extra from a fresh launch, and autoPlayPending asks
     * for track 0. Either refreshAdapter or onServiceConnected consumes them, whichever runs with
     * both a playlist and a service.
     */
    private boolean autoPlayPending;
    private int     autoPlayTrack  = -1;

    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private CacheLoader cacheConnection;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the "material" parent can be reached from this activity.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195582_activity_title);
    }

    // Activity events
    //
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195582_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            // With NO_ID as the inflated id, the inflated radio_controls root keeps its own id. If
            // inflation yields nothing, the stub is hidden.
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(ViewStub.NO_ID);
            View v = vs.inflate();
            if (v == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // The buttons may be found here or later by updatePlayPauseButtons. The null checks keep
        // any earlier lookup.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, so item changes do not trigger a full
        // relayout of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only an unset index is replaced, so a value already assigned is kept.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // True when the info dialog was showing or a fetch was in progress at save time. It forces
        // the playlist request below to use a max age of 0.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            // Each key must match the one written in onSaveInstanceState exactly, including this
            // one.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle       = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum       = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist      = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear        = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast     = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY     = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the saved title back into the view. setTrackTitle also stores it into
            // statusText again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh       = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable  = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        // Only a fresh launch reads the auto-play index, so a recreated activity does not start
        // the track a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager service is idle, this screen decides between a managed load and a
        // direct build from resources.
        if (!Radio195582_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195582_track_types,
                    R.array.Radio195582_track_files);

            // An expandable playlist goes through the manager service, and needRefresh keeps the
            // refresh item in the menu. Example: with the info dialog up, the max age is 0;
            // otherwise it is 86400000 ms.
            if (playlistExpandable) {
                needRefresh = true;
                long age = 0;
                if ((showingTrackInfo) || (trackInfoPending)) {
                    age = 0;
                }
                else {
                    // one day
                    age = 86400000L;
                }

                loadPlaylist(age);
            }
            else {
                // A plain playlist is built at once from the resource arrays with AUTOMATIC
                // expansion, the saved shuffle mode and repeat OFF. It is then shown without
                // waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195582/radio_playlist_586937_236164_195582";
                expander = expander.withResources(this,
                        R.array.Radio195582_track_files,
                        R.array.Radio195582_track_titles,
                        R.array.Radio195582_track_descriptions,
                        R.array.Radio195582_track_types);

                expander.expandMode    = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode  = Playlist.RepeatMode.OFF;
                expander.ownerClassName  = getClass().getName();
                playlist             = expander.build();

                refreshAdapter();
            }
        }
        else {
            // While the manager is busy, values come from the bundle. Only a fresh start
            // recomputes expandability.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio195582_track_types,
                        R.array.Radio195582_track_files);
                needRefresh       = playlistExpandable;
            }

            // Shows the refresh spinner now, or defers it through progressWhenReady if the menu is
            // not built yet.
            if (Radio195582_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }

        // The hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout bannerLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, bannerLayout);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarTheme take its colors from the toolbar_theme attribute.
        applyToolbarTheme(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle",    trackInfoTitle);
        outState.putString("TrackInfoAlbum",    trackInfoAlbum);
        outState.putString("TrackInfoArtist",   trackInfoArtist);
        outState.putString("TrackInfoYear",     trackInfoYear);
        outState.putString("TrackInfoShoutcast",  trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction",      needRefresh);
        outState.putBoolean("PlaylistIsExpandable",     playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        activityPaused = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio195582_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingItemIndex != -1)) {
                    requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
                }
            }
            else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        if (id == 2) {
            LayoutInflater i = LayoutInflater.from(this);

            trackInfoView = i.inflate(R.layout.audio_track_info, null);

            DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK and cancel both clear the flag, so saved state no longer reports the
                    // dialog as showing.
                    showingTrackInfo = false;
                }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            };

            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, clickListener)
                    .setOnCancelListener(cancelListener)
                    .create();
        }
        else if (id == 3) {
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    // Acts only while a fetch is running. removeDialog discards the cached dialog,
                    // so a later showDialog(3) creates a new one.
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask  = null;
                        pendingItem = null;
                        removeDialog(3);
                    }
                }
            };

            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(cancelListener);
            dialog = progressDialog;
        }
        else {
            return super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The view is only filled while showingTrackInfo is set and the view exists.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView trackTitleHeading = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (trackTitleHeading != null) {
                    // The title row is never hidden. A null or empty title shows the
                    // track_has_no_title string.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackTitleHeading.setText(trackInfoTitle);
                    }
                    else {
                        trackTitleHeading.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each optional row has a heading, a divider line and a text view, and all three
                // are shown or hidden together. Example: setTrackInfo sets trackInfoArtist to an
                // empty string, so this row is hidden for every item shown through showTrackInfo.
                View v = trackInfoView.findViewById(R.id.artist_heading);
                View vLine = trackInfoView.findViewById(R.id.artist_line);
                TextView tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }

                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // Same three-part row for the album, which setTrackInfo also blanks.
                v     = trackInfoView.findViewById(R.id.album_heading);
                vLine = trackInfoView.findViewById(R.id.album_line);
                tv    = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                // Same three-part row for the year, which setTrackInfo also blanks.
                v = trackInfoView.findViewById(R.id.year_heading);
                vLine = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }


                // The trackInfoShoutcast row holds the multi-line listener and bitrate summary. It
                // is empty, and so hidden, when the info was empty.
                v = trackInfoView.findViewById(R.id.shoutcast_heading);
                vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                v = trackInfoView.findViewById(R.id.description_heading);
                vLine = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (v != null) {
                        v.setVisibility(View.VISIBLE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description has been laid
                        // out, which restores the offset against the new content.
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (v != null) {
                        v.setVisibility(View.GONE);
                    }
                    if (vLine != null) {
                        vLine.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Captured into a final local, so the listener closures keep the item even after
            // pendingItem is cleared.
            final AudioItem finalPendingItem = pendingItem;
            if (finalPendingItem != null) {
                if (finalPendingItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network fetch and shows
                    // empty info straight away.
                    if (isNewTrackInfo(finalPendingItem.uri)) {
                        pendingItem = finalPendingItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            public void onTrackInfo(StreamInfo result) {
                                showTrackInfo(finalPendingItem, result);
                            }
                        });
                        infoTask = streamTask;
                        streamTask.execute(new String[]{ finalPendingItem.uri });
                    }
                    else {
                        showTrackInfo(finalPendingItem, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = finalPendingItem;
                    TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                        public void onTrackInfo(StreamInfo result) {
                            showTrackInfo(finalPendingItem, result);
                        }
                    };

                    if (finalPendingItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        infoTask = assetTask;
                        try {
                            String name = finalPendingItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist's folder when one is set. Example:
                            // folder "a" and uri "b.mp3" open "a/b.mp3", while an empty or null
                            // folder opens "b.mp3".
                            if (folder != null && ! "".equals(folder)) {
                                name = folder + "/" + name;
                            }

                            // openFd throws IOException when the asset cannot be opened as a file
                            // descriptor, which leads to the catch below.
                            assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(name) });
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask   = null;
                            pendingItem = null;
                            // The failure is reported through the handler, so the dialog is
                            // removed and the toast shown after this prepare call has returned.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        infoTask   = null;
                                        pendingItem = null;
                                        Toast.makeText(Radio195582.this,
                                                R.string.track_has_no_information,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{ finalPendingItem.uri });
                    }
                }
            }
            else {
                // Without a pending item there is nothing to fetch, so the progress dialog is
                // closed with a "no information" toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio195582.this,
                                    R.string.track_has_no_information,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if ((! audioBound) && (! audioBinding)) {
            audioBinding = true;

            Intent i = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The filter covers every audio broadcast the AudioServiceReceiver branches on.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // These playlist manager broadcasts answer the LOAD, SAVE and EXPAND requests this screen
        // sends.
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && (! Radio195582_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (audioBound) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBinding = false;
        }
        if (cacheBound) {
            unbindService(audioCacheServiceConnection);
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

        // Stops the one-second progress updates while the screen is not visible.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }

        // Clearing these forces fresh view lookups after a restart. A null trackTitleView also
        // lets syncPlaybackUi rewrite the title from the service.
        trackTitleView   = null;
        seekBar          = null;
        // onServiceConnected restarts the blink if playback is still paused.
        stopBlinking();

        // Collapses the refresh spinner and drops any deferred spinner request.
        hideRefreshProgress();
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

    // Toolbar events
    //
    @Override
    protected void onToolbarSwatchReady(int c, int textColor) {
        if (c != -1) {
            toolbarColor = c;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    // User events
    //
    @Override
    @SuppressWarnings("deprecation")
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.share: {
                // Builds the share text in order of preference: the service's now-playing text
                // plus any shareable uri, then the playlist's current item, then the station name.
                // Example: title "Song" with a shareable uri u gives listening_to("Song") followed
                // by a space and u.
                String shareText = "";
                if ((audioService != null)  && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)) {
                        // The no_track placeholder is never shared as if it were a title.
                        if (! title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Nothing usable was found, so the share text names the station from stationIndex
                // instead.
                if (shareText.length() == 0) {
                    String stationName = StationNames.getName(this, stationIndex);
                    shareText = getString(R.string.listening_to, stationName);
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                done = true;
            }
            break;

            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                done = false;
            }
            break;

            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                done = false;
            }
            break;

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
            }
            break;

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
            }
            break;

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
            }
            break;

            // Saves the scroll and playback state first, so refreshAdapter can scroll back to the
            // saved row when the expanded playlist arrives.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
            }
            break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                done = true;
            }
            break;

            // This screen has no current-track jump; the item only shows the no_current_track
            // toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
            }
            break;

            default:
        }

        if (done) {
            return true;
        }
        else if (super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        // The index is sent unchanged, including -1 when the playlist reports no
                        // current item.
                        int currentIndex = 0;
                        if (playlist != null) {
                            currentIndex = playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", currentIndex);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;

                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles based on the saved or derived mode, and confirms the change with a
                // toast.
                case R.id.indicator_shuffle:
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist it
                // starts from OFF, so the first tap selects ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (mode) {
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
                    }
                    break;

                default:
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    int groupId = 6;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // check for telephone
                if (ringtoneAllowed) {
                    if (hasTelephony()) {
                        int groupId = 1;
                        menu.add(groupId, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationAllowed) {
                    int groupId = 2;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed) {
                    int groupId = 3;
                    menu.add(groupId, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 carries no row, so such items go straight to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent intent = null;

                        // The share text is built from the chosen row rather than from the
                        // service, with the station name as fallback.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildNowPlayingText(audioItem);
                                if (shareText.length() == 0) {
                                    String stationName = StationNames.getName(this, stationIndex);
                                    shareText = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;

                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            // Stores the item and shows progress dialog 3; onPrepareDialog then
                            // starts the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Plays a downloadable, non-live item once the cache service has it. The play
                // intent is wrapped in a PendingIntent and handed over for autoplay. A second
                // PendingIntent, which reloads the saved playlist file, travels inside it as an
                // extra. Fresh request codes from IdGenerator keep each call from reusing an
                // earlier PendingIntent with stale extras, since flag 0 returns an existing match
                // unchanged.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            int code = IdGenerator.next();
                            Playlist itemPlaylist = playlist;

                            String title = audioItem.title;
                            Intent startAudioIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                    null, this, AudioService.class);
                            startAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                            startAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null) {
                                startAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", itemPlaylist.id);
                            }
                            startAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio195582_PlaylistManager.getPrefix());
                            if (title != null && ! title.isEmpty()) {
                                startAudioIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                            }

                            Intent loadIntent = Radio195582_PlaylistManager
                                    .createLoadIntent(this, "Radio195582_playlist.json");

                            PendingIntent pendingLoadIntent = PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0);

                            startAudioIntent.putExtra(
                                    "com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            PendingIntent pendingStartIntent = PendingIntent.getService(
                                    this,
                                    code,
                                    startAudioIntent,
                                    0);

                            if (pendingStartIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }

                            // Uses the bound service directly when there is one. Otherwise it
                            // sends the same request as a DOWNLOAD intent, which starts the cache
                            // service.
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri,
                                        false,
                                        true,
                                        pendingStartIntent);
                            }
                            else {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingStartIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                break;

                // Queues a download without autoplay, through the bound service or a DOWNLOAD
                // intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri);
                                return true;
                            }
                            else {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without one the case falls through
                    // to the final return.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Both groups play the row the same way a row tap does.
                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pauses only when the service plays this same playlist and the row is playable.
                // Auto-start is turned off first.
                case 16:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass()));
                            return true;
                        }
                    }
                    break;

                // Stops under the same conditions as pause.
                case 17:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.getStopAction(),
                                    null, this, audioService.getClass()));
                            return true;
                        }
                    }
                    break;

                // On the service's own playlist it stops playback and resets the row's saved
                // progress to 0. On any other playlist it only resets the progress, and only with
                // the cache service bound. Either way the list is redrawn.
                case 18: {
                    if ((audioService != null) && (playlist != null)) {
                        boolean done = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                            }
                            done = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(position), 0);
                                done = true;
                            }
                        }

                        if (done) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                }
                break;

                // Deletes the cached file, through the bound service or a DELETE intent.
                case 19:
                    if ((playlist != null)) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            }
                            else {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    // Events
    //
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Ignores every broadcast unless the service plays this screen's playlist, so playback started
     * from another screen cannot change these controls. STATE_CHANGED updates buttons, blinking
     * and title and then redraws the rows. POSITION_CHANGED moves the seek bar and time,
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR puts the message in the title slot.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingPlaylist()) {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The extra must be an exact PlaybackState name; valueOf throws for anything else,
                // null included.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button and zeroes the seek bar and the time before
                    // playback begins.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopped blanks the title unless it already shows no_track. Example: a
                        // leftover error message is cleared too.
                        if ((statusText != null) &&
                            (! statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing: {
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    // Paused shows the play button and starts blinking the time text.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Real text is blanked while the service is stopped
                // and the title shows something other than no_track, which keeps it in line with
                // the Stopped case above.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED adopts the manager's playlist, applies the saved repeat mode and the current shuffle
     * mode, syncs it to the service, then redraws, saves, and restarts blinking for a paused
     * track. NOT_LOADED falls back to expanding from resources. EXPANDED adopts the new playlist
     * with repeat OFF and hides the spinner. ERROR hides the spinner only for ERROR_EXPANDING.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // matches is computed against the old playlist before it is replaced. The service
                // therefore takes the new one only if it had none or was playing the old one.
                boolean matches = false;
                if ((audioService != null)) {
                    matches = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                String savedRepeat = getPrefs().getString("REPEAT_MODE", null);
                // valueOf throws if the stored name is not a RepeatMode constant. setRepeatMode
                // only ever stores constant names.
                Playlist.RepeatMode     repeatMode    = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode  shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist     = Radio195582_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist always gets the saved repeat mode and the current shuffle
                    // mode, whatever was stored with it.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    // Saving right after the load writes the applied modes back through the
                    // manager.
                    savePlaylist();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlaybackUi();

                    // blink timer
                    if ((audioService != null) && isPlayingPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean matches = false;
                if ((audioService != null)) {
                    matches = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // An expanded playlist always starts with repeat OFF, unlike a loaded one.
                Playlist.RepeatMode     repeatMode    = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode  shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist     = Radio195582_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    if (matches) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
            }
            else if ("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must be a PlaylistStatus constant name, or valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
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
     * Reconciles cache records with the files on disk and with live playback on a background
     * thread, then redraws the list if anything changed. Every read goes through the activity
     * field. Without a bound audio service only the file checks run.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio195582 activity;

        @Override
        protected Object doInBackground(final Object[] params) {
            boolean dataSetChanged = false;
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean matchesMedia = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // When the service plays another playlist, AudioItem.empty() is used, so no
                    // row counts as the current track.
                    AudioItem currentItem =
                            (matchesMedia) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop stops early once the task is cancelled.
                    for (int i = 0; i < count && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        final boolean trackMatches = item.isSameAs(currentItem);
                        if (activity.audioCacheService.hasItem(url)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // Stored items whose file check fails are marked not downloaded. Items
                            // marked DOWNLOADED but not stored are either confirmed or reset to
                            // NONE.
                            if (cacheItem.downloaded) {
                                // A file counts as present only with a non-empty file name and an
                                // existing file at the service's path. Example: a record with an
                                // empty fileName is treated as missing.
                                boolean exists =
                                    (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName))
                                                        .exists());

                                if (! exists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    dataSetChanged = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists =
                                    (activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(
                                            activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists());

                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    dataSetChanged = true;
                                }
                            }

                            final CacheItem.CacheState state = cacheItem.state;
                            // While downloads are allowed, QUEUED items are queued again, but only
                            // downloadable, non-live ones. Otherwise any PLAYING or STREAMING
                            // entry that is not the service's current track of this playlist is
                            // set to STOPPED, so only one row ever shows as active.
                            if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                    activity.audioCacheService.enqueueDownload(item.uri);
                                }
                            }
                            else {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if ((! matchesMedia) || (! trackMatches)) {
                                        activity.audioCacheService
                                                .setStatus(url, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }
                        }

                        // The current track's record then follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. This runs even for rows that
                        // had no cache record.
                        if (matchesMedia && trackMatches) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                dataSetChanged = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                dataSetChanged = true;
                            }
                        }
                    }
                }
                else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && (! isCancelled()); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String  url = item.uri;
                        if (activity.audioCacheService.hasItem(url)) {
                            final CacheItem  cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.downloaded) {
                                boolean exists =
                                    (activity.audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(
                                                activity.audioCacheService
                                                        .getFilePath(cacheItem.fileName))
                                                        .exists());

                                if (! exists) {
                                    activity.audioCacheService.setDownloaded(url, false);
                                    dataSetChanged = true;
                                }
                            }
                            else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists =
                                    (activity.audioCacheService != null &&
                                    cacheItem.fileName != null &&
                                    cacheItem.fileName.length() > 0 &&
                                    new File(
                                            activity.audioCacheService
                                                    .getFilePath(cacheItem.fileName))
                                                    .exists());

                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so that onPostExecute can receive it as an Object.
            return new Boolean(dataSetChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(final Object param) {
            Boolean dataSetChanged = (Boolean) param;
            // A cancelled task never redraws the list.
            if ((! isCancelled()) && dataSetChanged) {
                if (activity.recyclerView != null) {
                    final RecyclerView.Adapter  adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * "Radio" lowercased gives "radio", so this returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    // Ringtone
    //
    private void setAsRingtone(final int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item  = null;

                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        if ((! hasTelephony()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * type is 1, 2 or 3 and doubles as the permission request code, which
     * onRequestPermissionsResult maps back. Without storage permission, a rationale dialog is
     * shown when the system suggests one; otherwise the permission is requested directly. With the
     * permission already granted, the sound is set at once and the pending pair is cleared.
     */
    private void requestRingtonePermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingItemIndex  = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType still holds the type set at the
                                        // start, so the request code matches the direct path
                                        // below.
                                        ActivityCompat.requestPermissions(Radio195582.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex  = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex  = -1;
                            }
                        });
                return;
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        }
        else {
            switch (type) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
            }

            pendingRingtoneType = -1;
            pendingItemIndex  = -1;
        }
    }

    /**
     * Explains the need first, then opens the system write-settings screen for this package. The
     * answer arrives in onActivityResult under the same request code. Cancel or dismissal clears
     * the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingRingtoneType = type;
        pendingItemIndex  = index;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // A package: URI scopes the settings screen to this app's own
                                // entry.
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex  = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex  = -1;
                    }
                });
    }

    /**
     * Maps a RingtoneManager type to its display string and throws for any other value.
     */
    private String getRingtoneTypeName(int type) {
        String typeName = null;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * Creates the adapter on first use and later swaps its playlist, then scrolls to the row saved
     * by savePlaybackState, defaulting to 0. A pending auto-play starts only when the service is
     * stopped, or paused on a different playlist, and the request is consumed either way. Without
     * a connected service the request waits for onServiceConnected.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            int rowLayout = R.layout.audio_list_row_radio195582;
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, rowLayout));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! matches))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack  = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && (! matches))) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Asks the manager to load the playlist file, passing the max age in milliseconds. The result
     * arrives as a broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxPlaylistAgeMillis) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.action.LOAD",
                null, this, Radio195582_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195582_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMillis);
        startService(intent);
    }

    /**
     * The playlist goes to the manager through its static current-playlist slot before the SAVE
     * intent is sent, because the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.action.SAVE",
                null, this, Radio195582_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195582_playlist.json");
        Radio195582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Seeds the manager with a base playlist built from the asset path and the current modes. It
     * then passes the resource array ids so the manager can build the full playlist and save it
     * afterwards. updateRefreshAction shows the spinner until EXPANDED or ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195582.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio195582_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195582/radio_playlist_586937_236164_195582";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist basePlaylist = expander.build();

        Radio195582_PlaylistManager.setCurrentPlaylist(basePlaylist);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195582_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195582_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195582_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195582_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195582_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Before Android 6 (M) this always returns true; from then on it asks the system.
     */
    private boolean canWriteSettings() {
        boolean status = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            status = Settings.System.canWrite(Radio195582.this);
        }

        return status;
    }

    /**
     * Only a reported PHONE_TYPE_NONE counts as no telephony; a missing TelephonyManager counts as
     * present.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Formats "title (album, artist, year)" from the non-empty parts only, appends any shareable
     * uri, and wraps the result in listening_to. Example: title "T", artist "A", year "1999" and
     * no album give "T (A, 1999)". Without a title the uri alone is used, and with neither an
     * empty string is formatted.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                text = item.title;

                String album  = item.album;
                String artist = item.artist;
                String year   = item.year;

                boolean b = ((album != null) && (album.length() > 0));
                boolean c = ((artist != null) && (artist.length() > 0));
                boolean d = ((year != null) && (year.length() > 0));

                if (b || c || d) {
                    text += " (";
                    if (b) {
                        text += album;
                        if (c) {
                            text += ", " + artist;
                        }
                        if (d) {
                            text += ", " + year;
                        }
                    }
                    else if (c) {
                        text += artist;
                        if (d) {
                            text += ", " + year;
                        }
                    }
                    else if (d) {
                        text += year;
                    }

                    text += ")";
                }

                if (item.hasShareableUri()) {
                    text = ((text.length() > 0) ? text + " " : text) + item.uri;
                }
            }
            else {
                if (item.uri != null && item.uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        text = getString(R.string.listening_to, text);
        return text;
    }

    // Audio events
    //
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            audioBound   = true;

            syncPlaybackUi();

            if ((audioService != null) && isPlayingPlaylist()) {
                AudioService.PlaybackState playbackState = audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // auto play
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // If there is no service playlist, start a new one
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // playlist now points at the service's own instance, so later cursor moves
                        // on this screen change the service's playlist as well.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack  = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound   = false;
        }
    };

    /**
     * On connect, the shared cache file becomes current, and this screen's own cache file is
     * merged into it.
     */
    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound   = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195582_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound   = false;
            cacheConnection = null;
        }
    };

    /**
     * Hands newPlaylist to the service while keeping its place. If the service's playlist is not
     * identical to this screen's but is the same playlist, the service's current track index
     * carries over. It is taken from the service playlist when that still points at the playing
     * item, and otherwise looked up in newPlaylist by item, then by uri. An unrelated service
     * playlist makes this return without changes. Example: service index -1 with the playing item
     * at row 2 of newPlaylist sets index 2.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.isIdentical(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // keep the track the service is on as the current one
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied into the playlist the service is about to
                // receive.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Moves the cursor, then plays only if the adapter has an item at that index and the service
     * is connected. Clearing trackTitleView makes syncPlaybackUi fetch the title from the service
     * again. If the service is not bound yet, the play intent is also used to bind.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                startService(intent);

                trackTitleView = null;

                if (! audioBound) {
                    audioBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    syncPlaybackUi();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
     * name and current index. commit writes synchronously before returning.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * Collapsing the action view hides the refresh spinner, and the deferred request is dropped
     * too.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * The pause button shows only while playing this screen's playlist; in every other case the
     * play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean playPlaylist = playing && isPlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playPlaylist) {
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
            if (playPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when the service plays this screen's playlist. The title is written only when
     * trackTitleView is null, so a view that was kept is not overwritten. While playing, the
     * ticker is removed and reposted, so repeated syncs never leave two copies running.
     */
    private void syncPlaybackUi() {
        if ((audioService != null) && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1 * 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * With -1 the color comes from the toolbar_theme text color; any other value is used as is.
     * That one color tints the play, pause and stop icons, the title and the time.
     */
    private void applyToolbarTheme(int customToolbarColor) {
        if (customToolbarColor == -1) {
            int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                customToolbarColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                themeColor = customToolbarColor;
            }
        }
        else {
            themeColor = customToolbarColor;
        }

        themeTextColor = themeColor;
        int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            themeTextColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeId), themeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Each run copies the service position to the seek bar and the time text, and reposts itself
     * one second later while playing, so it stops by itself when playback ends. A position of -1
     * shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // schedule to do it again after 1 second
                        seekBar.postDelayed(progressRunnable, 1 * 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // schedule to do it again after 1 second
                        timeCurrentView.postDelayed(progressRunnable, 1 * 1000);
                    }
                }
            }
        }
    };

    /**
     * True for a non-null url that differs from lastBadHtml.
     */
    private boolean isNewTrackInfo(String url) {
        return (url != null && (! url.equals(lastBadHtml)));
    }

    /**
     * The view is looked up lazily and cached; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored even when no title view exists, so saved state still holds the text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and resets the time to 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Makes the time visible again, so it is not left hidden halfway through a blink. This needs
     * the time view to have been found.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With real stream info, the title gets the current song after a blank line, for example
     * "Station", two line separators, then "Song". trackInfoShoutcast lists status, listeners,
     * peak, maximum and bitrate, one per line. Null info, or the StreamInfo.empty() instance,
     * leaves only the item title. Artist, album and year are always blanked.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcast;
        if ((info != null) && (info != StreamInfo.empty())) {
            String line = System.getProperty("line.separator");

            trackInfoTitle = (info.getSongTitle().length() > 0)
                    ? item.title + line + line + info.getSongTitle()
                    : item.title;
            shoutcast = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + line
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + line
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + line
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + line
                    + getString(R.string.metadata_bitrate, info.bitrate);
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
     * Clears the fetch state at once, then posts the dialog swap: remove the progress dialog, fill
     * the fields, reset the scroll and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        infoTask   = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    // This will eventually call onPrepareDialog(), which will populate the dialog
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Expands the action view to show the spinner if the menu item exists; otherwise it records
     * the request for onCreateOptionsMenu.
     */
    private void updateRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which value.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, listener)
            .setNegativeButton(R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * A single Toast is reused, so a new message replaces the text on screen instead of queueing
     * behind it.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
     * per-activity getPreferences file that holds listIndex.
     */
    private SharedPreferences getPrefs() {
        String name = "com.renbelix.narodnamuzika.AudioActivity";
        int attributes = MODE_PRIVATE;
        return getSharedPreferences(name, attributes);
    }

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, then persists its name. Menu calls pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service and this playlist, persists its name, and shows a toast only
     * for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A saved mode name wins. Otherwise the mode comes from this playlist, then from the service,
     * and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null ){
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }
    /**
     * True only when the service is bound and holds the same playlist as this screen.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Each tick flips the time text between visible and invisible; it does nothing until the time
     * view has been found.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = (! blinkOn);
            }
        }
    });

}
