/*
 * An Android activity that lists one radio playlist in a RecyclerView and drives playback through
 * a bound AudioService, with play, pause, stop, previous, next, shuffle and repeat controls.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers;
 * onStop saves the playlist, unbinds and unregisters them, so every service call checks for a null
 * reference first. The playlist either is built from resource arrays in onCreate or arrives later
 * from Radio195622_PlaylistManager, which loads a saved file or expands the resources and reports
 * back by broadcast. Long-press menus start track-info lookups shown in dialogs 3 and 2, sharing,
 * cache downloads and deletion, and ringtone setting, which can pass through a write-settings
 * screen and a storage permission request. Dialog contents, status text and refresh state are
 * saved in the instance bundle and restored in onCreate.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
 * The activity itself listens to clicks on the control buttons, and PlaylistAdapter reports row
 * taps and context-menu creation back to it through the two adapter interfaces.
 */
public class Radio195622 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    /**
     * Stays -1 until onCreate replaces it with StationNames.getDefaultIndex; it is only used to
     * name the station in share text when no track text can be built.
     */
    int stationIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheLoader cacheLoader;
    /**
     * Cancelled and cleared in onStop, so a reconciliation pass started while visible does not
     * outlive the visible period.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Scroll offset of the track-info dialog, captured in onSaveInstanceState and reapplied when
     * dialog 2 is prepared again after recreation.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; setTrackInfo fills them, onPrepareDialog reads them, and they
     * travel through the instance bundle so a recreated activity can redraw the same dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; a non-null value is
     * parcelled on save and makes onCreate treat the info as still being retrieved.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared by showTrackInfo once a result is delivered.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URL equal to this value is not queried again: isNewHtml returns false for it, and
     * dialog 3 then shows empty stream info at once. Saved and restored under the key
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button and by cancelling it,
     * and it gates filling the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;

    /**
     * Chooses between loading or expanding through the playlist manager and building in memory,
     * and decides whether onStop saves the playlist file and onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item and refreshItem stays null.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    private boolean retainingConfig;
    /**
     * Set when refresh progress is requested before the refresh menu item exists;
     * onCreateOptionsMenu then expands the item and the flag is cleared when progress is hidden.
     */
    private boolean progressPending;

    /**
     * serviceBound turns true only in onServiceConnected; bindRequested covers the gap between
     * bindService and that callback so onStart does not bind twice. onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Null until the audio connection is made; every use checks for null because the binding is
     * dropped in onStop and the reference is cleared in onDestroy.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The activity's LocalBroadcastManager, used here only to register and unregister the
     * receivers in onStart and onStop.
     */
    private LocalBroadcastManager broadcastSender;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * When false the share action is removed from the options menu; when true it is pinned to the
     * toolbar with an icon.
     */
    private boolean showShareAction = true;

    /**
     * Feature switches for the long-press menu. With these defaults only the share entry and, for
     * non-null items, the track-info entry are added, and groups 1 to 3 in onContextItemSelected
     * do nothing unless their switch is true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * The ringtone request waiting on a dialog, a permission result or the write-settings screen;
     * -1 in both fields means nothing is pending, and each path that finishes or abandons the
     * request resets both to -1.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    /**
     * Last text put in the title view, restored after recreation and compared with the no_track
     * string to decide whether to blank the title when playback stops.
     */
    private String statusText;
    private TextView trackTitleView;
    private TextView currentTimeView;
    /**
     * Codes 1 to 3 serve both as the type argument of startRingtoneSet and as the storage
     * permission request codes, so onRequestPermissionsResult can tell which sound to set; 50 is
     * the activity-result code for the write-settings screen.
     */
    private static final int REQUEST_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_ALARM_PERMISSION = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    private SeekBar seekBar;
    /**
     * Phase of the paused-time blink; each blink tick shows or hides the current-time view and
     * flips this flag.
     */
    private boolean blinkVisible = false;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * One toast is kept and reused by showToast, so a quick series of mode changes replaces the
     * text of the visible toast instead of queueing new ones.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * Starting ARGB values for the control tint; applyColors overwrites textColor when a colour
     * can be resolved and derives accentColor from it.
     */
    private int textColor = -536870913;
    private int accentColor = -536870913;
    /**
     * When true, the first service connection or adapter setup plays track 0 if the service is
     * idle; onCreate sets it false.
     */
    private boolean autoPlayFirst;
    /**
     * Track to play once both the playlist and the service are ready; read from the AutoPlayTrack
     * extra on a fresh launch only and reset to -1 after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playbackPreference = PlayerType.STREAM;
    private static ParentChecker parentChecker;
    private static boolean initialized;

    static {
        // The static block runs once per class load, so parentChecker is shared by every instance
        // of this activity.
        initialized = true;
        parentChecker = new ParentChecker();
    }

    /**
     * Builds the lower-cased event name "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195622_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The pending pair is recorded before any dialog or permission request, because those
     * callbacks and onRequestPermissionsResult only see the fields, not these arguments.
     */
    private void startRingtoneSet(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // This branch runs while storage writing is not yet granted.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, a confirm dialog is shown first
            // and the system request is only made after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Any button other than OK or Cancel falls into default and abandons the
                        // request the same way Cancel does.
                        switch (which) {
                        default:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // pendingType still equals the type passed in here, so the request
                            // code again identifies which sound is being set.
                            ActivityCompat.requestPermissions(Radio195622.this,
                                new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                pendingType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingType = -1;
                            pendingIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // The type doubles as the request code, which onRequestPermissionsResult maps back
                // to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{ android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // With storage already writable the sound is set at once. Request type 3 maps to
            // setRingtone type 4, the alarm type in getTypeName; an unknown type does nothing, yet
            // the pending pair is still cleared below.
            switch (type) {
                case 1:
                    setRingtone(index, 1);
                    break;
                case 2:
                    setRingtone(index, 2);
                    break;
                case 3:
                    setRingtone(index, 4);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    @Override
    public final void onItemClick(int which) {
        if (which >= 0) {
            playTrack(which);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu contextmenu, int which) {
        // The item id of each entry is the row index and the group id names the action; an index
        // outside the playlist adds nothing, so the menu opens empty.
        if (playlist != null && playlist.isValidIndex(which)) {
            AudioItem item = playlist.getItem(which);
            // A null item still gets a header and the other enabled entries, but no track-info
            // entry.
            if (item != null) {
                String header = item.title;
                contextmenu.setHeaderTitle(header);
                contextmenu.add(6, which, 0, R.string.audio_context_menu_track_info);
            } else {
                contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setRingtone that
            // refuses ringtones on devices without a phone.
            if (ringtoneEnabled && hasTelephony()) {
                contextmenu.add(1, which, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextmenu.add(2, which, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextmenu.add(3, which, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextmenu.add(4, which, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android M no separate permission is needed to write system settings, so the result is
     * true there; from M on it depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                result = true;
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    startRingtoneSet(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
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
            // Play hands the activity's playlist to the service and starts it at the playlist's
            // current index, or index 0 when there is no playlist, with player type 3 in both the
            // service field and the intent extra.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Each control sends its command by starting the service with an explicit
                    // intent whose action string comes from the service itself.
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
            } else if (id == R.id.prev) {
                // When the service is playing this same playlist the service moves to the previous
                // track; otherwise only the local playlist index moves and the list is redrawn to
                // show the new current row.
                if (isPlaylistActive()) {
                    Intent startIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when this playlist is active,
                // otherwise the local playlist advances with reason MANUAL.
                if (isPlaylistActive()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
                // toast naming the new state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
                // mode is read as OFF, so a tap sets ONE_TRACK on the service and in the
                // preferences.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu, and the group id picks the
     * action. Groups 11 to 19 are handled here as well.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        int which = menuitem.getItemId();
        // An item id of -1 carries no row index, so the selection goes to the base class without a
        // group lookup.
        if (which == -1) {
            return super.onContextItemSelected(menuitem);
        }
        int groupId = menuitem.getGroupId();
        switch (groupId) {
            // Each handled group returns true even when its feature switch is off, so the
            // selection counts as handled and does not reach the base class.
            case 1:
                if (ringtoneEnabled) {
                    // Writing system settings is checked first; only once it is allowed does
                    // startRingtoneSet go on to the storage permission.
                    if (canWriteSettings()) {
                        startRingtoneSet(REQUEST_RINGTONE_PERMISSION, which);
                    } else {
                        requestWriteSettings(REQUEST_RINGTONE_PERMISSION, which);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSet(REQUEST_NOTIFICATION_PERMISSION, which);
                    } else {
                        requestWriteSettings(REQUEST_NOTIFICATION_PERMISSION, which);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startRingtoneSet(REQUEST_ALARM_PERMISSION, which);
                    } else {
                        requestWriteSettings(REQUEST_ALARM_PERMISSION, which);
                    }
                }
                return true;
            case 4:
                if (shareEnabled) {
                    // Share text comes from describeNowPlaying; an empty result falls back to
                    // "listening to" with the station name. A missing item or playlist shows an
                    // error toast and nothing is shared.
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(which);
                        if (item != null) {
                            String shareText = describeNowPlaying(item);
                            if (shareText.length() == 0) {
                                String stationName = StationNames.getName(this, stationIndex);
                                shareText = getString(R.string.listening_to, stationName);
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
                return true;
            case 6:
                // Track info only records the item and opens progress dialog 3; onPrepareDialog
                // for that dialog starts the actual lookup.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null) {
                        item.type.isLiveStream();
                        gettingTrackInfoItem = item;
                        showDialog(3);
                    }
                }
                return true;
            case 11:
                // Download the track and start playing it once the download is done
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    // Only downloadable items that are not live streams are fetched; other items
                    // fall through and the selection is still consumed.
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one for the same service action; with flags 0 a match would reuse the
                        // earlier extras and play the wrong track.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", which);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195622_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        // A PendingIntent for the playlist manager's load action travels in the
                        // play intent as PLAYLIST_LOAD_INTENT, next to the playlist id and manager
                        // prefix.
                        Intent loadIntent = Radio195622_PlaylistManager.createLoadIntent(this, "Radio195622_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // If no PendingIntent can be built the download is not started and an
                        // error toast is shown instead.
                        if (autoplayIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // The bound cache service is called directly; when it is not bound, the
                        // same download is requested by starting AudioCacheService with the
                        // DOWNLOAD action and autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case 12:
                // Queues a download without autoplay: directly when the cache service is bound,
                // otherwise through a DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(item.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens and no
                // intent is sent.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                return true;
            case 14:
            // Groups 14 and 15 both play the chosen row through playTrack.
            case 15:
                playTrack(which);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // Pause applies only when the service is playing this playlist and the chosen row
                // is its current track; auto start is turned off before the pause intent is sent.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                // Stop has the same guard as pause: same playlist and the chosen row is the
                // current one.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                // Resets the saved playback progress of the row to 0. On the current track of the
                // active playlist playback is stopped first; elsewhere only the cache progress
                // changes, and then only when the cache service is bound.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(which)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(which), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(which), 0);
                        changed = true;
                    }
                    // The list is redrawn only when something changed, so rows reflect the reset
                    // progress.
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                // Deletes the cached file for the row through the bound cache service, or through
                // a DELETE intent to AudioCacheService when it is not bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(which);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                // Group ids not listed here go to the base class.
                return super.onContextItemSelected(menuitem);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastSender = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195622_activity_title);

        // Inflates the radio controls into the stub. setInflatedId(View.NO_ID) (View.NO_ID) lets the
        // inflated root keep the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated so those in the radio controls
        // layout can be found; any that are missing are skipped.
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

        // The recycler view is used without a null check, so the content layout must contain a
        // view with id recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean retrievingTrackInfo = false;
        // Restore from the instance bundle. Either an open info dialog or an item still being
        // fetched counts as retrieving track info, which changes the playlist age limit below.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            retrievingTrackInfo = showingTrackInfo;
            // The keys here must match those written in onSaveInstanceState, including
            // LastBad7Html.
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                retrievingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // A saved status text is written back to the title view straight away so the control
            // bar shows the same text after rotation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = getIntent();
        // AutoPlayTrack is read only on a fresh launch; after recreation the bundle is non-null
        // and the track is not played a second time.
        if ((activityIntent != null) && (bundle == null)) {
            autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // While the playlist manager is still loading or expanding, no new request is made and its
        // broadcast will deliver the playlist; the expandable flag is only computed on a fresh
        // launch because a restored bundle already holds it.
        if (Radio195622_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio195622_track_types,
                        R.array.Radio195622_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // During an expansion the refresh progress is shown, or deferred through
            // progressPending until the options menu exists.
            if (Radio195622_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        } else {
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio195622_track_types,
                    R.array.Radio195622_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // reload a saved playlist only if it is younger than a day
                long maxAgeMillis = (!showingTrackInfo && !retrievingTrackInfo) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that is not expandable is built synchronously from four resource
                // arrays, with repeat OFF, the remembered shuffle mode and this class as owner,
                // and goes straight to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195622/radio_playlist_586937_236164_195622";
                expander = expander.withResources(this,
                        R.array.Radio195622_track_files,
                        R.array.Radio195622_track_titles,
                        R.array.Radio195622_track_descriptions,
                        R.array.Radio195622_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupAdapter();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in lastRotation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 means no content colour is known yet, so applyColors takes the text colour from the
        // toolbar theme.
        applyColors(-1);
    }

    /**
     * The task fields are cleared first so cancelling the progress dialog afterwards does not
     * cancel a finished task. The dialog work is posted to the handler, which was created with the
     * activity and runs on its looper; the order is close the progress dialog, fill the fields,
     * reset the scroll and open dialog 2, whose prepare step reads those fields.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo trackInfo) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * trackInfo is compared to StreamInfo.empty() by identity. The title becomes "<title>", a
     * blank line, then the description. The stream block has five lines: online/offline, current
     * and unique listeners, peak, max, and bitrate. Artist, album and year are always emptied, so
     * onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, StreamInfo trackInfo) {
        String shoutcastInfo;
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // When the stream reports a song title, the dialog title is the item title, two line
            // separators, then that song title, e.g. "Radio One", "", "Some Song" on three lines;
            // otherwise the item title alone.
            trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle()
                    : item.title;
            shoutcastInfo = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            // With no info, or the shared empty instance, only title and description are shown and
            // the stream section is hidden because its text is empty.
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        default:
            return super.onCreateDialog(id);
        case 3: {
            ProgressDialog progressdialog = new ProgressDialog(this);
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling only acts when a task is running: it interrupts the task, clears
                    // the pending item and removes the dialog so it is rebuilt fresh next time.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        removeDialog(3);
                    }
                }
            });
            return progressdialog;
        }
        case 2: {
            // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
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
        }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Finishes through the base class's three-argument onCreateOptionsMenu, passing false as
        // the last argument.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into contentAdLayout after the base class handles the delayed
        // load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A lookup still running is cancelled here so its result is not delivered to a destroyed
        // activity; unbinding from the services already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean result = false;

        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                // This entry shows only a "no current track" toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the refresh so setupAdapter can scroll back
                // to it when the expanded playlist arrives.
                savePosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newShuffleMode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newShuffleMode, null);
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat entries act only when a playlist exists; otherwise they fall through to
                // the base class.
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    result = true;
                }
                break;
            }

            case R.id.share: {
                // Share text prefers the service's now-playing text, skipping empty text and the
                // no_track string, then appends the item's URI when it is shareable; e.g. text
                // "Song" and URI "u" give the listening_to string for "Song", a space and "u".
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if ((item != null) && (item.hasShareableUri())) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item = playlist.getCurrentItem();
                    shareText = describeNowPlaying(item);
                }
                // When nothing could be described, the text falls back to "listening to" plus the
                // station name.
                if (shareText.length() == 0) {
                    String stationName = StationNames.getName(this, stationIndex);
                    shareText = getString(R.string.listening_to, stationName);
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(shareIntent);
                result = true;
                break;
            }

            case R.id.stop:
                // Stop sends the service's stop action when bound and is consumed even when not
                // bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
        }
        return ((result) || (super.onOptionsItemSelected(menuitem)));
    }

    @Override
    protected void onPause() {
        // The list position and playback state are written on every pause so setupAdapter can
        // restore them later.
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        default:
            break;

        case 3: {
            AudioItem item = gettingTrackInfoItem;
            if (item != null) {
                // Live streams are queried for stream info only when their URL is not the one
                // remembered in lastBadHtml; otherwise the dialog moves straight to empty info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        gettingTrackInfoItem = item;
                        Radio195622StreamResultListener streamResultListener = new Radio195622StreamResultListener(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamResultListener);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    gettingTrackInfoItem = item;
                    Radio195622TrackInfoHandler trackInfoHandler = new Radio195622TrackInfoHandler(this, item);
                    // Asset tracks are opened inside the playlist folder when it is set, e.g.
                    // folder "radio" and uri "a.mp3" give "radio/a.mp3"; other tracks are fetched
                    // from their URI by RemoteInfoTask.
                    if (item.isAsset()) {
                        AssetInfoTask assetinfotask = new AssetInfoTask(trackInfoHandler);
                        trackInfoTask = assetinfotask;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                uri = folder + '/' + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetinfotask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException ioexception) {
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio195622AssetErrorRunnable(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteinfotask = new RemoteInfoTask(trackInfoHandler);
                        trackInfoTask = remoteinfotask;
                        remoteinfotask.execute(new String[] {item.uri});
                    }
                }
            } else if (handler != null) {
                // Dialog 3 opened with no item posts Radio195622NoTrackRunnable instead of fetching.
                handler.post(new Radio195622NoTrackRunnable(this));
            }
            break;
        }
        case 2: {
            // Dialog 2 is filled only while it is meant to show and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                break;
            }
            TextView titletext = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titletext != null) {
                // An empty or missing title is replaced by the "track has no title" string.
                String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                titletext.setText(text);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section follows the same rule: non-empty text shows its heading, divider line
            // and text, and empty or null text hides all three with GONE so no blank space
            // remains.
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

                    // The scroll is posted so it runs after the text is laid out; scrolling
                    // earlier would clamp to the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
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

            break;
        }
        }
    }

    @Override
    public void onRequestPermissionsResult(int which, String[] permissions, int[] grants) {
        switch (which) {
        case REQUEST_RINGTONE_PERMISSION:
            if (grants.length > 0 && grants[0] == 0) {
                setRingtone(pendingIndex, 1);
            }
            break;
        case REQUEST_NOTIFICATION_PERMISSION:
            if (grants.length > 0 && grants[0] == 0) {
                setRingtone(pendingIndex, 2);
            }
            break;
        case REQUEST_ALARM_PERMISSION:
            if (grants.length > 0 && grants[0] == 0) {
                setRingtone(pendingIndex, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(which, permissions, grants);
            break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed when returning to this activity: an EXPANDED
        // status expands again, a SAVED status reloads with the same one-day limit as onCreate,
        // and other statuses leave the playlist alone.
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio195622_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause sets it
        // back to false.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes everything onCreate restores; the dialog scroll offset is read live from the view
        // only while the info dialog is showing.
        super.onSaveInstanceState(bundle);

        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        // Binds the audio service once, using the START action and player type 3, binds the cache
        // service, registers each receiver that is not already registered, then refreshes the
        // now-playing display.
        super.onStart();

        playbackPreference = PodcastPreferences.getPlayerType(this);

        // bindRequested stops a second bind while the first is still waiting for
        // onServiceConnected.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // A receiver is registered only when its field is null; onStop unregisters it and clears
        // the field, which keeps registrations paired with unregistrations.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastSender.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastSender.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastSender.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        // The expanded playlist is saved here unless the manager is already saving or expanding,
        // so its work is not started twice.
        super.onStop();

        if ((playlistIsExpandable) && (!Radio195622_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is paired with the bound flags, and bindRequested is reset so the next onStart
        // binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastSender.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastSender.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastSender.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Pending position updates are removed so the updater does not keep rescheduling itself
        // while stopped.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(positionUpdater);
        }

        // The cached title view and seek bar are dropped so they are looked up again after
        // restart.
        trackTitleView = null;
        seekBar = null;
        // Blinking is stopped and the time view is made visible so it does not stay hidden from a
        // blink phase.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int contentColor) {
        // -1 means no background colour; the control bar then keeps its current background, but
        // the content colour is still applied.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Maps setRingtone's sound type to a display name: 1 ringtone, 2 notification sound, 4 alarm
     * sound. Any other value, including request code 3, throws IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int messageId;
        switch (type) {
            case 1:
                messageId = R.string.ringtone;
                break;
            case 2:
                messageId = R.string.notification_sound;
                break;
            case 4:
                messageId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(messageId);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
        // PlaylistManagerReceiver; a saved file older than maxAgeMillis is not used.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.action.LOAD", null, this,
                Radio195622_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195622_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    // Hands the activity's playlist to the audio service, keeping the service's current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a playlist that is neither identical to the activity's playlist
        // nor the same playlist as the new one, nothing is handed over. Otherwise the service's
        // current track is kept: its index is used if it still points at the playing item, else
        // the item is searched in the new playlist by identity and then by URI. The playback state
        // is copied from the service.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.isIdentical(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int playlistIndex = audioServicePlaylist.getCurrentIndex();
                    if ((playlistIndex == -1) || (!AudioItem.areSame(audioServicePlaylist.getItem(playlistIndex), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    // An index that is not found, -1, is not applied, so the new playlist keeps
                    // its own current index.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }


    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, because after the assignment below
                // playlist is already the new list and the comparison would no longer describe the
                // old one.
                boolean serviceAndActivityPlaylistsAreSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat mode on an incoming playlist is the saved one (OFF when none is saved),
                // and shuffle comes from getShuffleMode.
                SharedPreferences prefs = getPlayerPrefs();
                String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                // The saved name must match a RepeatMode constant; valueOf throws on any other
                // name.
                Playlist.RepeatMode rememberedRepeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode rememberedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio195622_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rememberedRepeatMode;
                    playlist.shuffleMode = rememberedShuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();
                    // A freshly loaded playlist is written back to its file right away.
                    savePlaylistFile();

                    if (serviceAndActivityPlaylistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // If the service is paused on this playlist the time starts blinking, as it
                    // does after a pause broadcast.
                    if ((audioService != null) && (isPlaylistActive()) &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }

            } else if ("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the playlist is rebuilt by expanding the
                // resources.
                refreshPlaylist();

            } else if ("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceAndActivityPlaylistsAreSame = (audioService != null) &&
                        ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                // An expanded playlist always starts with repeat OFF, unlike a loaded one, which
                // keeps the saved repeat mode.
                Playlist.RepeatMode rememberedRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode rememberedShuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio195622_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rememberedRepeatMode;
                    playlist.shuffleMode = rememberedShuffleMode;
                    syncServicePlaylist(playlist);

                    setupAdapter();

                    if (serviceAndActivityPlaylistsAreSame) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Refresh progress is hidden whether or not an expanded playlist was delivered.
                hideRefreshProgress();

            } else if ("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The status extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // changes the screen, by hiding the refresh progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service is not playing this activity's playlist, so
            // another playlist's playback does not change these controls.
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // stateName must be the exact name of an AudioService.PlaybackState. A null or unknown
                // name throws.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the track title from the service, the pause button and a
                    // time of 0:00 with blinking stopped.
                    case Preparing: {
                        if (audioService != null) {
                            String trackTitle = audioService.getNowPlayingText();
                            setTrackTitle(trackTitle);
                        }
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track
                        // string.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }

                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if ((blinkTimer != null) && (currentTimeView != null)) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Pause shows the play button and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // After any state change the list is redrawn so rows reflect the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is both shown on the seek bar, when
                    // present, and formatted as text.
                    int seekPos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormatter.format(seekPos));
                } else {
                    int seekPos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPos));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string; a non-empty text arriving
                // while the service is stopped and the title still shows a track name blanks the
                // title instead.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track)))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                // Error messages replace the title text; an error without a message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records of every playlist item with the files on
     * disk and with the service's current track. owner must be set before execute, because every
     * step reads the playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio195622 owner;

        CacheSyncTask() {
            super();
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            Playlist playlist = owner.playlist;
            // Nothing is done without a playlist and a bound cache service; the result is then
            // false and onPostExecute does not redraw.
            if ((playlist != null) && (owner.audioCacheService != null)) {
                boolean networkReady = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean serviceAndActivityPlaylistsAreSame =
                            owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (serviceAndActivityPlaylistsAreSame) {
                        // When the service plays another playlist, an empty item is used as
                        // current, so no row here counts as the current track.
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked per item so a cancel in onStop ends the loop
                        // early; the changes made so far are still reported.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;

                        boolean sameAsCurrent = item.isSameAs(currentItem);
                        if (owner.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
                            // A record marked downloaded whose file is gone is marked not
                            // downloaded; a record in state DOWNLOADED without the flag gets the
                            // flag if its file exists, or is reset to NONE if not.
                            if (cacheItem.downloaded) {
                                boolean fileExists = owner.isFileCached(cacheItem.fileName);
                                if (!fileExists) {
                                    owner.audioCacheService.setDownloaded(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = owner.isFileCached(cacheItem.fileName);
                                if (fileExists) {
                                    owner.audioCacheService.setDownloaded(itemUri, true);
                                } else {
                                    owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are handed to the download queue only when downloads
                            // are currently allowed, and only if they are downloadable and not
                            // live streams.
                            if (networkReady &&
                                (cacheState == CacheItem.CacheState.QUEUED)) {
                                if ((item.isDownloadable()) &&
                                    (!item.type.isLiveStream())) {
                                    owner.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                       (cacheState == CacheItem.CacheState.STREAMING)) {
                                // Items left in PLAYING or STREAMING that are not the service's
                                // current track of this playlist are set to STOPPED.
                                if ((!serviceAndActivityPlaylistsAreSame) ||
                                    (!sameAsCurrent)) {
                                    owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing and
                        // PAUSED while paused; a stopped current track keeps its state.
                        if (serviceAndActivityPlaylistsAreSame && sameAsCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; queued downloads and
                    // playing states are not touched.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (!owner.audioCacheService.hasItem(itemUri)) {
                            continue;
                        }
                        CacheItem cacheItem = owner.audioCacheService.getCacheItem(itemUri);
                        if (cacheItem.downloaded) {
                            boolean fileExists = owner.isFileCached(cacheItem.fileName);
                            if (!fileExists) {
                                owner.audioCacheService.setDownloaded(itemUri, false);
                                changed = true;
                            }
                        } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                            boolean fileExists = owner.isFileCached(cacheItem.fileName);
                            if (fileExists) {
                                owner.audioCacheService.setDownloaded(itemUri, true);
                            } else {
                                owner.audioCacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (owner.playlist != null) {
                AudioCacheService cacheService = owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        final protected void onCancelled() {
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the pass changed a record and was not cancelled.
            if ((!isCancelled()) && (changed) && (owner.recyclerView != null)) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    private boolean isFileCached(String filePath) {
        // A null or empty name counts as not cached, as does any name while the cache service is
        // unbound; otherwise the service resolves the name to a path that must exist on disk.
        return (audioCacheService != null) &&
                (filePath != null) && (filePath.length() > 0) &&
                (new File(audioCacheService.getFilePath(filePath))).exists();
    }


    /**
     * Formats an item for sharing and wraps it in the listening_to string. Title "T" with album
     * "A" and year "Y" gives "T (A, Y)"; artist "R" alone gives "T (R)"; a shareable URI is
     * appended after a space. Without a title the URI alone is used, and a null item yields the
     * string with an empty argument.
     */
    private String describeNowPlaying(AudioItem audioitem) {
        String result = "";
        if (audioitem != null) {
            String title = audioitem.title;
            boolean goodTitle = (title != null) && (title.length() > 0);
            if (goodTitle) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean goodAlbum = (album != null) && (album.length() > 0);
                boolean goodArtist = (artist != null) && (artist.length() > 0);
                boolean goodYear = (year != null) && (year.length() > 0);
                if ((goodAlbum) || (goodArtist) || (goodYear)) {
                    title += " (";
                    if (goodAlbum) {
                        title += album;
                        if (goodArtist) {
                            title += ", " + artist;
                        }
                        if (goodYear) {
                            title += ", " + year;
                        }
                    } else if (goodArtist) {
                        title += artist;
                        if (goodYear) {
                            title += ", " + year;
                        }
                    } else if (goodYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (audioitem.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioitem.uri;
                }
                result = title;
            } else {
                String uri = audioitem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    result = audioitem.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    private boolean hasTelephony() {
        // A missing telephony service counts as having telephony, so only a device reporting phone
        // type NONE is refused.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }


    private boolean isPlaylistActive() {
        // The activity's playlist is active when the bound service reports the same playlist;
        // other controls and receivers key their behaviour on this.
        return (audioService != null) && (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Records the request, then asks for confirmation; OK opens the system page for this package,
     * whose result returns to onActivityResult with code 50.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
    }

    /**
     * The same click listener serves both buttons, which it tells apart by the button constant;
     * dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(R.string.ok, onClickListener)
            .setNegativeButton(R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }


    private void updatePlayPauseButtons(boolean playingState) {
        // Pause is shown only while playing this activity's playlist; in every other case play is
        // shown, even if another playlist is playing.
        boolean playing = (playingState) && (isPlaylistActive());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewHtml(String url) {
        // A null URL is never treated as new, so no stream lookup starts for it.
        return (url != null) && (!url.equals(lastBadHtml));
    }


    private void savePlaylistFile() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.action.SAVE", null, this,
                Radio195622_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195622_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // starts it.
        Radio195622_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Applies the mode to the activity's playlist and to the service's playlist, then stores its
     * name under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist serviceAudioPlaylist;
        if (audioService != null) {
            serviceAudioPlaylist = audioService.getPlaylist();
        } else {
            serviceAudioPlaylist = null;
        }
        if (serviceAudioPlaylist != null) {
            serviceAudioPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getShuffleMode already sees the new
                // value.
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service and the playlist and stores it under REPEAT_MODE, the key
     * PlaylistManagerReceiver reads when a saved playlist is loaded.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyColors(int contentColor) {
        // With -1 the text colour comes from the toolbar theme when that attribute resolves;
        // otherwise the previous textColor is kept. Any other value is used as given.
        if (contentColor == -1) {
            int themeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeAttrId != 0) {
                Context theme = ThemeUtils.getThemedContext(this, themeAttrId);
                int k = ThemeUtils.getTextColor(theme);
                textColor = k;
            }
        } else {
            textColor = contentColor;
        }
        // accentColor starts equal to textColor and is replaced by the theme accent when the
        // attribute resolves; the views below are tinted with textColor only.
        accentColor = textColor;
        int themeAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeAttrId != 0) {
            Context theme = ThemeUtils.getThemedContext(this, themeAttrId);
            int l = ThemeUtils.getAccentColor(theme, textColor);
            accentColor = l;
        }
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null) {
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        imageview = (ImageView) findViewById(R.id.pause);
        if (imageview != null) {
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleview = (TextView) findViewById(R.id.track_title);
        if (titleview != null) {
            titleview.setTextColor(textColor);
        }
        titleview = (TextView) findViewById(R.id.time_current);
        if (titleview != null) {
            titleview.setTextColor(textColor);
        }
        imageview = (ImageView) findViewById(R.id.stop);
        if (imageview != null) {
            imageview.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRingtone(int index, int type) {
        // Refuses with a toast when external storage is not mounted, the playlist or item is
        // missing, the item is a live stream, or a ringtone is requested on a device without
        // telephony; otherwise SetRingtoneService gets the item, playlist folder and sound type.
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (mounted) {
            AudioItem audioitem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioitem = playlist.getItem(index);
                }
                if (audioitem == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                } else {
                    if (audioitem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if ((!hasTelephony()) && (type == 1)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioitem);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setCurrentTime(String timeString) {
        // The view is looked up lazily because onStop and layout changes can leave the field
        // unset.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The index is set on the playlist before asking the adapter, so service and list
            // agree on the current row; an index the adapter cannot resolve starts nothing.
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (adapter != null) {
            audioitem = adapter.getItem(index);
        }
        if ((audioitem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes updateNowPlaying fetch the new track's text,
            // since it only sets the title when that field is null.
            trackTitleView = null;
            // If the service is not bound yet, the same start intent is used to bind, and the
            // now-playing display is refreshed when onServiceConnected runs.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * The adapter is created once and later only receives the new playlist, then the list scrolls
     * to the position saved by savePosition.
     */
    private void setupAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195622));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            boolean serviceAndActivityPlaylistsAreSame;
            // A pending AutoPlayTrack plays only if the service is stopped, or paused on another
            // playlist, and is consumed either way; without the service this step waits for
            // onServiceConnected.
            if (autoPlayTrack >= 0) {
                serviceAndActivityPlaylistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceAndActivityPlaylistsAreSame)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending track or autoPlayFirst, playback is left as it is.
                if (!autoPlayFirst) {
                    return;
                }
                serviceAndActivityPlaylistsAreSame = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceAndActivityPlaylistsAreSame)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    private SharedPreferences getPlayerPrefs() {
        // All player modes live in one private preferences file shared by name.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name must match a ShuffleMode constant, since valueOf throws otherwise. With
        // nothing stored, the playlist's mode is used, then the service's, then SEQUENTIAL.
        Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private void savePosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored; -1, when no row is fully visible, is saved as
            // 0. The playlist's playback state and current index are stored alongside.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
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
     * Expands the refresh item to show progress when it exists; when it does not, progressPending
     * stays true so onCreateOptionsMenu expands it later.
     */
    private void updateRefreshItem() {
        boolean findRefreshItem = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            findRefreshItem = false;
        }
        progressPending = findRefreshItem;
    }

    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    private void refreshPlaylist() {
        // Sets up an empty AUTOMATIC playlist in the manager and sends the four resource array ids
        // and the file name so the manager expands and then saves it. The result arrives as
        // PLAYLIST_EXPANDED, which hides the progress shown here.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195622.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio195622_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195622/radio_playlist_586937_236164_195622";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Playlist newPlaylist = expander.build();
        Radio195622_PlaylistManager.setCurrentPlaylist(newPlaylist);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195622_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195622_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195622_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195622_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195622_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Refreshes the seek bar and time once and reposts itself every 1000 ms only while the service
     * is playing, so it stops on its own after pause or stop. A position of -1 shows 0:00.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    // Makes the current time blink while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created with the activity, so posted runnables run on the activity's looper; showTrackInfo
     * and the dialog error paths use it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            audioService = (AudioService) ((ServiceBinder) ibinder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            if ((audioService != null) && (isPlaylistActive()) &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceAudioPlaylist = audioService.getPlaylist();
                if ((serviceAudioPlaylist == null) || (serviceAudioPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceAudioPlaylist)) {
                    playlist = serviceAudioPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceAudioPlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    private void updateNowPlaying() {
        // Nothing is updated unless the service is bound and playing this playlist.
        if ((audioService != null) && (isPlaylistActive())) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTime((position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Removing before posting keeps a single position-update chain, even when this
                    // runs several times.
                    currentTimeView.removeCallbacks(positionUpdater);
                    currentTimeView.postDelayed(positionUpdater, 1000L);
                }
            } else {
                setCurrentTime("0:00");
            }
            // The buttons follow the service's playing state whether or not it has a current
            // track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            // Once connected, the cache service is pointed at the shared audio_cache.dat file and
            // the per-activity Radio195622_cache.dat file is merged into it and deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) ibinder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195622_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentname) {
            cacheBound = false;
            // Disconnection clears the bound flag and the cache loader; audioCacheService itself
            // is not cleared here.
            cacheLoader = null;
        }
    };
    /**
     * Tracks the cache binding so onStart binds only once and onStop unbinds only what was bound.
     */
    private boolean cacheBound;

}
