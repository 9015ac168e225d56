/*
 * Shows one radio station's playlist in a RecyclerView with play, pause and stop controls, and
 * drives playback by binding AudioService and sending it action intents. onCreate either builds
 * the playlist from resource arrays or asks Radio194745_PlaylistManager to load or expand it.
 * Those results come back as local broadcasts, and PlaylistManagerReceiver stores them in the
 * shared playlist field and hands them to the service. AudioCacheService is bound alongside for
 * downloads, and context-menu entries share a track, show its details, or set it as a phone sound
 * after a permission chain. Bindings and receivers live from onStart to onStop, so the service
 * fields are null-checked before use.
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
 * The activity implements the click, item-click and context-menu listener interfaces itself, so
 * refreshList can pass this same object three times to the PlaylistAdapter constructor. Row taps,
 * long-press menus and the control buttons then all land in methods of this class.
 */
public class Radio194745 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * These three codes do double duty. They are stored in pendingPermissionType, and they are
     * also passed as the runtime permission request code. Both setRingtoneWithPermission and
     * onRequestPermissionsResult map 1 to a ringtone, 2 to a notification sound and 3 to an alarm
     * sound.
     */
    private static final int AUDIO_PERMISSION_REQUEST = 1;
    private static final int PHONE_STATE_PERMISSION_REQUEST = 2;
    private static final int RINGTONE_WRITE_PERMISSION_REQUEST = 3;

    /**
     * Ids for the managed dialogs. showDialog uses them, onCreateDialog builds each dialog once,
     * and onPrepareDialog refills it every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the item id
     * as the playlist index. onCreateItemContextMenu only ever adds groups 1, 2, 3, 4 and 6. The
     * remaining ids are still handled when a menu item carries them.
     */
    private static final int RINGTONE_MENU_ID_BASE = 1;
    private static final int NOTIFICATION_MENU_ID_BASE = 2;
    private static final int ALARM_MENU_ID_BASE = 3;
    private static final int SHARE_MENU_ID_BASE = 4;
    private static final int SHOW_TRACK_INFO_MENU_ID_BASE = 6;
    private static final int PLAY_MENU_ID_BASE = 11;
    private static final int QUEUE_MENU_ID_BASE = 12;
    private static final int STOP_LOADING_MENU_ID_BASE = 13;
    private static final int PlayId = 14;
    private static final int PlayNowId = 15;
    private static final int PauseId = 16;
    private static final int StopId = 17;
    private static final int CancelId = 18;
    private static final int DeleteCacheId = 19;

    /**
     * Request code given to startActivityForResult when opening the system write-settings screen.
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int RINGTONE_WRITE_PERMISSION_REQUEST_CODE = 50;

    /**
     * Keys for persisted state. ListIndex, CurrentTrack and PlayerState are written to the
     * activity's own preferences by savePlaybackState. The other keys go into the instance-state
     * Bundle in onSaveInstanceState and are read back in onCreate.
     */
    private static final String ListIndex = "listIndex";
    private static final String CurrentTrack = "currentTrack";
    private static final String StartProgressWhenActionReady = "StartProgressWhenActionReady";
    private static final String NeedRefreshAction = "NeedRefreshAction";
    private static final String ShowingTrackInfo = "ShowingTrackInfo";
    private static final String LastBad7Html = "LastBad7Html";
    private static final String GettingTrackInfo = "GettingTrackInfo";
    private static final String TrackInfoTitle = "TrackInfoTitle";
    private static final String TrackInfoArtist = "TrackInfoArtist";
    private static final String TrackInfoAlbum = "TrackInfoAlbum";
    private static final String TrackInfoYear = "TrackInfoYear";
    private static final String TrackInfoShoutcast = "TrackInfoShoutcast";
    private static final String TrackInfoDescription = "TrackInfoDescription";
    private static final String TrackInfoScrollY = "TrackInfoScrollY";
    private static final String PlaylistIsExpandable = "PlaylistIsExpandable";
    private static final String PlayerState = "playerState";
    private static final String StatusText = "StatusText";

    private static boolean enabled = true;
    /**
     * One checker is shared by all instances of this activity; isParentReachable queries it with
     * this activity and the "material" tag.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last text written through setTrackTitle, even when the title view was missing. It is saved
     * in the Bundle and compared against the no_track placeholder to decide whether to blank the
     * title when playback stops.
     */
    private String statusText;
    /**
     * -1 means not resolved yet; onCreate replaces it with the default index from StationNames.
     * The share actions use it to name the station when no track text is available.
     */
    int stationIndex = -1;

    /**
     * Carry a sound request across the asynchronous confirm dialog, system settings screen and
     * permission prompt. -1 means nothing is pending, and every path that finishes or abandons the
     * request resets both fields.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * onStart overwrites this from PodcastPreferences on every start, so the STREAM initializer
     * only holds until the first onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast, so rapid shuffle or repeat taps replace the visible
     * message instead of queueing several toasts.
     */
    private Toast toast = null;

    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * May be null until the manager's broadcast delivers a playlist. In onServiceConnected it is
     * replaced by the service's own instance when both describe the same playlist, so index and
     * state changes are then shared.
     */
    private Playlist playlist;

    /**
     * Set only in onServiceConnected. serviceBinding marks a bindService call still waiting for
     * its callback, so onStart does not bind twice. onStop clears both flags after unbinding.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheLoader cacheObserver;

    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;

    /**
     * Looked up lazily by resetProgress and nulled in onStop. While it is null, progressUpdater
     * and the position broadcast update only the time text.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Inflated once in onCreateDialog and refilled in onPrepareDialog. onSaveInstanceState also
     * reads the scroll offset of its ScrollView.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog. They are copied into the Bundle so the dialog can be
     * shown again with the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. While it is non-null the progress dialog's request is
     * still pending, and onCreate treats a restored value as a track-info dialog to resume.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewBadHtml: a live stream whose uri equals this value gets empty info at once
     * instead of a new network task. It is volatile because it can be read from task callbacks as
     * well as the main thread.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager rather than built
     * locally. It decides whether onCreate loads a saved playlist, whether onRestart reloads, and
     * whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are ready. onCreate sets it
     * false, and onServiceConnected and refreshList consume it.
     */
    private boolean autoPlayFirst;

    /**
     * Set when the framework asks for a non-configuration instance and cleared again in every
     * onPause.
     */
    private boolean retainingInstance;

    /**
     * Remembers that refresh progress should show but the menu item did not exist yet.
     * showRefreshAction sets it when refreshMenuItem is null, and onCreateOptionsMenu replays it
     * once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh menu item is kept. It is true only for expandable playlists and is saved
     * in the Bundle so the menu matches after recreation.
     */
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    /**
     * True while the track-info dialog is on screen. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Per-feature switches for the row context menu. With these values a row offers only track
     * info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuVisible = true;

    /**
     * Flipped on every BlinkTimer tick, so the time text alternates between visible and invisible
     * while playback is paused.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, the main thread for an activity. Posting
     * through it moves track-info results and dialog removal onto the UI thread.
     */
    private final Handler handler = new Handler();

    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. Whichever of
     * onServiceConnected or refreshList first sees both a playlist and a bound service plays it
     * and resets the field.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binding started in onStart or playTrack. Until onServiceConnected
     * runs, audioService is null and the play, pause and stop buttons do nothing.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is expected to be a ServiceBinder whose serviceRef holds the
            // AudioService. The reference can yield null, which is why later statements test
            // audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            isTimeTextEnabled();
            refreshPlayback();

            // When the activity reconnects to a service that is paused on this playlist, the time
            // text resumes blinking so the paused state stays visible.
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                // If the service already holds this playlist, adopt its instance and refresh the display.
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no playlist or an empty one, this activity's playlist is
                // handed to it. If it holds a different non-empty playlist, neither branch
                // replaces it, so that playback keeps running and isPlaylistPlaying stays false
                // for this screen.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // The activity adopts the service's instance rather than the other way
                        // round, so the playing index and playback state the service already
                        // tracks show up in the list.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // checkPlaylistCache returns false, so the service's auto-start flag ends
                        // up false here and in every other caller that passes its result.
                        audioService.setAutoStart(checkPlaylistCache());
                        checkPlaylistCache();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(checkPlaylistCache());
                }
                checkPlaylistCache();

                // An explicit track from the launching intent wins over autoPlayFirst; the early
                // return keeps track 0 from being started as well.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding made in onStart. While cacheBound is false, downloads
     * and deletions fall back to sending intents to the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // Points the cache service at the shared cache file first, then merges the
            // per-activity legacy cache file into it. The service is asked to delete the legacy
            // file after merging.
            audioCacheService.setCurrentFile("audio_cache.dat");
            // Merge the app-specific cache file into the shared one.
            String legacyCacheFilename = "Radio194745_cache.dat";
            audioCacheService.mergeAndDeleteCache(legacyCacheFilename);
            checkPlaylistCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // On an unexpected disconnect the cache flag and observer are cleared, so later
            // actions use the intent fallback until onStart binds again.
            cacheBound = false;
            cacheObserver = null;
            checkPlaylistCache();
        }

    };

    /**
     * Each tick sets the time text to the state held in blinkVisible and then inverts the flag.
     * Successive ticks therefore alternate visible and invisible, and nothing happens before the
     * view has been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText == null) {
                return;
            }
            if (blinkVisible) {
                currentTimeText.setVisibility(View.VISIBLE);
            } else {
                currentTimeText.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    // Updates the seek bar and elapsed time once a second while playing.
    private Runnable progressUpdater = new Runnable() {

        // Reads the service position and shows it. A position of -1 means no position is available
        // and shows "0:00". The runnable reposts itself one second later only while the service
        // reports playing, so the chain ends by itself on pause or stop. refreshPlayback restarts
        // it, and onStop removes any pending run.
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            isTimeTextEnabled();
            int position = audioService.getPosition();
            if (position != -1) {
                setCurrentTimeText(formatTime(position));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                currentTimeText.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    // Fixed feature switches.
    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeTextEnabled() {
        return true;
    }

    private static boolean isStatusTextEnabled() {
        return true;
    }

    /**
     * Fixed to false with no side effects. Callers that pass its result to setAutoStart always
     * pass false, and the bare calls change nothing.
     */
    private static boolean checkPlaylistCache() {
        return false;
    }

    /**
     * Repeat mode used when no REPEAT_MODE preference is saved, and always after a playlist
     * expansion.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Lower-cases the activity type and appends a suffix, giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative indexes are ignored. Any other tap starts that row through playTrack, which also
     * checks that the adapter has an item at the index.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the row's playlist index as the item id;
     * onContextItemSelected decodes that pair. The track-info entry appears only when the row has
     * an item, and the ringtone entry also needs a phone radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(SHOW_TRACK_INFO_MENU_ID_BASE, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(RINGTONE_MENU_ID_BASE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(NOTIFICATION_MENU_ID_BASE, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(ALARM_MENU_ID_BASE, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(SHARE_MENU_ID_BASE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194745_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The parent activity classes come from a string-array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Return true to enable the toolbar/action bar.
        return true;
    }

    /**
     * Return from the system write-settings screen. The outcome is decided by checking
     * canWriteSettings again, not by resultCode. If writing is now allowed and a request is
     * pending, the next step, the storage permission check, runs with the saved type and index.
     * Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        if (requestCode == RINGTONE_WRITE_PERMISSION_REQUEST_CODE) {
            if (!canWriteSettings()) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            } else {
                if ((pendingPermissionType != -1) && (pendingItemIndex != -1)) {
                    setRingtoneWithPermission(pendingPermissionType, pendingItemIndex);
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Button handler. Play always hands this activity's playlist to the service first, so pressing
     * play takes over the service from any other playlist. The current index is sent, or 0 without
     * a playlist. Pause and stop only send the matching service action. All three need a bound
     * service and do nothing before binding completes.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        final int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // When the service holds this playlist, the service moves to the previous track.
            // Otherwise only the local playlist cursor moves and the list redraws, and no playback
            // starts.
            if (isPlaylistPlaying()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the effective mode from getPlaylistDefaultMode, where a saved
            // preference takes priority over the playlist's own field. The new mode is saved and
            // confirmed with a toast.
            if (getPlaylistDefaultMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A
            // missing playlist or repeat mode counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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
        }
    }

    /**
     * The item id is the playlist index set in onCreateItemContextMenu; -1 marks an item this
     * class did not create. Every recognised group ends in "return true", even when its conditions
     * fail and it only breaks, so only unknown groups and id -1 reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int i = item.getItemId();
        if (i == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm share one two-stage flow. If system settings are
            // already writable, the storage-permission step runs directly; otherwise a confirm
            // dialog leads to the system screen and onActivityResult resumes. The first argument
            // is the request code that later selects the sound type.
            case RINGTONE_MENU_ID_BASE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(AUDIO_PERMISSION_REQUEST, i);
                    } else {
                        requestWriteSettings(AUDIO_PERMISSION_REQUEST, i);
                    }
                    return true;
                }
                break;
            case NOTIFICATION_MENU_ID_BASE:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PHONE_STATE_PERMISSION_REQUEST, i);
                    } else {
                        requestWriteSettings(PHONE_STATE_PERMISSION_REQUEST, i);
                    }
                    return true;
                }
                break;
            case ALARM_MENU_ID_BASE:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_WRITE_PERMISSION_REQUEST, i);
                    } else {
                        requestWriteSettings(RINGTONE_WRITE_PERMISSION_REQUEST, i);
                    }
                    return true;
                }
                break;
            // Share text comes from buildNowPlayingText for the chosen row. An empty result falls
            // back to "listening to" with the station name. Missing playlist or item shows an
            // error toast instead of a chooser.
            case SHARE_MENU_ID_BASE:
                if (shareAllowed) {
                    String shareText = "";
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String prefix = buildNowPlayingText(trackItem);
                            shareText = (prefix.length() == 0 ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : prefix);
                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Only records the item and opens the progress dialog; onPrepareDialog starts the
            // actual info fetch. The event is consumed even when there is no playlist.
            case SHOW_TRACK_INFO_MENU_ID_BASE:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(i);
                    if (infoItem != null) {
                        infoItem.type.isLiveStream();
                        trackInfoItem = infoItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                return true;
            // Only for downloadable, non-live items. The play intent is wrapped in a PendingIntent
            // that the cache service fires once the download finishes. It carries the index,
            // player type, playlist id, manager prefix and title, plus a nested PendingIntent that
            // loads the saved playlist file.
            case PLAY_MENU_ID_BASE:
                if (playlist != null) {
                    AudioItem playItem = playlist.getItem(i);
                    if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                        // Download the file first and start playing it once the download is complete.
                        int requestCode = IdGenerator.next();

                        Playlist ownPlaylist = playlist;
                        String trackTitle = playItem.title;

                        Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", i);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (ownPlaylist != null) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", ownPlaylist.id);
                        }
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194745_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
                        }

                        // Lets the playlist manager load the current playlist as soon as it's available.
                        Intent playlistIntent = Radio194745_PlaylistManager.createLoadIntent(this,
                                "Radio194745_playlist.json");
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        // Launched when the download is complete.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playPendingIntent != null) {
                            // With a bound cache service the download is requested directly.
                            // Otherwise a DOWNLOAD intent carrying the uri, the autoplay flag and
                            // the PendingIntent starts the service.
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", playItem.uri);
                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(serviceIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;
            // Queues a background download for a downloadable, non-live item without autoplay. It
            // uses the direct call when bound and a DOWNLOAD intent without AUTOPLAY_INTENT
            // otherwise.
            case QUEUE_MENU_ID_BASE:
                if (playlist != null) {
                    AudioItem queueItem = playlist.getItem(i);
                    if (queueItem != null && queueItem.isDownloadable() && !queueItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(queueItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", queueItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        return true;
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the event is still
            // consumed but nothing is cancelled.
            case STOP_LOADING_MENU_ID_BASE:
                if (playlist != null && audioCacheService != null) {
                    AudioItem cancelItem = playlist.getItem(i);
                    if (cancelItem != null) {
                        audioCacheService.cancelDownload(cancelItem.uri);
                        return true;
                    }
                }
                break;
            case PlayId:
            case PlayNowId:
                playTrack(i);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop apply only when the service holds this playlist and the chosen row is
            // its current track. Auto-start is cleared first so the service does not resume on its
            // own.
            case PauseId:
                if (isPlaylistPlaying() && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case StopId:
                if (isPlaylistPlaying() && playlist.isCurrentIndex(i)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // If the service holds this playlist at this row, playback stops and the row's
            // download progress resets to 0. For any other row only the progress resets, which
            // needs the bound cache service. The list is redrawn whenever something changed.
            case CancelId: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(i), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(i), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            // Deletes the row's cached file, either directly through the bound cache service or by
            // sending a DELETE intent to it.
            case DeleteCacheId:
                if (playlist != null) {
                    AudioItem deleteItem = playlist.getItem(i);
                    if (deleteItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(deleteItem.uri);
                        } else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", deleteItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194745_activity_title);

        // Swaps the audio_main placeholder stub for the radio_controls layout. The button lookups
        // below run after this inflation, so they can find the play, pause and stop views. NO_ID
        // lets the inflated root keep its own id.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // Fixed size lets the RecyclerView skip relayout of its own bounds when adapter contents
        // change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo is true when the info dialog was showing or a fetch was pending. In
        // that case loadPlaylist below gets a max age of 0 instead of 86400000 ms (24 hours).
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(ShowingTrackInfo);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LastBad7Html);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GettingTrackInfo);
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TrackInfoTitle);
            trackInfoAlbum = savedInstanceState.getString(TrackInfoAlbum);
            trackInfoArtist = savedInstanceState.getString(TrackInfoArtist);
            trackInfoYear = savedInstanceState.getString(TrackInfoYear);
            trackInfoShoutcast = savedInstanceState.getString(TrackInfoShoutcast);
            trackInfoDescription = savedInstanceState.getString(TrackInfoDescription);
            trackInfoScrollY = savedInstanceState.getInt(TrackInfoScrollY, 0);
            statusText = savedInstanceState.getString(StatusText);
            if (statusText != null) {
                // Restores the visible track title right away, before the service has reconnected
                // and sent fresh text.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(StartProgressWhenActionReady);
            needRefreshAction = savedInstanceState.getBoolean(NeedRefreshAction);
            playlistExpandable = savedInstanceState.getBoolean(PlaylistIsExpandable);
        } else {
            restoringTrackInfo = false;
        }

        Intent playIntent = getIntent();
        // Auto-play is read only on a fresh launch, so recreating the activity after rotation does
        // not restart the requested track.
        if (playIntent != null && savedInstanceState == null) {
            // Track to start playing right away, if any.
            autoPlayTrack = playIntent.getIntExtra("AutoPlayTrack", -1);
            playIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // If the manager is idle, an expandable playlist is requested from it asynchronously, and
        // a plain one is built here from the resource arrays and shown at once. If the manager is
        // already loading or expanding, its broadcast will deliver the playlist.
        if (!Radio194745_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194745_track_types, R.array.Radio194745_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Try to load the saved playlist.
                loadPlaylist(((!showingTrackInfo) && (!restoringTrackInfo)) ? 86400000L : 0L);
            } else {
                // Create new playlist and display it in the list view.
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.path = "Radio194745/radio_playlist_586937_236164_194745";
                Playlist.PlaylistExpander resources = pe.withResources(this, R.array.Radio194745_track_files, R.array.Radio194745_track_titles, R.array.Radio194745_track_descriptions, R.array.Radio194745_track_types);
                resources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resources.shuffleMode = getPlaylistDefaultMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            // If this is the first run, update playlistExpandable.
            if (savedInstanceState == null) {
                // The chained assignment sets both flags to the same result. On recreation the
                // restored Bundle values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194745_track_types, R.array.Radio194745_track_files);
            }
            if (Radio194745_PlaylistManager.isExpanding(this)) {
                // If a playlist expansion is in process, then display the refresh icon until it is complete.
                showRefreshAction();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);

        Display d = manager.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 asks applyThemeColors to derive the control color from the toolbar theme until a
        // palette swatch arrives.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are built once per id and cached until removeDialog; onPrepareDialog
     * refreshes them on every showDialog. Both OK and cancel clear showingTrackInfo, so a later
     * recreation does not show the dialog again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();

            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog stops the running info task and forgets the item.
                // It also removes the cached dialog, so the next request builds a fresh one.
                // Nothing happens if no task is recorded.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                });
                return progress;

        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With the share item visible it is forced into the toolbar with its own icon; otherwise
        // it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(android.view.MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If an expansion started before
        // the menu was built, startProgressWhenReady makes the progress show now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a pending info task and drops the item and service references. Leftover callbacks
     * then find nothing to show.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Menu actions. Repeat choices need a playlist. Shuffle choices never mark the event
     * processed, so the base class also sees them and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist == null) {
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Share text has three sources, tried in order. First is the service's now-playing
            // text, unless it is the no_track placeholder, followed by the current item's uri when
            // shareable. Next comes the local playlist's current item through buildNowPlayingText,
            // and finally "listening to" with the station name. Example: text "Song" and a
            // shareable uri U give the listening_to string with "Song", a space, then U.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.hasShareableUri()) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int pos = playlist.getCurrentIndex();
                    if (pos != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(playlistItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                processed = true;
                break;
            }

            // Saves the list position and playback state, then asks the manager to expand the
            // playlist again. The refresh progress shows until the expanded or error broadcast
            // arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                processed = true;
                break;

        }
        if (processed) {
            return true;
        }

        if (super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and current track are written on every pause so refreshList can
        // scroll back to the same row later.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            // Each optional section (artist, album, year, stream metadata, description) shows its
            // heading, divider and text only when its string is non-empty; otherwise all three are
            // GONE. showTrackInfo sets artist, album and year to empty, so those sections stay
            // hidden after a fetch.
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new description has been
                            // laid out. Scrolling before layout could be clamped to the old
                            // content height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks a fetch for the pending item. A live stream uses StreamInfoTask, unless its
            // uri equals lastBadHtml, which shows empty info at once. A bundled asset uses
            // AssetInfoTask, and anything else uses RemoteInfoTask. Each task is stored in
            // trackInfoTask so cancelling the dialog can stop it.
            case GETTING_TRACK_INFO_DIALOG:
                final AudioItem itemAtTask = trackInfoItem;
                if (itemAtTask != null) {
                    if (itemAtTask.type.isLiveStream()) {
                        if (isNewBadHtml(itemAtTask.uri)) {
                            trackInfoItem = itemAtTask;
                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(itemAtTask, info);
                                }

                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{itemAtTask.uri});
                        } else {
                            showTrackInfo(itemAtTask, StreamInfo.empty());
                        }
                    } else {
                        trackInfoItem = itemAtTask;
                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(itemAtTask, info);
                            }

                        };
                        if (itemAtTask.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                // Asset paths are relative to the playlist folder; for example
                                // folder "a" and uri "b.mp3" open "a/b.mp3". An empty or missing
                                // folder leaves the uri as it is.
                                String assetPath = itemAtTask.uri;
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            showTrackInfo(itemAtTask, StreamInfo.empty());
                                        }

                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{itemAtTask.uri});
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is removed through a posted
                    // runnable rather than during its own prepare callback.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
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
     * The request code is the sound type chosen in the context menu, so a grant continues with
     * setAsSound for the saved row. A denial does nothing. The pending fields are cleared
     * afterwards in every case, including codes the base class handles.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case AUDIO_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case PHONE_STATE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case RINGTONE_WRITE_PERMISSION_REQUEST: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }


    /**
     * Only expandable playlists are refreshed on restart. Manager status EXPANDED triggers a new
     * expansion, and SAVED reloads the saved file with a 24-hour max age. Other statuses change
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194745_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Marks that the instance is being carried across a configuration change; onPause clears
        // it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GettingTrackInfo, trackInfoItem);
        }
        outState.putString(LastBad7Html, lastBadHtml);
        outState.putBoolean(ShowingTrackInfo, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TrackInfoScrollY, trackInfoScrollY);
            }
        }
        outState.putString(TrackInfoTitle, trackInfoTitle);
        outState.putString(TrackInfoAlbum, trackInfoAlbum);
        outState.putString(TrackInfoArtist, trackInfoArtist);
        outState.putString(TrackInfoYear, trackInfoYear);
        outState.putString(TrackInfoShoutcast, trackInfoShoutcast);
        outState.putString(TrackInfoDescription, trackInfoDescription);
        outState.putBoolean(StartProgressWhenActionReady, startProgressWhenReady);
        outState.putBoolean(NeedRefreshAction, needRefreshAction);
        outState.putBoolean(PlaylistIsExpandable, playlistExpandable);
        outState.putString(StatusText, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stored player type is refreshed on every start, before the service is bound.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while the first is still waiting for
        // onServiceConnected. The START action and player-type extra travel with the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent i = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // All three receivers go through LocalBroadcastManager, so only broadcasts sent inside
        // this process reach them. Each is registered once per start and unregistered and nulled
        // in onStop.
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

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls right away when the service is still bound from earlier; otherwise
        // onServiceConnected does it.
        refreshPlayback();
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache task, unbinds both services and unregisters the receivers. It
     * then stops progress updates and blinking and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist state if we're expanding the playlist.
        if (playlistExpandable && !Radio194745_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(playbackConnection);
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

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        if (currentTimeText != null) {
            currentTimeText.removeCallbacks(progressUpdater);
        }

        // Nulling the title view makes refreshPlayback write the service's now-playing text again
        // on the next start. Nulling the seek bar makes resetProgress look it up again.
        trackTitleText = null;
        seekBar = null;
        stopBlinking();

        hideRefreshAction();
    }

    /**
     * A vibrant color of -1 leaves the controls background unchanged. The muted color is passed
     * on, where -1 again means "derive from the toolbar theme".
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int mutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(mutedColor);
    }

    /**
     * Empty override, so nothing extra runs when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (artist, album, year)", skipping missing parts and their commas, and appends a
     * shareable uri after a space. Example: title "Song", artist "A", no album, year "1990" gives
     * "Song (A, 1990)". Without a title the uri alone is used. The result is always wrapped in the
     * listening_to format string, so a null item still yields that string with empty text.
     */
    private String buildNowPlayingText(AudioItem trackItem) {
        String text = "";
        if (trackItem != null) {
            String title = trackItem.title;
            if (title != null && title.length() > 0) {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            text += album;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (trackItem.hasShareableUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += trackItem.uri;
                }
            } else {
                title = trackItem.uri;
                if ((title != null) && (title.length() > 0)) {
                    text = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second stage of setting a sound: the storage permission. If it is missing, the rationale
     * dialog or the system prompt is shown with the type as request code, and
     * onRequestPermissionsResult continues. If it is granted, the type maps to a RingtoneManager
     * type and setAsSound runs. The pending fields are cleared either way; an unknown type does
     * nothing.
     */
    private void setRingtoneWithPermission(int type, int itemIndex) {

        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showRationale) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio194745.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }

                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }

                        }
                );
                return;
            } else {
                // type is the permissions request code and will be processed in the
                // onRequestPermissionsResult() method after the question is answered.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }

        int soundType = -1;
        switch (type) {
            case AUDIO_PERMISSION_REQUEST:
                soundType = RingtoneManager.TYPE_RINGTONE;
                break;
            case PHONE_STATE_PERMISSION_REQUEST:
                soundType = RingtoneManager.TYPE_NOTIFICATION;
                break;
            case RINGTONE_WRITE_PERMISSION_REQUEST:
                soundType = RingtoneManager.TYPE_ALARM;
                break;
            default:
                break;
        }
        if (soundType != -1) {
            setAsSound(itemIndex, soundType);
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * First stage of setting a sound. Confirming opens the system write-settings screen for this
     * package, and onActivityResult resumes under RINGTONE_WRITE_PERMISSION_REQUEST_CODE.
     * Declining or cancelling drops the pending request.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, RINGTONE_WRITE_PERMISSION_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }

                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }

                }
        );
    }

    /**
     * The same listener serves both buttons and tells them apart by its "which" argument. The
     * cancel listener covers back presses and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone radio. Each failure shows a specific toast and stops. Otherwise the
     * item, the playlist folder and the sound type are handed to SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Only the alarm, ringtone and notification types are accepted. The callers here pass only
     * those three, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Asks the manager to read the saved playlist file unless it is older than maxAge
     * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.action.LOAD", null, this, Radio194745_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194745_playlist.json");
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * The empty playlist skeleton is handed to the manager through its static current-playlist
     * slot, and the resource array ids travel as extras. The manager is asked to save after
     * expanding. The refresh progress stays up until the expanded or error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194745_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.path = "Radio194745/radio_playlist_586937_236164_194745";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.shuffleMode = getPlaylistDefaultMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.ownerClassName = getClass().getName();
        Radio194745_PlaylistManager.setCurrentPlaylist(pe.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194745_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194745_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194745_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194745_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194745_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Like expandPlaylist, the playlist is passed through the manager's static slot, and only the
     * file name goes in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.action.SAVE", null, this,
                Radio194745_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194745_playlist.json");
        Radio194745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then scrolls back
     * to the saved row. Auto-play needs both playlist and service. It fires when the service is
     * stopped, or paused on a different playlist, because && binds tighter than ||. A service
     * paused on this same playlist keeps the user's pause.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194745));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(ListIndex, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * The local cursor moves even when playback cannot start. The play intent goes out only when
     * the adapter has an item at the index and the service is bound. Nulling the title view lets
     * refreshPlayback write the new track's title. Without a current binding, the service is bound
     * again with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayback();
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Effective shuffle mode, in priority order: the saved PLAYLIST_MODE preference, then the
     * playlist's field, then the service's, then SEQUENTIAL. A saved name that matches no enum
     * constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistDefaultMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Applies the mode to both the local and the service playlist, which may be the same object
     * after onServiceConnected. It also persists the choice so getPlaylistDefaultMode returns it
     * later. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * The service gets the mode through its own setter, the local playlist through its field. The
     * choice is persisted under REPEAT_MODE, which PlaylistManagerReceiver applies to loaded
     * playlists.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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
     * Records the first fully visible row, or 0 when none is fully visible. With a playlist it
     * also records its playback state and current index. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(ListIndex, firstVisible);
                    if (playlist != null) {
                        editor.putString(PlayerState, playlist.playbackState.name());
                        editor.putInt(CurrentTrack, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True means the service currently holds this screen's playlist, not that audio is playing.
     * Receivers, buttons and refreshPlayback use it to ignore another playlist's playback.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so writing is
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony-capable. Only a reported phone type of NONE
     * disables ringtone options.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the menu item exists, its action view is expanded now. Otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Blinking stops only while the time view is known, and the text is left visible so a stopped
     * or playing state never ends up hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Acts only when the service holds this playlist. The title is written only when the title
     * view reference was cleared, so text already set by broadcasts is kept. Pending progress runs
     * are removed before one is posted, so there is never more than one update chain.
     */
    private void refreshPlayback() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeText != null) {
                    currentTimeText.removeCallbacks(progressUpdater);
                    currentTimeText.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The pause button shows only when playing on this playlist, and the play button shows in
     * every other case. When both views exist, exactly one is visible.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved state and the
     * Stopped-state comparison still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * With -1 the primary color becomes the toolbar theme's text color when the theme attribute
     * resolves; otherwise the initial value stays. The primary color tints the play, pause and
     * stop icons and colors both text views. The secondary color is derived from the theme's
     * accent.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeRes = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeRes), primaryColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml; only other uris get a fresh live-stream
     * info request.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * A cache entry counts as present only when the bound cache service maps its file name to a
     * path that exists on disk. Without a bound service every entry counts as missing.
     */
    private boolean isFileValid(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    // Keeps the service's playlist in step with a freshly loaded one.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service holds the same playlist under a different instance, its playing track is
        // located in the loaded copy. That means the service's index if it still points at the
        // playing item, else a match by item, else by uri. The loaded copy takes that index and
        // the service's playback state before replacing the service's playlist. A different
        // playlist in the service is left untouched.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // Update the current track index to the index of the currently playing track (if any)
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = loadedPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
                        loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // Copy the player state.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * May be called from a task callback. It clears the pending task at once and posts the dialog
     * update to the main thread. Null or empty info uses the item title only. Otherwise the
     * stream's song title follows after two line separators, and status, listeners, peak, maximum
     * and bitrate lines fill the stream section.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    if ((info == null) || (info == StreamInfo.empty())) {
                        // Fall back to the title/description information
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        String shoutcastText = info.getSongTitle();
                        trackInfoTitle = shoutcastText.length() > 0 ? (item.title + lineSeparator + lineSeparator + shoutcastText) : item.title;
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }

            });
        }
    }

    /**
     * Applies AudioService broadcasts only while the service holds this playlist. Each state
     * change adjusts buttons, blinking, time and title, then redraws the list. Preparing resets
     * the time and shows the pause button. Stopped resets progress and blanks any real title.
     * Playing restarts progress updates, and Paused starts blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeTextEnabled();
                        refreshPlayback();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    isTimeTextEnabled();
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isStatusTextEnabled();
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }

        }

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkPlaylistCache();
        }

    }

    /**
     * Handles playlist-manager results. A load gets the saved repeat mode or the default, plus the
     * effective shuffle mode, and is synced, shown and written back. A failed load starts an
     * expansion. An expansion gets the default repeat mode and hides the refresh progress. Only
     * expansion errors change the UI.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced: true when the service has no
                // playlist or holds the previous one. In that case the new playlist is handed to
                // the service afterwards.
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : getDefaultRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistDefaultMode();

                Playlist loadedPlaylist = Radio194745_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded playlist gets the saved repeat and shuffle modes.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeTextEnabled();
                    refreshPlayback();

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    checkPlaylistCache();
                }
            } else if ("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode mode = getPlaylistDefaultMode();

                Playlist loadedPlaylist = Radio194745_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    checkPlaylistCache();
                }
                hideRefreshAction();
            } else if ("com.renbelix.narodnamuzika.Radio194745.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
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

    /**
     * Reconciles cache entries with files on disk and the current playback status, off the main
     * thread, through the owner activity's fields. Each playlist item is checked, stopping between
     * items once the task is cancelled. The Boolean result says whether anything changed, and
     * onPostExecute then redraws the list unless cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio194745 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = owner.playlist;
            boolean notify = false;
            if (playlist != null && owner.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With the service bound, each item's cache state is reconciled first. QUEUED
                // downloads are enqueued again when downloads are allowed, and PLAYING or
                // STREAMING marks on items that are not current become STOPPED. The current item
                // of this playlist is then marked PLAYING, STREAMING or PAUSED from the service
                // state.
                if (owner.audioService != null) {
                    boolean isThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem = isThisPlaylist
                            ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int nitems = owner.playlist.size();

                    for (int i = 0; i < nitems && !isCancelled(); i++) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);

                        if (owner.audioCacheService.hasItem(uri)) {

                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                            // Flag and state are checked separately. A downloaded flag whose file
                            // is gone is cleared. A DOWNLOADED state without the flag gets the
                            // flag back if the file exists, or drops to NONE if not.
                            if (cacheItem.downloaded) {
                                // A downloaded entry stays downloaded only when the file exists.
                                // Otherwise it is marked not downloaded and the list is redrawn.
                                if (!owner.isFileValid(cacheItem.fileName)) {
                                    // The cached file has been deleted
                                    owner.audioCacheService.setDownloaded(uri, false);
                                    notify = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (owner.isFileValid(cacheItem.fileName)) {
                                    // The cached file has not been deleted => still downloaded
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    // The cached file has been deleted => status = NONE
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                notify = true;
                            }
                            CacheItem.CacheState status = cacheItem.state;
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    owner.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isThisPlaylist || !isCurrentItem)) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                notify = true;
                            }

                        }
                        if (isThisPlaylist && isCurrentItem) {
                            if (owner.audioService.isPlaying()) {
                                CacheItem.CacheState state = CacheItem.CacheState.PLAYING;
                                if (owner.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                }
                                owner.audioCacheService.setStatus(uri, state);
                                notify = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                notify = true;
                            }
                        }

                    }

                } else {
                    // Without a bound playback service only the file checks run. Status marks are
                    // left as they are, and an entry whose file still matches is skipped without
                    // marking a change.
                    int nitems = owner.playlist.size();
                    for (int i = 0; i < nitems && !isCancelled(); i++) {

                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;

                        if (owner.audioCacheService.hasItem(uri)) {

                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

                            if (cacheItem.downloaded) {
                                if (owner.isFileValid(cacheItem.fileName)) {
                                    continue;
                                }
                                // The cached file has been deleted
                                owner.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (owner.isFileValid(cacheItem.fileName)) {
                                    // The cached file has not been deleted => still downloaded
                                    owner.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    // The cached file has been deleted => status = NONE
                                    owner.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            notify = true;
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return new Boolean(notify);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed, and the
            // owner still has its RecyclerView.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

}
