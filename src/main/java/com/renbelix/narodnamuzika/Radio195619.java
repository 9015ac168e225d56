/*
 * Shows a radio playlist screen, drives playback through a bound AudioService, and manages
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or loaded, expanded and saved by Radio195619_PlaylistManager. The manager hands its
 * result over through its static current-playlist slot and reports by local broadcast to
 * PlaylistManagerReceiver. Service state broadcasts and a once-a-second progressRunnable keep the
 * title, elapsed time, seek bar and play/pause buttons in step, but only while the service holds
 * this screen's playlist. onCreate must run before onStart, because it creates the
 * LocalBroadcastManager that onStart registers receivers with; onStart binds and registers, and
 * onStop unbinds and unregisters. Track info goes through dialog 3 (fetching) and dialog 2
 * (display), and context-menu actions are encoded as menu group ids.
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

public class Radio195619 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File name handed to the playlist manager for LOAD, SAVE and EXPAND requests, and for the
     * reload intent that a download-and-play request fires when the download is done.
     */
    private final static String PLAYLIST_FILENAME = "Radio195619_playlist.json";

    /** Task for fetching audio metadata. */
    TrackInfoTask trackInfoTask;

    /** The item whose track info is being fetched. */
    AudioItem pendingTrackItem;

    /** Stores the last stream url that returned no track info. */
    volatile String lastBadHtml;

    /**
     * Content view of dialog 2, inflated once in onCreateDialog and filled on each showing by
     * onPrepareDialog; onSaveInstanceState also reads its scroll view to keep the scroll offset
     * across recreation.
     */
    private View trackInfoView;

    /** Whether the track info dialog is showing. */
    boolean trackInfoShowing;

    /** The latest metadata. */
    String trackInfoDescription;
    /** The latest metadata. */
    String trackInfoShoutcast;
    /** The latest metadata. */
    String trackInfoYear;
    /** The latest metadata. */
    String trackInfoAlbum;
    /** The latest metadata. */
    String trackInfoArtist;
    /** The latest metadata. */
    String trackInfoTitle;
    /**
     * Vertical scroll offset of the track info dialog's scroll view. It is saved while the dialog
     * shows, restored in onCreate (0 when absent), applied by a posted scrollTo in
     * onPrepareDialog, and reset to 0 each time showTrackInfo opens a fresh dialog.
     */
    int trackInfoScrollY;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager. It decides whether the refresh action exists, whether onRestart reloads or
     * re-expands, and whether onStop saves the playlist. It is kept in the saved instance state so
     * a recreated screen does not have to recompute it while the manager is busy.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start the first track once both the playlist and the bound service are
     * available. It is consumed, and cleared, either in onServiceConnected or in
     * updatePlaylistView, whichever sees both first.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    /** This is the playlist view, which shows the list of tracks. */
    protected RecyclerView playlistView;
    /** The layout manager for the recycler view. */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. It can be swapped for the service's own instance (same list
     * identity) so that index and state changes are shared, or for the manager's current playlist
     * when a load or expand finishes.
     */
    private Playlist playlist;

    private CacheLoader statusWatcher;
    private AudioService audioService;
    /**
     * serviceBound becomes true only in the connection callback; serviceBinding marks a
     * bindService call in flight so onStart does not issue a second bind before the callback
     * arrives. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Connection for the playback service; all playlist hand-off and pending auto-play work
     * happens here because the service reference is only available after binding.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // The binder is cast to ServiceBinder and its serviceRef read; the result may still be
            // null, which the checks further down guard against.
            audioService = (AudioService) ((ServiceBinder) service)
                    .serviceRef.get();
            serviceBound = true;
            // The UI refresh comes first so the buttons and time reflect the service state, then a
            // paused service stops the blink timer exactly as a Paused broadcast would.
            refreshPlaybackUi();
            // If it is playing, but paused, then stop the blink timer.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                stopBlink();
            }

            if (null != playlist && null != audioService) {
                Playlist serviceList = audioService.getPlaylist();
                // Three outcomes: an empty service receives this playlist; a service holding the
                // same playlist keeps its instance and this screen adopts it, adapter included; a
                // service holding some other playlist is left untouched so it keeps playing that
                // list.
                if ((null == serviceList) || (0 == serviceList.size())) {

                    // Give it our playlist
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this class passes everywhere it talks to the
                    // service, both in this field and in PLAYER_TYPE extras.
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(serviceList)) {
                    // Set our playlist reference to be the same
                    // as the one in the service.
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                            .getAdapter();
                    if (null != adapter) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // An explicit track from the launching intent wins over the play-first request.
                // Both flags are cleared after use so the auto-play fires once, and unlike
                // updatePlaylistView this path plays without checking whether the service is
                // already busy.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private boolean cacheBound = false;
    private AudioCacheService audioCacheService;
    /**
     * Connection for the cache service; while bound, download, cancel and delete requests are made
     * by direct calls instead of service intents.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service)
                    .serviceRef.get();
            cacheBound = true;
            // The current cache file is set before the per-screen cache file is merged into it and
            // deleted, so the merged records land in the shared file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195619_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            statusWatcher = null;
        }
    };

    /**
     * Each tick toggles the elapsed-time view. blinkState starts false, so the first tick hides
     * the view and sets the flag true, the second shows it again, and so on; ticks before the view
     * exists do nothing.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(
            new Runnable() {

                @Override
                public final void run() {
                    if (timeCurrentView != null) {
                        timeCurrentView
                                .setVisibility(blinkState ? View.VISIBLE
                                        : View.INVISIBLE);
                        blinkState = !blinkState;
                    }
                }
            });

    /**
     * Polls the service for the playback position once a second. A position of -1 means no valid
     * position and shows 0:00. The runnable reposts itself only while the service reports playing,
     * so the chain ends on its own once playback stops.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get the current progress.
                    int progress = audioService.getPosition();
                    // If the position is valid, then update the seek bar and elapsed time text.
                    if (progress != -1) {
                        // Update the seek bar.
                        seekBar.setProgress(progress);
                        // TimeFormatter turns the millisecond position into the clock text shown
                        // beside the seek bar.
                        String elapsedTime = TimeFormatter.format(progress);
                        setTimeText(elapsedTime);
                    } else {
                        seekBar.setProgress(progress);
                        String zeroTime = "0:00";
                        setTimeText(zeroTime);
                    }
                    // If we are still playing, then reschedule this to run again in another second.
                    if (audioService.isPlaying()) {
                        // With a seek bar present the next run is posted on the seek bar; without
                        // one it is posted on the time view below. refreshPlaybackUi removes
                        // callbacks from the time view before posting there.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // If the position is valid, then update the elapsed time text.
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String elapsedTime = TimeFormatter.format(progress);
                        setTimeText(elapsedTime);
                    } else {
                        String zeroTime = "0:00";
                        setTimeText(zeroTime);
                    }
                    // If we are still playing, then reschedule this to run again in another second.
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /** The toolbar color. */
    private int toolbarColor;

    /**
     * Index of the station name used for the fallback share text; -1 until onCreate resolves the
     * default from StationNames.
     */
    int stationIndex = -1;

    /** Local broadcast manager used to register the receivers. */
    private LocalBroadcastManager localBroadcast;
    /**
     * Non-null exactly while registered: onStart creates and registers it only when null, and
     * onStop unregisters and nulls it, so repeated start/stop cycles never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /** The current playback status. */
    private String statusText;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Sound request carried across permission dialogs and the system settings screen. The type is
     * 1 for ringtone, 2 for notification and 3 for alarm, and both fields use -1 for none. The
     * type also serves as the storage permission request code.
     */
    private int pendingSoundType = -1;
    private int pendingTrackIndex = -1;

    private PlayerType audioPrefs = PlayerType.STREAM;

    /**
     * One reused Toast, so rapid shuffle or repeat toggles replace the text on screen instead of
     * queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the transport buttons and the title and time text until applyThemeColors replaces
     * it from the theme or the toolbar swatch.
     */
    private int tintColor = 0xDFFFFFFF;
    private int tintColorAlt = 0xDFFFFFFF;

    /**
     * Feature switches for the context menu: the three sound entries are off and sharing is on.
     * Each switch is checked both when the menu is built and again when an entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is forced into the toolbar with an
     * icon or removed from the menu.
     */
    private boolean showShareAction = true;

    private boolean blinkState = false;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be navigated to.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Created with the activity, so posted runnables run on its thread; task listeners use it to
     * show toasts and to open or remove dialogs.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * refreshAnimating records a request to animate the refresh item that arrived before the menu
     * existed; onCreateOptionsMenu honours it. refreshNeeded decides whether the refresh item
     * stays in the menu at all. Both are kept in the saved state.
     */
    private boolean refreshAnimating;
    private boolean refreshNeeded;
    /**
     * Track index requested by the launching intent's AutoPlayTrack extra, read only on a fresh
     * start; -1 means none.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh menu item, or null when the menu is not built yet or refresh was removed; start and
     * stop of the refresh animation act on it only when present.
     */
    private MenuItem refreshItem;

    private static boolean sharedFlag = true;


    /**
     * Builds share text as title, then the non-empty album, artist and year in brackets, then the
     * URI when it is shareable. Example: title Song, no album, artist Band, year 1975 gives "Song
     * (Band, 1975)". With no title the URI alone is used, and with neither the empty string is
     * passed in. The result always goes through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String sharedText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear)
                            title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0)
                        title += " ";
                    title += item.uri;
                }
                sharedText = title;
            } else if (item.uri != null && item.uri.length() > 0) {
                sharedText = item.uri;
            }
        }
        return getString(R.string.listening_to, sharedText);
    }

    /**
     * Transport buttons send intents to the service via startService rather than calling it, so
     * each action goes through the service's own command handling; without a bound service the
     * buttons do nothing.
     */
    @Override
    public void onClick(View view) {

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first gives the service this playlist, then asks it to start at the
                // playlist's current index, or at 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist it moves to the previous track itself.
            // Otherwise only the local cursor moves and the list is redrawn to show the new
            // selection, with no playback started.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.next) {
            // Same split as previous: the service advances when it holds this playlist; otherwise
            // the local cursor advances with MANUAL as the reason and the list is redrawn.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
                return;
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two modes: SEQUENTIAL turns shuffle on, and any other mode turns
            // it off. The new mode is stored and announced by a toast.
            Playlist.ShuffleMode shuffle = getPlaybackOrder();
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            String message = "";
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a
            // playlist it starts from OFF, so the first tap gives ONE_TRACK; an unknown mode
            // returns without changing anything.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }
            setRepeatMode(repeatMode, message);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position and the group id carries the action, as set
        // up in onCreateItemContextMenu. An id of -1 is not a track entry and goes to the superclass.
        int trackId = item.getItemId();
        if (trackId == -1) {
            return super.onContextItemSelected(item);
        }

        // Groups 1 to 3 set the track as ringtone, notification or alarm sound. Each needs the
        // system write-settings permission first (asked for through the settings screen) and then
        // the storage permission (asked for in applyRingtoneWithPermission).
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(1, trackId);
                    } else {
                        requestWriteSettingsPermission(1, trackId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(2, trackId);
                    } else {
                        requestWriteSettingsPermission(2, trackId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyRingtoneWithPermission(3, trackId);
                    } else {
                        requestWriteSettingsPermission(3, trackId);
                    }
                }
                break;
            // Shares a text description of the selected track through any app that accepts plain
            // text. A missing playlist or item produces an error toast instead, and no chooser is
            // started.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    String sharedText;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(trackId);
                        if (selectedItem != null) {
                            sharedText = describeTrack(selectedItem);
                            if (sharedText.length() == 0)
                                sharedText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Download-and-play: a PLAY intent for the chosen track is wrapped in a PendingIntent
            // and handed to the cache service, which fires it when the download completes. Live
            // streams and non-downloadable items are skipped.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Queue a download request with the cache service, and tell
                        // it to start playing by firing the pending intent
                        // when the download is done.
                        int requestCode = IdGenerator.next();
                        String itemTitle = selectedItem.title;

                        Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackId);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
                        }
                        String playlistManagerPrefix = Radio195619_PlaylistManager.getPrefix();
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", playlistManagerPrefix);
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", itemTitle);
                        }
                        // The PLAY intent carries a second PendingIntent that asks the playlist
                        // manager to reload the playlist file, along with the playlist id, manager
                        // prefix and title for the service to use.
                        Intent resultIntent = Radio195619_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        PendingIntent pendingResult = PendingIntent.getService(this, IdGenerator.next(), resultIntent, 0);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", pendingResult);
                        PendingIntent playIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (playIntent != null) {
                            // A bound cache service takes the request directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent starts
                            // the service to do the same.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, playIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playIntent);
                                startService(cacheIntent);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }
            // Queues a download without playback when it finishes, either by direct call or by a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Queue a download request with the cache service. Don't tell
                        // it to start playing when done.
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; there is no intent fallback, so nothing
            // happens while it is unbound.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(trackId);
                    if (selectedItem != null) {
                        // Unqueue the download request with the cache service.
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Both play entries start the chosen track the same way a row tap does.
            case 14:
            case 15: {
                playTrackAt(trackId);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service holds this same playlist and the chosen
            // track is its current one; a menu on any other row does nothing.
            case 16: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            // Resets a track's saved playback progress to 0. If it is the service's current track,
            // playback is stopped first. The list is redrawn only when a reset was actually made,
            // which needs the bound cache service except on the stop path.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(trackId)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        // Reset the saved progress of the track
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackId), 0);
                        }
                        handled = true;
                    } else if (audioCacheService != null) {
                        // Reset the saved progress of the track
                        audioCacheService.setProgress(playlist.getUri(trackId), 0);
                        handled = true;
                    }

                    if (handled) {
                        RecyclerView.Adapter adapter = playlistView
                                .getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached copy of the track, by direct call when bound or with a DELETE
            // intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackId);
                    if (audioItem != null) {
                        // Delete the cached file with the cache service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Only the selected item is recorded here and the progress dialog opened;
            // onPrepareDialog for id 3 picks up pendingTrackItem and starts the fetch.
            case 6: {
                // Fetch and show the track info for the selected track.
                if (playlist != null) {
                    AudioItem audioTrack = playlist.getItem(trackId);
                    if (audioTrack != null) {
                        audioTrack.type.isLiveStream();
                        pendingTrackItem = audioTrack;
                        showDialog(3);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports the selection as handled, even when its feature switch
        // was off and nothing happened.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showInfo = false;

        super.onCreate(savedInstanceState);
        // Must exist before onStart runs, because onStart registers all three receivers with it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195619_activity_title);
        // The controls placeholder is replaced by the radio_controls layout. If inflation yields
        // no view the placeholder is hidden so no empty space is left.
        ViewStub controlsPlaceholder = (ViewStub) findViewById(R.id.music_controls);
        if (controlsPlaceholder != null) {
            controlsPlaceholder.setLayoutResource(R.layout.radio_controls);
            controlsPlaceholder.setInflatedId(View.NO_ID);
            View mcControls = controlsPlaceholder.inflate();
            if (mcControls == null)
                controlsPlaceholder.setVisibility(View.GONE);
        }
        // Buttons are looked up lazily and reused; updatePlayControls relies on the same fields to
        // swap play and pause.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager
                = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Resolves the default station once, so the share fallback text has a name.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        // Restores the track info state. showInfo becomes true when a dialog was showing or a
        // fetch was in progress, and it changes the max age used when reloading the playlist
        // below.
        if (savedInstanceState != null) {

            trackInfoShowing = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            showInfo = trackInfoShowing;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState
                    .getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                showInfo = true;

            trackInfoTitle = savedInstanceState
                    .getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState
                    .getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState
                    .getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState
                    .getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState
                    .getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            // Restores the refresh flags so a refresh begun before rotation keeps animating, and
            // the expandable flag so the manager-busy branch below can keep it.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // The auto-play extra is honoured only on a fresh start, so rotating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        boolean loadFromResources = false;
        // Three paths. If the manager is idle and the playlist is expandable, the saved file is
        // loaded, allowed to be up to 24*60*60*1000 = 86,400,000 ms (one day) old, or given 0 when
        // a track info dialog is being restored. If the manager is idle and the playlist is not
        // expandable, it is built from resources right here. If the manager is busy, its broadcast
        // will deliver the result.
        if (!Radio195619_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist
                    .isExpandable(
                            this,
                            R.array.Radio195619_track_types,
                            R.array.Radio195619_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Try to load the playlist
                reloadPlaylist(!(trackInfoShowing || showInfo) ? 24 * 60
                        * 60 * 1000 : 0);
            } else {
                loadFromResources = true;
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(
                                this,
                                R.array.Radio195619_track_types,
                                R.array.Radio195619_track_files);
                // While the manager is busy, the expandable flag is recomputed only on a fresh
                // start; after recreation the restored value is kept.
                refreshNeeded = playlistExpandable;
            }
            if (Radio195619_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Builds the playlist synchronously from the four resource arrays, with the saved shuffle
        // order, repeat off and this class as owner, then shows it; no manager round trip is
        // involved.
        if (loadFromResources) {
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                    this);
            expander.path = "Radio195619/radio_playlist_586937_236164_195619";
            expander = expander
                    .withResources(
                            this,
                            R.array.Radio195619_track_files,
                            R.array.Radio195619_track_titles,
                            R.array.Radio195619_track_descriptions,
                            R.array.Radio195619_track_types);
            expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            Playlist.ShuffleMode order = getPlaybackOrder();
            expander.shuffleMode = order;
            expander.repeatMode = Playlist.RepeatMode.OFF;
            expander.ownerClassName = this.getClass().getName();
            playlist = expander.build();

            updatePlaylistView();
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        // Records the display rotation at creation time.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
                .getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }


        // -1 asks applyThemeColors to take the tint from the toolbar theme, since no toolbar
        // swatch is known yet.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the fetch progress. Dismissing dialog 2 by OK or
     * by cancel clears trackInfoShowing, so a later recreation does not bring it back.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int button) {
                                trackInfoShowing = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                trackInfoShowing = false;
                            }
                        }).create();
                return dialog;

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(
                        this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and clears its state.
                // The dialog is removed so it is built afresh next time, but only when a task was
                // running.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is pinned to the toolbar or removed. The refresh item is kept only when
     * refreshNeeded, and if a refresh animation was requested before the menu existed it is
     * started now that the item can be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same layout that onCreate used.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Cancels any track info fetch so its listener does not touch dialogs of a dead activity, and
     * stops the blink timer's callbacks.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that set handled are consumed here; the rest, including both shuffle items, are also
     * passed to the superclass, whose answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {
            // A manual refresh saves the list position, then re-expands the playlist from
            // resources through the manager and starts the refresh animation.
            case R.id.refresh: {
                savePlaybackPosition();
                expandPlaylistFromResources();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SHUFFLE;
                setPlaybackOrder(shuffle, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffle = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaybackOrder(shuffle, null);
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            // Prefers the service's now-playing text, unless it is the no_track placeholder, plus
            // a shareable URI. Without a current service track it describes the playlist's current
            // item, and it falls back to the station name when the text is still empty.
            case R.id.share: {
                String sharedText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        sharedText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (sharedText.length() > 0)
                            sharedText += " ";
                        sharedText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    sharedText = describeTrack(playlist.getCurrentItem());
                }
                if (sharedText.length() == 0)
                    sharedText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll position and playback state are saved on every pause, so
        // updatePlaylistView can restore the scroll position later.
        savePlaybackPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        // For dialog 2 each section (artist, album, year, stream stats, description) shows its
        // heading, divider line and text only when the value is non-empty, and hides all three
        // otherwise; the title falls back to a no-title string.
        if (id == 2) {

            if (trackInfoShowing && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    String trackTitle = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                    titleView.setText(trackTitle);
                }
                View artistHeadingView = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                View albumHeadingView = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                View yearHeadingView = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                View shoutcastHeadingView = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeadingView = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because scrolling before the dialog lays out
                            // its text would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // For dialog 3 the fetch is started here, because onPrepareDialog runs every time the
            // dialog is shown, including after recreation with a restored pendingTrackItem.
            final AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                // Live streams are queried for stream statistics unless this same URL was the last
                // one to return nothing; in that case the item is shown at once with empty stream
                // info.
                if (audioItem.type.isLiveStream()) {
                    boolean isNew = isNewBadHtml(audioItem.uri);
                    if (isNew) {
                        pendingTrackItem = audioItem;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                            @Override
                            public void onTrackInfo(StreamInfo trackInfo) {
                                // Each listener clears the task and pending item and removes the
                                // progress dialog before deciding what to show; toasts are posted
                                // through the handler.
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                removeDialog(3);
                                // For streams, a null result and the empty StreamInfo, compared by
                                // reference, both count as failure; the URL is remembered so the
                                // next request for it skips the query.
                                if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                                    // Remember the stream so that it isn't queried again
                                    lastBadHtml = audioItem.uri;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(
                                                        Radio195619.this,
                                                        R.string.error_getting_track_info,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }
                                    return;
                                }
                                lastBadHtml = null;
                                showTrackInfo(audioItem, trackInfo);
                            }

                        };
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        String url = audioItem.uri;
                        String[] params = new String[]{url};
                        task.execute(params);
                    } else {
                        // The last query for this stream failed, so show the track without stream info
                        showTrackInfo(audioItem, StreamInfo.empty());
                    }
                } else {
                    pendingTrackItem = audioItem;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {

                        @Override
                        public void onTrackInfo(StreamInfo trackInfo) {
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                            // For files the two failures differ: null means the lookup failed,
                            // while the empty StreamInfo means the file has no metadata.
                            if (trackInfo == null) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    Radio195619.this,
                                                    R.string.error_getting_track_info,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else if (trackInfo == StreamInfo.empty()) {
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(
                                                    Radio195619.this,
                                                    R.string.track_has_no_metadata,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            } else {
                                showTrackInfo(audioItem, trackInfo);
                            }
                        }

                    };
                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String url = audioItem.uri;
                            // Asset paths are prefixed with the playlist folder when it is
                            // non-empty; folder music and uri a.mp3 open music/a.mp3.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(url);
                            AssetFileDescriptor[] params = new AssetFileDescriptor[]{
                                    afd};
                            task.execute(params);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(
                                                Radio195619.this,
                                                R.string.error_opening_track_file,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                            return;
                        }
                    } else {
                        // Anything that is neither a live stream nor an asset is read from its URI
                        // by the remote task.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        String url = audioItem.uri;
                        String urls[] = new String[]{url};
                        task.execute(urls);
                    }
                }
            } else {
                // Dialog 3 shown with no pending item, for example after the fetch was cancelled,
                // is removed with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(
                                    Radio195619.this,
                                    R.string.error_getting_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean superResult = super.onPrepareOptionsMenu(menu);

        return superResult;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed according to the manager's
        // last status: EXPANDED re-expands from resources, SAVED reloads the file with a one-day
        // max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus managerStatus = Radio195619_PlaylistManager.readStatus(this);
            if (managerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylistFromResources();
            } else if (managerStatus == PlaylistStatus.SAVED) {
                long maxAgeMilliSecs = 24 * 60 * 60 * 1000;
                reloadPlaylist(maxAgeMilliSecs);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is saved as a Parcelable so a recreated screen reopens dialog 3 and
        // restarts the fetch.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo",
                    pendingTrackItem);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo",
                trackInfoShowing);

        // The scroll offset is read only while the dialog is showing; otherwise no offset is
        // written and onCreate restores 0.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);

        outState.putString("TrackInfoAlbum", trackInfoAlbum);

        outState.putString("TrackInfoArtist", trackInfoArtist);

        outState.putString("TrackInfoYear", trackInfoYear);

        outState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);

        outState.putString("TrackInfoDescription",
                trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady",
                refreshAnimating);

        outState.putBoolean("NeedRefreshAction",
                refreshNeeded);

        outState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        outState.putString("StatusText",
                statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reads the player type preference on each start.
        audioPrefs = PodcastPreferences.getPlayerType(this);
        // Binding uses a START intent with the player type and BIND_AUTO_CREATE, so the service is
        // created when not already running; the serviceBinding flag prevents a second bind while
        // the first is pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on each start while unbound; its callback sets the shared
        // cache file.
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The playback receiver listens for state, now-playing text, position, track and error
        // broadcasts from the service.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcast
                        .registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast
                        .registerReceiver(setRingtoneReceiver, filter);
            }
        }
        // The manager receiver listens for loaded, not-loaded, saved, expanded and error results
        // of LOAD, SAVE and EXPAND requests.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast
                        .registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Brings the controls up to date with whatever service is already connected; a fresh bind
        // refreshes again in its callback.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding, which would overlap with this save.
        if (playlistExpandable) {
            if (!Radio195619_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        // The cache sync task is cancelled so its loop stops early and onPostExecute skips the
        // redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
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
            localBroadcast
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Stops the progress polling chain posted on the time view.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // The title and seek bar views are dropped so they are looked up again; a null title view
        // also makes refreshPlaybackUi set the title again on the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bestContrastColor) {
        // A swatch of -1 means none was found; the controls keep their background, but the tint is
        // still applied from the contrast color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bestContrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the first fully visible row (0 when no row is fully visible), the playlist's playback
     * state name and its current index in this activity's preferences; commit writes
     * synchronously.
     */
    private void savePlaybackPosition() {
        if (layoutManager != null) {
            int pos = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }

            SharedPreferences settings;
            SharedPreferences.Editor ed;
            settings = getPreferences(Context.MODE_PRIVATE);
            if (settings != null) {
                ed = settings.edit();
                if (ed != null) {
                    ed.putInt("listIndex", pos);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * The track and sound type are recorded first so that the permission result, or the rationale
     * dialog, can finish the job later. The storage permission request uses the sound type (1, 2
     * or 3) as its request code.
     */
    private void applyRingtoneWithPermission(int type, int trackId) {
        pendingSoundType = type;
        pendingTrackIndex = trackId;
        // Request the permission that we need
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; if the user agrees,
                // request the permission.

                DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The user agreed, so request the permission.
                                ActivityCompat
                                        .requestPermissions(
                                                Radio195619.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or dismissing the rationale dialog drops the pending
                                // request.
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }

                };

                DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }

                };

                // Show a dialog explaining what we want to use the permission for.
                showConfirmDialog(getString(R.string.file_save_permission_request), onClick, onCancel);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage permission already held, the sound is set right away, mapping 1, 2 and
            // 3 to the ringtone, notification and alarm types, and the pending request is cleared.
            switch (type) {
                case 1:
                    setTrackAsSound(trackId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 mirror the sound types from applyRingtoneWithPermission. An empty grant
     * array means the request was cancelled, and the pending request is cleared on every outcome,
     * including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * On API 23 and later writing system settings needs the special permission checked by
     * Settings.System.canWrite; earlier versions grant it with the manifest, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * The pending request is recorded before the dialog. Agreeing opens the system write-settings
     * screen for this package with request code 50, and onActivityResult resumes from there.
     */
    private void requestWriteSettingsPermission(final int type, final int trackId) {
        pendingSoundType = type;
        pendingTrackIndex = trackId;

        // Pop up a confirmation dialog asking the user to grant permission
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }

        };

        DialogInterface.OnCancelListener onCancel = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }

        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClick, onCancel);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Matches the request code used for the write settings request.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                    applyRingtoneWithPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a back
     * press or outside tap goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onClick)
                .setNegativeButton(R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Requires mounted external storage. It refuses live streams and refuses ringtones on devices
     * without telephony; otherwise it passes the item, playlist folder and RingtoneManager type to
     * SetRingtoneService, which reports back by local broadcast.
     */
    private void setTrackAsSound(int trackId, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            String toast = null;
            if (playlist != null) {
                AudioItem audioItem = null;
                // Invalid indices, such as a stale pendingTrackIndex, leave the item null and give
                // the could-not-get-item toast.
                if (playlist.isValidIndex(trackId)) {
                    audioItem = playlist.getItem(trackId);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        toast = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));
                        Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String toast = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A device with no telephony service at all counts as having telephony; only a phone type of
     * NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    /**
     * Maps a RingtoneManager type to its display name for error messages; any other type throws,
     * and this class only passes the three RingtoneManager constants.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from a string array resource.
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared static checker for the material theme.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Yields radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        // The audio_main layout must supply the recycler, the music_controls stub and the content
        // ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    /**
     * Gets the activity type for analytics.
     *
     * @return the activityType
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195619_activity_title);
    }

    /**
     * Registers an unexpanded playlist (path, shuffle, repeat off, owner) as the manager's current
     * one, then asks it to expand the four resource arrays and save the result to the playlist
     * file. The outcome arrives as PLAYLIST_EXPANDED or as ERROR, and the refresh animation
     * started here stops on either.
     */
    private void expandPlaylistFromResources() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Radio195619_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195619/radio_playlist_586937_236164_195619";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        // The playlist is handed over through the manager's static slot, because the intent
        // carries only resource ids and the file name.
        Radio195619_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195619_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195619_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195619_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195619_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so the list keeps
     * its scroll state. The saved scroll row is then restored and any pending auto-play carried
     * out.
     */
    private void updatePlaylistView() {
        if (null == playlistView)
            return;

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio195619);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        int index = 0;
        SharedPreferences settings;
        settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            index = settings.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on a different
                // playlist; a service already busy with this screen's list is left alone. The
                // request is consumed either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    // Because we are not currently playing, or else
                    // this was from a notification, then auto-play the selected track
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !samePlaylist)) {
                    // Because we are not currently playing, or else
                    // the playlist is not the same as the one already loaded,
                    // then auto-play the first track
                    playTrackAt(0);
                }
                autoPlayFirst = false;
            }
        }

    }

    /**
     * Order of precedence: the saved PLAYLIST_MODE preference, then the playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf needs a ShuffleMode name, which setPlaybackOrder ensures
     * by storing order.name().
     */
    private Playlist.ShuffleMode getPlaybackOrder() {

        SharedPreferences settings = getAudioPrefs();
        String savedOrder = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = savedOrder != null ? Playlist.ShuffleMode.valueOf(savedOrder) : null;
        if (result == null) {
            if (null != playlist) {
                result = playlist.shuffleMode;
            } else if (null != audioService) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Named preferences shared by the audio screens for shuffle and repeat, separate from the
     * activity's own preferences that hold the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Sets the mode on both the local and the service playlist (possibly the same object) so the
     * change takes effect whichever list is playing, and persists it for the next
     * getPlaybackOrder. Menu callers pass a null toast to stay silent.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode order, String toast) {
        if (null != playlist) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist = (null != audioService) ? audioService
                .getPlaylist() : null;
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences settings = getAudioPrefs();
        if (null != settings) {
            SharedPreferences.Editor ed = settings.edit();
            if (null != ed) {
                ed.putString("PLAYLIST_MODE", order.name());
                ed.commit();
            }
        }
        if (null != toast && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist and persists it.
     * PLAYLIST_LOADED reads it back, and PLAYLIST_EXPANDED does not.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * The toast is created once with empty text and then reused, with only its text replaced.
     */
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
     * -1 takes the text color of the toolbar theme when one is set, otherwise keeps the current
     * tint. A real contrast color is used as given. The alternate tint is the theme's accent
     * color, falling back to the main tint.
     */
    private void applyThemeColors(int bestContrastColor) {
        if (bestContrastColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            tintColor = bestContrastColor;
        }

        tintColorAlt = tintColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            tintColorAlt = ThemeUtils.getAccentColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), tintColor);
        }
        // Play, pause and stop icons are recolored with SRC_IN so the whole glyph takes the tint,
        // and the title and time text use the same color.
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null)
            playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null)
            pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(tintColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(tintColor);
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null)
            stopImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

    }

    /**
     * The playlist goes through the manager's static slot before the SAVE intent, since the intent
     * holds only the file name; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.action.SAVE", null,
                this, Radio195619_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        Radio195619_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved file if it is not older than the given age.
     * PLAYLIST_LOADED adopts the result and PLAYLIST_NOT_LOADED triggers a fresh expansion.
     */
    private void reloadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.action.LOAD", null,
                this, Radio195619_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Negative positions, such as a row no longer bound to the adapter, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrackAt(position);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Menu entries encode the action as the group id and the track position as the item id, which
     * onContextItemSelected decodes. The ringtone entry also needs telephony, and track info is
     * offered only when the item exists.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Create the appropriate context menu for this audio item.
        if (null != playlist) {
            if (playlist.isValidIndex(position)) {
                AudioItem selectedItem = playlist.getItem(position);
                if (selectedItem != null) {
                    menu.setHeaderTitle(selectedItem.title);
                    menu.add(6, position, 0,
                            R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneEnabled && hasTelephony()) {
                    menu.add(1, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    menu.add(2, position, 0,
                            R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    menu.add(3, position, 0,
                            R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled) {
                    menu.add(4, position, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Marks the track as current, then, if the adapter has the item and the service is bound,
     * gives the service this playlist and sends PLAY with the index. playlistView must already
     * exist here.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem selectedItem = adapter != null ? adapter.getItem(position) : null;
        if (null != selectedItem && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
            startService(startIntent);

            // Forces the title to be looked up again on the next refresh
            trackTitleView = null;

            // If the service isn't bound yet, bind it; the connection
            // callback refreshes the UI.
            if (!serviceBound) {
                // Binding with the start intent makes the connection callback run the UI refresh
                // once the service is available.
                serviceBinding = true;
                bindService(startIntent, playbackConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Sets the status text shown as the track title.
     *
     * @param text the text
     */
    private void setTrackTitle(String text) {
        // The text is kept in statusText so it survives recreation even when the view cannot be
        // found.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Update the play controls.
     *
     * @param showPause the playing
     */
    private void updatePlayControls(boolean showPause) {
        // Update whether or not to show the pause button.

        showPause = showPause && isPlayingCurrentPlaylist();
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
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks whether the url differs from the last one that returned no track info.
     *
     * @param url the url
     * @return true, if it is a different url
     */
    private boolean isNewBadHtml(String url) {
        // A null URL returns false, so a live stream without a URL is treated as already known to
        // fail. Example: lastBadHtml A and url A gives false, and url B gives true.
        boolean result = false;
        if (null != url) {
            result = !url.equals(lastBadHtml);
        }
        return result;
    }

    /**
     * Refresh playback UI.
     */
    private void refreshPlaybackUi() {
        // Does nothing unless the service holds this playlist. The title is set only when the
        // title view is null, and the polling chain is removed before being reposted, so at most
        // one chain runs from the time view.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int progress = audioService.getPosition();
                String elapsedTime = progress != -1 ? TimeFormatter.format(progress) : "0:00";
                setTimeText(elapsedTime);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                String zeroTime = "0:00";
                setTimeText(zeroTime);
            }

            boolean isPlaying = audioService.isPlaying();
            updatePlayControls(isPlaying);
        }
    }

    /**
     * Checks if is playing current playlist.
     *
     * @return true, if is playing current playlist
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Restarts the blink timer and shows the current time display.
     */
    private void startBlink() {
        // The timer starts only when the time view exists, and the view is made visible at the
        // same moment so blinking starts from a shown state.
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.start();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Stops the refresh action's progress animation.
     */
    private void stopRefreshAnimation() {
        // Collapsing the action view ends the animation, and the pending flag is cleared so
        // onCreateOptionsMenu does not restart it.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * Reset seek bar.
     */
    private void resetSeekBar() {
        // Sets the seek bar to 0, looking it up again if onStop dropped it, and shows 0:00.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        String zeroTime = "0:00";
        setTimeText(zeroTime);
    }

    /**
     * The time view is looked up on first use; progressRunnable and the blink timer rely on this
     * field being set.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Starts the refresh action's progress animation, or remembers to start it
     * once the action exists.
     */
    private void startRefreshAnimation() {
        // Expands the refresh item's action view when the item exists; otherwise the request is
        // remembered in refreshAnimating for onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * False when the cache service is unbound or the name is empty; otherwise the cache service
     * maps the name to a path, which is checked on disk.
     */
    private boolean isCachedFileOnDisk(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Show track info.
     *
     * @param audioItem the audio item
     * @param trackInfo the track info
     */
    private void showTrackInfo(final AudioItem audioItem,
                               final StreamInfo trackInfo) {
        // The fetch state is cleared at once. The dialog work is posted, and in the posted run the
        // fields are filled before showDialog(2), so onPrepareDialog reads the new values; the
        // scroll offset starts at the top.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    populateTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }

    }

    /**
     * With no stream info the item's own title is used and the stream section is blanked.
     * Otherwise the song title is appended after a blank line (Station, empty line, Song), and the
     * stream section lists online or offline status, listener counts and bitrate on separate
     * lines.
     */
    private void populateTrackInfo(AudioItem audioItem, StreamInfo trackInfo) {
        if (trackInfo == null || trackInfo == StreamInfo.empty()) {
            trackInfoTitle = audioItem.title;
            trackInfoShoutcast = "";
        } else {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ?
                    audioItem.title + separator + separator + trackInfo
                            .getSongTitle() : audioItem.title;
            // Any non-zero status counts as online.
            String status = trackInfo.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
            trackInfoShoutcast = status
                    + separator
                    + getString(R.string.metadata_current_listeners,
                    trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners,
                    trackInfo.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners,
                    trackInfo.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate,
                    trackInfo.bitrate);
        }
        // Artist, album and year are always cleared, so those dialog sections are hidden, and the
        // description comes from the playlist item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Receives the playback broadcasts of the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Broadcasts are ignored unless the service holds this playlist, so another playlist's
         * playback never changes this screen's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean isCurrentPlaylist = isPlayingCurrentPlaylist();

            if (!isCurrentPlaylist)
                return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {

                String stateText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, shows pause and resets the time; Playing
                // refreshes and restarts polling; Paused shows play and stops blinking; Stopped
                // resets the seek bar and blanks the title unless it already shows the no_track
                // text.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);
                        startBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayControls(true);
                        startBlink();
                        break;

                    case Paused:
                        updatePlayControls(false);
                        stopBlink();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayControls(false);
                        startBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the current track's
                // state.
                RecyclerView.Adapter adapter = playlistView
                        .getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing and is shown both on the seek
                    // bar, if present, and as clock text.
                    int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    String elapsedTime = TimeFormatter.format(progress);
                    setTimeText(elapsedTime);
                } else {
                    int progress = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    String elapsedTime = TimeFormatter.format(progress);
                    setTimeText(elapsedTime);
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                // Empty text becomes the no_track placeholder. Non-empty text arriving while the
                // service is stopped blanks the title instead, unless the title already shows the
                // placeholder.
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // The progress is updated by progressRunnable
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Error messages replace the title only when present.
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (text != null)
                    setTrackTitle(text);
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

            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Receives the playlist manager's results and adopts the manager's current playlist after
     * loads and expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced: true when the service has no
                // playlist, or holds the same one as the old local list, so that the new list
                // replaces it there too.
                boolean activeRef = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(playlist)));
                SharedPreferences settings = getAudioPrefs();
                String savedRepeatMode = settings != null ? settings.getString("REPEAT_MODE", null) : null;
                // The saved repeat mode, or OFF when none is saved, and the current shuffle order
                // override whatever the loaded file held.
                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Radio195619_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    // The loaded playlist gets the saved repeat mode (OFF when none is saved) and
                    // the current playback order, whatever was stored in the file.
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updatePlaylistView();
                    // Saving right after loading writes the file back with the modes just applied.
                    savePlaylist();
                    if (activeRef) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused service stops the blink timer, matching the Paused broadcast
                    // handling.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            stopBlink();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt by expanding the resource
                // arrays.
                expandPlaylistFromResources();
            } else if ("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean activeRef = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(playlist)));
                // After expansion the repeat mode is set to OFF rather than the saved REPEAT_MODE,
                // and the refresh animation stops even when no playlist came back.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist expandedPlaylist = Radio195619_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updatePlaylistView();
                    if (activeRef) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio195619.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an expansion error has work to do here: it stops the refresh animation.
                // Load and save errors are ignored.
                String statusText = intent
                        .getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus managerStatus = PlaylistStatus
                            .valueOf(statusText);
                    switch (managerStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * If the service already holds a list that is not identical but has the same identity, the
     * current track is carried over by locating the service's playing item in the new list. A
     * service holding a different list is left alone by returning early. Otherwise the playback
     * state is copied and the service adopts the new list; a service with no list simply receives
     * it.
     */
    private void syncPlaylistWithService(Playlist expandedPlaylist) {
        if (audioService != null && expandedPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                boolean updatePlaylist = !serviceList.isIdentical(playlist);
                if (updatePlaylist) {
                    if (serviceList.isSamePlaylist(expandedPlaylist)) {
                        int x = serviceList.getCurrentIndex();
                        // The service's index is trusted only when it still points at the item
                        // being played. Example: index 3 holding a different item than the playing
                        // one leads to a search by item, then by URI; no match leaves the index
                        // unchanged.
                        if (x == -1 || !AudioItem.areSame(serviceList.getItem(x), audioService.getCurrentItem())) {
                            AudioItem oldPlaying = audioService.getCurrentItem();
                            if (oldPlaying != null) {
                                x = expandedPlaylist.indexOf(oldPlaying);
                                if (x == -1)
                                    x = expandedPlaylist.indexOfUri(oldPlaying.uri);
                            } else {
                                x = -1;
                            }
                        }
                        if (expandedPlaylist.isValidIndex(x)) {
                            expandedPlaylist.setCurrentIndex(x);
                        }

                    } else {
                        return;
                    }
                }
                expandedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(expandedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Syncs the cache states of the playlist's tracks with the cache service and the player.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Must be set before execute, since doInBackground reads the playlist, both services and
         * the view through it.
         */
        Radio195619 owner;

        /**
         * Walks every track with a cache record and reconciles it with the files on disk and with
         * the player, returning true when any record changed. It runs off the main thread while
         * reading the owner's fields.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean result = false;
            if (owner.playlist != null
                    && owner.audioCacheService != null) {
                // Queued items are re-enqueued only when the network state allows downloads.
                boolean downloadMode = NetworkState.isDownloadAllowed();

                if (owner.audioService != null) {
                    boolean samePlaylist = owner.playlist
                            .isSamePlaylist(owner.audioService.getPlaylist());
                    // The service's current item is used only when it plays this playlist;
                    // otherwise a placeholder item from AudioItem.empty is compared.
                    AudioItem current = samePlaylist ? owner.audioService
                            .getCurrentItem() : AudioItem.empty();
                    int trackCount = owner.playlist.size();
                    int x = 0;
                    // Checking isCancelled on each pass lets onStop end a long walk early.
                    while (x < trackCount && !isCancelled()) {
                        AudioItem audioItem = owner.playlist.getItem(x);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(current);
                            if (owner.audioCacheService
                                    .hasItem(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getCacheItem(fromUri);
                                // A record marked DOWNLOADED but not yet cached is confirmed as
                                // cached only if the file exists. Otherwise
                                // it is reset to NONE so it can be downloaded again.
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                            owner.audioCacheService
                                                    .setDownloaded(fromUri,
                                                            true);
                                        } else {
                                            owner.audioCacheService
                                                    .setStatus(fromUri,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                } else {
                                    // A cached record is un-cached when its file has disappeared.
                                    if (!owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        owner.audioCacheService
                                                .setDownloaded(fromUri, false);
                                        result = true;
                                    }
                                }
                                // Queued downloadable non-stream items are queued again. Records
                                // left PLAYING or STREAMING for a track that is not the current
                                // one become STOPPED.
                                if (cacheItem.state == CacheItem.CacheState.QUEUED
                                        && downloadMode) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type
                                                .isLiveStream()) {
                                            owner.audioCacheService
                                                    .enqueueDownload(audioItem.uri);
                                        }
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.PLAYING
                                        || cacheItem.state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        owner.audioCacheService
                                                .setStatus(fromUri,
                                                        CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current track's record is set to STREAMING or PLAYING while
                            // playing, depending on the service, or to PAUSED when paused.
                            if (samePlaylist) {
                                if (isCurrent) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.audioCacheService
                                                    .setStatus(fromUri,
                                                            CacheItem.CacheState.STREAMING);
                                            result = true;
                                        } else {
                                            owner.audioCacheService
                                                    .setStatus(fromUri,
                                                            CacheItem.CacheState.PLAYING);
                                            result = true;
                                        }
                                    } else if (owner.audioService
                                            .isPaused()) {
                                        owner.audioCacheService
                                                .setStatus(fromUri,
                                                        CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                        ++x;
                    }
                } else {
                    // With no bound player only the disk checks are made: cached records lose
                    // their flag when the file is gone, and DOWNLOADED records are confirmed or
                    // reset to NONE.
                    int trackCount = owner.playlist.size();
                    int x = 0;
                    while (x < trackCount && !isCancelled()) {
                        AudioItem audioItem = owner.playlist.getItem(x);
                        if (audioItem != null) {
                            String fromUri = audioItem.uri;
                            if (owner.audioCacheService
                                    .hasItem(fromUri)) {
                                CacheItem cacheItem = owner.audioCacheService
                                        .getCacheItem(fromUri);
                                if (cacheItem.downloaded) {
                                    if (!owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                        owner.audioCacheService
                                                .setDownloaded(fromUri,
                                                        false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        if (owner.isCachedFileOnDisk(cacheItem.fileName)) {
                                            owner.audioCacheService
                                                    .setDownloaded(fromUri,
                                                            true);
                                        } else {
                                            owner.audioCacheService
                                                    .setStatus(fromUri,
                                                            CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                        ++x;
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.audioCacheService;
            }
            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task ran to completion and changed at least one
         * record.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.playlistView != null) {
                RecyclerView.Adapter adapter = owner.playlistView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
