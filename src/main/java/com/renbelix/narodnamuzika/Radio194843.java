/*
 * Shows a radio playlist in a RecyclerView and controls playback through a bound AudioService,
 * while a bound AudioCacheService handles downloads and cached files. onCreate either builds a
 * fixed stream list straight from resource arrays, or asks the Radio194843_PlaylistManager service
 * to load or expand a saved playlist. That result comes back as a local broadcast to
 * PlaylistManagerReceiver, which installs the playlist, hands it to the audio service and
 * refreshes the adapter. onStart binds both services and registers three local receivers, and
 * onStop saves, unbinds and unregisters them, so service broadcasts reach the UI only between
 * those two calls. Ringtone, notification and alarm requests from the row context menu pass
 * through a write-settings step and a storage-permission step, with the pending choice held in
 * requestCode and requestType. Track details are fetched in the background behind managed progress
 * dialog 3 and then shown in dialog 2.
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

public class Radio194843 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    
    /**
     * Lower-cases the activity type and appends a suffix, so "Radio" becomes "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }
    
    private static boolean debug=true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it with the "material"
     * key.
     */
    private static AndromoActivity.ParentChecker parentChecker=new AndromoActivity.ParentChecker();
    
    /**
     * Asks the playlist manager service to rebuild the playlist from the four resource arrays. The
     * expander built here is installed as the manager's current playlist before the start request
     * goes out. The outcome arrives later in PlaylistManagerReceiver as PLAYLIST_EXPANDED or
     * ERROR, and both of those stop the refresh spinner that updateRefreshAction starts at the end
     * of this method.
     */
    private void expandPlaylist()
    {
        // The action string is the manager's EXPAND action; the same class also receives the LOAD
        // and SAVE intents sent by loadPlaylist and savePlaylist.
        Intent intent=new Intent("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194843_PlaylistManager.class);
        Playlist.PlaylistExpander expander;
        expander=new Playlist.PlaylistExpander(this);
        expander.path="Radio194843/radio_playlist_586937_236164_194843";
        expander.expandMode=Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode follows getPlaylistMode, so a saved preference wins. Repeat always
        // starts OFF on expansion.
        expander.shuffleMode=getPlaylistMode();
        expander.repeatMode=Playlist.RepeatMode.OFF;
        expander.ownerClassName=getClass().getName();
        Radio194843_PlaylistManager.setCurrentPlaylist(expander.build());
        // Only the resource ids of the four parallel arrays (files, titles, descriptions, types)
        // travel in the intent, not their contents.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194843_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194843_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194843_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194843_track_types);
        // The same file name is used by loadPlaylist and savePlaylist, so the three requests all
        // act on one stored playlist.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194843_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }
    
    // Translucent white until the toolbar theme supplies real colors
    private int primaryColor=0xDFFFFFFF;
    /**
     * Set from the palette swatch in onToolbarSwatchReady and used there as the background of the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Recomputed by applyToolbarTheme: the toolbar theme's accent color derived from primaryColor,
     * or primaryColor itself when no toolbar theme attribute resolves.
     */
    private int toolbarColorAlt=0xDFFFFFFF;
    /**
     * Set when the audio service connects and cleared in onDestroy. Nearly every playback path
     * null-checks it, because clicks can arrive before binding completes.
     */
    private AudioService audioService;
    /**
     * Flipped on each progressBlinker tick so the elapsed-time view alternates between visible and
     * invisible.
     */
    private boolean blinkState=false;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by refreshPlaylistAdapter or by the service connection (whichever first has
     * both a playlist and a service), and is then reset to -1.
     */
    private int autoPlayTrack=-1;
    /**
     * When set, index 0 is started once both playlist and service are ready. onCreate clears it,
     * so only later code could request this.
     */
    private boolean autoPlayPending;
    /**
     * Stops onStart and playTrack from binding twice while a bind is outstanding. onStop clears it
     * together with serviceBound.
     */
    private boolean bindRequested=false;
    private boolean configChanging;
    /**
     * Kind of sound waiting on a permission: 1 ringtone, 2 notification, 3 alarm, or -1 when
     * nothing is pending. It survives the confirm dialogs and the system settings screen so the
     * flow can continue afterwards.
     */
    private int requestCode=-1;
    /**
     * Holds the playlist position of the row whose sound is being set; it is passed as the first
     * argument of setRingtone. -1 when nothing is pending.
     */
    private int requestType=-1;
    /**
     * This receiver and the next two are created and registered in onStart and unregistered and
     * nulled in onStop. A null field therefore means the receiver is not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Obtained in onCreate and used for every receiver registration and unregistration.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by cacheServiceConnection. While it is null, the cache actions fall back to sending
     * intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private CacheLoader cacheObserver;
    /**
     * Item whose details are being fetched behind progress dialog 3. It is saved in instance state
     * so onPrepareDialog can start the fetch again after recreation, and it is cleared when the
     * fetch finishes, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
	/**
	 * The playlist the adapter shows. It is replaced by the manager's loaded or expanded playlist,
	 * or by the service's own instance when the service already holds the same playlist.
	 */
	private Playlist playlist;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Reread from PodcastPreferences on every onStart.
     */
    private PlayerType audioPlayerType=PlayerType.STREAM;
    /**
     * Created lazily and reused by showToast, so quick repeated messages update one toast.
     */
    private Toast toast=null;
    /**
     * True when the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu then starts it. Saved and restored across recreation.
     */
    private boolean refreshInProgress;
    /**
     * Whether the refresh item stays in the options menu. It is true only for expandable
     * playlists.
     */
    private boolean refreshVisible;
    /**
     * Captured in onCreateOptionsMenu and null when the refresh item was removed, which sends
     * updateRefreshAction down its deferred path.
     */
    private MenuItem refreshItem;
    /**
     * True while track info dialog 2 is open. The OK button and cancel both reset it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Compared against a stream URI by isNewBadHtml; when they are equal, dialog 3 shows empty
     * info instead of starting a StreamInfoTask. Kept in instance state.
     */
    volatile String lastBadHtml;
    /**
     * Rotation read from the default display in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation=-1;
    
    /**
     * This flag and the next three decide both which context menu entries appear and whether their
     * selections are acted on. As initialised, ringtone, notification and alarm are off and share
     * is on.
     */
    private boolean ringtoneAllowed=false;
    private boolean notificationAllowed=false;
    private boolean alarmAllowed=false;
    private boolean shareAllowed=true;
    /**
     * When true, the share menu item is forced into the toolbar; when false, it is removed from
     * the menu.
     */
    private boolean showShareAction=true;
    /**
     * -1 until onCreate takes StationNames.getDefaultIndex. The station name from this index is
     * the share text fallback.
     */
    int playlistSourceId=-1;
    /**
     * True when the resource arrays describe a playlist that must be expanded. It decides between
     * load/save through the manager and building the list directly, and also gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for dialog 2 and filled again in every onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is captured in onSaveInstanceState and restored
     * with a posted scrollTo, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the text of dialog 2. setTrackInfo fills them, and they travel through
     * instance state so the dialog can be rebuilt after recreation.
     */
    String trackInfo_title;
    String trackInfo_album;
    String trackInfo_artist;
    String trackInfo_year;
    String trackInfo_shoutcast;
    String trackInfo_description;
    /**
     * Fetch currently running for dialog 3. Cancelling the dialog cancels it, and so does
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    
    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }
    
    /**
     * Inflates the controls stub, wires the buttons and list, restores saved state and then picks
     * how to obtain the playlist. If the manager is already loading or expanding, nothing new is
     * started and its broadcast delivers the result. An expandable playlist is loaded from file,
     * falling back to expansion on PLAYLIST_NOT_LOADED. A fixed stream list is built synchronously
     * from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must be set here because onStart, which runs after onCreate, registers receivers through
        // it.
        broadcastManager=LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194843_activity_title);
        ViewStub musicControlsStub=(ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub!=null) {
            musicControlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of overriding
            // it.
            musicControlsStub.setInflatedId(View.NO_ID);
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (musicControlsStub.inflate()==null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already set, so this code and
        // updatePlayPauseButtons share the same references. All three route to this activity's
        // onClick, which switches on view id.
        if (this.playButton==null) {
            this.playButton=(ImageButton)findViewById(R.id.play);
        }
        if (this.playButton!=null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton==null) {
            this.pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if (this.pauseButton!=null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton==null) {
            this.stopButton=(ImageButton)findViewById(R.id.stop);
        }
        if (this.stopButton!=null) {
            this.stopButton.setOnClickListener(this);
        }

        this.playlistView=(RecyclerView)findViewById(R.id.recycler);
        // Tells RecyclerView that content changes never change its own size, so adapter updates
        // skip a full relayout.
        playlistView.setHasFixedSize(true);
        layoutManager=new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        // -1 marks the source index as unset.
        if (playlistSourceId==-1) {
            playlistSourceId=StationNames.getDefaultIndex(this);
        }
        // True while the track info dialog is shown or still being prepared
        boolean trackInfoPending;
        // Reads back what onSaveInstanceState wrote. A saved pending item also counts as info
        // pending, because its fetch starts again when the managed progress dialog is prepared.
        if (savedInstanceState!=null) {
            trackInfoPending=savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo=trackInfoPending;
            this.lastBadHtml=savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem=(AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem!=null) {
                trackInfoPending=true;
            }
            this.trackInfo_title=savedInstanceState.getString("TrackInfoTitle");
            this.trackInfo_album=savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfo_artist=savedInstanceState.getString("TrackInfoArtist");
            this.trackInfo_year=savedInstanceState.getString("TrackInfoYear");
            this.trackInfo_shoutcast=savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfo_description=savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY=savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The title view is updated at once so the bar shows the last text before the service
            // reconnects.
            this.statusText=savedInstanceState.getString("StatusText");
            if (statusText!=null) {
                setTrackTitle(this.statusText);
            }
            this.refreshInProgress=savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshVisible=savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable=savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending=false;
        }
        Intent intent=getIntent();
        // Read only on first creation, so a rotation does not start the track a second time.
        if (intent!=null && savedInstanceState==null) {
            autoPlayTrack=intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always false here; only autoPlayTrack carries an auto-play request from the intent.
        autoPlayPending=false;
        // When the manager is idle, this screen starts the work itself. Otherwise the busy
        // manager's broadcast will deliver the playlist.
        if (!Radio194843_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable=Playlist.isExpandable(this, R.array.Radio194843_track_types, R.array.Radio194843_track_files);
            // While a track info dialog is shown or pending, an age limit of 0 is passed instead
            // of the one-day limit.
            if (playlistExpandable) {
                refreshVisible=true;
                // Accept a saved playlist up to one day old
                loadPlaylist((!showingTrackInfo && !trackInfoPending) ? 86400000L : 0L);
            }
            else {
                // Fixed stream list: the playlist is built in memory from the four arrays and
                // shown immediately, with no manager round trip. Nothing is saved for it, because
                // onStop saves only expandable playlists.
                Playlist.PlaylistExpander expander;
                expander=new Playlist.PlaylistExpander(this);
                expander.path="Radio194843/radio_playlist_586937_236164_194843";
                Playlist.PlaylistExpander streamsExpander=expander.withResources(this, R.array.Radio194843_track_files, R.array.Radio194843_track_titles, R.array.Radio194843_track_descriptions, R.array.Radio194843_track_types);
                streamsExpander.expandMode=Playlist.ExpandMode.AUTOMATIC;
                streamsExpander.shuffleMode=getPlaylistMode();
                streamsExpander.repeatMode=Playlist.RepeatMode.OFF;
                streamsExpander.ownerClassName=getClass().getName();
                playlist=streamsExpander.build();
                refreshPlaylistAdapter();
            }
        }
        else {
            // Only on first creation. After recreation the restored flags are kept as saved.
            if (savedInstanceState==null) {
                playlistExpandable=Playlist.isExpandable(this, R.array.Radio194843_track_types, R.array.Radio194843_track_files);
                refreshVisible=playlistExpandable;
            }
            // Brings back the refresh spinner if an expansion is still running.
            if (Radio194843_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        WindowManager windowManager=(WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display=windowManager.getDefaultDisplay();
        if (display!=null) {
            displayRotation=display.getRotation();
        }
        // -1 means no title color was supplied, so applyToolbarTheme takes the text color from the
        // toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * A swatch of -1 means none was found; the controls background is then left unchanged and only
     * the tints are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
    {
        if (swatchColor!=-1) {
            toolbarColor=swatchColor;
            LinearLayout musicControls=(LinearLayout)findViewById(R.id.music_controls);
            if (musicControls!=null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }
    
    /**
     * Picks primaryColor: with -1, the toolbar theme's text color if the theme attribute resolves,
     * otherwise the previous value (the translucent white initially); with any other value, that
     * color. It then derives toolbarColorAlt and tints the play, pause and stop icons, the track
     * title and the elapsed time in primaryColor.
     */
    private void applyToolbarTheme(int titleTextColor)
    {
        if (titleTextColor==-1) {
            int theme=ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (theme!=0) {
                primaryColor=ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            primaryColor=titleTextColor;
        }
        toolbarColorAlt=primaryColor;
        // Resolved again because the first lookup runs only on the -1 path.
        int theme=ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme!=0) {
            toolbarColorAlt=ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }
        ImageView imageView;
        imageView=(ImageView)findViewById(R.id.play);
        if (imageView!=null) {
            // SRC_IN keeps each icon's alpha shape and replaces its color with primaryColor.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView=(ImageView)findViewById(R.id.pause);
        if (imageView!=null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView;
        textView=(TextView)findViewById(R.id.track_title);
        if (textView!=null) {
            textView.setTextColor(primaryColor);
        }
        textView=(TextView)findViewById(R.id.time_current);
        if (textView!=null) {
            textView.setTextColor(primaryColor);
        }
        imageView=(ImageView)findViewById(R.id.stop);
        if (imageView!=null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Undoes what onStart set up: it saves an expandable playlist, cancels the cache task, unbinds
     * both services, unregisters all three receivers, stops the progress loop and the blinker, and
     * collapses the refresh spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // Skipped while the manager is saving or expanding, so a save is not requested on top of
        // one already in progress.
        if (playlistExpandable && !Radio194843_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask!=null) {
            cacheTask.cancel(true);
            cacheTask=null;
        }
        if (this.serviceBound) {
            unbindService(audioServiceConnection);
            this.serviceBound=false;
            // Cleared so the next onStart binds again.
            bindRequested=false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound=false;
        }
        if (this.audioServiceReceiver!=null) {
            broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver=null;
        }
        if (this.ringtoneReceiver!=null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver=null;
        }
        if (this.playlistReceiver!=null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver=null;
        }
        // progressUpdater reposts itself on this view while playing; removing it here ends that
        // one-second loop.
        if (currentTimeView!=null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Nulling the cached views forces new lookups. syncPlaybackUi also treats a null
        // trackTitle as the signal to reload the title from the service.
        trackTitle=null;
        seekBar=null;
        stopBlinker();
        stopRefreshAction();
    }
    
    /**
     * Returns false only when telephony reports PHONE_TYPE_NONE, as on devices without a phone
     * radio. A missing TelephonyManager is treated as a phone.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager==null) {
            return true;
        }
        else if (telephonyManager.getPhoneType()==TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }
    
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position<0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry uses the row position as its item id and the action as its group id (6 info, 1
     * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected decodes both. An invalid
     * index adds nothing. A null item gets the generic title and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist!=null && playlist.isValidIndex(position)) {
            AudioItem item=playlist.getItem(position);
            if (item!=null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                // Ringtone is also offered only on devices with telephony.
                if (hasPhone()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
    
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }
    
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }
    
    @Override
    protected boolean isParentReachable()
    {
    	return parentChecker.isReachable(this, "material");
    }
    
    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics()
    {
    	return getString(R.string.Radio194843_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics()
    {
    	return "Radio";
    }
    
    /**
     * Maps a RingtoneManager type to the localized label used in the failure toasts. Any other
     * value throws IllegalArgumentException, so callers must pass one of the three constants.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId=R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId=R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId=R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: "+ringtoneType);
        }
        return getString(resId);
    }
    
    /**
     * Checks, in order, that external storage is mounted, that a playlist and an item at the
     * position exist, that the item is not a live stream, and, for a ringtone, that the device has
     * a phone. Each failing check shows its own long toast. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item=null;
            if (playlist!=null) {
                if (playlist.isValidIndex(position)) {
                    item=playlist.getItem(position);
                }
                if (item!=null) {
                    // Live streams are refused, with a toast naming the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType==RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent=new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * On Android 6.0 (API 23) and later, WRITE_SETTINGS is a special permission granted on a
     * system screen and checked with Settings.System.canWrite. Earlier versions grant it at
     * install time, so this returns true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }
    
    /**
     * Second step of setting a sound, after write-settings access is confirmed. It records the
     * kind and position, then checks storage permission. If the permission is missing, the system
     * prompt is shown, preceded by a confirm dialog when a rationale is due, and the answer
     * arrives in onRequestPermissionsResult under the same code. If it is granted, the sound is
     * set at once and the pending state cleared.
     */
    private void requestRingtonePermission(int requestCode, int type)
    {
        this.requestCode=requestCode;
        this.requestType=type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED) {
            // True after an earlier denial that did not choose "don't ask again", which is when an
            // explanation should come first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener confirmListener;
                confirmListener=new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field, which still holds the code stored above unless
                                // a cancel has reset it.
                                ActivityCompat.requestPermissions(Radio194843.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio194843.this.requestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio194843.this.requestCode=-1;
                                Radio194843.this.requestType=-1;
                                break;
                        }
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), confirmListener, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        Radio194843.this.requestCode=-1;
                        Radio194843.this.requestType=-1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Here requestType holds the row position. For example, code 2 with position 5 calls
            // setRingtone(5, TYPE_NOTIFICATION).
            switch (requestCode) {
                case 1:
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            this.requestCode=-1;
            this.requestType=-1;
        }
    }
    
    /**
     * First step on devices that lack write-settings access. After a confirm dialog, it opens the
     * system write-settings screen for this package with request code 50. onActivityResult then
     * checks again and continues into requestRingtonePermission with the stored code and position.
     * The negative button and cancel both clear the pending state.
     */
    private void requestWriteSettingsPermission(int requestCode, int type)
    {
        this.requestCode=requestCode;
        this.requestType=type;
        DialogInterface.OnClickListener confirmListener;
        confirmListener=new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final String action=Settings.ACTION_MANAGE_WRITE_SETTINGS;
                        Intent intent=new Intent(action);
                        // The package URI must name this app's package for the screen to show this
                        // app's toggle.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        // 50 is the code onActivityResult matches to resume the flow.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        Radio194843.this.requestCode=-1;
                        Radio194843.this.requestType=-1;
                        break;
                }
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), confirmListener, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                Radio194843.this.requestCode=-1;
                Radio194843.this.requestType=-1;
            }
        });
    }
    
    /**
     * Both buttons share one listener, which tells them apart by its which argument. Back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, confirmListener);
        builder.setNegativeButton(R.string.cancel, confirmListener);
        builder.setOnCancelListener(cancelListener);
        builder.create().show();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the row position set when the menu was built; the group id chooses the
        // action. An id of -1 has no row and is passed to the base class.
        int position=item.getItemId();
        if (position==-1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 4 and 6 match the entries added by onCreateItemContextMenu. Groups 11 to 19
        // handle download, playback and cache actions on the row. Any other group goes to the base
        // class.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; when it is missing, the
                    // settings-screen path runs and hands on to the storage step afterwards.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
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
                }
                break;
            case 4:
                if (shareAllowed) {
                    Intent intent=null;
                    if (playlist!=null) {
                        AudioItem trackItem=playlist.getItem(position);
                        if (trackItem!=null) {
                            String text=buildNowPlayingText(trackItem);
                            // Falls back to naming the station when the built text is empty.
                            if (text.length()==0) {
                                text=getString(R.string.listening_to, StationNames.getName(this, playlistSourceId));
                            }
                            intent=new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent!=null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (this.playlist!=null) {
                    AudioItem trackItem=playlist.getItem(position);
                    if (trackItem!=null) {
                        trackItem.type.isLiveStream();
                        // Must be set before showDialog, because onPrepareDialog for dialog 3
                        // starts the fetch from this field.
                        pendingTrackItem=trackItem;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: a PLAY intent for the audio service, aimed at this row, is
            // wrapped in a PendingIntent that fires when the download completes. A second
            // PendingIntent that reloads the playlist file rides along. The request goes to the
            // bound cache service when available, otherwise as a DOWNLOAD intent with AUTOPLAY
            // set.
            case 11:
                if (playlist!=null) {
                    AudioItem trackItem=playlist.getItem(position);
                    if (trackItem!=null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // A fresh request code per request keeps each PendingIntent distinct;
                        // intents that differ only in their extras would otherwise resolve to the
                        // same PendingIntent.
                        int requestCode=IdGenerator.next();
                        Playlist playlist=this.playlist;
                        String nowPlayingText=trackItem.title;
                        // Player type 3 is the same value every other play path in this class
                        // sets.
                        Intent playIntent=new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (playlist!=null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194843_PlaylistManager.getPrefix());
                        if (nowPlayingText!=null && !nowPlayingText.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", nowPlayingText);
                        }
                        Intent loadIntent=Radio194843_PlaylistManager.createLoadIntent(this, "Radio194843_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent=PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent!=null) {
                            if (audioCacheService!=null) {
                                audioCacheService.download(trackItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent=new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Same checks as group 11, but the file is only queued, with no play intent
                // attached.
                if (playlist!=null) {
                    AudioItem trackItem=playlist.getItem(position);
                    if (trackItem!=null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService!=null) {
                            audioCacheService.enqueueDownload(trackItem.uri);
                        }
                        else {
                            Intent downloadIntent=new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            // Cancelling requires the bound cache service; with no service bound, nothing happens.
            case 13:
                if (playlist!=null && audioCacheService!=null) {
                    AudioItem trackItem=playlist.getItem(position);
                    if (trackItem!=null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;
            // Both groups start the row the same way a tap does.
            case 14:
            case 15:
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Acts only when this row is the service's current track in the same playlist, so
            // pausing another row does not pause unrelated playback.
            case 16:
                if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType=3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType=3;
                    audioService.setAutoStart(false);
                    Intent stopIntent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the current track, playback is stopped and its saved position reset to 0. For
            // any other row, only the saved position is reset. The list is redrawn when either
            // case changed something.
            case 18:
                if (audioService!=null && this.playlist!=null) {
                    boolean modified=false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType=3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService!=null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        modified=true;
                    }
                    else if (audioCacheService!=null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        modified=true;
                    }
                    if (modified) {
                        RecyclerView.Adapter adapter=playlistView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly through the bound service, or through a DELETE
            // intent when none is bound.
            case 19:
                if (playlist!=null) {
                    AudioItem trackItem=playlist.getItem(position);
                    if (trackItem!=null) {
                        if (audioCacheService!=null) {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                        else {
                            Intent deleteIntent=new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed.
        return true;
    }
    
    /**
     * Inflates the options menu. Share is promoted to an always-visible action or removed. Refresh
     * is kept only when refreshVisible, and is captured in refreshItem so a spinner requested
     * earlier through refreshInProgress starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater=getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item=menu.findItem(R.id.share);
            if (item!=null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item!=null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // Without this capture, updateRefreshAction could only defer the spinner.
        if (refreshVisible) {
            refreshItem=menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                updateRefreshAction();
            }
        }
        else {
            refreshItem=null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Dispatches options menu items. Refresh saves the list scroll position and expands the
     * playlist again. Repeat entries are handled only when a playlist exists. Share builds its
     * text from the service's current track, or else from the playlist's current item. Shuffle
     * entries still report unhandled, so the base class also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled=true;
                break;
            case R.id.refresh:
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled=true;
                break;
            case R.id.repeat_mode_all:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled=true;
                }
                else {
                    handled=false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled=true;
                }
                else {
                    handled=false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist!=null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled=true;
                }
                else {
                    handled=false;
                }
                break;
            case R.id.share: {
                String text="";
                if (audioService!=null && audioService.hasCurrentTrack()) {
                    String nowPlayingText=audioService.getNowPlayingText();
                    // The no_track placeholder is excluded so it is never shared as a title.
                    if (nowPlayingText!=null && nowPlayingText.length()>0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text=getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem=audioService.getCurrentItem();
                    // The URI is appended only when the item says it is shareable, separated by a
                    // space from any text already there.
                    if (currentItem!=null && currentItem.hasShareableUri()) {
                        if (text.length()>0) {
                            text=text+" ";
                        }
                        text=text+currentItem.uri;
                    }
                }
                else if (playlist!=null && playlist.getCurrentIndex()!=-1) {
                    text=buildNowPlayingText(playlist.getCurrentItem());
                }
                // With no text at all, the share falls back to the station name for
                // playlistSourceId.
                String shareText=text.length()==0 ? getString(R.string.listening_to, StationNames.getName(this, playlistSourceId)) : text;
                Intent intent=new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled=true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled=false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled=false;
                break;
            case R.id.stop:
                if (audioService!=null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled=true;
                break;
            default:
                handled=false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * The saved PLAYLIST_MODE preference wins. Otherwise the shown playlist's mode is used, then
     * the service's, and finally SEQUENTIAL. valueOf throws for a name that is not a ShuffleMode
     * constant; setShuffleMode writes the value with name(), so the two match.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        String savedMode=getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode=(savedMode!=null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
        if (mode==null) {
            if (playlist!=null) {
                mode=playlist.shuffleMode;
            }
            else if (audioService!=null) {
                mode=audioService.getShuffleMode();
            }
            else {
                mode=Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    
    /**
     * Applies the mode to this activity's playlist, to the service's playlist (which can be a
     * different object), and to the preference that getPlaylistMode reads first. commit writes
     * synchronously, so a read right afterwards sees the new value. An optional message is shown
     * as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message)
    {
        if (playlist!=null) {
            playlist.shuffleMode=mode;
        }
        Playlist servicePlaylist;
        if (audioService!=null) {
            servicePlaylist=audioService.getPlaylist();
        }
        else {
            servicePlaylist=null;
        }
        if (servicePlaylist!=null) {
            servicePlaylist.shuffleMode=mode;
        }
        SharedPreferences preferences=getAudioPreferences();
        if (preferences!=null) {
            SharedPreferences.Editor editor=preferences.edit();
            if (editor!=null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }
    
    /**
     * Same pattern as setShuffleMode: the service through its setter, the local playlist directly,
     * and the REPEAT_MODE preference that PlaylistManagerReceiver reads on each load.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService!=null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist!=null) {
            playlist.repeatMode=mode;
        }
        SharedPreferences preferences=getAudioPreferences();
        if (preferences!=null) {
            SharedPreferences.Editor editor=preferences.edit();
            if (editor!=null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message!=null && message.length()>0) {
            showToast(message);
        }
    }
    
    private void showToast(String message)
    {
        if (message!=null && message.length()>0) {
            // Created once with empty text and reused, so a new message replaces the shown one.
            if (toast==null) {
                toast=Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast!=null) {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * A named preferences file, unlike the getPreferences file that holds listIndex, playerState
     * and currentTrack.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }
    
    /**
     * Asks the manager to load the stored playlist, passing the age limit as MAX_AGE_MILLISECS.
     * The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent=new Intent("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.action.LOAD", null, this, Radio194843_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194843_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }
    
    private void savePlaylist()
    {
        Intent intent=new Intent("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.action.SAVE", null, this, Radio194843_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194843_playlist.json");
        // The playlist travels to the manager through its static current playlist, set before the
        // SAVE request is started.
        Radio194843_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls to the
     * saved listIndex. When both playlist and service exist, it handles auto-play. A track starts
     * only if the service is stopped, or paused on a different playlist, so a paused track from
     * this playlist is not replaced.
     */
    private void refreshPlaylistAdapter()
    {
        if (playlistView==null) {
            return;
        }
        if (playlistView.getAdapter()==null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194843));
        }
        else {
            PlaylistAdapter adapter=(PlaylistAdapter)playlistView.getAdapter();
            if (adapter!=null) {
                adapter.setPlaylist(playlist);
            }
        }
        // listIndex is written by savePlaybackPosition from the first fully visible row.
        SharedPreferences preferences=getPreferences(MODE_PRIVATE);
        if (preferences!=null) {
            int listIndex=preferences.getInt("listIndex", 0);
            if (layoutManager!=null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist!=null && audioService!=null) {
            if (autoPlayTrack>=0) {
                boolean samePlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or (paused and on another
                // playlist).
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // Reset even when no track was started, so an intent's auto-play runs at most
                // once.
                autoPlayTrack=-1;
            }
            else {
                // Nothing is pending, so the method returns and the list keeps its scroll
                // position.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist=playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending=false;
        }
    }
    
    /**
     * Hands the given playlist to the audio service, keeping the service's
     * current track and player state where the playlists match.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // With no service playlist, the new one is handed over directly. Otherwise the service's
        // playlist is compared with this.playlist, not with the argument. If they differ and the
        // service's list is not the same playlist as the new one, the method returns and leaves
        // the service alone. If they differ but match the new one, the service's current track
        // index is carried over. In both the identical and carried-over cases, the service's
        // playback state is copied into the new playlist before handing it over.
        if (audioService!=null && newPlaylist!=null) {
            Playlist servicePlaylist=audioService.getPlaylist();
            if (servicePlaylist!=null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Starts from the service playlist's index and keeps it when the item there is
                    // the service's current item.
                    int trackIndex=servicePlaylist.getCurrentIndex();
                    // Otherwise the current item is searched in the new list, first as an item and
                    // then by URI. For example, a service with index -1 but current item X, where
                    // X sits at 4 in the new list, leaves the new list with index 4.
                    if (trackIndex==-1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem=audioService.getCurrentItem();
                        if (currentItem!=null) {
                            trackIndex=newPlaylist.indexOf(currentItem);
                            if (trackIndex==-1) {
                                trackIndex=newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            trackIndex=-1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState=audioService.getState();
            }
            // Player type 3 and the handover are repeated on each path that gives the service a
            // playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType=3;
        }
    }
    
    /**
     * False when the cache service is unbound or the name is null or empty; otherwise checks that
     * the file exists at the path the cache service gives for that name.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService!=null && fileName!=null && fileName.length()>0 && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * Builds managed dialogs. Dialog 2 keeps its inflated view in trackInfoView for
     * onPrepareDialog to fill. Dialog 3 is an indeterminate progress dialog; cancelling it stops
     * the fetch and removes the dialog so the next showDialog(3) builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater dialogInflater=LayoutInflater.from(this);
                trackInfoView=dialogInflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder=new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        // OK and cancel both clear the flag, so a recreated activity does not
                        // reopen the dialog.
                        showingTrackInfo=false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo=false;
                    }
                });
                dialog=builder.create();
                break;
            case 3:
                final ProgressDialog progressDialog=new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cleanup runs only while a task is recorded; after the task has finished,
                        // the callbacks clean up instead.
                        if (trackInfoTask!=null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask=null;
                            pendingTrackItem=null;
                            removeDialog(3);
                        }
                    }
                });
                dialog=progressDialog;
                break;
            default:
                dialog=super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    
    /**
     * Runs each time a managed dialog is shown, including after recreation. For 2 it fills each
     * section, hiding the heading, divider and text when the value is empty. For 3 it starts the
     * right fetch: a StreamInfoTask for live streams (unless isNewBadHtml rejects the URI), an
     * AssetInfoTask for bundled assets, or a RemoteInfoTask otherwise. With no pending item, it
     * removes dialog 3.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (this.showingTrackInfo) {
                    if (trackInfoView!=null) {
                        View view=trackInfoView;
                        TextView titleView=(TextView)view.findViewById(R.id.title_text);
                        StringBuilder titleBuilder=new StringBuilder();
                        if (this.trackInfo_title!=null && this.trackInfo_title.length()>0) {
                            titleBuilder.append(this.trackInfo_title);
                        }
                        else {
                            titleBuilder.append(getString(R.string.track_has_no_title));
                        }
                        if (titleView!=null) {
                            titleView.setText(titleBuilder);
                        }
                        View artistHeading=view.findViewById(R.id.artist_heading);
                        View artistLine=view.findViewById(R.id.artist_line);
                        TextView artistView=(TextView)view.findViewById(R.id.artist_text);
                        // Artist, album, year, shoutcast and description all follow the same
                        // show-or-hide pattern: non-empty text shows the heading, the line and the
                        // text, and anything else hides all three.
                        if (this.trackInfo_artist!=null && this.trackInfo_artist.length()>0) {
                            if (artistHeading!=null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine!=null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistView!=null) {
                                artistView.setText(this.trackInfo_artist);
                                artistView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (artistHeading!=null) {
                                artistHeading.setVisibility(View.GONE);
                            }
                            if (artistLine!=null) {
                                artistLine.setVisibility(View.GONE);
                            }
                            if (artistView!=null) {
                                artistView.setVisibility(View.GONE);
                            }
                        }
                        View albumHeading=view.findViewById(R.id.album_heading);
                        View albumLine=view.findViewById(R.id.album_line);
                        TextView albumView=(TextView)view.findViewById(R.id.album_text);
                        if (this.trackInfo_album!=null && this.trackInfo_album.length()>0) {
                            if (albumHeading!=null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine!=null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumView!=null) {
                                albumView.setText(this.trackInfo_album);
                                albumView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (albumHeading!=null) {
                                albumHeading.setVisibility(View.GONE);
                            }
                            if (albumLine!=null) {
                                albumLine.setVisibility(View.GONE);
                            }
                            if (albumView!=null) {
                                albumView.setVisibility(View.GONE);
                            }
                        }
                        View yearHeading=view.findViewById(R.id.year_heading);
                        View yearLine=view.findViewById(R.id.year_line);
                        TextView yearView=(TextView)view.findViewById(R.id.year_text);
                        if (this.trackInfo_year!=null && this.trackInfo_year.length()>0) {
                            if (yearHeading!=null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine!=null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearView!=null) {
                                yearView.setText(this.trackInfo_year);
                                yearView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (yearHeading!=null) {
                                yearHeading.setVisibility(View.GONE);
                            }
                            if (yearLine!=null) {
                                yearLine.setVisibility(View.GONE);
                            }
                            if (yearView!=null) {
                                yearView.setVisibility(View.GONE);
                            }
                        }
                        View shoutcastHeading=view.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine=view.findViewById(R.id.shoutcast_line);
                        TextView shoutcastView=(TextView)view.findViewById(R.id.shoutcast_text);
                        if (this.trackInfo_shoutcast!=null && this.trackInfo_shoutcast.length()>0) {
                            if (shoutcastHeading!=null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine!=null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastView!=null) {
                                shoutcastView.setText(this.trackInfo_shoutcast);
                                shoutcastView.setVisibility(View.VISIBLE);
                            }
                        }
                        else {
                            if (shoutcastHeading!=null) {
                                shoutcastHeading.setVisibility(View.GONE);
                            }
                            if (shoutcastLine!=null) {
                                shoutcastLine.setVisibility(View.GONE);
                            }
                            if (shoutcastView!=null) {
                                shoutcastView.setVisibility(View.GONE);
                            }
                        }
                        View descriptionHeading=view.findViewById(R.id.description_heading);
                        View descriptionLine=view.findViewById(R.id.description_line);
                        TextView descriptionView=(TextView)view.findViewById(R.id.description_text);
                        if (this.trackInfo_description!=null && this.trackInfo_description.length()>0) {
                            if (descriptionHeading!=null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine!=null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionView!=null) {
                                descriptionView.setText(this.trackInfo_description);
                                descriptionView.setVisibility(View.VISIBLE);
                                // The scroll is posted so it runs after layout has measured the
                                // description; scrolling before that would be clamped to 0.
                                final ScrollView scrollView=(ScrollView)view.findViewById(R.id.scrollview);
                                if (scrollView!=null) {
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
                            if (descriptionHeading!=null) {
                                descriptionHeading.setVisibility(View.GONE);
                            }
                            if (descriptionLine!=null) {
                                descriptionLine.setVisibility(View.GONE);
                            }
                            if (descriptionView!=null) {
                                descriptionView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                if (this.pendingTrackItem!=null) {
                    final AudioItem trackItem=this.pendingTrackItem;
                    // Live streams are queried over the network; everything else reads file
                    // metadata.
                    if (trackItem.type.isLiveStream()) {
                        // When the URI equals lastBadHtml, no request is made and the dialog opens
                        // with StreamInfo.empty(), which setTrackInfo treats as no data.
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingTrackItem=trackItem;
                            TrackInfoTask.Listener trackInfoCallback=new TrackInfoTask.Listener() {
                                public final void onTrackInfo(StreamInfo result)
                                {
                                    showTrackInfo(trackItem, result);
                                }
                                public final void onError(Exception e)
                                {
                                    // removeDialog is posted to the handler, which belongs to the
                                    // thread that created the activity, so the dialog is touched
                                    // from that thread.
                                    if (handler!=null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask streamInfoTask=new StreamInfoTask(trackInfoCallback);
                            trackInfoTask=streamInfoTask;
                            streamInfoTask.execute(new String[] {trackItem.uri});
                        }
                        else {
                            showTrackInfo(trackItem, StreamInfo.empty());
                        }
                    }
                    else {
                        pendingTrackItem=trackItem;
                        TrackInfoTask.Listener fileInfoCallback=new TrackInfoTask.Listener() {
                            public final void onTrackInfo(StreamInfo result)
                            {
                                showTrackInfo(trackItem, result);
                            }
                            public final void onError(Exception e)
                            {
                                trackInfoTask=null;
                                pendingTrackItem=null;
                                if (handler!=null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened through the AssetManager as a file descriptor; any
                        // other non-stream URI goes to RemoteInfoTask as a string.
                        if (trackItem.isAsset()) {
                            AssetInfoTask fileInfoTask=new AssetInfoTask(fileInfoCallback);
                            trackInfoTask=fileInfoTask;
                            try {
                                String fileUri=trackItem.uri;
                                String audioFolder=(playlist!=null ? playlist.folder : null);
                                // A non-empty folder is prefixed, so folder "audio" and URI
                                // "a.mp3" open "audio/a.mp3".
                                if (audioFolder!=null && !"".equals(audioFolder)) {
                                    fileUri=audioFolder+"/"+fileUri;
                                }
                                // openFd throws IOException when the asset is missing or stored
                                // compressed. The catch below then clears the fetch state and
                                // removes the progress dialog.
                                fileInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask=null;
                                pendingTrackItem=null;
                                if (handler!=null) {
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
                            RemoteInfoTask fileInfoTask=new RemoteInfoTask(fileInfoCallback);
                            trackInfoTask=fileInfoTask;
                            fileInfoTask.execute(new String[] {trackItem.uri});
                        }
                    }
                }
                else if (handler!=null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
        }
    }
    
    /**
     * True only for a non-null string that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String html)
    {
        return html!=null && !html.equals(lastBadHtml);
    }
    
    /**
     * Clears the fetch state at once, then posts the UI work: remove the progress dialog, store
     * the details, reset the scroll, and open dialog 2.
     */
    private void showTrackInfo(final AudioItem trackItem, final StreamInfo trackInfo)
    {
        trackInfoTask=null;
        pendingTrackItem=null;
        if (handler!=null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(trackItem, trackInfo);
                    trackInfoScrollY=0;
                    // Set before showDialog because onPrepareDialog fills dialog 2 only while this
                    // flag is true.
                    showingTrackInfo=true;
                    showDialog(2);
                    isNewBadHtml(trackItem.uri);
                }
            });
        }
    }
    
    private void setTrackInfo(AudioItem trackItem, StreamInfo trackInfo)
    {
        String shoutcastText;
        // This is a reference comparison, so only the instance returned by StreamInfo.empty()
        // counts as no data.
        if (trackInfo!=null && trackInfo!=StreamInfo.empty()) {
            // With real data, the title becomes the item title, a blank line, then the song title:
            // "Station" and "Song" give "Station", two line separators, "Song".
            String lineSeparator=System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length()>0) {
                trackInfo_title=trackItem.title+lineSeparator+lineSeparator+trackInfo.getSongTitle();
            }
            else {
                trackInfo_title=trackItem.title;
            }
            StringBuilder line=new StringBuilder();
            // Five lines follow: status (online when status is non-zero), current and unique
            // listeners, peak, maximum and bitrate, with no separator after the last.
            line.append(getString((trackInfo.status!=0)?R.string.metadata_status_online:R.string.metadata_status_offline)).append(lineSeparator);
            line.append(getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)).append(lineSeparator);
            line.append(getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)).append(lineSeparator);
            line.append(getString(R.string.metadata_max_listeners, trackInfo.maxListeners)).append(lineSeparator);
            line.append(getString(R.string.metadata_bitrate, trackInfo.bitrate));
            shoutcastText=line.toString();
        }
        else {
            trackInfo_title=trackItem.title;
            shoutcastText="";
        }
        trackInfo_shoutcast=shoutcastText;
        // Artist, album and year are always emptied, so those sections of dialog 2 are hidden.
        trackInfo_artist="";
        trackInfo_album="";
        trackInfo_year="";
        trackInfo_description=trackItem.description;
    }
    
    
    /**
     * Background pass that reconciles the cache records for each playlist item with the files on
     * disk and with the player's state, then redraws the list when anything changed. The activity
     * field must be assigned before execute, since doInBackground reads everything through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio194843 activity;
        
        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] args)
        {
            Playlist playlist=activity.playlist;
            boolean modified=false;
            if (playlist!=null && activity.audioCacheService!=null) {
                // Queued items are pushed back into the download queue only when the network state
                // allows downloads.
                boolean downloadAllowed=NetworkState.isDownloadAllowed();
                if (activity.audioService!=null) {
                    boolean playing=activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, an empty item is compared instead of the
                    // service's current item.
                    AudioItem playingOrPausedItem=(playing?activity.audioService.getCurrentItem():AudioItem.empty());
                    int size=activity.playlist.size();
                    // Checking isCancelled on every step lets onStop's cancel end the loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item=activity.playlist.getItem(i);
                        if (item!=null) {
                            String uri=item.uri;
                            boolean currentTrack=item.isSameAs(playingOrPausedItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheInfo=activity.audioCacheService.getCacheItem(uri);
                                // A record marked downloaded whose file is gone loses the flag. A
                                // record in DOWNLOADED state without the flag gains it when the
                                // file exists, and is reset to NONE otherwise.
                                if (cacheInfo.downloaded) {
                                    if (!activity.cachedFileExists(cacheInfo.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        modified=true;
                                    }
                                }
                                else if (cacheInfo.state==CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheInfo.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    modified=true;
                                }
                                // Read from the object fetched before the updates above.
                                CacheItem.CacheState state=cacheInfo.state;
                                if (downloadAllowed && state==CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if ((state==CacheItem.CacheState.PLAYING || state==CacheItem.CacheState.STREAMING) && (!playing || !currentTrack)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current track is set to STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    modified=true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. In any other state the loop
                            // moves on and leaves the record as it is.
                            if (playing && currentTrack) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState=CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState=CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState=CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                modified=true;
                            }
                        }
                    }
                }
                else /*audioService==null*/ {
                    // Without an audio service, only the downloaded flag and the DOWNLOADED state
                    // are reconciled with the files.
                    int size=activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item=activity.playlist.getItem(i);
                        if (item!=null) {
                            String uri=item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheInfo=activity.audioCacheService.getCacheItem(uri);
                                if (cacheInfo.downloaded) {
                                    if (activity.cachedFileExists(cacheInfo.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheInfo.state!=CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheInfo.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified=true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist!=null) {
                AudioCacheService cacheService=activity.audioCacheService;
            }
            // Boxed because the raw AsyncTask passes its result as Object.
            return new Boolean(modified);
        }
    
        /**
         * Runs on the UI thread after doInBackground(Params...).
         */
        @Override
        protected final void onPostExecute(Object data)
        {
            // A cancelled task does not redraw, and neither does one that changed nothing.
            Boolean modified=(Boolean)data;
            if (!isCancelled() && modified && activity.playlistView!=null) {
                RecyclerView.Adapter adapter=activity.playlistView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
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
    
    /**
     * Reacts to the playlist manager's broadcasts. LOADED installs the stored playlist with the
     * saved repeat mode and the current shuffle mode, syncs it into the service, refreshes the
     * list, saves it back and updates the controls. NOT_LOADED falls back to expansion. EXPANDED
     * installs the new playlist with repeat OFF and stops the spinner. ERROR stops the spinner
     * only for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean newAddedOrExpanded=false;
                // Decided against the old playlist, before it is replaced: the service takes the
                // new list if it has none or holds the same playlist.
                if (audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    newAddedOrExpanded=true;
                }
                // A missing preference gives OFF. valueOf throws for a name that is not a
                // RepeatMode constant; setRepeatMode writes the value with name().
                String savedRepeat=getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode=(savedRepeat!=null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF);
                Playlist.ShuffleMode shuffleMode=getPlaylistMode();
                Playlist currentPlaylist=Radio194843_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist!=null) {
                    playlist=currentPlaylist;
                    // Repeat comes from the saved REPEAT_MODE on every load (OFF when none is
                    // saved), and shuffle comes from getPlaylistMode.
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    // syncServicePlaylist carries over the current track and state when the
                    // service holds a matching playlist.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    // The loaded playlist, now carrying the applied modes, is written back to the
                    // same file.
                    savePlaylist();
                    // The flag can be true only when audioService was non-null, so the dereference
                    // below is covered.
                    if (newAddedOrExpanded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType=3;
                    }
                    // The blinker restarts if the service is paused on this playlist.
                    syncPlaybackUi();
                    if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState()==AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            }
            else if ("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean newAddedOrExpanded=false;
                if (audioService!=null && (audioService.getPlaylist()==null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    newAddedOrExpanded=true;
                }
                // Unlike a load, an expansion ignores the saved repeat preference.
                Playlist.RepeatMode repeatMode=Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode=getPlaylistMode();
                Playlist currentPlaylist=Radio194843_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist!=null) {
                    playlist=currentPlaylist;
                    playlist.repeatMode=repeatMode;
                    playlist.shuffleMode=shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (newAddedOrExpanded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType=3;
                    }
                }
                stopRefreshAction();
            }
            else if ("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorText;
                errorText=intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (errorText!=null) {
                    // valueOf throws for a name that is not a PlaylistStatus constant.
                    PlaylistStatus status=PlaylistStatus.valueOf(errorText);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    /**
     * Updates the controls from the audio service's broadcasts. Everything is ignored unless the
     * service is playing this activity's playlist, so playback started from another screen never
     * changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver 
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action=intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            // Preparing resets the time to 0:00 and shows pause. Stopped resets progress and
            // clears the title. Playing resyncs from the service. Paused shows play and starts the
            // blinker. The list is redrawn after any state change.
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName=intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService!=null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        if (seekBar!=null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        // The title is cleared unless it already shows the no_track placeholder.
                        if (statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }
                // Redrawn so each row's play state indicator matches the new state.
                RecyclerView.Adapter adapter=playlistView.getAdapter();
                if (adapter!=null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated even when no seek bar is present.
                if (seekBar!=null) {
                    int currentTime;
                    currentTime=intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentTime);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
                else {
                    int currentTime;
                    currentTime=intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                }
            }
            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the placeholder. A text that arrives while the service is
                // stopped and a real title is showing is blanked.
                String nowPlayingText=intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText==null || nowPlayingText.length()==0) {
                    nowPlayingText=getString(R.string.no_track);
                }
                else if (audioService!=null && audioService.getState()==AudioService.PlaybackState.Stopped && statusText!=null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText="";
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorText;
                errorText=intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorText!=null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    private SeekBar seekBar;
    private TextView trackTitle;
	private String statusText;
    
    /**
     * Dispatches clicks by view id. Play hands the playlist to the service and starts at the
     * playlist's current index. Pause and stop only send intents to the service. Previous and next
     * go to the service when it is playing this playlist; otherwise only the local playlist's
     * cursor moves. Shuffle toggles and repeat cycles through its modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view!=null) {
            int viewId=view.getId();
            if (viewId==R.id.play) {
                if (audioService!=null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType=3;
                    Intent playIntent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // 0 is used only when there is no playlist; otherwise the playlist's own
                    // current index is sent.
                    int trackIndex=0;
                    if (playlist!=null) {
                        trackIndex=playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId==R.id.pause) {
                if (audioService!=null) {
                    Intent pauseIntent=new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (viewId==R.id.stop) {
                if (audioService!=null) {
                    Intent stopIntent=new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (viewId==R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent=new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                }
                else {
                    // The cursor moves without playing anything, and the redraw shows the new
                    // current row.
                    if (playlist!=null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter=playlistView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId==R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent=new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                }
                else {
                    if (playlist!=null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter=playlistView.getAdapter();
                        if (adapter!=null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId==R.id.indicator_shuffle) {
                // Based on getPlaylistMode, so a saved preference decides what the toggle flips
                // from.
                if (getPlaylistMode()==Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewId==R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each new
                // mode; with no playlist the cycle starts from OFF.
                Playlist.RepeatMode repeatMode=(playlist!=null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch(repeatMode) {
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
    
    /**
     * Marks the index as current, then plays the adapter's item at that position through the
     * service. Nothing is sent when either the item or the service is missing.
     */
    private void playTrack(int trackPosition)
    {
        if (playlist!=null) {
            playlist.setCurrentIndex(trackPosition);
        }
        PlaylistAdapter adapter=(PlaylistAdapter)playlistView.getAdapter();
        AudioItem trackItem=null;
        if (adapter!=null) {
            trackItem=adapter.getItem(trackPosition);
        }
        // The service receives this playlist before the PLAY intent so the index refers to the
        // right list.
        if (trackItem!=null && audioService!=null) {
            audioService.setPlaylist(playlist);
            audioService.playerType=3;
            audioService.setAutoStart(false);
            Intent playIntent=new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackPosition);
            startService(playIntent);
            // Nulling the cached title view makes syncPlaybackUi load the new title from the
            // service.
            trackTitle=null;
            // When not bound yet, the same intent is used to bind; the connection callback then
            // syncs the UI, so the method returns here.
            if (!serviceBound) {
                bindRequested=true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }
    
    /**
     * Shows pause only when the given flag is true and the service is playing this playlist;
     * otherwise shows play. For example, while another station's list is playing, play stays
     * visible here.
     */
    private void updatePlayPauseButtons(boolean isNotPaused)
    {
        boolean isPlaying;
        isPlaying=isNotPaused && isPlayingCurrentPlaylist();
        if (playButton==null) {
            playButton=(ImageButton)findViewById(R.id.play);
        }
        if (playButton!=null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton==null) {
            pauseButton=(ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton!=null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * Produces the listening_to text for a title with its optional details, e.g. title "Song", no
     * album, artist "X", year "1990" gives "Song (X, 1990)", followed by the URI when it is
     * shareable. Without a title, the URI alone is used. A null item yields the format with an
     * empty argument.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        StringBuilder notificationText;
        notificationText=new StringBuilder();
        if (item!=null) {
            String value;
            String title=item.title;
            if (title!=null && title.length()>0) {
                String album=item.album;
                String artist=item.artist;
                String year=item.year;
                boolean haveAlbum=(album!=null && album.length()>0);
                boolean haveArtist=(artist!=null && artist.length()>0);
                boolean haveYear=(year!=null && year.length()>0);
                // The parentheses appear only when at least one detail exists, and commas go only
                // between details that are present.
                if (haveAlbum || haveArtist || haveYear) {
                    value=title+" (";
                    if (haveAlbum) {
                        value+=album;
                        if (haveArtist) {
                            value+=", "+artist;
                        }
                        if (haveYear) {
                            value+=", "+year;
                        }
                    }
                    else if (haveArtist) {
                        value+=artist;
                        if (haveYear) {
                            value+=", "+year;
                        }
                    }
                    else if (haveYear) {
                        value+=year;
                    }
                    value+=")";
                }
                else {
                    value=title;
                }
                notificationText.append(value);
                if (item.hasShareableUri()) {
                    if (notificationText.length()>0) {
                        notificationText.append(" ");
                    }
                    notificationText.append(item.uri);
                }
            }
            else {
                // Used only when there is no title.
                String fileName=item.uri;
                if (fileName!=null && fileName.length()>0) {
                    notificationText.append(item.uri);
                }
            }
        }
        return getString(R.string.listening_to, notificationText.toString());
    }
    
    private void setTrackTitle(String trackTitleString)
    {
        // statusText is stored even if the view is missing, because onSaveInstanceState saves it
        // and the receivers compare against it.
        statusText=trackTitleString;
        if (this.trackTitle==null) {
            this.trackTitle=(TextView)findViewById(R.id.track_title);
        }
        if (trackTitle!=null) {
            trackTitle.setText(trackTitleString);
        }
    }
    
    private TextView currentTimeView;
    
    /**
     * The view is looked up once and cached; onStop does not null this one.
     */
    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView==null) {
            currentTimeView=(TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView!=null) {
            currentTimeView.setText(timeString);
        }
    }
    
    /**
     * SeekBar is looked up lazily because onStop nulls it.
     */
    private void resetProgress()
    {
        if (seekBar==null) {
            seekBar=(SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar!=null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }
    
    /**
     * The blinker toggles blinkState and the time view's visibility on each tick.
     */
    private void startBlinker()
    {
        if (progressBlinker!=null) {
            progressBlinker.start();
        }
    }
    
    /**
     * Visibility is restored so stopping mid-blink never leaves the time hidden.
     */
    private void stopBlinker()
    {
        if (progressBlinker!=null && currentTimeView!=null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Synchronizes the UI with the state of the audio service:
     * track title, current play position, playing/paused.
     */
    private void syncPlaybackUi()
    {
        // Only acts while the service is playing this activity's playlist.
        String info;
        if (audioService!=null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is reloaded only when the view reference is empty, i.e. after onStop
                // or playTrack.
                if (trackTitle==null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition=audioService.getPosition();
                // -1 means no position is known and shows as "0:00".
                info=(currentPosition!=-1 ? TimeFormatter.format(currentPosition) : "0:00");
                setCurrentTimeText(info);
                if (audioService.isPlaying() && currentTimeView!=null) {
                    // Removing before posting keeps at most one pending updater, so repeated syncs
                    // do not stack loops.
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }
            // Play/pause visibility follows the service's playing flag.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    
    /**
     * Shows the spinner by expanding the refresh item's action view. If the item does not exist
     * yet, the request is remembered in refreshInProgress for onCreateOptionsMenu.
     */
    private void updateRefreshAction()
    {
        if (refreshItem!=null) { 
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress=false;
        }
        else {
            refreshInProgress=true;
        }
    }
    
    /**
     * Collapses the spinner if the item exists, and always clears the deferred request.
     */
    private void stopRefreshAction()
    {
        if (refreshItem!=null) { 
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress=false;
    }
    
    /**
     * True from onServiceConnected until onStop unbinds or the connection is lost.
     */
    private boolean serviceBound=false;
    /**
     * On connect, takes the service from the binder, syncs the controls and starts the blinker if
     * the service is paused on this playlist. It then reconciles playlists: a non-empty service
     * playlist that matches ours replaces our instance, so both share one current index and state;
     * an empty or missing one receives ours; a different non-empty one is left alone. Finally, any
     * pending auto-play runs.
     */
    private ServiceConnection audioServiceConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            ServiceBinder binder=(ServiceBinder)serviceBinder;
            audioService=(AudioService)binder.serviceRef.get();
            serviceBound=true;
            syncPlaybackUi();
            if (audioService!=null && isPlayingCurrentPlaylist() && audioService.getState()==AudioService.PlaybackState.Paused) {
                startBlinker();
            }
            if (playlist!=null && audioService!=null) {
                Playlist servicePlaylist=audioService.getPlaylist();
                if (servicePlaylist!=null && servicePlaylist.size()!=0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's object keeps the list's highlighted row in step
                        // with what the service advances.
                        playlist=servicePlaylist;
                        audioService.playerType=3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter=(PlaylistAdapter)(playlistView.getAdapter());
                        if (adapter!=null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // Reached when the service has no playlist or an empty one.
                    audioService.setPlaylist(playlist);
                    audioService.playerType=3;
                    audioService.setAutoStart(false);
                }
                // An index from the launching intent takes priority and clears both auto-play
                // requests.
                if (autoPlayTrack>=0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack=-1;
                    autoPlayPending=false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending=false;
                }
            }
        }

        // Android calls this when the connection is lost, as on a crash of the service's process,
        // not on unbindService; audioService is not cleared here.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound=false;
        }
    };
    
    /**
     * On connect, points the cache service at the shared cache file and calls mergeAndDeleteCache
     * with this screen's own cache file name. audioCacheService must be non-null here, because it
     * is dereferenced without a check.
     */
    private ServiceConnection cacheServiceConnection=new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder)
        {
            audioCacheService=(AudioCacheService)((ServiceBinder)serviceBinder).serviceRef.get();
            cacheServiceBound=true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194843_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound=false;
            cacheObserver=null;
        }
    };
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    /**
     * Updates the elapsed time every second while playing.
     * @see #progressBlinker
     */
    private Runnable progressUpdater=new Runnable() {

        @Override
        public final void run()
        {
            // Does nothing once the service is gone, which also ends the loop.
            if (audioService!=null) {
                if (seekBar!=null) {
                    int currentPosition;
                    currentPosition=audioService.getPosition();
                    if (currentPosition!=-1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    // Reschedules itself every 1000 ms only while the service is playing, so the
                    // loop stops by itself on pause or stop.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    int currentPosition;
                    currentPosition=audioService.getPosition();
                    if (currentPosition!=-1) {
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    }
                    else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Without a seek bar, the loop runs on the time view instead.
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    
    /**
     * Blinks with the current elapsed time TextView while the player is paused.
     * @see #progressUpdater
     */
    private BlinkTimer progressBlinker=new BlinkTimer(new Runnable() {

        @Override
        public final void run()
        {
            // Toggles only while the time view exists; blinkState flips with each visible change.
            if (currentTimeView!=null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState=!blinkState;
            }
        }
    });
    
    /**
     * Created with the activity on its thread, and used by the task callbacks to post dialog
     * changes back to that thread.
     */
    private final Handler handler=new Handler();
    
    /**
     * Checks that the audio service is playing this activity's playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // False while the service is unbound or no playlist is shown.
        return (audioService!=null && playlist!=null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    @Override
    protected void onActivityResult(int activityRequestCode, int resultCode, Intent data)
    {
        // 50 is the request code used for the write-settings screen. The grant is checked again
        // directly rather than read from resultCode.
        if (activityRequestCode==50) {
            if (canWriteSettings()) {
                // Continues only when both the kind and the position are still stored; otherwise
                // there is nothing to resume.
                if (requestCode!=-1 && requestType!=-1) {
                    requestRingtonePermission(requestCode, requestType);
                }
            }
            else {
                requestCode=-1;
                requestType=-1;
            }
        }
        super.onActivityResult(activityRequestCode, resultCode, data);
    }
    
    /**
     * Codes 1 to 3 are the sound kinds used as permission request codes. Empty grantResults means
     * the request was interrupted, so nothing is set.
     */
    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults)
    {
        switch (permissionRequestCode) {
            case 1:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED) {
                    setRingtone(requestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, including codes passed to the base class.
        requestCode=-1;
        requestType=-1;
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }
    
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container as in onCreate once the delayed load fires.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Cancels any running fetch and drops the pending item, so callbacks do not continue with a
     * destroyed activity.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask!=null) {
            trackInfoTask.cancel(true);
            trackInfoTask=null;
        }
        pendingTrackItem=null;
        audioService=null;
        super.onDestroy();
    }
    
    /**
     * Saves the list scroll position and playlist state on every pause. configChanging is cleared
     * after onRetainCustomNonConfigurationInstance has set it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackPosition();
        configChanging=false;
    }
    
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed when the screen returns from the background.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status=Radio194843_PlaylistManager.readStatus(this);
            // If the manager's last status is EXPANDED, a new expansion is started and the load is
            // skipped.
            if (status==PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            // SAVED reloads the stored file under the same one-day age limit used on first
            // creation.
            if (status==PlaylistStatus.SAVED) {
                // Accept a saved playlist up to one day old
                loadPlaylist(86400000L);
            }
        }
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks a configuration change in progress until the next onPause.
        configChanging=true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Writes the keys that onCreate reads back; the two lists must stay in step or restored state
     * will be lost.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Saved only while a fetch is pending, so its absence means no dialog 3 needs restarting.
        if (pendingTrackItem!=null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured only while dialog 2 is open.
        if (showingTrackInfo) {
            if (trackInfoView!=null) {
                View scrollView=trackInfoView.findViewById(R.id.scrollview);
                if (scrollView!=null) {
                    trackInfoScrollY=scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfo_title);
        savedInstanceState.putString("TrackInfoAlbum", trackInfo_album);
        savedInstanceState.putString("TrackInfoArtist", trackInfo_artist);
        savedInstanceState.putString("TrackInfoYear", trackInfo_year);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfo_shoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfo_description);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshVisible);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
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
     * Stores the first fully visible row for refreshPlaylistAdapter to scroll back to, plus the
     * playlist's playback state and current index when a playlist exists. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaybackPosition()
    {
        if (layoutManager!=null) {
            int firstVisiblePosition=layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, when no row is fully visible, is stored as 0.
            if (firstVisiblePosition==RecyclerView.NO_POSITION) {
                firstVisiblePosition=0;
            }
            SharedPreferences preferences=getPreferences(MODE_PRIVATE);
            if (preferences!=null) {
                SharedPreferences.Editor editor=preferences.edit();
                if (editor!=null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // playerState and currentTrack are written only when a playlist exists, so
                    // older values can remain otherwise.
                    if (playlist!=null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    @Override
    protected void onStart()
    {
        super.onStart();
        // Player type is reread each start, so preference changes made elsewhere apply on return.
        audioPlayerType=PodcastPreferences.getPlayerType(this);
        // Binds the audio service once per start cycle. The bind intent carries the START action
        // and player type 3, and BIND_AUTO_CREATE creates the service if needed.
        if (!serviceBound && !bindRequested) {
            bindRequested=true;
            Intent startIntent=new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service binding has no separate requested flag and depends only on
        // cacheServiceBound.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registers the three local receivers. Their filters list exactly the actions each
        // onReceive compares against, plus TRACK_CHANGED for the audio receiver.
        if (audioServiceReceiver==null) {
            IntentFilter intentFilter;
            intentFilter=new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver=new AudioServiceReceiver();
            if (audioServiceReceiver!=null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver==null) {
            IntentFilter intentFilter;
            intentFilter=new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver=new SetRingtoneReceiver();
            if (ringtoneReceiver!=null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver==null) {
            IntentFilter intentFilter;
            intentFilter=new IntentFilter("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194843.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver=new PlaylistManagerReceiver();
            if (playlistReceiver!=null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Updates the controls right away in case the service connection survived from earlier.
        syncPlaybackUi();
    }
    
}
