/*
 * Shows a radio station playlist in a RecyclerView with play, pause and stop controls, and drives
 * playback by sending intents to a bound AudioService. onCreate either builds the playlist
 * straight from string-array resources or, when Playlist.isExpandable says so, asks
 * Radio194804_PlaylistManager to load or expand it; the finished list comes back through
 * PlaylistManagerReceiver. onStart binds AudioService and AudioCacheService and registers three
 * local broadcast receivers, and onStop saves the playlist, unbinds the services and unregisters
 * the receivers, so service calls here check for a null service first. Service broadcasts change
 * the controls only while isPlayingThisPlaylist is true. Track details are fetched behind progress
 * dialog 3 and shown in dialog 2, and their fields are saved across rotation.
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
import android.content.res.Resources;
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

import com.renbelix.narodnamuzika.AudioService.PlaybackState;
import com.renbelix.narodnamuzika.CacheItem.CacheState;
import com.renbelix.narodnamuzika.Playlist.AdvanceReason;
import com.renbelix.narodnamuzika.Playlist.ExpandMode;
import com.renbelix.narodnamuzika.Playlist.PlaylistExpander;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as both callbacks of PlaylistAdapter: a
 * tapped row plays that position, and a long-pressed row builds the track context menu.
 */
public class Radio194804 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /* Extras used by this Activity */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_AUTO_PLAY_FROM_NOTIFICATION = "fromNotification";

    /* Menu groups */
    private static final int MENUGROUP_RINGTONE = 1;
    /**
     * Context menu items carry their action in the group id and the playlist position in the item
     * id, so onContextItemSelected switches on getGroupId and reads the row back from getItemId.
     */
    private static final int MENUGROUP_NOTIFICATION = 2;
    private static final int MENUGROUP_ALARM = 3;
    private static final int MENUGROUP_SHARE = 4;
    private static final int MENUGROUP_TRACK_INFO = 6;
    private static final int MENUGROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENUGROUP_DOWNLOAD = 12;
    private static final int MENUGROUP_REDOWNLOAD = 13;
    private static final int MENUGROUP_PLAY = 14;
    private static final int MENUGROUP_PLAY_STREAM = 15;
    private static final int MENUGROUP_PAUSE = 16;
    private static final int MENUGROUP_STOP = 17;
    private static final int MENUGROUP_REMOVE = 18;
    private static final int MENUGROUP_DELETE_DOWNLOAD = 19;

    /* Item IDs for track context menu */
    private static final int CONTEXT_ITEM_DO_NOTHING = -1;

    /* Request codes used for requesting permissions */
    private static final int REQ_RINGTONE = 1;
    /**
     * REQ_RINGTONE, REQ_NOTIFICATION and REQ_ALARM serve as permission request codes and also pick
     * the RingtoneManager type once permission arrives. REQ_SETTINGS marks the return from the
     * system write-settings screen in onActivityResult.
     */
    private static final int REQ_NOTIFICATION = 2;
    private static final int REQ_ALARM = 3;
    private static final int REQ_SETTINGS = 50;

    /* Player type passed to AudioService */
    private static final int PLAYER_TYPE_RADIO = 3;

    /* Instance data */
    private Playlist playlist;
    /**
     * Rows are bound by a PlaylistAdapter that updateList creates once and then reuses, passing it
     * each new playlist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /* Fields that save state while changing between portrait and landscape */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh item in the options menu; it is set only for expandable playlists and is
     * saved across rotation.
     */
    private boolean needRefreshAction;
    /**
     * Set when a progress spinner was asked for before the refresh menu item existed, so
     * onCreateOptionsMenu can show it as soon as the item is found.
     */
    private boolean progressVisible;
    /**
     * Whether the playlist comes from Radio194804_PlaylistManager rather than the resource arrays;
     * onRestart and onStop only touch the manager when this is true.
     */
    private boolean playlistExpandable;
    /**
     * Stays at -1 until onCreate replaces it with StationNames.getDefaultIndex, and it names the
     * station in share text when no track title is available.
     */
    int stationIndex = -1;

    /* Pending ringtone request */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position whose sound is to be set while permissions are requested; it
     * becomes the track argument of setAsSound, and -1 means nothing is pending.
     */
    private int pendingPermissionType = -1;

    /**
     * True while dialog 2 is on screen; the dialog's OK and cancel listeners clear it, and a saved
     * true value makes onCreate pass a zero max age to loadPlaylist.
     */
    boolean showingTrackInfo;

    private PlayerType playlistMode = PlayerType.STREAM;
    /**
     * Track index taken from EXTRA_AUTO_PLAY_TRACK on first creation; -1 means no track is to
     * start, and it is reset to -1 once updateList or the service connection acts on it.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingConfig;
    private CacheLoader cacheDialogTask;

    /**
     * Last text given to the track title view, so setTrackTitle can restore it after rotation and
     * the Stopped handling can tell whether it is the no_track placeholder.
     */
    private String statusText;

    /* Track info dialog */
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied by a
     * posted scrollTo when the description is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * URL of the last stream whose info came back as bad HTML; onPrepareDialog does not query a
     * live stream whose URL equals it and shows empty info instead.
     */
    volatile String lastBadHtml;

    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the activity_000_classes string-array resource.
        Resources res = getResources();
        int resId = R.array.activity_000_classes;
        return res.getStringArray(resId);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio194804_activity_title);
    }

    private static String getAnalyticsEventName()
    {
        // Lower-casing the fixed prefix gives "radio", so the returned name is "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static ParentChecker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    private static boolean firstRun = true;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private SharedPreferences getPlayerPreferences() {
        Context context = this;
        // Private preferences file holding PLAYLIST_MODE and REPEAT_MODE; PlaylistManagerReceiver
        // reads REPEAT_MODE from it when a saved playlist is loaded.
        return context.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    private ShuffleMode getPlaylistMode() {
        // A saved name wins over every other source; valueOf throws IllegalArgumentException if
        // the stored string matches no ShuffleMode constant.
        String savedMode = getPlayerPreferences().getString("PLAYLIST_MODE", null);
        ShuffleMode retval = (savedMode != null) ? ShuffleMode.valueOf(savedMode) : null;
        // With nothing saved, the mode falls back to the local playlist, then to the service, and
        // finally to SEQUENTIAL.
        if (retval == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            retval = ShuffleMode.SEQUENTIAL;
        }
        return retval;
    }

    /**
     * Writes the mode to the local playlist and to the service's playlist object, then persists it
     * so getPlaylistMode returns it even after both lists are rebuilt. A non-empty message is
     * shown as a toast.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference synchronously on the calling thread before
                // returning.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, except the service is told through setRepeatMode rather
     * than by writing its playlist's field.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // LocalBroadcastManager delivers only within this process; the same instance registers and
        // unregisters the receivers in onStart and onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194804_activity_title);

        /* Replace the view stub with the layout for the player controls */
        ViewStub stub;

        // The music_controls stub is swapped for the radio_controls layout; if the stub is absent,
        // as it is once inflated, the step is skipped.
        stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated root keeps the id set in its own layout and does
            // not take the stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            // When inflation yields nothing, the stub is hidden so it takes no space in the
            // layout.
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when the fields are still null, and each one that is
        // found sends its clicks to onClick.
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


        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so it
        // can skip a relayout on item changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Keeps an index already set and otherwise asks StationNames for the default.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        /* True if the track info dialog was showing or being prepared */
        boolean restoringTrackInfo;

        // Rebuilds the track info dialog state and the toolbar progress flags from the keys
        // written in onSaveInstanceState; the key strings in both methods must match.
        if (savedInstanceState != null) {
            /* Restore saved state */
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved trackInfoItem means a fetch was still running when state was saved, which
            // also counts as restoring the track info dialog.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back in the title view right away instead of waiting for
            // the service to reconnect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressVisible = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        /* Get the intent that started us */
        Intent intent = getIntent();
        // Extras are read only on first creation, so a rotation does not start the auto-play track
        // again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_AUTO_PLAY_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent and the result
        // arrives later through PlaylistManagerReceiver.
        boolean playlistExists = Radio194804_PlaylistManager.isLoadingOrExpanding(this);
        if (playlistExists == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194804_track_types, R.array.Radio194804_track_files);
            if (playlistExpandable == true) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000, one day. When the track info dialog was
                // showing or is being restored, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);  					// 24 hours
            }
            else {
                // A non-expandable playlist is built synchronously from the track resource arrays
                // under a fixed path, with AUTOMATIC expansion, the saved shuffle mode and repeat
                // OFF, and is shown at once.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Radio194804/radio_playlist_586937_236164_194804";
                PlaylistExpander exp = expander.withResources(this, R.array.Radio194804_track_files, R.array.Radio194804_track_titles,
                        R.array.Radio194804_track_descriptions, R.array.Radio194804_track_types);
                exp.expandMode = ExpandMode.AUTOMATIC;
                exp.shuffleMode = getPlaylistMode();
                exp.repeatMode = RepeatMode.OFF;
                exp.ownerClassName = getClass().getName();
                playlist = exp.build();
                updateList();
            }
        }
        else {
            // The flags are recomputed only on a fresh start; after rotation the saved values from
            // the bundle are kept.
            if (savedInstanceState == null) {
                boolean dynamicPlaylist = Playlist.isExpandable(this, R.array.Radio194804_track_types, R.array.Radio194804_track_files);
                playlistExpandable = dynamicPlaylist;
                needRefreshAction = dynamicPlaylist;
            }
            boolean startedLoading = Radio194804_PlaylistManager.isExpanding(this);
            // While expansion runs, the refresh spinner is shown; PLAYLIST_EXPANDED or ERROR later
            // hides it.
            if (startedLoading == true) {
                // We will get a broadcast message when PlaylistManager is done
                updateRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        /* Get the current display rotation */
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The display rotation is stored in displayRotation.
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int defaultColor, int titleColor) {
        // A defaultColor of -1 means no swatch color, so the controls keep their background and
        // only the title color is reapplied.
        if (defaultColor != -1) {
            toolbarColor = defaultColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    private int rawColor = 0xdfffffff;
    private int themedColor = 0xdfffffff;
    private int toolbarColor;

    /**
     * -1 means no explicit color, so the text color of the toolbar theme is used when the theme
     * attribute resolves; otherwise rawColor keeps its previous value. themedColor is then derived
     * from rawColor.
     */
    private void applyToolbarColors(int requestColor) {
        if (requestColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                requestColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                rawColor = requestColor;
            }
        }
        else {
            rawColor = requestColor;
        }
        themedColor = rawColor;
        {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                themedColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), rawColor);
            }
        }

        ImageView view;

        {
            view = (ImageView)findViewById(R.id.play);
            if (view != null) {
                // SRC_IN keeps the icon's shape and replaces its pixels with rawColor, tinting the
                // button.
                view.setColorFilter(rawColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            view = (ImageView)findViewById(R.id.pause);
            if (view != null) {
                view.setColorFilter(rawColor, PorterDuff.Mode.SRC_IN);
            }
        }
        {
            TextView textView = (TextView)findViewById(R.id.track_title);
            if (textView != null) {
                textView.setTextColor(rawColor);
            }
        }
        {
            TextView textView = (TextView)findViewById(R.id.time_current);
            if (textView != null) {
                textView.setTextColor(rawColor);
            }
        }
        {
            view = (ImageView)findViewById(R.id.stop);
            if (view != null) {
                view.setColorFilter(rawColor, PorterDuff.Mode.SRC_IN);
            }
        }

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running fetch is saved as a parcelable so onCreate can tell that the progress dialog
        // was up.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // previously stored value is kept but not written to the bundle.
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressVisible);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled, the share item is pinned to the toolbar with its share icon;
        // otherwise it is removed from the menu.
        if (shareActionEnabled == true) {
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

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed (progressVisible) is shown now that the item can be found.
        if (needRefreshAction == true) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressVisible == true) {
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.share) {
            String text = "";
            // Share text comes from the first source that has it: the service's now-playing text
            // plus a shareable URI, then the local playlist's current item, then the station name.
            if ((audioService != null) && (audioService.hasCurrentTrack() == true)) {
                /* Get the track title */
                String nowPlayingText = audioService.getNowPlayingText();
                if ((nowPlayingText != null) && (nowPlayingText.length() > 0) &&
                        (!nowPlayingText.equals(getString(R.string.no_track)))) {
                    text = getString(R.string.listening_to, nowPlayingText);
                }

                /* If current track is a URL, append the URL */
                AudioItem audioItem;
                audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (audioItem.hasShareableUri() == true) {
                        // A single space separates the title from the URI; with no title the text
                        // is just the URI.
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                }
            }
            else if (playlist != null) {
                int trackNumber = playlist.getCurrentIndex();
                if (trackNumber != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
            }

            if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, text);
            startActivity(intent);

            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }

            handled = true;
        }
        else if (id == R.id.goto_current_track) {
            // This item always shows the no_current_track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh) {
            // The list position is saved first so the rebuilt list can scroll back to it in
            // updateList.
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            // The shuffle items set the mode without a toast and leave handled false, so the item
            // is still passed to super.
            setPlaylistMode(ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
        }
        else if ((id == R.id.repeat_mode_off) || (id == R.id.repeat_mode_single) ||
                (id == R.id.repeat_mode_all)) {
            RepeatMode repeatMode;
            // Repeat items are handled only when a playlist exists; without one they fall through
            // to super.
            if (playlist != null) {
                if (id == R.id.repeat_mode_single) {
                    repeatMode = RepeatMode.ONE_TRACK;
                }
                else if (id == R.id.repeat_mode_all) {
                    repeatMode = RepeatMode.ALL_TRACKS;
                }
                else {
                    repeatMode = RepeatMode.OFF;
                }
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        }

        if (handled == false) {
            if (super.onOptionsItemSelected(item) == true) {
                return true;
            }
            return false;
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and the playlist's state and current track each time the
        // activity leaves the foreground.
        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference into playlistMode each time the activity starts.
        playlistMode = PodcastPreferences.getPlayerType(this);

        /* Bind to the service that controls all music playback. */
        if ((audioServiceBound == false) && (bindingStarted == false)) {
            // bindingStarted stops a second bind while the first connection is still pending; both
            // flags are cleared in onStop after unbinding.
            bindingStarted = true;
            final Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            // The bind intent carries the START action and the radio player type so the service
            // knows which player is connecting.
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheServiceBound == false) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so the pair stays balanced across start and stop.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Brings the title, time and buttons in line with the service if it is already bound.
        refreshPlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Coming back from the background, an expanded playlist is expanded again and a saved one
        // is reloaded if no older than one day; any other status leaves the list alone.
        if (playlistExpandable == true) {
            AdManager.refresh();

            PlaylistStatus status = Radio194804_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);                    // 24 hours
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable == true) {
            // Saving is skipped while the manager is already saving or expanding.
            if (Radio194804_PlaylistManager.isSavingOrExpanding(this) == false) {
                savePlaylist();
            }
        }

        // The cache sync task is cancelled so it stops reading this activity's fields once it is
        // no longer visible.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // The bound flags are cleared along with unbinding so onStart binds again.
        if (audioServiceBound == true) {
            unbindService(playerConnection);
            audioServiceBound = false;
            bindingStarted = false;
        }
        if (cacheServiceBound == true) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (timeCurrentView != null) {
            // Stops the once-per-second position updates posted on the time view.
            timeCurrentView.removeCallbacks(progressUpdater);
        }

        // Clearing trackTitleView makes refreshPlayerUi set the title again on the next start,
        // since it only does so while this view is null.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        hideProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the service reference dropped so no callback
        // reaches a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQ_RINGTONE:
                // Each request code maps to its RingtoneManager type; pendingPermissionType holds
                // the track position chosen in the context menu.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQ_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQ_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes handed to super.
        pendingRequestCode = -1;
        pendingPermissionType = -1;
    }

    private boolean canWriteSettings() {
        boolean retval = true;
        // Before Android M, no runtime write-settings permission exists, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument;
        // dismissing the dialog goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /* Request write settings permission */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        // The codes are stored first so onActivityResult can resume the request after the settings
        // screen closes.
        pendingRequestCode = requestCode;
        pendingPermissionType = type;

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {

                    case DialogInterface.BUTTON_POSITIVE: /* user tapped "Grant Permission" */
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the write-settings page for this app.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, REQ_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE: /* user tapped "No Thanks" */
                    default:
                        /* User declined write settings permission, disable ringtone setting */
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                        break;

                }
            }
        };

        String msg = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                /* User declined write settings permission, disable ringtone setting */
                pendingRequestCode = -1;
                pendingPermissionType = -1;
            }
        };

        showPermissionDialog(msg, clickListener, cancelListener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case REQ_SETTINGS:
                // On return from settings, a granted permission moves on to the storage permission
                // step with the saved codes; otherwise the pending request is dropped.
                if (canWriteSettings() == true) {
                    if ((pendingRequestCode != -1) && (pendingPermissionType != -1)) {
                        requestRingtonePermission(pendingRequestCode, pendingPermissionType);
                    }
                } else {
                    /* User declined write settings permission, disable ringtone setting */
                    pendingRequestCode = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    /* Request storage permission, if necessary */
    private void requestRingtonePermission(int requestCode, int type) {
        // Three outcomes: with storage permission already granted, the sound is set at once; when
        // Android advises a rationale, a dialog comes first; otherwise the system request is shown
        // and its answer arrives in onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingPermissionType = type;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            /* Check if we should display rationale for requesting permission */
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                /* Permission is denied, show rationale for permission, then request it */
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE: /* user tapped "Grant Permission" */
                                // pendingRequestCode is used as the request code so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Radio194804.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE: /* user tapped "No Thanks */
                            default:
                                /* User declined request for storage permission, disable ringtone setting */
                                pendingRequestCode = -1;
                                pendingPermissionType = -1;
                                break;

                        }
                    }
                };

                String msg = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        /* User declined request for storage permission, disable ringtone setting */
                        pendingRequestCode = -1;
                        pendingPermissionType = -1;
                    }
                };

                showPermissionDialog(msg, clickListener, cancelListener);
            } else {
                /* Permission is denied, request it */
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission is already held, so the request code picks the sound type directly and
            // the pending values are cleared right after.
            switch (requestCode) {
                case REQ_RINGTONE:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQ_NOTIFICATION:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQ_ALARM:
                    setAsSound(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Moves the local current index, then asks the service to play track index track of this
     * playlist. If the service is not bound yet, the same intent is used to bind and the UI
     * refresh waits for onServiceConnected.
     */
    private void playTrack(int track) {
        if (playlist != null) {
            playlist.setCurrentIndex(track);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            // The item comes from the adapter; without an adapter or a service nothing is started.
            audioItem = adapter.getItem(track);
        }
        if ((audioItem != null) && (audioService != null)) {
            final Intent intent;
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoStart(false);
            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", track);
            startService(intent);
            /* Start track title at the beginning */
            trackTitleView = null;
            if (audioServiceBound == false) {
                bindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position means no valid row, so the tap is ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id. With the enable flags as this class
        // sets them, only track info (when the item exists) and share are added.
        if (playlist != null) {
            if (playlist.isValidIndex(position) == true) {
                AudioItem audioItem;
                audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    menu.add(MENUGROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                }
                else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also requires a phone radio, since hasTelephony is false on
                // devices with PHONE_TYPE_NONE.
                if ((ringtoneMenuEnabled == true) && (hasTelephony() == true)) {
                    menu.add(MENUGROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled == true) {
                    menu.add(MENUGROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled == true) {
                    menu.add(MENUGROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled == true) {
                    menu.add(MENUGROUP_SHARE, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Builds "title (album, artist, year)", leaving out empty parts and the parentheses when all
     * three are empty, then appends a shareable URI and wraps the result in listening_to. Example:
     * title Song, no album, artist Band, year 1999 gives "Song (Band, 1999)". With no title, the
     * URI is used alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String trackName = audioItem.title;
            if ((trackName != null) && (trackName.length() > 0)) {
                String audioAlbum = audioItem.album;
                String audioAuthor = audioItem.artist;
                String audioYear = audioItem.year;
                trackTitle = trackName;
                boolean hasAlbum = (audioAlbum != null) && (audioAlbum.length() > 0);
                boolean hasAuthor = (audioAuthor != null) && (audioAuthor.length() > 0);
                boolean hasYear = (audioYear != null) && (audioYear.length() > 0);
                if ((hasAlbum == true) || (hasAuthor == true) || (hasYear == true)) {
                    trackTitle = trackName + " (";
                    if (hasAlbum == true) {
                        trackTitle = trackTitle + audioAlbum;
                        if (hasAuthor == true) {
                            trackTitle = trackTitle + ", " + audioAuthor;
                        }
                        if (hasYear == true) {
                            trackTitle = trackTitle + ", " + audioYear;
                        }
                    }
                    else if (hasAuthor == true) {
                        trackTitle = trackTitle + audioAuthor;
                        if (hasYear == true) {
                            trackTitle = trackTitle + ", " + audioYear;
                        }
                    }
                    else if (hasYear == true) {
                        trackTitle = trackTitle + audioYear;
                    }
                    trackTitle = trackTitle + ")";
                }

                if (audioItem.hasShareableUri() == true) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += audioItem.uri;
                }
            }
            else {
                String trackFilename = audioItem.uri;
                if ((trackFilename != null) && (trackFilename.length() > 0)) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        String text = getString(R.string.listening_to, trackTitle);

        return text;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // CONTEXT_ITEM_DO_NOTHING is not a position, so it goes straight to super.
        if (position == CONTEXT_ITEM_DO_NOTHING) {
            return super.onContextItemSelected(item);
        }

        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            case MENUGROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.type.isLiveStream() == true) {
                            trackInfoItem = audioItem;
                            // showDialog(3) shows the progress dialog, and its onPrepareDialog
                            // starts the fetch for trackInfoItem.
                            showDialog(3);
                        }
                        else {
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                }
                break;
            case MENUGROUP_RINGTONE:
                if (ringtoneMenuEnabled == true) {
                    // When system settings are already writable, the flow skips straight to the
                    // storage permission step; otherwise the write-settings prompt comes first.
                    // The row position travels as the permission type value.
                    if (canWriteSettings() == true) {
                        requestRingtonePermission(REQ_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQ_RINGTONE, position);
                    }
                }
                break;
            case MENUGROUP_NOTIFICATION:
                if (notificationMenuEnabled == true) {
                    if (canWriteSettings() == true) {
                        requestRingtonePermission(REQ_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQ_NOTIFICATION, position);
                    }
                }
                break;
            case MENUGROUP_ALARM:
                if (alarmMenuEnabled == true) {
                    if (canWriteSettings() == true) {
                        requestRingtonePermission(REQ_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(REQ_ALARM, position);
                    }
                }
                break;
            case MENUGROUP_SHARE:
                if (shareMenuEnabled == true) {
                    /* Share the track name */
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    else {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else {
                            // The share text for a row uses the same formatting as the options
                            // menu share.
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(Radio194804.this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENUGROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be downloaded and
                    // played.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code per PendingIntent stops Android from handing back
                        // an existing one for an equal intent.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent is fired by the cache service after the download; it
                        // carries the track index, player type, playlist id, the manager's prefix
                        // and a PendingIntent to reload the saved playlist JSON.
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio194804_PlaylistManager.getPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio194804_PlaylistManager.createLoadIntent(this,
                                "Radio194804_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // When the cache service is bound it is called directly; otherwise an
                        // explicit DOWNLOAD intent with the same URI and autoplay PendingIntent
                        // starts it.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        }
                        else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(intent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case MENUGROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without playing it, by direct call when bound or
                        // through a DOWNLOAD intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENUGROUP_REDOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case MENUGROUP_PLAY:
            case MENUGROUP_PLAY_STREAM:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENUGROUP_PAUSE:
                // Pause and stop apply only when the service is playing this playlist and the row
                // is its current track; other rows are ignored.
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(position) == true)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case MENUGROUP_STOP:
                if ((audioService != null) && (playlist != null)) {
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(position) == true)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Resets the stored progress of the row's URI to 0 in the cache service; for the
            // current track of this playlist, playback is stopped first. The list redraws only
            // when something changed.
            case MENUGROUP_REMOVE:
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()) == true) && (playlist.isCurrentIndex(position) == true)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case MENUGROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Deletion goes through the bound cache service when available, otherwise
                        // through a DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
    public void onBackPressed() {
        super.onBackPressed();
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
                audioService.playerType = PLAYER_TYPE_RADIO;
                final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // The service plays the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays this playlist the previous action is sent to it; otherwise
            // only the local current index moves and the list is redrawn to show it.
            if (isPlayingThisPlaylist() == true) {
                final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist() == true) {
                final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle based on the saved mode and shows a toast
            // naming the new state.
            if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from the playlist's mode or OFF
            // when there is no playlist.
            RepeatMode currentMode = (playlist != null) ? playlist.repeatMode : RepeatMode.OFF;
            switch (currentMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }

    }

    private boolean isPlayingThisPlaylist() {
        boolean retval = false;
        // Returns false when either the service or the local playlist is missing; otherwise the
        // two lists are compared with isSamePlaylist.
        if ((audioService != null) && (playlist != null)) {
            retval = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return retval;
    }


    private void setTrackTitle(String trackTitle) {
        // The text is kept in statusText even when the view cannot be found, so it survives
        // rotation.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private String getSoundTypeName(int type) {
        int res = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types are accepted; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(res);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio for ringtones. Only then is SetRingtoneService started with the
     * item, the playlist folder and the type.
     */
    private void setAsSound(int track, int type) {
        String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(track) == true) {
                    audioItem = playlist.getItem(track);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream() == true) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if ((hasTelephony() == false) && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /* -----------------------------
     *    Track info dialog
     * -----------------------------
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case 3:
                {
                    // An indeterminate progress dialog shown while info is fetched; cancelling it
                    // stops the task and removes the dialog so the next showDialog(3) builds a
                    // fresh one.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return progressDialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section's heading, line and text are shown only when its value is non-empty and
            // hidden with GONE otherwise; an empty title shows the track_has_no_title string.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                }
                else {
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                }
                else {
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                }
                else {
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                }
                else {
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        /* Restore the scroll position of the dialog */
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog's layout, when the
                            // ScrollView can reach trackInfoScrollY.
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
        else if (id == 3) {
            // Chooses the fetch by item kind: live streams use StreamInfoTask unless the URL
            // matches lastBadHtml, assets are read through AssetInfoTask, and everything else uses
            // RemoteInfoTask. With no item, the progress dialog is removed.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNotLastBadUrl(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo metadata) {
                                showTrackInfo(audioItem, metadata);
                            }
                        };
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A URL that last returned bad HTML is not fetched again, so the dialog opens
                    // with empty stream info.
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoCallback trackInfoListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null info yields null fields; the title then falls back to the
                        // playlist item's title.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        // Dialog changes are posted through handler so they run on the thread that
                        // created the activity, whatever thread delivers the callback.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : audioItem.title;
                                trackInfoAlbum = album;
                                trackInfoArtist = artist;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // An asset path joins the playlist folder and the file name, for example
                        // folder music and file a.mp3 give music/a.mp3; with no folder the name is
                        // used alone.
                        String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the task state is cleared and the
                        // dialog shows the item with empty stream info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(audioItem, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask urlTask = new RemoteInfoTask(trackInfoListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{audioItem.uri});
                return;
            }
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

    /* A stream URL is only queried if it isn't the last one that returned bad HTML */
    private boolean isNotLastBadUrl(String url) {
        // A null URL counts as bad, so it is never queried.
        return (url != null) && !url.equals(lastBadHtml);
    }

    private void showTrackInfo(final AudioItem audioItem, final StreamInfo metadata) {
        // The task fields are cleared at once so a cancel on the progress dialog no longer finds a
        // task.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setShoutcastInfo(audioItem, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNotLastBadUrl(audioItem.uri);
                }
            });
        }
    }

    private void setShoutcastInfo(AudioItem audioItem, StreamInfo metadata) {
        String shoutcastText;
        // StreamInfo.empty() is compared by identity. Metadata that matches it shows only
        // the item's own title.
        if ((metadata != null) && (metadata != StreamInfo.empty())) {
            // For valid metadata the title becomes the item title, two line breaks and the song
            // title (just the item title if the song title is empty). The stats list status,
            // listeners, peak, maximum and bitrate, one per line; a non-zero status reads as
            // online.
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? audioItem.title + newline + newline + metadata.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Stream info has no artist, album or year, so those sections are emptied and the dialog
        // hides them.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /* -----------------------------
     *    Audio service controls
     * -----------------------------
     */
    private boolean audioServiceBound = false;
    private boolean bindingStarted = false;
    private AudioService audioService;
    private int displayRotation = -1;
    /**
     * On connection: take the service instance, refresh the controls, and start blinking if this
     * playlist is paused. Then adopt the service's playlist if it is the same list, or hand ours
     * to it, and finally run any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            hasTimeDisplay();
            /* Set title and time to match MediaPlayer's current state */
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() == true &&
                    (audioService.getState() == PlaybackState.Paused)) {
                startBlinking();
            }

            /* Get the updated playlist returned by the service */
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // An empty or missing service list is replaced by ours; a non-empty list for the
                // same playlist replaces ours, bringing the service's current track and state into
                // the adapter.
                if ((serviceList != null) && (serviceList.size() != 0)) {
                    if (playlist.isSamePlaylist(serviceList) == true) {
                        playlist = serviceList;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoStart(isCachingEnabled());
                        isCachingEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoStart(isCachingEnabled());
                }
                isCachingEnabled();

                // A requested track wins over autoPlayPending; both are cleared so the start
                // happens only once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending == true) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            audioServiceBound = false;
        }

    };

    /* ---------------------------
     *    Audio cache controls
     * ---------------------------
     */
    @SuppressWarnings("unused")
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Once bound, the cache service opens the shared audio_cache.dat and merges in this
            // player's own cache file.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            /* Open the default lists */
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194804_cache.dat");
            isCachingEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheDialogTask = null;
            isCachingEnabled();
        }

    };

    /* Caching of tracks is not used by this player */
    private static boolean isCachingEnabled() {
        // Always false, so onServiceConnected passes false to setAutoStart.
        return false;
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeDisplay() {
        return true;
    }

    private static boolean hasNowPlayingText() {
        return true;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    private boolean isCachedFile(String fileName) {
        // True only with a bound cache service, a non-empty name and an existing file at the path
        // the service maps it to.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /* -------------------------------
     *    Audio service broadcasts
     * -------------------------------
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts about another playlist are ignored so they do not change these controls.
            if (isPlayingThisPlaylist() == false) {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws if it does
                // not, including when the extra is missing.
                switch (PlaybackState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already shows the no_track
                        // placeholder.
                        if ((statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeDisplay();
                        refreshPlayerUi();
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

                {
                    // Every state change redraws the rows so each row's indicator follows the
                    // playback state.
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The reported position moves the seek bar when present and is always shown as
                // formatted time.
                if (seekBar != null) {
                    int forceProgress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(forceProgress);
                    setTimeText(formatTime(forceProgress));
                }
                else {
                    hasTimeDisplay();
                    int time = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(time));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                /* AudioService changed the text that shows what is now playing */
                hasNowPlayingText();
                String trackTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; non-empty text is blanked while the service is
                // stopped and the title is not already the placeholder.
                if ((trackTitle == null) || (trackTitle.length() == 0)) {
                    trackTitle = getString(R.string.no_track);
                }
                else if ((audioService != null) && (audioService.getState() == PlaybackState.Stopped) &&
                        (statusText != null) && (statusText.equals(getString(R.string.no_track)) == false)) {
                    trackTitle = "";
                }
                setTrackTitle(trackTitle);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                /* AudioService encountered an error */
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The service's error message replaces the track title.
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Both ringtone results are matched but neither branch changes the screen.
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isServicePlaylist = false;
                if (audioService != null) {
                    // Checked before the playlist is replaced, so the service gets the new list
                    // only if it had none or held the same playlist.
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist) == true)) {
                        isServicePlaylist = true;
                    }
                }
                // A loaded list gets the saved repeat mode (OFF if none) and the saved shuffle
                // mode.
                String savedRepeat = getPlayerPreferences().getString("REPEAT_MODE", null);
                RepeatMode repeatMode = (savedRepeat != null) ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                {
                    final Playlist freshPlaylist = Radio194804_PlaylistManager.getCurrentPlaylist();
                    if (freshPlaylist != null) {
                        playlist = freshPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        // The service gets the fresh list with its current track and state carried
                        // over, then the adapter shows it and the list is saved back through the
                        // manager.
                        syncPlaylistToService(playlist);
                        updateList();
                        savePlaylist();

                        if (isServicePlaylist == true) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_RADIO;
                        }

                        hasSeekBar();
                        hasTimeDisplay();
                        refreshPlayerUi();

                        if ((audioService != null) && (isPlayingThisPlaylist() == true) &&
                                (audioService.getState() == PlaybackState.Paused)) {
                            startBlinking();
                        }
                        isCachingEnabled();
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the saved list could not be loaded, it is expanded from resources instead.
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isServicePlaylist = false;
                if (audioService != null) {
                    if ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist) == true)) {
                        isServicePlaylist = true;
                    }
                }
                // An expanded list always starts with repeat OFF, unlike a loaded one, which
                // restores the saved repeat mode.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getPlaylistMode();
                {
                    final Playlist freshPlaylist = Radio194804_PlaylistManager.getCurrentPlaylist();
                    if (freshPlaylist != null) {
                        playlist = freshPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncPlaylistToService(playlist);
                        updateList();
                        if (isServicePlaylist == true) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = PLAYER_TYPE_RADIO;
                        }
                        isCachingEnabled();
                    }
                }
                // Hidden even when no playlist came back, so the spinner does not stay up.
                hideProgress();
            } else if ("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // Only expansion failures turn off the refresh spinner, since only
                            // expansion shows it.
                            hideProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /* ------------------------------------------
     *    Timer to blink time display while paused
     * ------------------------------------------
     */
    private boolean blinkVisible = false;
    /**
     * Each tick flips the time view between visible and invisible; the toggle does nothing while
     * the view is not yet found.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping leaves the time visible so a blink never ends on the invisible phase; it needs
        // the time view to be known.
        if ((blinker != null) && (timeCurrentView != null)) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /* -------------------------------------
     *    Timer to update current position
     * -------------------------------------
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service for its position and shows it, with -1 showing 0:00. It reposts itself a
     * second later only while the service is playing, so pausing or stopping ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        String trackTimeStr = formatTime(seekPosition);
                        setTimeText(trackTimeStr);
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        /* Not paused or stopped, so reschedule for the next second */
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    hasTimeDisplay();
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String trackTimeStr = formatTime(seekPosition);
                        setTimeText(trackTimeStr);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        /* Not paused or stopped, so reschedule for the next second */
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }

    };

    private void setTimeText(String text) {
        // The time view is found lazily and cached in timeCurrentView, which the blinker and
        // progressUpdater also use.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause is shown only when playing and the service is on this playlist; in every other
        // case the play button is shown.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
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
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Without a TelephonyManager the device is assumed to have a phone radio; only
        // PHONE_TYPE_NONE counts as none.
        boolean telephony = true;
        if ((manager != null) && (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)) {
            telephony = false;
        }
        return telephony;
    }

    /* ----------------------------------
     *    Toolbar progress spinner
     * ----------------------------------
     */
    private void updateRefreshAction() {
        // Expanding the refresh item's action view shows the spinner. Without the menu item yet,
        // progressVisible is set so onCreateOptionsMenu shows the spinner later.
        boolean needProgressWhenReady = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            needProgressWhenReady = true;
        }
        progressVisible = needProgressWhenReady;
    }

    private void hideProgress() {
        // Collapses the spinner and clears any pending request for it.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressVisible = false;
    }

    /**
     * Non-null while an info fetch is pending, which tells onPrepareDialog what to fetch and
     * onCreate that a fetch was interrupted.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;

    private SeekBar seekBar;
    private CacheSyncTask syncTask;

    /**
     * Reconciles the cache service's records for each playlist item with the files on disk and
     * with the service's playback, off the UI thread, and returns whether anything changed.
     * activity must be set before execute, and the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194804 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean needUpdate = false;
            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    /* If AudioService is playing, see if current track is in this list */
                    boolean serviceInList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Without this playlist on the service, AudioItem.empty() is compared instead
                    // of the service's current item.
                    AudioItem actualTrack = serviceInList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numFiles = activity.playlist.size();
                    needUpdate = false;
                    for (int ii = 0; (ii < numFiles && !isCancelled()); ++ii) {
                        AudioItem audioItem = activity.playlist.getItem(ii);
                        if (audioItem != null) {
                            String audioFile = audioItem.uri;
                            boolean isActualTrack = audioItem.isSameAs(actualTrack);
                            if (activity.audioCacheService.hasItem(audioFile) == true) {
                                CacheItem item = activity.audioCacheService.getCacheItem(audioFile);
                                // A row marked downloaded keeps the mark only while its file still
                                // exists. Otherwise the mark is cleared.
                                if (item.downloaded == true) {
                                    if (!activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioFile, false);
                                        needUpdate = true;
                                    }
                                } else if (item.state == CacheState.DOWNLOADED) {
                                    if (activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioFile, CacheState.NONE);
                                    }
                                    needUpdate = true;
                                }

                                /* Download any files that are queued */
                                CacheState cacheState = item.state;
                                // Queued items are downloaded only when the network allows it; a
                                // record left PLAYING or STREAMING that is not the service's
                                // current track is marked STOPPED.
                                if ((downloadAllowed == true) && (cacheState == CacheState.QUEUED)) {
                                    if ((audioItem.isDownloadable() == true) && (audioItem.type.isLiveStream() == false)) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if (((cacheState == CacheState.PLAYING) || (cacheState == CacheState.STREAMING))
                                        && ((serviceInList == false) || (isActualTrack == false))) {
                                    activity.audioCacheService.setStatus(audioFile, CacheState.STOPPED);
                                    needUpdate = true;
                                }
                            }

                            // The current track's record follows the service: streaming gives
                            // STREAMING, playing gives PLAYING, paused gives PAUSED, and stopped
                            // leaves it unchanged.
                            if ((serviceInList == true) && (isActualTrack == true)) {
                                CacheState state;
                                if (activity.audioService.isPlaying() == true) {
                                    if (activity.audioService.isStreaming() == true) {
                                        state = CacheState.STREAMING;
                                    } else {
                                        state = CacheState.PLAYING;
                                    }
                                } else {
                                    if (activity.audioService.isPaused() == false) {
                                        continue;
                                    }
                                    state = CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(audioFile, state);
                                needUpdate = true;
                            }
                        }
                    }
                }
                else {
                    // Without an AudioService only the downloaded flags are checked against the
                    // files on disk.
                    int numFiles = activity.playlist.size();
                    needUpdate = false;
                    for (int ii = 0; (ii < numFiles && !isCancelled()); ++ii) {
                        AudioItem audioItem = activity.playlist.getItem(ii);
                        if (audioItem != null) {
                            String audioFile = audioItem.uri;
                            if (activity.audioCacheService.hasItem(audioFile) == true) {
                                CacheItem item = activity.audioCacheService.getCacheItem(audioFile);
                                if (item.downloaded == true) {
                                    if (activity.isCachedFile(item.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(audioFile, false);
                                } else {
                                    if (item.state != CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFile(item.fileName)) {
                                        activity.audioCacheService.setDownloaded(audioFile, true);
                                    } else {
                                        activity.audioCacheService.setStatus(audioFile, CacheState.NONE);
                                    }
                                }
                                needUpdate = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // Boxed because AsyncTask here is raw and passes Object to onPostExecute.
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object changed) {
            Boolean result = (Boolean) changed;
            // The list is redrawn only when the task was not cancelled and reported a change.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * The ringtone, notification and alarm entries are off and sharing is on; no code in this
     * class changes these flags.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * One Toast is reused so a new message replaces the shown text instead of queuing behind it.
     */
    private Toast toast = null;
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is saved as 0; updateList scrolls back to this
            // index.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // The playback state name and current track are stored only when a playlist
                    // exists.
                    if (playlist != null) {
                        PlaybackState state = playlist.playbackState;
                        String stateString = state.name();
                        editor.putString("playerState", stateString);
                        int track = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", track);
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Registers a freshly built playlist with the manager, then sends EXPAND with the track
     * resource ids and the JSON file name to save to afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and the spinner runs meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194804_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.path = "Radio194804/radio_playlist_586937_236164_194804";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = Radio194804.this.getClass().getName();
        Radio194804_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194804_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194804_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194804_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194804_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194804_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.action.SAVE", null, this,
                Radio194804_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194804_playlist.json");
        // The manager saves whatever is set as its current playlist, so this activity's list is
        // set before the SAVE request.
        Radio194804_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194804.PlaylistManager.action.LOAD", null, this,
                Radio194804_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194804_playlist.json");
        // Max age is in milliseconds; the manager is given how old a saved file may be.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /* Hand the newly filled playlist to AudioService, keeping the service's current track
     * and playback state if the service was playing the same list.
     */
    private void syncPlaylistToService(Playlist filledPlaylist) {
        // Gives the service the filled list. If the service holds the same playlist, the service's
        // current track is looked up in the new list and the service's playback state is copied.
        // If it holds a different playlist, the service keeps it untouched.
        if ((audioService != null) && (filledPlaylist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (serviceList.isIdentical(playlist) == false) {
                    if (serviceList.isSamePlaylist(filledPlaylist) == false) {
                        return;
                    }
                    int currentTrack = serviceList.getCurrentIndex();
                    // The service's index is trusted only if it still points at the item the
                    // service plays; otherwise the item is searched in the new list, first as an
                    // item and then by URI.
                    if ((currentTrack == -1) || (AudioItem.areSame(serviceList.getItem(currentTrack),
                            audioService.getCurrentItem()) == false)) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            int index = filledPlaylist.indexOf(audioItem);
                            if (index == -1) {
                                index = filledPlaylist.indexOfUri(audioItem.uri);
                            }
                            currentTrack = index;
                        } else {
                            currentTrack = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new list's current index
                    // unchanged.
                    if (filledPlaylist.isValidIndex(currentTrack) == true) {
                        filledPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                filledPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(filledPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // The adapter is created once with this activity as its item-click and context-menu
            // listener; later calls only swap in the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194804));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        {
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Scrolls back to the row saved by savePlaybackState, or 0 if none.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another
                // playlist, so a track already playing here is not restarted.
                if ((audioService.isStopped() == true) || (audioService.isPaused() == true &&
                        isServicePlaylist == false)) {
                    int newTrack = autoPlayTrack;
                    playTrack(newTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (autoPlayPending == false) {
                    // With no pending auto-play there is nothing more to do, and autoPlayPending
                    // stays false.
                    return;
                }
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped() == true) || (audioService.isPaused() == true &&
                        isServicePlaylist == false)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private void refreshPlayerUi()
    {
        // Does nothing unless the service plays this playlist. The title is written only when the
        // title view is not yet cached, and the time shows 0:00 when there is no position.
        if (audioService != null) {
            if (isPlayingThisPlaylist() == true) {
                if (audioService.hasCurrentTrack() == true) {
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String timeStr = TimeFormatter.format(seekPosition);
                        setTimeText(timeStr);
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying() == true) {
                        if (timeCurrentView != null) {
                            // Removing the updater before posting it keeps only one
                            // once-per-second loop running.
                            timeCurrentView.removeCallbacks(progressUpdater);
                            timeCurrentView.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
                else {
                    setTimeText("0:00");
                }

                boolean playingUi = audioService.isPlaying();
                updatePlayPauseButtons(playingUi);
            }
        }
    }

}
