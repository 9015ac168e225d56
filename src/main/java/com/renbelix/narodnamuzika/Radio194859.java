/*
 * Shows one station's track list in a RecyclerView with play, pause, stop, previous, next, shuffle
 * and repeat controls, and drives playback by binding to AudioService and sending it intents.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop saves the playlist, unbinds and unregisters them, so the service fields can be null
 * whenever a handler runs. The playlist is either built straight from resource arrays or loaded,
 * expanded and saved by Radio194859_PlaylistManager, whose broadcasts replace the playlist field
 * and hand it to the service. A per-row context menu leads to sharing, downloads, a track info
 * dialog, or setting a system sound once the write-settings and storage permissions are granted.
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
 * Implements the adapter's item-click and context-menu callbacks alongside the view click
 * listener; the AndromoActivity hooks overridden below supply toolbar, ad and analytics behaviour
 * to the base class.
 */
public class Radio194859
extends AndromoActivity
implements View.OnClickListener,
           PlaylistAdapter.ItemClickListener,
           PlaylistAdapter.ContextMenuListener  {
    /**
     * Context menu group ids. onContextItemSelected switches on the group id and reads the
     * playlist position from the item id. onCreateItemContextMenu itself adds only the ringtone,
     * notification, alarm, share and info groups.
     */
    private static final int GROUP_RINGTONE = 1;
    private static final int GROUP_NOTIFICATION = 2;
    private static final int GROUP_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_SHOW_INFO = 6;
    private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_PLAY = 14;
    private static final int GROUP_DOWNLOAD_AND_PLAY_WITHOUT_CACHING = 15;
    private static final int GROUP_PAUSE = 16;
    private static final int GROUP_STOP = 17;
    private static final int GROUP_RESET_PROGRESS = 18;
    private static final int GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Ids for the showDialog/onCreateDialog/onPrepareDialog path: GETTING_TRACK_INFO is the
     * spinner shown while info is fetched, and TRACK_INFO is the result dialog that replaces it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * These request codes double as the system-sound kind: requestStoragePermissionAndSet uses the
     * same value as the permission request code, and onRequestPermissionsResult maps it back to a
     * RingtoneManager type. REQUEST_WRITE_SETTINGS is the activity-result code for the
     * write-settings screen.
     */
    private static final int REQUEST_WRITE_STORAGE_FOR_RINGTONE = 1;
    private static final int REQUEST_WRITE_STORAGE_FOR_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_STORAGE_FOR_ALARM = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private View trackInfoView;
    /**
     * The trackInfo* strings are what the info dialog shows. onSaveInstanceState writes them and
     * onCreate reads them back, so onPrepareDialog can refill a recreated dialog without fetching
     * again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set while the spinner is up and cleared once a
     * result arrives; it is saved as a Parcelable so that after recreation onCreate knows a fetch
     * was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch; cancelling the spinner dialog cancels it with interruption allowed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares stream uris against this; a live item whose uri equals it skips the
     * stream-info fetch and shows empty info instead. Being volatile, writes from one thread are
     * seen by reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True while the result dialog is open; its OK button and cancel listener clear it, and
     * onSaveInstanceState only records the scroll offset while it is true.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private MenuItem refreshMenuItem;
    /**
     * progressWhenReady records that a refresh animation was asked for before the options menu
     * existed; onCreateOptionsMenu starts the animation once refreshMenuItem is found.
     * needRefreshAction decides whether the refresh item stays in the menu at all.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames' default index, and
     * the share handlers use it for the station name.
     */
    int stationIndex = -1;
    /**
     * A permission request in progress: the sound kind and the row position, both -1 when nothing
     * is pending. Every result, refusal or cancel path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;
    /**
     * Overwritten by applyToolbarColors: accentColor tints the control icons and text, and
     * accentColorVariant is derived from it through the toolbar theme.
     */
    private int accentColor = -536870913;
    private int accentColorVariant = -536870913;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or setupPlaylistAdapter first runs with both a playlist and a service
     * plays it and resets it to -1. autoPlayPending asks for track 0 in the same way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * These flags gate both the context menu entries and the matching branches of
     * onContextItemSelected, so turning one off hides the entry and ignores a stale selection.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private Playlist playlist;
    /**
     * serviceBinding marks a bind call in flight so onStart does not issue a second one before
     * onServiceConnected sets serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Last text shown as the track title; setTrackTitle keeps it current and it is saved across
     * recreation so onCreate can show it again before the service reconnects.
     */
    private String statusText;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Names the visibility the next blink tick will set; each tick flips it, so the time text
     * alternates between visible and invisible.
     */
    private boolean timeBlinkVisible = false;
    /**
     * One Toast reused by showToast; its text is replaced for each shuffle or repeat message
     * instead of a new Toast being made each time.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the thread that built the activity; fetch
     * callbacks use it to do their dialog work there.
     */
    private final Handler handler = new Handler();
    private CacheLoader cacheHelper;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    /**
     * True when the track arrays need expanding through Radio194859_PlaylistManager instead of
     * being read directly; saved across recreation and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    private int displayRotation = -1;
    /**
     * Both views are looked up lazily. updatePlaybackUi only writes the title while trackTitleView
     * is null, so nulling it in playTrack and onStop makes the next update rewrite the title.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * On connect the AudioService comes from the binder's serviceRef. The controls are refreshed
     * first, then the playlists are reconciled and any pending autoplay is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // Restarts the blinking time for a paused track, since onStop stopped the blink.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist with ours replaces our
                // instance, so both sides share one object and the adapter is pointed at it. A
                // service playlist that differs is left alone and ours stays separate. A missing
                // or empty service playlist is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // 3 is the player type this activity puts on the service and in every
                        // PLAYER_TYPE extra it sends.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // A specific track wins over the pending first-track request: with AutoPlayTrack
                // 4, track 4 plays, both flags are cleared and the return skips the track-0
                // branch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; onStart checks it together with serviceBinding to
            // decide whether to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at the shared audio_cache.dat, then passes this station's
            // own cache file name to mergeAndDeleteCache.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194859_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing cacheBound lets onStart bind again; cacheHelper is dropped together with
            // the connection.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    // Toggles the visibility of the current time text while playback is paused.
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE keeps the text's space so the layout does not shift.
            if (currentTimeView != null) {
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Updates the time text, and the seek bar when there is one, once a second. It re-posts itself
     * only while the service reports isPlaying, so the loop ends by itself when playback pauses or
     * stops. A position of -1 shows "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000L);
                    return;
                }
                // Without a seek bar only the time text is updated, and the next tick is posted
                // through currentTimeView instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) currentTimeView.postDelayed(progressRunnable, 1000L);
            }
        }
    };

    /**
     * Dispatches on the clicked view's id. Play, pause and stop go to the service through intents
     * built from the service's own action strings and class; prev and next go through the service
     * only while it is playing this playlist, and otherwise just move the playlist's current
     * index.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands our playlist to the service first, then starts at the
                // playlist's current index, or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return;
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            return;
        }
        if (id == R.id.prev) {
            if (isPlaylistActive()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
                return;
            }
            // With the service on another playlist or unbound, prev and next only move the local
            // current index and redraw the list so the highlighted row follows; nothing starts
            // playing.
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (isPlaylistActive()) {
                Intent nextIntent;
                nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.indicator_shuffle) {
            // Anything other than SEQUENTIAL, shuffle included, switches back to SEQUENTIAL, so
            // taps alternate between the two modes.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat) {
            // Taps cycle OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or null mode
            // counts as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
            return;
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the row position, so onContextItemSelected can find the item
        // again, and its group id picks the action. A position that isValidIndex rejects gets no
        // menu entries.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            CharSequence title = track.title;
            menu.setHeaderTitle(title);
            menu.add(GROUP_SHOW_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry appears only when hasTelephony() is true, matching the ringtone check
        // in setSystemSound.
        if (ringtoneEnabled && hasTelephony()) menu.add(GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        if (notificationEnabled) menu.add(GROUP_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) menu.add(GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) menu.add(GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Entries added here carry the row position as id; an id of -1 goes to the superclass
        // untouched.
        int index = item.getItemId();
        if (index == -1) return super.onContextItemSelected(item);
        // Cases that break fall through to the final return true, so a refused or impossible
        // action still counts as handled; only the default branch defers to the superclass.
        switch (item.getGroupId()) {
            case GROUP_RINGTONE:
                if (!ringtoneEnabled) break;
                // Write-settings is checked first. When it is already allowed, the storage
                // permission step runs at once; otherwise the user is asked, and onActivityResult
                // resumes the request from the pending fields.
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_WRITE_STORAGE_FOR_RINGTONE, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_RINGTONE, index);
                }
                return true;
            case GROUP_NOTIFICATION:
                if (!notificationEnabled) break;
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, index);
                }
                return true;
            case GROUP_ALARM:
                if (!alarmEnabled) break;
                if (canWriteSettings()) {
                    requestStoragePermissionAndSet(REQUEST_WRITE_STORAGE_FOR_ALARM, index);
                } else {
                    requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_FOR_ALARM, index);
                }
                return true;
            case GROUP_SHARE:
                if (!shareEnabled) break;
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // If describeItem returns an empty string, the station name is shared
                        // instead.
                        String shareText = describeItem(audioItem);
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
                    return true;
                }
                break;
            case GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that are not downloadable fall through to break.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download the item and start playing it once the download is complete.
                        int autoPlayId = IdGenerator.next();
                        Playlist itemallist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (itemallist != null) playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", itemallist.id);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194859_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        Intent loadIntent = Radio194859_PlaylistManager.createLoadIntent(this, "Radio194859_playlist.json");
                        // The playlist load intent travels inside the play intent as its own
                        // PendingIntent, so whoever fires the play intent also holds a way to run
                        // the load of Radio194859_playlist.json.
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, autoPlayId, playIntent, 0);
                        if (autoPlayPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent as a DOWNLOAD intent that starts the service, carrying the
                            // autoplay flag and the PendingIntent as extras.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, autoPlayPendingIntent);
                            } else {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only if PendingIntent.getService returned null; the menu is
                        // still reported as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            case GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Queues the download without autoplay; when the cache service is not
                        // bound, a DOWNLOAD intent with AUTOPLAY false starts it instead.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; there is no intent fallback, so an
                // unbound service leaves the download running.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both entries just play the row through playTrack.
            case GROUP_PLAY:
            case GROUP_DOWNLOAD_AND_PLAY_WITHOUT_CACHING:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case GROUP_PAUSE:
                // Pause and stop act only when the service holds this playlist and the row
                // isPlayable. The row index is not sent, so the service pauses or stops whatever
                // it is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case GROUP_RESET_PROGRESS:
                // Sets the saved position of the row's uri to 0. When the row belongs to the
                // service's playlist, playback is stopped first; otherwise the reset needs the
                // bound cache service. The list redraws only after a reset.
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        reset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case GROUP_DELETE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent starts the service to do it.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;
            case GROUP_SHOW_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only records the item and opens the spinner; onPrepareDialog for that
                        // dialog starts the actual fetch.
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Builds the share text by formatting listening_to with the title and its details. Example:
     * title "Song", artist "A", no album, year "1990" gives "Song (A, 1990)", and a shareable uri
     * adds " " plus the uri. Without a title, the uri alone is used; with neither, or with a null
     * item, the format gets an empty string.
     */
    private String describeItem(AudioItem audioItem) {
        String text = getString(R.string.listening_to, "");
        if (audioItem == null) return text;
        String title = audioItem.title;
        if (title == null || title.length() <= 0) {
            CharSequence uri = audioItem.uri;
            if (uri != null && uri.length() > 0) {
                text = getString(R.string.listening_to, audioItem.uri);
            }
            return text;
        }
        CharSequence artist = audioItem.artist;
        CharSequence album = audioItem.album;
        CharSequence year = audioItem.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasArtist || hasAlbum || hasYear) {
            title += " (";
            if (hasArtist) {
                if (hasAlbum) {
                    title += artist + ", " + album;
                } else {
                    title += artist;
                }
                if (hasYear) title += ", " + year;
            } else if (hasAlbum) {
                title += album;
                if (hasYear) title += ", " + year;
            } else if (hasYear) {
                title += year;
            }
            title += ")";
        }
        if (audioItem.hasShareableUri()) {
            if (title.length() > 0) title += " ";
            title += audioItem.uri;
        }
        return getString(R.string.listening_to, title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into contentAdLayout after the base class's delayed load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194859_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share item stays only while shareMenuEnabled, and the refresh item only while
     * needRefreshAction. A refresh requested before the menu existed, recorded in
     * progressWhenReady, starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // Sharing always sits in the toolbar.
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Hands off to the base class's three-argument overload with the already inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Marks items handled here. Items left unmarked, including both shuffle items and the
        // repeat items when there is no playlist, are also offered to the superclass.
        boolean needs_music_service = false;
        switch (id) {
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                needs_music_service = true;
                break;
            case R.id.refresh:
                // Refresh saves the list position, then rebuilds the playlist through
                // PlaylistManager's expand path; the refresh animation runs until the expanded or
                // error broadcast arrives.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                needs_music_service = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    needs_music_service = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    needs_music_service = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    needs_music_service = true;
                    break;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                needs_music_service = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // The shared text prefers the service's now-playing text, unless it equals
                // no_track, plus the current item's shareable uri; otherwise it describes this
                // playlist's current item; if still empty, it names the station.
                String statusText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        statusText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (statusText.length() > 0) statusText += " ";
                        statusText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    statusText = describeItem(audioItem);
                }
                if (statusText.length() == 0) {
                    String stationName = StationNames.getName(this, stationIndex);
                    statusText = getString(R.string.listening_to, stationName);
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", statusText);
                startActivity(intent);
                needs_music_service = true;
                break;
        }
        if (!needs_music_service) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
        // A background colour of -1 leaves the controls bar unchanged; a text colour of -1 makes
        // applyToolbarColors take the colour from the toolbar theme.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout c = (LinearLayout) findViewById(R.id.music_controls);
            if (c != null) c.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(textColor);
    }

    /**
     * Sets up the controls and the list, restores dialog and refresh state from the bundle, then
     * obtains a playlist. While PlaylistManager is already loading or expanding it waits for that
     * broadcast; expandable arrays lead to a load of the saved JSON; otherwise the playlist is
     * built from the resource arrays at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194859_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id declared in radio_controls rather than
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) stub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) stationIndex = StationNames.getDefaultIndex(this);
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // A saved trackInfoItem means a fetch was under way when the activity went away;
            // restoringTrackInfo then changes the maxAge chosen below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after a rotation does
        // not start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        if (!Radio194859_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194859_track_types, R.array.Radio194859_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Normally a saved playlist up to one day old (86,400,000 ms) is accepted; with
                // the info dialog open or a fetch pending, maxAge 0 is passed instead.
                maxAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194859/radio_playlist_586937_236164_194859";
                expander = expander.withResources(this, R.array.Radio194859_track_files, R.array.Radio194859_track_titles, R.array.Radio194859_track_descriptions, R.array.Radio194859_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                setupPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after recreation they come from
                // the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio194859_track_types, R.array.Radio194859_track_files);
            }
            if (Radio194859_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
        // -1 makes applyToolbarColors take the text colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two dialogs once each. The info dialog keeps its inflated view in trackInfoView
     * for onPrepareDialog to fill, and both its OK button and cancel clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, 
                    new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            // Cancelling the spinner cancels the fetch and removes the dialog, so
                            // the next showDialog builds a fresh one instead of reusing this
                            // instance.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                trackInfoItem = null;
                                Radio194859.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                    });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every showDialog, after onCreateDialog for the first one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, stream status, description) shows its
                // heading, line and text only when its string is non-empty and is GONE otherwise;
                // an empty title shows track_has_no_title.
                if (!showingTrackInfo || trackInfoView == null) return;
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    String title = trackInfoTitle;
                    if (title == null || title.length() <= 0) title = getString(R.string.track_has_no_title);
                    titleTextView.setText(title);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View view = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (view != null) view.setVisibility(View.GONE);
                    if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                }
                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog has laid out the new
                        // text; trackInfoScrollY is 0 for a new fetch and the saved offset after
                        // recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                }
                break;
            // Starts the fetch that fits the item: live streams go to StreamInfoTask unless the
            // uri equals lastBadHtml, assets go to AssetInfoTask through an AssetFileDescriptor,
            // and anything else goes to RemoteInfoTask with the uri. Results are applied through
            // handler.post, whatever thread the callback comes on.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem audioItem = trackInfoItem;
                // With no item, for example after a restore, the spinner is dismissed by a posted
                // removeDialog instead of during this prepare call.
                if (audioItem == null) {
                    if (handler != null) handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Radio194859.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    return;
                }
                if (audioItem.type.isLiveStream()) {
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        TrackInfoTask.Listener shoutcastListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(audioItem, info);
                            }
                        };
                        StreamInfoTask shoutcastInfoTask = new StreamInfoTask(shoutcastListener);
                        trackInfoTask = shoutcastInfoTask;
                        shoutcastInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // A live stream whose uri equals lastBadHtml skips the network and shows the
                    // dialog with empty stream info.
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                trackInfoItem = audioItem;
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null result leaves all four fields null, and the title then falls back
                        // to the item's own title.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    trackInfoAlbum = album;
                                    trackInfoArtist = artist;
                                    trackInfoYear = year;
                                    // Tracks that are not streams get an empty stream-status
                                    // string, which hides that section of the dialog.
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = audioItem.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        String filename = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are joined to the playlist folder: folder "music" and uri
                        // "a.mp3" open "music/a.mp3"; a null or empty folder uses the uri as is.
                        if (folder != null && !"".equals(folder)) filename = folder + "/" + filename;
                        AssetFileDescriptor afd = getAssets().openFd(filename);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillStreamTrackInfo(audioItem, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                    }
                } else {
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{audioItem.uri});
                }
                return;
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed here. PlaylistManager's saved status chooses the
        // step: EXPANDED expands again, SAVED loads the JSON with a one-day max age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194859_PlaylistManager.readStatus(this);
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
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services and registers the three receivers with the process-local broadcast
     * manager. Each receiver is created only while its field is null and onStop nulls it, so a
     * start registers each one once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while one is pending; onStop resets both flags.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The bind intent carries the START action and player type 3; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        // Refreshes the controls in case the service is already connected from before.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless PlaylistManager is already saving or expanding.
        if (playlistExpandable) {
            if (!Radio194859_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding clears both flags so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(audioConnection);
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
        // Stops the once-a-second progress loop posted through the time view.
        if (currentTimeView != null) currentTimeView.removeCallbacks(progressRunnable);
        // onServiceConnected starts the blink again if playback is still paused on return.
        stopTimeBlink();
        // The views are dropped so they are looked up again, and the title rewritten, after a
        // restart.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Writes the list position and current track to this activity's preferences.
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The scroll offset is stored only while the info dialog is open and its scroll view
        // exists; otherwise the key is absent and onCreate's getInt falls back to 0.
        if (trackInfoItem != null) outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; canWriteSettings is checked directly. If writing is now
        // allowed and a request is pending, the storage step resumes; otherwise the pending
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) requestStoragePermissionAndSet(pendingPermissionType, pendingItemIndex);
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults)
    {
        // The request code is the sound kind, and only the first grant result is checked. An empty
        // result array, as when the request is interrupted, sets nothing. The pending fields are
        // reset afterwards for every code, unrelated ones included.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setSystemSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setSystemSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_STORAGE_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) setSystemSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    private boolean canWriteSettings() {
        boolean hasWriteSettings = true;
        // Below API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hasWriteSettings = Settings.System.canWrite(this);
        }
        return hasWriteSettings;
    }

    private void requestWriteSettingsPermission(final int type,
                                                final int itemIndex)
    {
        // The pending fields carry the request across the trip to the settings screen;
        // onActivityResult reads them back.
        pendingPermissionType = type;
        pendingItemIndex = itemIndex;

        final String permissionRequest = getString(R.string.write_settings_permission_request);
        showConfirmDialog(permissionRequest, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent ringtoneIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the write-settings screen for this app; its result
                        // returns to onActivityResult with REQUEST_WRITE_SETTINGS.
                        ringtoneIntent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(ringtoneIntent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private boolean hasTelephony() {
        TelephonyManager telManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; otherwise any phone type other
        // than NONE does.
        return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Requests write access to external storage (if needed) before calling setSystemSound().
     *
     * @param type Type of system sound to set: REQUEST_WRITE_STORAGE_FOR_RINGTONE,
     *             REQUEST_WRITE_STORAGE_FOR_NOTIFICATION, or REQUEST_WRITE_STORAGE_FOR_ALARM.
     * @param index Index of the audio item to set as the system sound.
     */
    private void requestStoragePermissionAndSet(int type, int index) {
        // Stored first so onRequestPermissionsResult can find the row once the system dialog
        // answers.
        pendingPermissionType = type;
        pendingItemIndex = index;
        String permissionNeeded = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, permissionNeeded) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionNeeded)) {

                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                int messageId = R.string.file_save_permission_request;
                String permissionRequest = getString(messageId);
                showConfirmDialog(permissionRequest, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is pendingPermissionType, which still equals
                                // type unless another request replaced it while the explanation
                                // was showing.
                                ActivityCompat.requestPermissions(Radio194859.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {

                // No explanation needed; request the permission. This dialog
                // box comes from the system, not from our app.

                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Storage access is already granted, so the sound is set at once and the pending
            // fields are cleared here rather than in onRequestPermissionsResult.
            switch (type) {
                case REQUEST_WRITE_STORAGE_FOR_RINGTONE:
                    setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_NOTIFICATION:
                    setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_STORAGE_FOR_ALARM:
                    setSystemSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows a confirmation dialog. The specified onClickListener handles both
     * dialog buttons. If the user cancels the dialog, the specified
     * onCancelListener is called.
     *
     * @param message Text to appear in the dialog.
     * @param onClickListener The OnClickListener for the dialog buttons.
     * @param onCancelListener The OnCancelListener for the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by the which argument; dismissing
        // the dialog without a button calls onCancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void setSystemSound(int itemIndex, int type) {
        // Setting a system sound needs mounted external storage, a valid index and an item that is
        // not live. The ringtone is refused when hasTelephony() is false. The work runs in
        // SetRingtoneService, whose broadcasts SetRingtoneReceiver listens for.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex)) {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null) {
                    // Live items are refused before the telephony check, so a live item on a
                    // device without telephony gets the live-stream message.
                    if (audioItem.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        String message = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // Reached when external storage is not mounted; the message names the sound kind through
        // getRingtoneTypeName.
        String typeName = getRingtoneTypeName(type);
        String message = getString(R.string.unable_to_set_no_external_storage, typeName);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string. Types other than ringtone, notification
     * and alarm throw IllegalArgumentException; setSystemSound only passes those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(stringId);
    }

    /**
     * With the menu item present its action view is expanded now; without it, progressWhenReady is
     * set so onCreateOptionsMenu starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean animate = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            animate = false;
        }
        progressWhenReady = animate;
    }

    private void stopRefreshAnimation() {
        // Also clears progressWhenReady, so a later onCreateOptionsMenu does not start an
        // animation that was already stopped.
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressWhenReady = false;
    }

    private boolean isPlaylistActive() {
        // True only while the service is bound and its playlist isSamePlaylist with ours; most UI
        // updates and AudioServiceReceiver depend on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while the service is playing this activity's playlist, and play is
        // shown otherwise. GONE removes the hidden button from the layout.
        boolean switchPlayPause = isPlaying ? isPlaylistActive() : false;
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (switchPlayPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (switchPlayPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A textColor of -1 means none was given: the colour then comes from the toolbar_theme
     * attribute's themed context, and if the attribute does not resolve, accentColor keeps its
     * previous value. accentColorVariant starts equal to accentColor and becomes the theme's
     * accent when the attribute resolves.
     */
    private void applyToolbarColors(int textColor) {
        int color = textColor;
        if (color == -1) {
            int res = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (res != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        accentColorVariant = accentColor;
        int res = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (res != 0) {
            accentColorVariant = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, res), accentColor);
        }
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        // SRC_IN keeps each icon's shape and replaces its colour with accentColor; the title and
        // time text take the same colour.
        if (playImageView != null) playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(accentColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setTextColor(accentColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    private void setCurrentTimeText(String currentTimeString) {
        // Looked up lazily, because the view exists only after the controls stub has been
        // inflated.
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTimeString);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The mode goes to the service and to this playlist, then its enum name is stored under
        // REPEAT_MODE with commit, which writes synchronously. The PLAYLIST_LOADED handler reads
        // it back with valueOf. Callers from the options menu pass null, so no toast appears.
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The mode is set on both our playlist and the service's, which may be different objects,
        // then stored under PLAYLIST_MODE for getPlaylistMode to read.
        if (playlist != null) playlist.shuffleMode = shuffleMode;
        Playlist itemallist;
        if (audioService != null) {
            itemallist = audioService.getPlaylist();
        } else {
            itemallist = null;
        }
        if (itemallist != null) itemallist.shuffleMode = shuffleMode;
        SharedPreferences sharedPreferences = getAudioPreferences();
        if (sharedPreferences != null) {
            SharedPreferences.Editor ed = sharedPreferences.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) showToast(message);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // A duration of 0 equals Toast.LENGTH_SHORT.
                int duration = 0;
                toast = Toast.makeText(this, "", duration);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTrackTitle(String text) {
        // Records the text in statusText so it survives recreation through the bundle, even while
        // the title view cannot be found.
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Does nothing unless the service is bound and playing this playlist. With a current track it
     * shows the position, and while playing it restarts the progress loop; without one the time
     * reads "0:00". The play/pause buttons follow isPlaying in both cases.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlaylistActive()) {
                if (audioService.hasCurrentTrack()) {
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying() && currentTimeView != null) {
                        // Removing the pending callback first keeps repeated calls from stacking
                        // several once-a-second loops on this view.
                        currentTimeView.removeCallbacks(progressRunnable);
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    setCurrentTimeText("0:00");
                }
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.action.SAVE", null, this, Radio194859_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194859_playlist.json");
        // The intent carries only the file name, so the playlist itself is handed over through
        // PlaylistManager's static current-playlist slot before the service starts.
        Radio194859_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The answer comes back through PlaylistManagerReceiver: PLAYLIST_LOADED installs the playlist
     * and PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.action.LOAD", null, this, Radio194859_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194859_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a playlist from path, modes and owner only, unlike onCreate, which also passes the
     * resource arrays. That playlist goes into PlaylistManager's static slot, and the four array
     * ids travel as extras. SAVE_AFTER_EXPANDING asks for the result to be written to the JSON
     * file as well.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio194859_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194859/radio_playlist_586937_236164_194859";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194859_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194859_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194859_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194859_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194859_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194859_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void setupPlaylistAdapter() {
        if (recyclerView == null) return;
        // The adapter is created once and later only given the new playlist, so the RecyclerView
        // keeps the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194859));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls back to the row that savePlaylistState stored under listIndex, or to 0 on
            // first use.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay runs only when the service is stopped, or paused on another playlist.
                // Example: service paused on this same playlist means no autoplay, but
                // autoPlayTrack is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !same) playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                // Without any autoplay request the method returns here, leaving autoPlayPending
                // untouched.
                if (!autoPlayPending) return;
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) playTrack(0);
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat live in this named file, while list position and track state go to
        // getPreferences, which is keyed to this activity.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A stored PLAYLIST_MODE name is parsed with valueOf, and an unknown name is treated as
     * missing. Without a usable stored value the order is: our playlist's mode, then the
     * service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getAudioPreferences();
        String savedMode = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            try {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            } catch (IllegalArgumentException e) {
                shuffleMode = null;
            }
        }
        if (shuffleMode == null) {
            if (playlist != null) return playlist.shuffleMode;
            if (audioService != null) return audioService.getShuffleMode();
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // Stores the first fully visible row; -1, meaning no row is fully visible, is stored
            // as 0.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) position = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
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
     * Moves the playlist's current index even when the service is absent; playback starts only
     * when the adapter has an item at that index and the service is bound. Nulling trackTitleView
     * makes the next update rewrite the title for the new track.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            // If the bound flag is false, the same play intent is also used to bind, and the UI
            // refresh waits for onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Clears the fetch fields at once so the spinner's cancel listener no longer finds a task,
     * then swaps the spinner for the info dialog on the handler's thread.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio194859.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillStreamTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    Radio194859.this.showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private void fillStreamTrackInfo(AudioItem audioItem, StreamInfo trackInfo) {
        String shoutcastText;
        // The check against StreamInfo.empty() compares references. With real info, the title
        // becomes the item title, a blank line, then the song title if it is non-empty. The stream
        // text lists online or offline (a nonzero status means online), listeners, peak, maximum
        // and bitrate, one per line.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, which hides those sections for streams; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    private boolean isCachedFilePresent(String path) {
        // False without the bound cache service or with an empty name; otherwise the name is
        // resolved through the service's getFilePath and checked on disk.
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    private boolean isNewBadHtml(String url) {
        // True for any non-null url other than lastBadHtml, so a null lastBadHtml makes every
        // non-null url count as new.
        return url != null && !url.equals(lastBadHtml);
    }

    // Takes over the current track and playback state from the service's playlist.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not identical to our old one but isSamePlaylist
                // with the new one, the service's current index is carried over. If that index
                // does not point at the service's current item, the index is looked up in the new
                // playlist by item, then by uri.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) index = newPlaylist.indexOfUri(current.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index the new playlist rejects leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached also when the service had no playlist, so the service always ends up holding
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void stopTimeBlink() {
        // Restores VISIBLE so stopping mid-blink never leaves the time hidden; with no time view,
        // the blink is not stopped.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startTimeBlink() {
        if (blinkTask != null) blinkTask.start();
    }

    private void resetProgress() {
        // Looked up lazily; zeroes both the seek bar and the time text.
        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private static String getAnalyticsEventName() {
        // Always returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Walks the playlist on a background thread, reconciling the cache service's records with
     * files on disk and with the service's playback state. It returns whether anything changed,
     * and onPostExecute redraws the list only then and only if not cancelled. The radio field must
     * be set before execute, since every read goes through it.
     */
    final class CacheSyncTask
    extends AsyncTask {
        Radio194859 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (radio.playlist != null
                && radio.audioCacheService != null) {
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    boolean playing = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service plays another list, current is AudioItem.empty(), and
                    // isCurrent is then only used together with playing, which is false.
                    AudioItem current = playing ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem cachedItem = radio.audioCacheService.getCacheItem(uri);
                            // A pinned entry is unmarked as downloaded unless its cached file
                            // exists.
                            if (cachedItem.downloaded) {
                                if (!radio.isCachedFilePresent(cachedItem.fileName)) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    changed = true;
                                }
                            } else if (cachedItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.isCachedFilePresent(cachedItem.fileName)) {
                                    radio.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheStatus = cachedItem.state;
                            // QUEUED downloads are enqueued again while downloads are allowed, except for live
                            // or non-downloadable items. A PLAYING or STREAMING mark on anything
                            // other than the service's current item from this list becomes
                            // STOPPED.
                            if (downloadAllowed && cacheStatus == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) radio.audioCacheService.enqueueDownload(item.uri);
                            } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current item's status mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. Any other state reaches continue and
                        // leaves changed as it was.
                        if (playing && isCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!radio.audioService.isPaused()) continue;
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            changed = true;
                        }
                    }
                }
                else {
                    // Without the audio service only the file checks run; no status is changed for
                    // playback.
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem cachedItem = radio.audioCacheService.getCacheItem(uri);
                            if (cachedItem.downloaded) {
                                if (radio.isCachedFilePresent(cachedItem.fileName)) continue;
                                radio.audioCacheService.setDownloaded(uri, false);
                            } else {
                                if (cachedItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (radio.isCachedFilePresent(cachedItem.fileName)) {
                                    radio.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService acs = radio.audioCacheService;
            }
            // Boxed so onPostExecute can cast the result back to Boolean.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object value) {
            Boolean boolObject = (Boolean) value;
            // Cancelled tasks and unchanged results skip the redraw.
            if (!isCancelled() && boolObject.booleanValue() && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react to broadcasts about this activity's playlist.
            if (!isPlaylistActive()) { return; }

            // The STATE extra holds a PlaybackState name parsed with valueOf. Preparing and
            // Playing show pause and stop the blink; Stopped shows play, zeroes progress and
            // clears the title unless it shows no_track; Paused shows play and starts the blink.
            // The list redraws after every state change.
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String modeString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(modeString)) {
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        // A new track starts at zero, even before the service reports its first
                        // position.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) setTrackTitle("");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The position from the broadcast updates the seek bar when there is one and
                // always updates the time text; a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While the service is stopped, a new non-empty text
                // blanks the title unless no_track is already shown.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist newPlaylist;
            String action = intent.getAction();
            boolean playNow = false;
            if ("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is decided against the old playlist, before it is replaced: the service
                // has no playlist, or one that isSamePlaylist with ours.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) playNow = true;
                SharedPreferences sharedPreferences = getAudioPreferences();
                String savedRepeat = sharedPreferences != null ? sharedPreferences.getString("REPEAT_MODE", null) : null;
                // Repeat comes from the stored REPEAT_MODE name, or OFF when none is stored;
                // shuffle comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio194859_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncing runs before the adapter is set up, so the list shows the service's
                    // current track and state from the start. The loaded playlist is saved again
                    // right away.
                    syncWithServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    savePlaylist();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except that repeat is always OFF and the playlist is not
                // saved here, since the expand request already asked for a save.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) playNow = true;
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                newPlaylist = Radio194859_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    setupPlaylistAdapter();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio194859.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus playlistStatus;
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    playlistStatus = PlaylistStatus.valueOf(statusName);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
