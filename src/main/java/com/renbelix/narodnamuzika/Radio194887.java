/*
 * Runs a radio-style player screen: it lists a Playlist in a RecyclerView, sends playback commands
 * to AudioService as intents, and manages downloads through AudioCacheService. The playlist is
 * either built at once from resource arrays or, when expandable, loaded or expanded in the
 * background by Radio194887_PlaylistManager; its broadcast then replaces the playlist field, syncs
 * it into the service and refreshes the list. Playback state, position and now-playing text come
 * back as local broadcasts to AudioServiceReceiver, which updates the control bar only while the
 * service holds this activity's playlist. Services are bound and receivers registered in onStart
 * and released in onStop, so every use of audioService, audioCacheService and the cached views is
 * null-checked. Context menu actions set ringtones through a storage and write-settings permission
 * chain, share text, fetch track info asynchronously behind a progress dialog, and start or manage
 * cached downloads.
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
 * Serves as click target for its own control buttons and as the item-click and context-menu
 * listener handed to PlaylistAdapter, which updatePlaylistAdapter builds by passing this activity
 * for those roles.
 */
public class Radio194887 extends AndromoActivity
implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Returned as the analytics activity type and, lowercased with a suffix, gives the event name
     * "radio_event" in analyticsEventName.
     */
    final static String ANALYTICS_CATEGORY = "Radio";

    private static boolean enabled = true;
    /**
     * One checker is shared by all instances; isParentReachable asks it about this activity with
     * the "material" argument.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Request codes 1 to 3 equal the type values that startRingtoneRequest passes as the
     * permission request code, so onRequestPermissionsResult can switch on them directly; 50 marks
     * the return from the system write-settings screen in onActivityResult.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 1;
    private static final int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private static final int ALARM_SOUND_PERMISSION_REQUEST = 3;
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Ids for the managed showDialog mechanism: the progress dialog is shown first and its
     * onPrepareDialog starts the info fetch, then showTrackInfo removes it and shows the track
     * info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_SHOW_PROGRESS = 3;

    /**
     * The playlist file name goes with every LOAD, SAVE and EXPAND request to the playlist
     * manager; the cache file name is handed to the cache service when it connects.
     */
    private static final String SAVE_PLAYLIST_FILENAME = "Radio194887_playlist.json";
    private static final String SAVE_CACHE_FILENAME = "Radio194887_cache.dat";

    /** Index used to look up the station name for sharing. */
    int stationIndex = -1;

    /** Set from the intent, this is the track to play when the activity is first displayed. */
    private int autoPlayTrack = -1;

    /**
     * Hold a ringtone request across the rationale dialog, the permission prompt and the
     * write-settings screen; -1 in either means no request is pending, and every completed,
     * refused or cancelled flow puts both back to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Mirrors the last text given to setTrackTitle, even when the view was missing; it is saved in
     * instance state and compared with the no_track string to decide whether to blank the title.
     */
    String statusText = null;
    /**
     * Reloaded from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, its text replaced on every call.
     */
    Toast toast = null;

    /** Color of text and icons over the controls background */
    private int trackingColor = 0xdfffffff;
    /**
     * Starts equal to trackingColor; applyThemeColors recomputes it from the toolbar theme's
     * accent color when that theme resolves.
     */
    private int desaturatedTrackingColor = 0xdfffffff;
    /**
     * Set only by onToolbarSwatchReady when it receives a color other than -1, and applied as the
     * control bar background.
     */
    private int swatchColor; // The color of the swatch

    /** True if we retained the configuration. */
    private boolean retainingConfig;

    /**
     * serviceBound is true from the connection callback until onStop unbinds;
     * serviceBindingStarted blocks a second bindService while a bind is still pending, and onStop
     * clears both so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean serviceBindingStarted = false;
    /**
     * Tracks the cache service binding the same way, set in the cache connection callback and
     * cleared on disconnect or in onStop.
     */
    private boolean cacheBound;

    /**
     * Obtained in onCreate; all three receivers are registered on it in onStart and unregistered
     * from it in onStop.
     */
    private LocalBroadcastManager localBroadcastManager;

    protected RecyclerView recyclerView;
    /**
     * Kept so savePlaylistState can read the first fully visible row and updatePlaylistAdapter can
     * scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Null until onCreateOptionsMenu keeps the refresh item; while null, startRefreshProgress only
     * sets progressPending.
     */
    private MenuItem refreshMenuItem;

    /**
     * When true, track 0 is played once both playlist and service are available;
     * onServiceConnected or updatePlaylistAdapter consumes it, whichever finds both first.
     */
    private boolean autoPlayPending;

    /** True if ringtone functionality is permitted */
    private boolean ringtoneAllowed = false;
    /**
     * These flags decide which context menu entries are added and whether the matching actions
     * run; the ringtone entry also requires a cellular radio.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;

    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the toolbar as an
     * always-shown action or is removed.
     */
    private boolean shareMenuShown = true;

    /** True if the playlist can be refreshed. */
    private boolean playlistExpandable;

    /**
     * True when the playlist can be expanded; it keeps the refresh item in the options menu and is
     * saved in instance state so recreation keeps the same menu.
     */
    private boolean needRefreshAction;
    /** True if the refresh progress should start as soon as the refresh menu item exists. */
    private boolean progressPending;

    /**
     * True from the moment the track info dialog is shown until it is confirmed or cancelled; it
     * is saved across recreation and makes onCreate request the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /** Underlying audio player service */
    private AudioService audioService;

    /** Underlying cache service */
    private AudioCacheService audioCacheService;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheObserver;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheTask;

    /** The playlist for the player. */
    private Playlist playlist;

    /* Dialog elements for track info */
    private View trackInfoView;
    /**
     * These strings feed the track info dialog: showTrackInfo fills them, onPrepareDialog renders
     * them, and onSaveInstanceState stores them so a recreated activity can rebuild the dialog;
     * the scroll offset is read from the live view only when saving.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /** The item whose track information is being retrieved. */
    AudioItem pendingItem;

    /** Task that gets the track information. */
    TrackInfoTask pendingTask;
    /** The last stream URI that did not give valid Shoutcast information. */
    volatile String lastBadHtml;

    /**
     * Flipped on every blink tick, so the time text alternates between visible and invisible while
     * playback is paused.
     */
    private boolean timeVisibleToggle = false;

    /**
     * Created when the activity object is built, so it posts to the main thread; task listeners
     * use it to move dialog work there.
     */
    private final Handler handler = new Handler();

    /**
     * Recorded from the default display in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Views are looked up lazily on first use; onStop sets seekBar and trackTitleView back to null
     * so they are looked up again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Receives the player service; on connection it refreshes the controls, resumes blinking for a
     * paused track of this playlist, reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName c, IBinder b) {
            ServiceBinder binder = (ServiceBinder) b;
            // The service object is taken from the binder's serviceRef and may come back null,
            // which every following step allows for.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();
            if (audioService != null && isOurPlaylistActive() &&
                audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Synchronize with the playlist if needed
            if (playlist != null && audioService != null) {
                // If the service holds no playlist or an empty one it is given ours; if it holds
                // the same playlist, ours is replaced by the service's instance so both share
                // current index and state, and the adapter is pointed at it; a different playlist
                // in the service is left untouched.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Auto start is disabled so handing over the playlist never begins playback by
                    // itself; only the autoplay step below or a user action starts it.
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent wins over the generic pending flag,
                // which plays track 0; both are cleared here so autoplay happens once per launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName c) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, then sets its current file before passing this activity's saved
     * cache file name to mergeAndDeleteCache; keep that order if either call changes.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName c, IBinder b) {
            ServiceBinder binder = (ServiceBinder) b;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(SAVE_CACHE_FILENAME);
        }

        @Override
        public final void onServiceDisconnected(ComponentName c) {
            cacheBound = false;
            // The observer is dropped together with the binding.
            cacheObserver = null;
        }
    };

    /**
     * Each tick toggles the current-time text visibility, which makes the time blink while paused;
     * stopBlinking forces it visible again after the timer stops.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisibleToggle ? View.VISIBLE : View.INVISIBLE);
                timeVisibleToggle = !timeVisibleToggle;
            }
        }
    });

    /**
     * Reads the service position into the seek bar and time text, then reposts itself every 1000
     * ms only while the service reports playing, so the chain ends by itself after pause or stop.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, so the time shows "0:00"
                    // instead of a formatted value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                } else {
                    // Without a seek bar only the time text is updated and the next tick is posted
                    // on the time view instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, then album, artist and year in parentheses, then
     * the URI if it is shareable, all formatted into R.string.listening_to; for example title
     * "Song", artist "Band", year "1999", no album gives "Song (Band, 1999)".
     */
    private String describeItem(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                result = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Parentheses appear only if at least one of album, artist or year is non-empty,
                // and the present ones are joined by ", " in that fixed order.
                if (haveAlbum || haveArtist || haveYear) {
                    result += " (";
                    if (haveAlbum) {
                        result += album;
                        if (haveArtist) {
                            result += ", " + artist;
                        }
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveArtist) {
                        result += artist;
                        if (haveYear) {
                            result += ", " + year;
                        }
                    } else if (haveYear) {
                        result += year;
                    }
                    result += ")";
                }
                if (item.hasShareableUri()) {
                    // Add the URL of the item to the description
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }

    /**
     * Takes a request type of 1 ringtone, 2 notification or 3 alarm; if storage write permission
     * is granted it sets the sound at once, otherwise it asks for permission and the answer
     * arrives in onRequestPermissionsResult using the stored pending values.
     */
    private void startRingtoneRequest(int type, int index)
    {
        pendingRingtoneType = type;
        pendingTrackIndex = index;

        // Check if we already have the correct permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from pendingRingtoneType when the
                                // button is pressed, so it is the same 1 to 3 value stored on
                                // entry.
                                ActivityCompat.requestPermissions(Radio194887.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel and any other button end the request and clear the
                                // pending values.
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showChoiceDialog(message, listener, cancelListener);
            } else {
                // The type doubles as request code, matching the 1 to 3 constants switched on in
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    type);
            }
        } else {
            // We already have the permission, go ahead and do the request directly
            switch (type) {
                case 1:
                    setAsRingtone(index, 1);
                    break;
                case 2:
                    setAsRingtone(index, 2);
                    break;
                case 3:
                    setAsRingtone(index, 4);
                    break;
                default:
                    break;
            }

            // The request was handled synchronously, so nothing stays pending.
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /** Starts the background service to load the playlist. */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
        // receiver turns NOT_LOADED into a full refreshPlaylist expansion.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.action.LOAD", null, this,
            Radio194887_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILENAME);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called by the fetch listeners or directly on failure; it clears the pending task and item at
     * once, then posts the dialog work to the handler, where it removes the progress dialog, fills
     * the track info fields and shows the info dialog.
     */
    private void showTrackInfo(AudioItem item, StreamInfo info)
    {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem trackItem = item;
            final StreamInfo streamInfo = info;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_SHOW_PROGRESS);
                    String shoutcastDescription = "";
                    // StreamInfo.empty() is compared by identity, so only that exact instance or
                    // null counts as no stream data and yields a title-only dialog.
                    if (streamInfo == null || streamInfo == StreamInfo.empty()) {
                        trackInfoTitle = trackItem.title;
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line, for example
                        // "Station" and "Artist - Song" give "Station", an empty line, then
                        // "Artist - Song".
                        trackInfoTitle = streamInfo.getSongTitle().length() > 0 ? trackItem.title + lineBreak +
                            lineBreak + streamInfo.getSongTitle() :
                            trackItem.title;
                        // Builds the stream block as lines separated by the platform line
                        // separator: online or offline by a non-zero status, current and unique
                        // listeners, peak, maximum and bitrate.
                        shoutcastDescription = getString(streamInfo.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                            lineBreak +
                            getString(R.string.metadata_current_listeners, Integer.valueOf(streamInfo.currentListeners),
                                Integer.valueOf(streamInfo.uniqueListeners)) +
                            lineBreak +
                            getString(R.string.metadata_peak_listeners, Integer.valueOf(streamInfo.peakListeners)) +
                            lineBreak +
                            getString(R.string.metadata_max_listeners, Integer.valueOf(streamInfo.maxListeners)) +
                            lineBreak +
                            getString(R.string.metadata_bitrate, Integer.valueOf(streamInfo.bitrate));
                    }
                    trackInfoShoutcast = shoutcastDescription;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for every fetched item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = trackItem.description;
                    // A new dialog always starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(trackItem.uri);
                }
            });
        }
    }

    /**
     * Sets the mode on the activity playlist and on the service playlist, which may be separate
     * objects, then persists its name under PLAYLIST_MODE, the key getPlaylistMode reads first; a
     * null or empty message keeps it silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is updated through setRepeatMode, the activity playlist through its field, and
     * the name is saved under REPEAT_MODE, which the PLAYLIST_LOADED handler reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private boolean differsFromLastHtml(String html)
    {
        // False for a null URI or one equal to lastBadHtml; onPrepareDialog then shows empty
        // stream info without starting a StreamInfoTask.
        return html != null && !html.equals(lastBadHtml);
    }

    /** True if the cached file exists on the device. */
    private boolean cachedFileExists(String filename)
    {
        // Needs a connected cache service and a non-empty name; the service maps the name to a
        // path and the file's presence decides the result, which CacheSyncTask checks from its
        // background thread.
        return audioCacheService != null && filename != null && filename.length() > 0
            && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /** Makes the service use the new playlist, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Hands a new playlist to the service while keeping the service's current track selected
        // and copying its playback state; if the service is playing a different playlist it
        // returns without touching the service.
        if (audioService != null && newPlaylist != null) {
            Playlist oldActivePlaylist = audioService.getPlaylist();
            if (oldActivePlaylist != null) {
                Playlist.prepare();
                if (!oldActivePlaylist.isIdentical(playlist)) {
                    if (!oldActivePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept when it still points at the service's current item;
                    // otherwise the item is searched in the new playlist by identity, then by URI,
                    // e.g. a track at 3 that moved to 5 gives 5, and -1 leaves the new playlist's
                    // index unchanged.
                    int currentIndex = oldActivePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(oldActivePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOfUri(item.uri);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showChoiceDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument; the
        // cancel listener covers back presses and outside taps.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /** Updates the play and pause buttons on the player. */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Exactly one of play and pause is visible: pause only when playing and the service holds
        // this activity's playlist, play in every other case.
        boolean designPlaying = playing && isOurPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (designPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (designPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored, so callers may pass null to stay silent.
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

    /** Asks the user to grant the permission to modify system settings. */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        // Stores the request, then offers the system write-settings screen; onActivityResult with
        // code 50 checks the permission again and restarts startRingtoneRequest from the stored
        // values.
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this application's package, so the
                        // package name in the URI has to match the installed one.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showChoiceDialog(message, listener, cancelListener);
    }

    private void applyThemeColors(int keyColor)
    {
        // A key color of -1 means none was supplied, so the toolbar theme's text color is used; if
        // that theme attribute does not resolve, trackingColor keeps its previous value, initially
        // 0xdfffffff.
        if (keyColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                keyColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeResId));
                trackingColor = keyColor;
            }
        } else {
            trackingColor = keyColor;
        }
        desaturatedTrackingColor = trackingColor;
        int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            // The desaturated color falls back to trackingColor unless the toolbar theme resolves
            // and supplies an accent color.
            desaturatedTrackingColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarThemeResId),
                trackingColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN paints the icon in trackingColor while keeping the icon's own shape and
            // transparency.
            play.setColorFilter(trackingColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(trackingColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(trackingColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(trackingColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(trackingColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /** Asks the ringtone service to use the selected item as ringtone, notification or alarm sound. */
    private void setAsRingtone(int index, int type)
    {
        // Checks run in order and the first failure shows a long toast: external storage mounted,
        // playlist present, valid item, not a live stream, and for type 1 a cellular radio; on
        // success SetRingtoneService receives the item, folder and type.
        String externalStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // The do-while(false) block lets each failed check break straight to the end without
        // nested conditions.
        do {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            }
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                break;
            }

            if (item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                        ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
                break;
            }
            // Only the ringtone type needs a phone radio; notification and alarm sounds pass this
            // check on any device.
            if (!hasCellularRadio() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                break;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
        } while (false);
    }

    private void setTimeText(String text)
    {
        // The time view is looked up lazily and silently skipped if the layout has none.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Plays a single track.
     */
    private void playTrack(int index)
    {
        // The current index is set first, then the item is fetched from the adapter; with no
        // adapter or no item at that index nothing is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem playedItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            playedItem = adapter.getItem(index);
        }
        if (playedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Playback starts through startService with the track index, so the service keeps
            // running after this activity unbinds.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes refreshPlayerUi set the title again, since it only
            // writes the now-playing text when that view is null.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind, and the connection callback
            // refreshes the controls; otherwise the controls are refreshed now.
            if (!serviceBound) {
                serviceBindingStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private void setTrackTitle(String message)
    {
        // The text is recorded before the view lookup so it survives in instance state even when
        // the view is absent.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    private String ringtoneTypeName(int type)
    {
        int resourceId;
        // Accepts only sound types 1, 2 and 4; any other value throws IllegalArgumentException,
        // and the callers shown pass only these three.
        switch (type) {
            case 1:
                resourceId = R.string.ringtone;
                break;
            case 2:
                resourceId = R.string.notification_sound;
                break;
            case 4:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private static String analyticsEventName()
    {
        // Gives "radio_event" from the category "Radio".
        return ANALYTICS_CATEGORY.toLowerCase() + "_event";
    }

    private void refreshPlaylist()
    {
        // Builds an empty playlist description with the saved shuffle mode and repeat OFF, stores
        // it in the manager, and asks the manager to expand it from the four resource arrays and
        // save the result; the refresh animation runs until PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio194887_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194887/radio_playlist_586937_236164_194887";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The description is stored in the manager before the EXPAND intent is sent.
        Radio194887_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio194887_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio194887_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio194887_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio194887_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILENAME);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void updatePlaylistAdapter()
    {
        // Without a RecyclerView there is nothing to update, and autoplay is also skipped.
        if (recyclerView == null) return;

        // The adapter is created on the first call and afterwards only given the new playlist,
        // keeping the same adapter instance.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                playlist, R.layout.audio_list_row_radio194887));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Recall the saved scroll position
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            int listItemToLoad = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listItemToLoad);
            }
        }

        if (playlist != null && audioService != null) {
            // Autoplay runs only if the service is stopped, or paused on a different playlist, so
            // a playlist already playing or paused here is not restarted; if the service is not
            // bound yet both flags stay set for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean alreadyPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !alreadyPlaying)) {
                    playTrack(0);
                }
            } else {
                // With neither autoplay request pending the method ends here, leaving
                // autoPlayPending untouched.
                return;
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPlayerPreferences()
    {
        // A named preferences file, so any code opening the same name reads the same PLAYLIST_MODE
        // and REPEAT_MODE keys.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // Order of preference: the saved mode name, then the activity playlist, then the service,
        // and SEQUENTIAL when none exists; a stored name that no enum constant matches makes
        // valueOf throw.
        Playlist.ShuffleMode runningMode = null;
        SharedPreferences settings = getPlayerPreferences();
        String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            runningMode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (runningMode == null) {
            if (playlist != null) {
                runningMode = playlist.shuffleMode;
            } else if (audioService != null) {
                runningMode = audioService.getShuffleMode();
            } else {
                runningMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return runningMode;
    }

    private void savePlaylistState()
    {
        if (layoutManager == null) return;
        // -1 means no row is fully visible, such as in an empty list, and is stored as 0.
        int listItemToSave = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listItemToSave == -1)
            listItemToSave = 0;
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putInt("listIndex", listItemToSave);
                if (playlist != null) {
                    // Playback state and current index are stored only when a playlist exists; the
                    // scroll index is stored in every case.
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /** True if the audio service is using this activity's playlist. */
    private boolean isOurPlaylistActive()
    {
        // False whenever either side is missing; otherwise the playlist comparison decides.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void stopBlinking()
    {
        // The time view is forced visible because a blink may have stopped while it was hidden.
        if (blinkHandler != null && currentTimeView != null) {
            blinkHandler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings()
    {
        // Below API 23 there is no runtime write-settings permission, so it counts as granted.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasCellularRadio()
    {
        // Only an explicit PHONE_TYPE_NONE reports no radio; a missing telephony manager is
        // treated as having one.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            return false;

        return true;
    }

    /** Starts the animation of the refresh button. */
    private void startRefreshProgress()
    {
        // Expanding the refresh item's action view shows its progress state; before the menu
        // exists the request is stored in progressPending, which onCreateOptionsMenu and instance
        // state carry forward.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        } else {
            // So we can retry after the refresh button is set up in the activity's options menu
            progressPending = true;
        }
    }

    private void resetProgress()
    {
        // Zeroes the seek bar, looked up lazily, and shows "0:00".
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /** Stops the animation of the refresh button. */
    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // The pending flag is cleared too, so a later menu creation does not start the animation
        // again.
        progressPending = false;
    }

    /** Updates the player controls from the service. */
    private void refreshPlayerUi()
    {
        // Does nothing unless the service holds this playlist; the title is written only when the
        // view is not yet cached, and the progress chain is removed before reposting so two chains
        // never tick at once.
        if (audioService != null && isOurPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int pos = audioService.getPosition();
                setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressRunnable);
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist()
    {
        // The manager is given the current playlist before the SAVE intent is sent; the resulting
        // PLAYLIST_SAVED broadcast needs no handling here.
        Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.action.SAVE", null,
            this, Radio194887_PlaylistManager.class);
        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", SAVE_PLAYLIST_FILENAME);
        Radio194887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking()
    {
        if (blinkHandler != null) {
            blinkHandler.start();
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as the no-position value -1 from a recycled row, are ignored.
        if (position < 0) return;

        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry's group id selects the action and its item id carries the track position,
        // which onContextItemSelected reads back; an invalid position gives an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the allow flag and a phone radio, matching the check
            // setAsRingtone makes later.
            if (ringtoneAllowed && hasCellularRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmSoundAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_CATEGORY;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the R.array.activity_000_classes resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // On return from the settings screen the ringtone flow continues only if writing is now
        // allowed and both pending values are set; re-entering startRingtoneRequest then handles
        // the storage permission step.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1)
                    startRingtoneRequest(pendingRingtoneType, pendingTrackIndex);
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        switch (v.getId()) {
        case R.id.play:
            // Play hands the activity playlist to the service and starts its current index, or 0
            // without a playlist, with player type 3 in the intent.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                    playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
        case R.id.pause:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            break;
        case R.id.prev: {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the local cursor moves and the list is redrawn, with no playback started.
            if (isOurPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.next: {
            if (isOurPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                    audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        }
        case R.id.indicator_shuffle:
            {
                // Shuffle toggles between two states: SEQUENTIAL becomes SHUFFLE and any other
                // mode becomes SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode currentMode = getPlaylistMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            }
            break;
        case R.id.indicator_repeat:
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; a missing playlist or
                // null mode counts as OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode target = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (target) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
                break;
            }
        default:
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // The item id is the track index set when the menu was built; -1 is handed to the
        // superclass unchanged.
        int actionInfo = menuItem.getItemId();
        // The item's ID is the track index in the playlist
        if (actionInfo == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent = null;
        boolean logAction = false;
        switch (menuItem.getGroupId()) {
        // Ringtone, notification and alarm share one pattern: with write-settings permission go
        // straight to the storage permission step, otherwise ask for write-settings first and
        // resume from onActivityResult.
        case 1: // Ringtone
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    startRingtoneRequest(1, actionInfo);
                } else {
                    requestWriteSettingsPermission(1, actionInfo);
                }
            }
            break;
        case 2: // Notification sound
            if (notificationSoundAllowed) {
                if (canWriteSettings()) {
                    startRingtoneRequest(2, actionInfo);
                } else {
                    requestWriteSettingsPermission(2, actionInfo);
                }
            }
            break;
        case 3: // Alarm
            if (alarmSoundAllowed) {
                if (canWriteSettings()) {
                    startRingtoneRequest(3, actionInfo);
                } else {
                    requestWriteSettingsPermission(3, actionInfo);
                }
            }
            break;
        case 4: // Share
            // The shared text comes from describeItem with a station-name fallback, sent as
            // text/plain with ACTION_SEND.
            if (shareAllowed) {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(actionInfo);
                    if (item != null) {
                        String messageText = describeItem(item);
                        if (messageText.length() == 0) {
                            messageText = getString(R.string.listening_to,
                                StationNames.getName(this, stationIndex));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, messageText);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;
        case 6: // Track info
            // Only records the item and shows the progress dialog; onPrepareDialog for that dialog
            // reads pendingItem and starts the fetch.
            if (playlist != null) {
                AudioItem item = playlist.getItem(actionInfo);
                if (item != null) {
                    item.type.isLiveStream();
                    pendingItem = item;
                    showDialog(DIALOG_SHOW_PROGRESS);
                }
            }
            break;
        case 11: // Download and play
            // Builds a PendingIntent that plays this track through AudioService, carrying player
            // type, playlist id, manager prefix, title and a nested PendingIntent that reloads the
            // saved playlist, and gives it to the cache service to fire once downloading allows
            // playback.
            if (playlist != null) {
                AudioItem item = playlist.getItem(actionInfo);
                if (item != null &&
                        item.isDownloadable() && !item.type.isLiveStream()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator because the
                    // system reuses an existing PendingIntent whose intent matches and extras are
                    // not part of that match.
                    int requestCode = IdGenerator.next();
                    Playlist sendPlaylist = playlist;
                    String sendTitle = item.title;
                    Intent bridgeIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                        AudioService.class);
                    bridgeIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", actionInfo);
                    bridgeIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    if (sendPlaylist != null) {
                        bridgeIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", sendPlaylist.id);
                    }
                    bridgeIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio194887_PlaylistManager.getPrefix());
                    if (sendTitle != null && !sendTitle.isEmpty()) {
                        bridgeIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", sendTitle);
                    }
                    Intent loadIntent = Radio194887_PlaylistManager.createLoadIntent(this,
                        SAVE_PLAYLIST_FILENAME);
                    bridgeIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this,
                        requestCode, bridgeIntent, 0);
                    // A missing PendingIntent aborts with a toast but still reports the menu item
                    // as handled.
                    if (pendingIntent == null) {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise an explicit DOWNLOAD
                    // intent with AUTOPLAY true starts the service with the same PendingIntent.
                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri, false, true, pendingIntent);
                    } else {
                        intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                            pendingIntent);
                        startService(intent);
                    }
                    logAction = true;
                }
            }
            break;
        case 12: // Download (keep for later)
            // Download for later is enqueued the same way but without autoplay; live streams and
            // non-downloadable items are skipped.
            if (playlist != null) {
                AudioItem item = playlist.getItem(actionInfo);
                if (item != null &&
                        item.isDownloadable() && !item.type.isLiveStream()) {
                    if (audioCacheService != null) {
                        audioCacheService.enqueueDownload(item.uri);
                    } else {
                        intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
            }
            break;
        case 13: // Cancel download
            // Cancelling needs a bound cache service; there is no intent path for it.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(actionInfo);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        case 14: // Play
        case 15: // Stream
            playTrack(actionInfo);
            logAction = true;
            break;
        // Pause and stop act only when the service holds this playlist and the chosen index is
        // playable; auto start is disabled first.
        case 16: // Pause
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(actionInfo)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getPauseAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            break;
        case 17: // Stop
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(actionInfo)) {
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                intent = new Intent(audioService.getStopAction(), null, this,
                    audioService.getClass());
                startService(intent);
            }
            break;
        case 18: // Reset
            // Reset stops playback if this playlist and track are active, then zeroes the saved
            // progress through the cache service; the list is redrawn only when something changed,
            // so with no cache service and another playlist active nothing happens.
            if (audioService != null && playlist != null) {
                boolean adapterChanged = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isPlayable(actionInfo)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(actionInfo), 0);
                    }
                    adapterChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(actionInfo), 0);
                    adapterChanged = true;
                }
                if (adapterChanged) {
                    RecyclerView.Adapter receivingAdapter = recyclerView.getAdapter();
                    if (receivingAdapter != null) {
                        receivingAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        case 19: // Delete offline copy
            // The offline copy is deleted directly when bound, otherwise through an explicit
            // DELETE intent.
            if (playlist != null) {
                AudioItem item = playlist.getItem(actionInfo);
                if (item != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                    } else {
                        intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", item.uri);
                        startService(intent);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(menuItem);
        }
        if (logAction) {
            analyticsEventName();
            getActivityTitleForAnalytics();
        }
        // Every known group reports handled, even when an allow flag or a missing playlist stopped
        // the action.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Steps run in order: control bar inflation and button wiring, list setup, restoring saved
        // state, reading autoplay from the intent, choosing how to obtain the playlist, then
        // volume stream, ad, rotation and theme colors.
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio194887_activity_title);

        ViewStub audioControls = (ViewStub) findViewById(R.id.music_controls);
        if (audioControls != null) {
            audioControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated controls root with the id from its own layout instead of
            // one assigned by the stub.
            audioControls.setInflatedId(View.NO_ID);
            View controlsView = audioControls.inflate();
            if (controlsView == null)
                audioControls.setVisibility(View.GONE);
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

        // The layout must contain the recycler view; without it the next call throws.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean restoringTrackInfo;
        // A saved pendingItem means a track info fetch was running, so the dialog counts as being
        // restored even when showingTrackInfo was false.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The saved status text is written back to the title view right away.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The autoplay track is read only on a fresh launch, so a recreated activity does not play
        // it again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // With the manager idle, a non-expandable playlist is built synchronously from the four
        // resource arrays, while an expandable one is loaded from the saved file with a maximum
        // age of 86,400,000 ms, 24 hours, or 0 when the track info dialog is shown or being
        // restored.
        if (!Radio194887_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio194887_track_types,
                    R.array.Radio194887_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194887/radio_playlist_586937_236164_194887";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio194887_track_files, R.array.Radio194887_track_titles,
                        R.array.Radio194887_track_descriptions, R.array.Radio194887_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updatePlaylistAdapter();
            } else {
                needRefreshAction = true;
                long maxAge;
                if (!showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
        } else {
            // With the manager already busy, its broadcast will deliver the playlist; a fresh
            // start still decides whether the refresh item is needed, and a running expansion
            // shows its progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio194887_track_types,
                        R.array.Radio194887_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio194887_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Colors start from the toolbar theme; onToolbarSwatchReady may apply them again with a
        // parsed color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;
        switch (dialogId) {
        case DIALOG_TRACK_INFO:
            // The info layout is inflated when the dialog is created and kept in trackInfoView so
            // onPrepareDialog can fill it on each show.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            break;
        case DIALOG_SHOW_PROGRESS:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling the progress dialog cancels the running fetch, clears the pending item
            // and removes the dialog, so the next showDialog creates and prepares it fresh.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_SHOW_PROGRESS);
                    }
                }
            });
            dialog = progressDialog;
            break;
        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item is pinned as an always-shown action with the share icon, or removed when
        // shareMenuShown is false.
        if (shareMenuShown) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist is expandable, and a deferred progress
        // request is started as soon as the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled so its listener does not reach this destroyed activity
        // through pendingTask.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            // There is no jump to the current track; the item always answers with the
            // no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this,
                    R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Save the visual state of the list before starting a refresh
                savePlaylistState();
                refreshPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat items count as handled only when a playlist exists; otherwise they go to
                // the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                {
                    String message = "";
                    // The message prefers the service's now-playing text, skipped when it equals
                    // no_track, plus the current item's shareable URI; else describeItem of the
                    // playlist's current item; else the station name.
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 &&
                                !nowPlaying.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasShareableUri()) {
                            if (message.length() > 0)
                                message += " ";
                            message += currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                }
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so after the mode change the item is also
                // passed to the superclass.
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled)
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Scroll position and playback state are written whenever the activity leaves the
        // foreground.
        savePlaylistState();
        // Cleared here and set again by onRetainCustomNonConfigurationInstance during a
        // configuration change.
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // For the info dialog, the title falls back to track_has_no_title when null or empty,
            // and each of artist, album, year, stream info and description shows its heading,
            // divider and text only when its value is non-empty.
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null ? (trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title)) :
                        getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // Restore the scroll position once the layout has been updated
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new description text has been laid out.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_SHOW_PROGRESS) {
            // For the progress dialog this starts the fetch for pendingItem: live streams use
            // StreamInfoTask unless the URI matches lastBadHtml, asset items use AssetInfoTask,
            // and anything else uses RemoteInfoTask; every listener ends in showTrackInfo.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String uri = item.uri;

                    if (differsFromLastHtml(uri)) {
                        pendingItem = item;

                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                        StreamInfoTask getter = new StreamInfoTask(listener);
                        pendingTask = getter;
                        getter.execute(new String[]{uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        // Read the file from the app's assets
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path, e.g.
                            // folder "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor descriptor = getAssets().openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[]{descriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_SHOW_PROGRESS);
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask getter = new RemoteInfoTask(listener);
                        pendingTask = getter;
                        getter.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed in a posted runnable that
                // runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_SHOW_PROGRESS);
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 map to sound types 1, 2 and 4; an empty result array, as from an
        // interrupted request, or a denial does nothing.
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 1);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 2);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, including codes handled by the superclass.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are rechecked: an EXPANDED status triggers a new expansion,
        // SAVED reloads the file if older than a day, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194887_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L; // Once per day
                loadPlaylist(maxAge);
            }
        }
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the framework keeps state across a configuration change; cleared on the next
        // onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Saving the pending item lets onCreate treat the restore as an unfinished track info
        // request.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view and stored only while the info dialog is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is reloaded each time the activity becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3 unless already bound or a bind is in
        // progress; binding does not by itself start playback.
        if (!serviceBound && !serviceBindingStarted) {
            serviceBindingStarted = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when null, and onStop unregisters and nulls it, so
        // repeated starts never register one twice.
        if (audioServiceReceiver == null) {
            IntentFilter playerBroadcastIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            playerBroadcastIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerBroadcastIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            playerBroadcastIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            playerBroadcastIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            playerBroadcastIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, playerBroadcastIntentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneIntentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneIntentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter plistIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plistIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plistIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plistIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plistIntentFilter.addAction("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.broadcast.ERROR");
            plistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, plistIntentFilter);
            }
        }
        // Controls are refreshed from the current service reference; the connection callback
        // refreshes again once the bind completes.
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding it.
        if (playlistExpandable && !Radio194887_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both player flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindingStarted = false;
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
        // The progress chain, blinking and refresh animation are stopped, and the cached title and
        // seek bar views are dropped so they are looked up again later.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int parsedColor)
    {
        // -1 means no toolbar color; only a real color repaints the control bar, while the parsed
        // color is always passed on to applyThemeColors.
        if (toolbarColor != -1) {
            swatchColor = toolbarColor;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null)
                audioControls.setBackgroundColor(swatchColor);
        }
        applyThemeColors(parsedColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /** Receives notifications from the Playlist Manager service. */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the field, gets the saved repeat mode or OFF plus the
            // mode from getPlaylistMode, is synced into the service, shown, saved again, and
            // handed to the service when autoStart holds; then the controls refresh and a paused
            // track blinks.
            if ("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // autoStart is computed before the field is replaced, so it compares the service's
                // playlist with the previous activity playlist.
                boolean autoStart = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                SharedPreferences settings = getPlayerPreferences();
                String savedRepeat = settings != null ? settings.getString("REPEAT_MODE", null) : null;
                // A saved repeat name that no enum constant matches makes valueOf throw.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio194887_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Loaded playlists start with the saved repeat mode (off when none is saved)
                    // and the shuffle mode from getPlaylistMode.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    savePlaylist();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isOurPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by a full expansion from
                // resources.
                refreshPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // An expanded playlist is adopted like a loaded one, but repeat is always OFF and
                // it is not saved here, since the EXPAND request already asked the manager to
                // save; the refresh animation stops even when no playlist arrived.
                boolean autoStart = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio194887_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updatePlaylistAdapter();
                    if (autoStart) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if (!"com.renbelix.narodnamuzika.Radio194887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio194887.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra is parsed as a PlaylistStatus, so an unknown value throws; only
                // ERROR_EXPANDING stops the refresh animation.
                String statusText = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /** Receives notifications from the cache service. */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives broadcast messages from the audio service, and dispatches them as needed
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this activity's playlist.
            if (!isOurPlaylistActive()) return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, the pause button and a zeroed time; Stopped
                // resets progress and blanks the title unless it shows no_track; Playing refreshes
                // the controls and restarts the progress chain; Paused shows play and starts
                // blinking; the list is redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeText("0:00");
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0, shown as the start of the track.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track; while the service is stopped and the title is not
                // already no_track, the new text is replaced by an empty title.
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    newText = "";
                }
                setTrackTitle(newText);
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Error messages from the service replace the title; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /** Brings the cache states of the playlist items up to date with the cached files and the player. */
    final class CacheSyncTask extends AsyncTask
    {
        /** The Activity associated with this task. */
        Radio194887 radio;

        /**
         * Runs on a background thread and needs radio assigned before execute; it walks the
         * playlist, reconciles each cache record with the files on disk and with the player's
         * state, stops early on cancellation, and returns whether any record changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (radio.audioService != null) {
                    boolean audioServiceIsPlayingPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service is playing another playlist, no item gets a player-based
                    // status, because every branch that uses isCurrent also requires the service
                    // to hold this playlist.
                    AudioItem currentItem = audioServiceIsPlayingPlaylist ?
                        radio.audioService.getCurrentItem() : AudioItem.empty();
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem itemToUpdate = radio.audioCacheService.getCacheItem(uri);
                            // A kept-offline record is marked not downloaded unless the cached
                            // file exists.
                            if (itemToUpdate.downloaded) {
                                if (!radio.cachedFileExists(itemToUpdate.fileName)) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (itemToUpdate.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.cachedFileExists(itemToUpdate.fileName)) {
                                    radio.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                            CacheItem.CacheState status = itemToUpdate.state;
                            // Queued items are re-enqueued only while NetworkState.isDownloadAllowed() is
                            // true, and never for live or uncacheable items.
                            if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.enqueueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) &&
                                    (!audioServiceIsPlayingPlaylist || !isCurrent)) {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The current item's status is taken from the service last, so it
                        // overrides any change made above; if the service is neither playing nor
                        // paused the status is left as is.
                        if (audioServiceIsPlayingPlaylist && isCurrent) {
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // No audio service present
                    int size = radio.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (radio.audioCacheService.hasItem(uri)) {
                            CacheItem itemToUpdate = radio.audioCacheService.getCacheItem(uri);
                            if (itemToUpdate.downloaded) {
                                if (!radio.cachedFileExists(itemToUpdate.fileName)) {
                                    radio.audioCacheService.setDownloaded(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (itemToUpdate.state == CacheItem.CacheState.DOWNLOADED) {
                                if (radio.cachedFileExists(itemToUpdate.fileName)) {
                                    radio.audioCacheService.setDownloaded(uri, true);
                                } else {
                                    radio.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // Runs on the main thread and redraws the list only if something changed and the task
            // was not cancelled.
            boolean cacheChanged = ((Boolean) result).booleanValue();
            if (!isCancelled()) {
                if (cacheChanged) {
                    if (radio.recyclerView != null) {
                        RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
