/*
 * Shows one radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService, with a bound AudioCacheService for downloads and Radio194866_PlaylistManager for
 * loading, expanding and saving the playlist. onStart binds both services and registers three
 * local broadcast receivers, and onStop saves an expandable playlist, unbinds and unregisters
 * them. The playlist, audioService and cacheService fields are shared state: service connections,
 * receivers, menu handlers and button clicks all read and replace them, and playing a track hands
 * this activity's playlist to the service with player type 3. A context menu on each row routes
 * track actions such as info, ringtone, share and download. Track info is fetched by an async task
 * behind progress dialog 3 and then shown in dialog 2. Setting a ringtone needs WRITE_SETTINGS and
 * then storage permission, and the pending request code and track index are kept across those
 * callbacks.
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
 * The activity is its own click, item-click and context-menu listener; refreshPlaylistView passes
 * `this` to PlaylistAdapter in all three roles, and onClick handles the control buttons.
 */
public class Radio194866 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;

    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about the
     * "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady gets a colour other than -1, and then used as the
     * background of the music controls.
     */
    private int toolbarSwatchColor;

    /**
     * Last text given to setTrackTitle. It is saved as "StatusText" and restored in onCreate. The
     * Stopped handling compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;

    /**
     * Null until audioConnection connects, and set back to null in onDestroy, so code that reads
     * it checks for null first or relies on isPlayingPlaylist, which includes that check.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Filled by cacheConnection; while it is null, the download and delete actions fall back to
     * starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Obtained in onCreate; onStart and onStop register and unregister all three receivers through
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Only cancelled and cleared in onStop; CacheTask reads its activity's fields from the
     * background thread.
     */
    private CacheTask cacheTask;

    /**
     * Inflated once by onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads
     * its scroll position.
     */
    private View trackInfoView;

    /**
     * True while dialog 2 is showing: showTrackInfo sets it, and the OK button or cancelling
     * clears it. It is persisted so a recreated activity knows the dialog is up.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description ScrollView. It is captured on save, restored after layout
     * in onPrepareDialog, and reset to 0 for each new track info.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what dialog 2 displays. showTrackInfo fills them, they survive
     * recreation through the saved bundle, and onPrepareDialog hides any row whose string is null
     * or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before showDialog(3), read by
     * onPrepareDialog(3), cleared when the fetch finishes or is cancelled, and saved as a
     * Parcelable so a restart still knows a fetch was pending.
     */
    AudioItem pendingItem;
    /**
     * Running info task. The progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * A live-stream uri equal to this value skips the network fetch, and its info dialog opens
     * with empty stream info. It is stored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Whether the track list comes from the playlist manager (load, expand, save) instead of being
     * built directly from resources in onCreate.
     */
    private boolean playlistExpandable;
    private boolean cacheBound;
    /**
     * When true and no specific autoPlayTrack is set, track 0 is played once when the service
     * connects or the list is refreshed, and then the flag is cleared.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in each onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh menu item; null before the options menu exists or when refresh was removed from it.
     * startRefreshSpinner and stopRefreshSpinner expand and collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that a spinner was asked for before the menu existed, so onCreateOptionsMenu can
     * start it. It is persisted with the instance state.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
     * playlists.
     */
    private boolean needRefresh;

    /**
     * Overwritten in every onStart from PodcastPreferences.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheLoader pendingLoader;

    /**
     * The playlist shown in the list. It is replaced by manager broadcasts and may be swapped for
     * the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * The time view, title view and seek bar are looked up lazily. onStop nulls trackTitleView and
     * seekBar so they are found again, and playTrack nulls trackTitleView so updateNowPlayingUi
     * rewrites the title.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills in the default station. Share text falls back to that station's
     * name.
     */
    int stationIndex = -1;

    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) and track index kept while the user
     * visits system settings or answers a permission prompt; -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Reused so a new message replaces the one on screen instead of queueing another toast.
     */
    private Toast toast = null;

    /**
     * Starting values only; applyThemeColors replaces them from the toolbar theme or the swatch
     * colour.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;

    /**
     * serviceBound is true between connect and onStop. serviceBinding stops onStart from calling
     * bindService again while a bind is still in flight, and onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * With ringtoneAllowed, notificationAllowed and alarmAllowed false, onCreateItemContextMenu
     * never adds the three sound items and their handlers do nothing. Sharing defaults to allowed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Flipped on every blink tick so the time view alternates between visible and invisible.
     */
    private boolean progressBlinkOn = false;

    /**
     * Created on the thread that builds the activity; the track-info code posts dialog and toast
     * work through it.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;

    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none. It is consumed once by the service connection or by refreshPlaylistView.
     */
    private int autoPlayTrack = -1;

    /**
     * Updates the time text (and seek bar, when present) from the service position once a second.
     * It re-posts itself only while the service is playing, so a pause or stop ends the chain
     * without explicit removal.
     */
    private final Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int pos = audioService.getPosition();
                    // A position of -1 means there is no position; the text then shows "0:00",
                    // while the seek bar still receives the raw value.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    // Re-posting on the seek bar ties the next tick to that view's message queue;
                    // onStop removes pending callbacks only from currentTimeView.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    final int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * On connect it takes the service instance, syncs playlists with it and runs any pending
     * auto-play; playback commands are sent as startService intents built from the service's
     * action strings.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder exposes the service through serviceRef, and the result is null-checked
            // below before the playlist sync.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A paused playlist of ours stops the blinker so the time display stays steady instead
            // of flashing.
            if (audioService != null && isPlayingPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (progressBlinker != null) {
                    progressBlinker.stop();
                }
            }
            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already has a non-empty playlist, this activity adopts the
                // service's instance only when isSamePlaylist matches, so both share the current
                // index and state. A different playlist is left alone. If the service has none or
                // an empty one, ours is handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the launch intent wins over the generic play-first-track
                // request, and both flags are cleared so a later reconnect does not replay.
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
        public final void onServiceDisconnected(final ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at its current data file and folds this activity's
     * own cache file into it, in that order, on each connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(final ComponentName className, final IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio194866_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName name) {
            cacheBound = false;
            // A disconnect also drops any pending loader, since it would refer to the lost
            // service.
            pendingLoader = null;
        }
    };

    /**
     * Blink ticks toggle the time view's visibility. The Stopped, Playing and Preparing broadcasts
     * start it, and Paused, onDestroy and the paused-on-connect case stop it.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(progressBlinkOn ? View.VISIBLE : View.INVISIBLE);
                progressBlinkOn = !progressBlinkOn;
            }
        }
    });

    /**
     * Builds the share text as "title (album, artist, year)", leaving out empty parts and adding
     * the item uri when shareable. For example, title "Song", no album, artist "Band" and year
     * "1999" give "Song (Band, 1999)". With no title, the uri alone is used, and the result is
     * wrapped in the listening_to format string.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null && item.title != null && item.title.length() > 0) {
            text = item.title;
            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            final boolean hasAlbum = (album != null && album.length() > 0);
            final boolean hasArtist = (artist != null && artist.length() > 0);
            final boolean hasYear = (year != null && year.length() > 0);
            // The parentheses appear only when at least one of album, artist or year is non-empty,
            // and the branches keep commas only between present parts.
            if (hasAlbum || hasArtist || hasYear) {
                text += " (";
                if (hasAlbum) {
                    text += album;
                    if (hasArtist) {
                        text += ", " + artist;
                    }
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasArtist) {
                    text += artist;
                    if (hasYear) {
                        text += ", " + year;
                    }
                } else if (hasYear) {
                    text += year;
                }
                text += ")";
            }
            if (item.hasShareableUri()) {
                if (text.length() > 0) {
                    text += " ";
                }
                text += item.uri;
            }
        } else if (item != null && item.uri != null && item.uri.length() > 0) {
            text = item.uri;
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public final void onItemClick(final int track) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (track < 0) {
            return;
        }
        playTrack(track);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each item's id is the track index and its group id is the action, and onContextItemSelected
     * decodes both. Nothing is added unless the index is valid for the current playlist.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int track) {
        if (playlist != null && playlist.isValidIndex(track)) {
            final AudioItem item = playlist.getItem(track);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, track, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with a phone radio, matching the check
            // setRingtone repeats.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, track, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's per-track state with files on disk and
     * with what the audio service is playing. It returns whether anything changed, so
     * onPostExecute can refresh the list.
     */
    final class CacheTask extends AsyncTask<Void, Void, Boolean> {

        Radio194866 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean updated = false;
            // Both the playlist and a bound cache service are needed; otherwise the task reports
            // no change.
            if (activity.playlist != null && activity.cacheService != null) {
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // `playing` means the service holds this same playlist. When it does not, an
                    // empty item stands in for the current track so isSameAs compares against a
                    // non-null value.
                    final boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = (playing ? activity.audioService.getCurrentItem()
                            : AudioItem.empty());
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean thisIsCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                CacheItem.CacheState state;
                                // Reconciliation example: the downloaded flag is set but the file
                                // is gone, so the flag is cleared. In the other case the flag is
                                // clear while the state says DOWNLOADED; the flag is then set if
                                // the file exists, or the state is reset to NONE if it does not.
                                if (cacheItem.downloaded) {
                                    final boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                state = cacheItem.state;
                                // Queued tracks are re-enqueued only while NetworkState allows
                                // downloads, and never for live streams or non-downloadable items.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!playing || !thisIsCurrentTrack) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The current track's state mirrors the service: STREAMING or PLAYING
                            // while it plays, PAUSED when paused. Any other service state skips
                            // the `updated` flag via `continue`.
                            if (playing && thisIsCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    activity.cacheService.setStatus(uri, activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    final boolean fileExists = activity.cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                final AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean updated) {
            // The adapter is refreshed only for a task that was not cancelled and actually changed
            // some state.
            if (!isCancelled() && updated && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * The item id carries the track index and the group id selects the action. An id of -1 means
     * the item was not created by onCreateItemContextMenu, so it goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int track = item.getItemId();
        if (track == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Track info: the item is remembered and progress dialog 3 is shown, and
            // onPrepareDialog(3) then starts the fetch for pendingItem.
            case 6: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
            }
            return true;
            // Ringtone, notification and alarm share one flow: WRITE_SETTINGS is requested first
            // when missing, then storage permission. The group id (1, 2 or 3) travels on as the
            // request code that onRequestPermissionsResult maps back to a sound type.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, track);
                    } else {
                        requestWriteSettings(1, track);
                    }
                }
            }
            return true;
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, track);
                    } else {
                        requestWriteSettings(2, track);
                    }
                }
            }
            return true;
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, track);
                    } else {
                        requestWriteSettings(3, track);
                    }
                }
            }
            return true;
            // Share opens the system chooser with plain text built from the selected item, falling
            // back to the station name when the text is empty.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(track);
                        if (audioItem != null) {
                            String text = buildNowPlayingText(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
            }
            return true;
            // Download and auto-play: a PLAY intent for AudioService is built with track index,
            // player type 3, playlist id, manager prefix, title and a PendingIntent that reloads
            // the saved playlist. That intent is wrapped in a PendingIntent the cache service
            // fires once the download completes.
            case 11: {
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(track);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        Intent intent;
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // PendingIntent matching ignores extras and an earlier intent with the
                        // same action and component would otherwise be reused.
                        final int requestId = IdGenerator.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = cacheItem.title;
                        intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                                AudioService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", track);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio194866_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Radio194866_PlaylistManager.createLoadIntent(
                                this,
                                "Radio194866_playlist.json"
                        );
                        PendingIntent loadPendingIntent = PendingIntent
                                .getService(this, IdGenerator.next(), loadIntent, 0);
                        intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        // create intent to auto-start playback once the track has been downloaded
                        final PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestId, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent to AudioCacheService as a DOWNLOAD intent carrying the uri
                            // and the auto-play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(cacheItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", cacheItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            return true;
            // Queue download only, without auto-play; live streams and non-downloadable items are
            // skipped.
            case 12: {
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(track);
                    if (cacheItem != null && cacheItem.isDownloadable() && !cacheItem.type.isLiveStream()) {
                        Intent intent;
                        if (cacheService != null) {
                            cacheService.enqueueDownload(cacheItem.uri);
                        } else {
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", cacheItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            // Cancelling a download needs the bound cache service; there is no intent fallback
            // here.
            case 13: {
                if (playlist != null && cacheService != null) {
                    final AudioItem cacheItem = playlist.getItem(track);
                    if (cacheItem != null) {
                        cacheService.cancelDownload(cacheItem.uri);
                    }
                }
            }
            return true;
            case 14:
            case 15: {
                playTrack(track);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return true;
            // Pause, stop and reset below act on the service only when the chosen row is the
            // current track of the playlist the service holds.
            case 16: {
                if (audioService != null && playlist != null) {
                    final boolean thisIsCurrentTrack = playlist.isSamePlaylist(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(track);
                    if (thisIsCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            return true;
            case 17: {
                if (audioService != null && playlist != null) {
                    final boolean thisIsCurrentTrack = playlist.isSamePlaylist(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(track);
                    if (thisIsCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            return true;
            // Reset progress stops playback when the row is the current track, sets the cached
            // progress for that uri to 0, and redraws the list so the row shows it.
            case 18: {
                if (audioService != null && playlist != null) {
                    final boolean thisIsCurrentTrack = playlist.isSamePlaylist(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(track);
                    boolean updatePlaylist = false;
                    if (thisIsCurrentTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(track), 0);
                        }
                        updatePlaylist = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(track), 0);
                        updatePlaylist = true;
                    }
                    if (updatePlaylist) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;
            // Deletes the cached file through the bound service, or through a DELETE intent to
            // AudioCacheService when unbound.
            case 19: {
                if (playlist != null) {
                    final AudioItem cacheItem = playlist.getItem(track);
                    if (cacheItem != null) {
                        Intent intent;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(cacheItem.uri);
                        } else {
                            intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", cacheItem.uri);
                            startService(intent);
                        }
                    }
                }
            }
            return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Builds the controls, restores dialog and menu state from the bundle, then obtains the
     * playlist: through the manager when it is expandable, or directly from resource arrays
     * otherwise.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194866_activity_title);
        // The controls layout is inflated into the stub before the play, pause and stop buttons
        // are looked up, so those lookups can find them.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean hasPendingTrackInfo;
        // The "GettingTrackInfo" parcelable being present means an info fetch was running when the
        // activity was destroyed, so hasPendingTrackInfo is forced true.
        if (savedInstanceState != null) {
            hasPendingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = hasPendingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                hasPendingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasPendingTrackInfo = false;
        }
        final Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a rotation does not replay the
        // track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already busy, an expandable playlist is loaded from its JSON
        // file with a maximum age of 86400000 ms (24 hours), or 0 when a track-info dialog is
        // showing or pending. A non-expandable one is built at once from the resource arrays.
        if (!Radio194866_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194866_track_types,
                    R.array.Radio194866_track_files
            );
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !hasPendingTrackInfo ? 86400000L : 0L);
            } else {
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194866/radio_playlist_586937_236164_194866";
                final Playlist.PlaylistExpander withTracks = expander.withResources(
                        this,
                        R.array.Radio194866_track_files,
                        R.array.Radio194866_track_titles,
                        R.array.Radio194866_track_descriptions,
                        R.array.Radio194866_track_types
                );
                withTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withTracks.shuffleMode = getPlaylistMode();
                withTracks.repeatMode = Playlist.RepeatMode.OFF;
                withTracks.ownerClassName = getClass().getName();
                playlist = withTracks.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194866_track_types,
                        R.array.Radio194866_track_files
                );
            }
            if (Radio194866_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColors derive the colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress dialog shown while the
     * info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // a later showDialog(3) builds a fresh one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code 50 is the return from the WRITE_SETTINGS screen. If writing is now allowed, the
     * stored request resumes with the storage-permission step; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * For dialog 2, each section's heading, divider line and text are shown or hidden together
     * depending on whether its string is non-empty. Dialog 3's preparation starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled in when no info is meant to be on screen or the view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleTextView != null) {
                titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = trackInfoView.findViewById(R.id.artist_line);
            final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistTextView != null) {
                    artistTextView.setText(trackInfoArtist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }
            final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = trackInfoView.findViewById(R.id.album_line);
            final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumTextView != null) {
                    albumTextView.setText(trackInfoAlbum);
                    albumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumTextView != null) {
                    albumTextView.setVisibility(View.GONE);
                }
            }
            final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = trackInfoView.findViewById(R.id.year_line);
            final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearTextView != null) {
                    yearTextView.setText(trackInfoYear);
                    yearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearTextView != null) {
                    yearTextView.setVisibility(View.GONE);
                }
            }
            final View streamTitleHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            final View streamTitleLine = trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView streamTitleTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (streamTitleHeading != null) {
                    streamTitleHeading.setVisibility(View.VISIBLE);
                }
                if (streamTitleLine != null) {
                    streamTitleLine.setVisibility(View.VISIBLE);
                }
                if (streamTitleTextView != null) {
                    streamTitleTextView.setText(trackInfoShoutcast);
                    streamTitleTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (streamTitleHeading != null) {
                    streamTitleHeading.setVisibility(View.GONE);
                }
                if (streamTitleLine != null) {
                    streamTitleLine.setVisibility(View.GONE);
                }
                if (streamTitleTextView != null) {
                    streamTitleTextView.setVisibility(View.GONE);
                }
            }
            final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Scrolling is posted so it runs after the description text has been laid
                        // out; scrolling earlier would clamp to the old content height.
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
                if (descriptionTextView != null) {
                    descriptionTextView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams use StreamInfoTask unless the uri equals lastBadHtml, and both an
                // error and that skip show the dialog with empty stream info. Other items use
                // AssetInfoTask for bundled assets and RemoteInfoTask for anything else.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        final TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {

                            @Override
                            public final void onTrackInfo(final StreamInfo info) {
                                showTrackInfo(item, info);
                            }

                            public final void onError(final String message) {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        };
                        final StreamInfoTask streamTask = new StreamInfoTask(taskListener);
                        pendingTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StreamInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    final TrackInfoTask.Listener taskListener = new TrackInfoTask.Listener() {

                        @Override
                        public final void onTrackInfo(final StreamInfo info) {
                            showTrackInfo(item, info);
                        }

                        // For non-stream items an error only clears the pending state.
                        public final void onError(final String message) {
                            pendingTask = null;
                            pendingItem = null;
                        }
                    };
                    if (item.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(taskListener);
                        pendingTask = assetTask;
                        try {
                            String fileName = item.uri;
                            final String folder = playlist != null ? playlist.folder : null;
                            // Asset paths are relative to the playlist folder when it has one; for
                            // example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                // The dialog removal and error toast are posted through the
                                // handler so they run after the current dialog preparation
                                // returns.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Radio194866.this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteTask = new RemoteInfoTask(taskListener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else if (handler != null) {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                        Toast.makeText(Radio194866.this,
                                R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

    /**
     * Share is forced into the action bar with its icon when shareMenuShown is set. Refresh stays
     * only for expandable playlists, and a spinner asked for before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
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
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.share: {
                String text = "";
                // When the service has a current track, its now-playing text is used, except when
                // that text is the no_track placeholder, followed by the item's shareable uri.
                // Otherwise the text comes from the playlist's current item.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    final AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(currentItem);
                    }
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopService = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopService);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            // The shuffle items also return false so the superclass sees the selection too.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            }
            // The list position is saved before expansion replaces the playlist, so
            // refreshPlaylistView can scroll back to it.
            case R.id.refresh: {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            default: {
                result = false;
                break;
            }
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are those passed from requestRingtonePermission. On a grant the sound
     * is set for pendingTrackIndex, and the pending state is cleared afterwards whatever the
     * result.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are written on every pause, so they are on disk before
        // the activity can be stopped or killed.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * After returning from the background, an expandable playlist is refreshed according to the
     * manager's saved status: re-expanded if EXPANDED, reloaded with the 24-hour maximum age if
     * SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio194866_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll position is captured only while dialog 2 is up and its ScrollView exists.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service with a START intent and player type 3 (BIND_AUTO_CREATE creates it
     * if needed), binds the cache service, and registers the three receivers. Each step is skipped
     * when already done, so no receiver is registered twice.
     */
    @Override
    protected void onStart() {
        Intent serviceIntent;
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new Radio194866.AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio194866.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio194866.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194866.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194866.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio194866.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Radio194866.PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // On the first start audioService is still null and this does nothing; the connection
        // callback calls it again.
        updateNowPlayingUi();
    }

    /**
     * Undoes onStart in reverse concerns: saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache task, unbinds, unregisters, and stops the
     * progress chain.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio194866_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Nulling these views forces fresh lookups the next time the UI is updated.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(final int originalColor, final int accentColor) {
        if (originalColor != -1) {
            toolbarSwatchColor = originalColor;
            final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Asks the playlist manager to load the JSON file, passing the maximum age through. The
     * outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194866.PlaylistManager.action.LOAD",
                null, this, Radio194866_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194866_playlist.json");
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Hands the manager a base playlist (path and modes, no tracks) and the resource ids of files,
     * titles, descriptions and types, asking it to save after expanding. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent("com.renbelix.narodnamuzika.Radio194866.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio194866_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194866/radio_playlist_586937_236164_194866";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194866_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194866_track_files);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194866_track_titles);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194866_track_descriptions);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194866_track_types);
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194866_playlist.json");
        expandIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * The playlist reaches the manager through its static setter, which must happen before the
     * SAVE intent starts.
     */
    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio194866.PlaylistManager.action.SAVE",
                null, this, Radio194866_PlaylistManager.class);
        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194866_playlist.json");
        Radio194866_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * The info task and blinker are stopped before super so no callback touches a destroyed
     * activity's fields.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194866_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Returns "radio_event"; the lowercase call runs on a fixed literal.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri yields false.
     */
    private boolean isNewBadHtml(final String uri) {
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * False when the cache service is unbound or the name is null or empty; otherwise it checks
     * the file at the service's path for that name.
     */
    private boolean cachedFileExists(final String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, scrolls to the
     * "listIndex" saved by savePlaybackState, then handles pending auto-play once the service is
     * available.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio194866
            ));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this "stopped, or paused on a different playlist". For example,
                // a service paused on this same playlist is left alone, so the user's paused track
                // is not replaced.
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending auto-play, the method returns before clearing the flag.
                if (!autoPlayPending) {
                    return;
                }
                final boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Clears the pending fetch and, on the handler, replaces the progress dialog with dialog 2.
     * The stream title goes under the item title, and the status, listener counts and bitrate
     * lines go into the stream-info section.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    removeDialog(3);
                    String description = "";
                    // StreamInfo.empty() is compared by identity, so only that exact instance is
                    // treated as "no info".
                    if (info != null && info != StreamInfo.empty()) {
                        final String sep = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + sep + sep + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero status selects the online label and zero the offline label.
                        description += getString((info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline));
                        description += sep;
                        description += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners);
                        description += sep;
                        description += getString(R.string.metadata_peak_listeners,
                                info.peakListeners);
                        description += sep;
                        description += getString(R.string.metadata_max_listeners,
                                info.maxListeners);
                        description += sep;
                        description += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    // Artist, album and year are emptied so onPrepareDialog hides those sections
                    // for this info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The same listener receives both buttons and tells them apart by `which`; dismissing the
     * dialog goes to the cancel listener.
     */
    private void showConfirmDialog(final String message,
                                   final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * Stores the pending request, then asks whether to open the system WRITE_SETTINGS page for
     * this package. onActivityResult picks up request 50, and declining or cancelling clears the
     * pending state.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * With storage permission already granted the sound is set immediately. Otherwise a rationale
     * dialog or a direct permission request follows, and the answer reaches
     * onRequestPermissionsResult under the same request code.
     */
    private void requestRingtonePermission(int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // The rationale path reads pendingRequestCode at click
                                        // time, which still holds the code stored above.
                                        ActivityCompat.requestPermissions(Radio194866.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    }
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(final String message) {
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
     * Applies the repeat mode to the service and the playlist, then saves its enum name under
     * "REPEAT_MODE". PlaylistManagerReceiver reads it back with valueOf, so stored names must stay
     * valid constant names; commit writes synchronously.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Updates both our playlist and the service's own instance, which can differ, and saves the
     * enum name under "PLAYLIST_MODE" for getPlaylistMode.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = getPlaylistPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and a phone radio for the ringtone type. Each failure shows its own toast; otherwise
     * SetRingtoneService gets the item, folder and type.
     */
    private void setRingtone(final int trackIndex, final int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        final AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
        if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        setRingtoneIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * Only the three RingtoneManager types passed by this activity have labels; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resourceId;
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        label = getString(resourceId);
        return label;
    }

    private SharedPreferences getPlaylistPrefs() {
        final String name = "com.renbelix.narodnamuzika.AudioActivity";
        return getSharedPreferences(name, MODE_PRIVATE);
    }

    /**
     * The saved "PLAYLIST_MODE" wins. Without it the playlist's mode is used, then the service's,
     * then SEQUENTIAL. An unknown saved name makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPlaylistPrefs();
        final String modeName = (prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null);
        if (modeName != null) {
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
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
     * Pause is shown and play hidden only when playback is running and the service's playlist is
     * ours; every other combination shows play.
     */
    private void updatePlayPauseButtons(final boolean isPlaying) {
        boolean playingPlaylist = isPlaying && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the first fully visible row, with -1 (no such row) stored as 0, plus the playlist's
     * playback state name and current index.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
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

    private boolean isPlayingPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private void setTrackTitle(final String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Before Android M there is no WRITE_SETTINGS runtime check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        final TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            final int phoneType = manager.getPhoneType();
            if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Without a menu item the request is recorded in progressWhenReady for onCreateOptionsMenu to
     * act on.
     */
    private void startRefreshSpinner() {
        boolean storeProgress = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            storeProgress = false;
        }
        progressWhenReady = storeProgress;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Works only when the service is playing our playlist. The title is set only when
     * trackTitleView was reset. Removing the progress callback before posting keeps a single
     * once-a-second chain running.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int pos = audioService.getPosition();
                final String text = (pos != -1 ? TimeFormatter.format(pos) : "0:00");
                setTimeText(text);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    // Brings the service's playlist in line with a newly loaded or expanded one and keeps its current track.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.prepare() is called before the comparisons below.
                Playlist.prepare();
                // If the service's playlist is identical to ours, no index matching is needed. If
                // it is a different playlist altogether, the service keeps it and nothing is
                // changed.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is recovered into the new playlist. For example,
                    // if index 4 no longer holds the service's current item, that item is looked
                    // up by equality and then by uri; -1 leaves the new index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        final AudioItem servicePlayerItem = audioService.getCurrentItem();
                        if (servicePlayerItem != null) {
                            index = newPlaylist.indexOf(servicePlayerItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(servicePlayerItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // switches to it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Play hands our playlist to the service and starts its current track; pause and stop send
     * service actions. Prev and next go through the service while it plays our playlist, and
     * otherwise only move the local cursor. The shuffle and repeat indicators toggle and cycle
     * those modes.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseService = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(pauseService);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopService = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(stopService);
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                final Intent prevService = new Intent(audioService.getPreviousAction(), null, this, audioService
                        .getClass());
                startService(prevService);
            } else if (playlist != null) {
                playlist.previous();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                final Intent nextService = new Intent(audioService.getNextAction(), null, this, audioService
                        .getClass());
                startService(nextService);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF: {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Sets the current index, then starts the service on that track only if the adapter has an
     * item there and the service exists. When it is not bound yet, it binds with the play intent
     * and the connection callback updates the UI instead.
     */
    private void playTrack(final int pos) {
        if (playlist != null) {
            playlist.setCurrentIndex(pos);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(pos) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService
                    .getClass());
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", pos);
            startService(playIntent);
            // Clearing the cached title view makes updateNowPlayingUi write the new track's title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * A colour of -1 means "derive from the toolbar theme's text colour"; if that theme attribute
     * is absent, themeColor keeps its previous value. The accent colour is derived from
     * themeColor, which then tints the play, pause and stop icons and the title and time text.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        accentColor = themeColor;
        final int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        final ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(themeColor);
        }
        final TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(themeColor);
        }
        final ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Ignores every broadcast unless the service is playing our playlist. State changes update
     * buttons, blinker, seek bar and title and then redraw the list; the other actions update
     * position, now-playing text or show an error.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;  // ignore messages relating to a playlist that isn't playing
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                final String playStateName = intent
                        .getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is turned back with valueOf.
                final AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(playStateName);
                switch (playState) {
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (progressBlinker != null && currentTimeView != null) {
                            progressBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    final int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    // When the service is stopped and a real title was showing, an incoming
                    // non-empty text is replaced by an empty one so the stopped title stays blank.
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies manager results: a loaded or expanded playlist replaces ours and is synced into the
     * service, a missing saved file triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            boolean serviceWasPlaying = false;
            if ("com.renbelix.narodnamuzika.Radio194866.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before `playlist` is replaced, so it compares the service against the
                // old playlist: true when the service has no playlist or the same one.
                serviceWasPlaying = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is taken from the saved REPEAT_MODE (OFF when none is saved), and shuffle
                // from getPlaylistMode(), whatever the loaded file contained.
                final SharedPreferences prefs = getPlaylistPrefs();
                final String repeatName = (prefs != null ? prefs.getString("REPEAT_MODE", null) : null);
                final Playlist.RepeatMode repeatMode = (repeatName != null ? Playlist.RepeatMode.valueOf(repeatName) : Playlist.RepeatMode.OFF);
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist loadedPlaylist = Radio194866_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist, now carrying the local modes, is saved straight back
                    // through the manager.
                    savePlaylist();
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (progressBlinker != null) {
                            progressBlinker.stop();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194866.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no usable saved playlist the tracks are rebuilt from resources.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194866.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                serviceWasPlaying = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist)));
                // An expanded playlist always starts with repeat OFF, unlike a loaded one. Saving
                // is not done here because expandPlaylist already asked the manager to save after
                // expanding.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist newPlaylist = Radio194866_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (serviceWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.renbelix.narodnamuzika.Radio194866.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio194866.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra(
                        "com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error needs UI cleanup here; save and load errors leave
                    // the screen unchanged.
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
