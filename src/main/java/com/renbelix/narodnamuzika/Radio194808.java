/*
 * Shows one radio playlist in a RecyclerView with play, pause and stop controls, driving playback
 * through a bound AudioService and download state through a bound AudioCacheService. The playlist
 * is either built at once from resource arrays or loaded, expanded and saved by the
 * Radio194808_PlaylistManager service. That service passes the playlist object through its static
 * setCurrentPlaylist and getCurrentPlaylist and reports back by local broadcast. When the audio
 * service already holds the same playlist, the activity adopts that instance; otherwise it hands
 * its own over before playing. Row context menus set sounds, share, manage cached downloads and
 * open a track info dialog.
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
 * Receives clicks from the control bar as the View.OnClickListener, and row taps and row context
 * menus through the two PlaylistAdapter listener interfaces. onClick also handles the prev, next,
 * shuffle and repeat ids.
 */
public class Radio194808 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * layoutManager is the one whose first fully visible row is saved under listIndex and scrolled
     * back to in refreshPlaylistView.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was requested before the options menu supplied the refresh item;
     * onCreateOptionsMenu then calls updateRefreshAction again. It is saved in the bundle as
     * StartProgressWhenActionReady, so the request survives recreation.
     */
    private boolean progressStarted;
    /**
     * Whether the refresh menu item is kept; when false, onCreateOptionsMenu removes it. It is set
     * true whenever the playlist is expandable.
     */
    private boolean needsRefresh;
    /**
     * Result of Playlist.isExpandable over the track type and file arrays. It decides between
     * loading through the playlist manager and building directly in onCreate, and it gates the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    private PlaylistLoadTask playlistLoadTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * True while the track info dialog (id 2) should be visible. onPrepareDialog fills the view
     * only when it is set, and the dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Index passed to StationNames; -1 until onCreate replaces it with
     * StationNames.getDefaultIndex. It names the station in share text when no track description
     * is available.
     */
    int stationIndex = -1;
    /**
     * Track info dialog contents. showTrackInfo fills them, and onSaveInstanceState and onCreate
     * carry them across recreation, so a dialog shown again after rotation keeps its text and
     * scroll position without fetching again.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to choose the info task; showTrackInfo and cancellation clear it. It is saved as
     * the GettingTrackInfo parcelable so a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml: when a live item's uri equals it, onPrepareDialog skips the
     * stream fetch and shows the item with StreamInfo.empty(). It is restored from the
     * LastBad7Html bundle key.
     */
    volatile String lastBadHtml;
    /**
     * When true, track 0 is played once both the playlist and the bound service are present;
     * onServiceConnected and refreshPlaylistView each consume it.
     */
    private boolean autoPlayPending;
    /**
     * Context menu request code kept while permission prompts are open: 1 ringtone, 2
     * notification, 3 alarm. It doubles as the runtime permission request code, and -1 means
     * nothing is pending.
     */
    private int pendingRequest = -1;
    /**
     * Holds the playlist index of the chosen track; the context menu passes
     * its item id here. -1 means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Last text given to setTrackTitle, saved under StatusText and restored in onCreate. The audio
     * receiver compares it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Color applied to the control icons and texts, with the accent tint derived from it; both
     * keep these initial values until applyToolbarColors resolves theme or swatch colors.
     */
    private int toolbarColorValue = 0xDFFFFFFF;
    private int toolbarTint = 0xDFFFFFFF;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Playlist shown in the list. It is replaced on PLAYLIST_LOADED and PLAYLIST_EXPANDED
     * broadcasts, and in onServiceConnected by the service's own instance when both describe the
     * same playlist.
     */
    private Playlist playlist;
    private CacheLoader statusLoader;
    private AudioService audioService;
    /**
     * audioBound is set once the connection arrives, and audioBinding as soon as bindService is
     * called. onStart binds only when both are false, so a bind still in progress is not repeated;
     * onStop clears both after unbinding.
     */
    private boolean audioBound;
    private boolean audioBinding = false;
    private boolean cacheBound;
    /**
     * Context menu switches. Only share starts enabled, so the ringtone, notification and alarm
     * entries are neither added nor acted on unless these flags change.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * When true, onCreateOptionsMenu keeps the share action always shown in the toolbar with its
     * icon; when false, it removes the action.
     */
    private boolean shareButtonVisible = true;
    /**
     * Visibility phase for the blinking time text, flipped on each BlinkTimer tick.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so it posts to the UI thread; showTrackInfo and
     * onPrepareDialog use it to run dialog changes there.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start; -1 means none. It takes priority
     * over autoPlayPending and is reset after one use.
     */
    private int autoPlayTrack = -1;
    /**
     * Set while the framework retains a non-configuration instance, and reset in onPause.
     */
    private boolean isRetainingInstance;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * On connection, refreshes the controls, keeps blinking for a paused track of this playlist,
     * reconciles playlists with the service and runs any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // serviceRef.get() may yield null; every use of audioService below checks it first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkHandler != null) {
                        blinkHandler.start();
                    }
                }
            }
            // Reconciliation runs only when both a playlist and the service exist. A non-empty
            // service playlist that is the same playlist replaces the local one, so the service's
            // current index and state appear in the list. With no service playlist, or an empty
            // one, the local playlist is handed over. A non-empty different playlist in the
            // service is left in place.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Auto-play waits here until the service is bound. An explicit AutoPlayTrack index
                // is played first; otherwise the pending flag plays track 0. Both are cleared so
                // the play happens once.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194808_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // statusLoader is dropped along with the connection.
            statusLoader = null;
        }
    };
    /**
     * Each BlinkTimer tick toggles the time text between visible and invisible. Callers stop the
     * timer and restore VISIBLE when playback resumes or stops.
     */
    private BlinkTimer blinkHandler = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Reposts itself every second while playing to update the
     * song position text.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service is shown as 0:00 instead of being
                    // formatted, while the seek bar still receives the -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Rescheduling only while playing ends the one-second loop by itself once
                    // playback pauses or stops; updatePlaybackUi restarts it.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar the loop runs on the time view instead.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text: the title, then the non-empty artist, year and album in parentheses
     * joined by commas, then the uri when it is shareable. For title Jazz FM, empty artist, year
     * 1999 and album Hits, the year branch gives Jazz FM (1999, Hits). A title-less item
     * contributes only its uri. The result always passes through the listening_to format string.
     */
    private String describeNowPlaying(final AudioItem item) {
        String describedNowPlaying = "";
        if (item != null) {
            String station = item.title;
            if (station != null && station.length() > 0) {
                String artist = item.artist;
                String year = item.year;
                String album = item.album;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                if (hasArtist || hasYear || hasAlbum) {
                    describedNowPlaying = station + " (";
                    if (hasArtist) {
                        describedNowPlaying = describedNowPlaying + artist;
                        if (hasYear) {
                            describedNowPlaying = describedNowPlaying + ", " + year;
                        }
                        if (hasAlbum) {
                            describedNowPlaying = describedNowPlaying + ", " + album;
                        }
                    } else if (hasYear) {
                        describedNowPlaying = describedNowPlaying + year;
                        if (hasAlbum) {
                            describedNowPlaying = describedNowPlaying + ", " + album;
                        }
                    } else if (hasAlbum) {
                        describedNowPlaying = describedNowPlaying + album;
                    }
                    describedNowPlaying += ")";

                } else {
                    describedNowPlaying = station;
                }
                // The uri is added after a separating space only when hasShareableUri allows the
                // item's uri to be shared.
                if (item.hasShareableUri()) {
                    if (describedNowPlaying.length() > 0) {
                        describedNowPlaying = describedNowPlaying + " ";
                    }
                    describedNowPlaying = describedNowPlaying + item.uri;
                }
            } else {
                final String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    describedNowPlaying = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, describedNowPlaying);
    }

    // Asks for the storage permission if needed, otherwise sets the sound right away
    private void saveToStorageWithPermission(final int requestToPerform, final int trackIndex) {
        // The pending values are stored before any prompt, because the rationale dialog and the
        // system permission request finish in later callbacks that read them back.
        this.pendingRequest = requestToPerform;
        this.pendingTrackIndex = trackIndex;
        final int permission = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        // Any result other than PERMISSION_GRANTED means the permission is not granted.
        if (permission != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog appears only when the system reports that a rationale should
            // be shown; otherwise the permission is requested at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The positive button asks the system for the permission. The negative button
                        // and any other code drop the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Radio194808.this.pendingRequest = -1;
                                Radio194808.this.pendingTrackIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // pendingRequest is used as the request code, so
                                // onRequestPermissionsResult can map it back to a sound type.
                                ActivityCompat.requestPermissions(Radio194808.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio194808.this.pendingRequest);
                                break;
                            }
                            default: {
                                Radio194808.this.pendingRequest = -1;
                                Radio194808.this.pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio194808.this.pendingRequest = -1;
                        Radio194808.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestToPerform);
            }
        } else {
            // The permission is already granted, so the request code is translated to a sound type
            // now (3 becomes 4), and the pending values are cleared straight after.
            switch (requestToPerform) {
                case 1: {
                    this.setAsSound(trackIndex, 1);
                    break;
                }
                case 2: {
                    this.setAsSound(trackIndex, 2);
                    break;
                }
                case 3: {
                    this.setAsSound(trackIndex, 4);
                    break;
                }
                default:
                    break;
            }
            this.pendingRequest = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds of the saved playlist file. The result arrives as a
     * PlaylistManager broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        // All manager intents use the same Radio194808_playlist.json name, so the load reads what
        // savePlaylist and a saving expansion wrote.
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.action.LOAD", null, this, Radio194808_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194808_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called by an info task listener or directly from onPrepareDialog. The task references are
     * cleared first so a later cancel of the progress dialog does nothing, and all dialog work is
     * posted to the UI thread handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown.
                    Radio194808.this.removeDialog(3);
                    // StreamInfo.empty() is compared by identity, so only the shared empty instance
                    // counts as "no stream data". A non-zero status is reported as online.
                    if (streamInfo != null && streamInfo != StreamInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        // With a song title, the displayed title is the item title, a blank line,
                        // then the song title.
                        if (streamInfo.getSongTitle().length() > 0) {
                            Radio194808.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + streamInfo.getSongTitle();
                        } else {
                            Radio194808.this.trackInfoTitle = item.title;
                        }
                        // Five lines joined with the platform line separator: online or offline
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        Radio194808.this.trackInfoShoutcast = Radio194808.this.getString(streamInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Radio194808.this.getString(R.string.metadata_current_listeners, new Object[] { streamInfo.currentListeners, streamInfo.uniqueListeners }) + lineSeparator + Radio194808.this.getString(R.string.metadata_peak_listeners, new Object[] {streamInfo.peakListeners}) + lineSeparator + Radio194808.this.getString(R.string.metadata_max_listeners, new Object[]{streamInfo.maxListeners})
                                + lineSeparator + Radio194808.this.getString(R.string.metadata_bitrate, new Object[]{streamInfo.bitrate});
                    } else {
                        Radio194808.this.trackInfoTitle = item.title;
                        Radio194808.this.trackInfoShoutcast = "";
                    }
                    // Stream and track info supply no artist, album or year here, so these are
                    // emptied and onPrepareDialog hides their sections.
                    Radio194808.this.trackInfoArtist = "";
                    Radio194808.this.trackInfoAlbum = "";
                    Radio194808.this.trackInfoYear = "";
                    Radio194808.this.trackInfoDescription = item.description;
                    Radio194808.this.trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog(2), since onPrepareDialog
                    // fills the view only when it is true. The scroll offset is reset to the top
                    // for the new content.
                    Radio194808.this.showingTrackInfo = true;
                    Radio194808.this.showDialog(2);
                    Radio194808.this.isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Callers pass one click listener that handles every button code, plus a cancel listener. Both
     * drop the pending request unless the positive button code arrives.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        // Both buttons share the click listener, which tells them apart by its which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    private void updatePlayButtons(boolean showPause) {
        // Pause is shown only when asked and the service is on this playlist; in every other case
        // the play button shows. The buttons are looked up lazily because they come from the
        // inflated control stub.
        showPause = (showPause && this.isPlayingThisPlaylist());
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound cache service or with a null or empty name; otherwise the service
     * resolves the name to a path and the file system is checked.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null uri, so a live item without a uri goes straight to the empty stream info
     * path.
     */
    private boolean isNewHtml(final String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. The positive button opens the system write settings
     * screen for this package with request code 50, and onActivityResult continues the flow; any
     * other outcome drops the pending request.
     */
    private void requestWriteSettings(final int requestToPerform, final int trackIndex) {
        this.pendingRequest = requestToPerform;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Radio194808.this.pendingRequest = -1;
                        Radio194808.this.pendingTrackIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio194808.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Radio194808.this.pendingRequest = -1;
                        Radio194808.this.pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Radio194808.this.pendingRequest = -1;
                Radio194808.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the service while keeping its place. A service without a playlist
     * receives it directly. When the service holds the local playlist object itself, the index
     * carry-over is skipped. When it holds a different playlist, the method returns and the
     * service keeps its own.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while it still points at the service's current
                    // item. Otherwise the current item is searched for in newPlaylist, first by
                    // equality and then by uri. Example: the service index is -1 while item X
                    // plays and X sits at position 5 of newPlaylist, so the index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the list shows the right state for the
                // new object.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to both the local and the service playlist objects, since they may be
     * different instances. It then persists the enum name under PLAYLIST_MODE for getShuffleMode
     * to read back. A null or empty message shows no toast.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the saved mode is in place before anything reads
                // the preferences again.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * The service gets the mode through setRepeatMode, and the local playlist directly. The name
     * stored under REPEAT_MODE is read back when a loaded playlist arrives; expanded playlists
     * start at OFF instead.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Null or empty text is ignored.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * A colorFromSwatch of -1 means no swatch color: the toolbar theme's text color is used, and
     * if the theme attribute cannot be resolved, the previous toolbarColorValue stays. The accent
     * tint comes from the same theme, falling back to toolbarColorValue. Icons are tinted with
     * SRC_IN, so only their shapes take the color.
     */
    private void applyToolbarColors(int colorFromSwatch) {
        if (colorFromSwatch == -1) {
            final int attributeIdentifier = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attributeIdentifier != 0) {
                colorFromSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attributeIdentifier));
                this.toolbarColorValue = colorFromSwatch;
            }
        } else {
            this.toolbarColorValue = colorFromSwatch;
        }
        this.toolbarTint = this.toolbarColorValue;
        final int tintThemeAttr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (tintThemeAttr != 0) {
            this.toolbarTint = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, tintThemeAttr), this.toolbarColorValue);
        }
        final ImageView playIcon = (ImageView) this.findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) this.findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleText = (TextView) this.findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(this.toolbarColorValue);
        }
        final TextView timeText = (TextView) this.findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(this.toolbarColorValue);
        }
        final ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(this.toolbarColorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * trackIndex is the playlist index and soundType the sound type (1, 2 or 4). Checks run in order: external
     * storage mounted, playlist present, valid index, not a live stream, and for ringtones a
     * device with telephony. Each failure shows its own long toast and stops.
     */
    private void setAsSound(final int trackIndex, final int soundType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state fails
        // the first check.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    audioItem = this.playlist.getItem(trackIndex);
                }
                if (audioItem != null) {
                    // Live streams cannot become sounds; the message names the sound type through
                    // soundTypeName.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[] { this.soundTypeName(soundType) }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones (type 1) need telephony; notification and alarm sounds skip
                    // this check.
                    if (!this.hasTelephony() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The work is handed to SetRingtoneService with the item, the playlist folder
                    // and the type. Its outcome comes back as a RINGTONE_SET or ERROR local
                    // broadcast.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[] { this.soundTypeName(soundType) }), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and then cached; onStop does not clear this reference.
     */
    private void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * The playlist index is set before the service receives the playlist, so the service starts
     * from the chosen track. Nothing is sent when the adapter has no item at trackIndex or the service is
     * not bound.
     */
    private void playTrack(final int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        // The item is taken from the adapter, so an index outside the adapter's list sends
        // nothing, even though the local current index was already moved.
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        // The service receives the local playlist before the play intent, so TRACK_INDEX refers to
        // that playlist.
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi pull the new now-playing text
            // from the service, since it sets the title only when this reference is null.
            this.trackTitleView = null;
            // Binding with the play intent covers the case where the connection was lost.
            if (!this.audioBound) {
                this.audioBinding = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is stored even when the view is missing, so the text survives recreation.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to a display name; any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String soundTypeName(final int soundType) {
        int nameResId = 0;
        switch (soundType) {
            case 1: {
                nameResId = R.string.ringtone;
                break;
            }
            case 2: {
                nameResId = R.string.notification_sound;
                break;
            }
            case 4: {
                nameResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return this.getString(nameResId);
    }

    /**
     * Returns radio_event.
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The seed playlist is handed over through the static setCurrentPlaylist before the service
     * starts, because the intent carries only resource ids and the file name. The refresh action
     * shows progress until the EXPANDED or ERROR broadcast arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio194808_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio194808/radio_playlist_586937_236164_194808";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = this.getClass().getName();
        Radio194808_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194808_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194808_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194808_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194808_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194808_playlist.json");
        // Asking the manager to save after expanding writes the result to the same JSON file that
        // loadPlaylist reads.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows the refresh progress now, or marks it for onCreateOptionsMenu when the menu item
        // does not exist yet.
        this.updateRefreshAction();
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, restores
     * the saved scroll row, then runs a pending auto-play when the service is bound.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio194808));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // listIndex is written by savePlaybackPosition in onPause; the default of 0 scrolls to the
        // top on first use.
        final SharedPreferences activityPrefs = this.getPreferences(Context.MODE_PRIVATE);
        if (activityPrefs != null) {
            final int listIndex = activityPrefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play never interrupts other playback: it starts only when the service is stopped,
        // or is paused on another playlist. Without a bound service the flags are left for
        // onServiceConnected.
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                // The explicit index is consumed even when playback was not started.
                this.autoPlayTrack = -1;
            } else {
                // With nothing to auto-play there is nothing more to do.
                if (!this.autoPlayPending) {
                    return;
                }
                final boolean playingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisPlaylist)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the activity's own
     * getPreferences file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode name wins; otherwise the local playlist's mode is used, then the service's,
     * then SEQUENTIAL. An unknown saved name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final String savedMode = this.getPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Saves the top fully visible row (-1, when no row is fully visible, becomes 0), plus the
     * playlist's state and current index. getPreferences(Context.MODE_PRIVATE) is this activity's private preferences
     * file.
     */
    private void savePlaybackPosition() {
        // Nothing is saved before onCreate has created the layout manager.
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            final SharedPreferences activityPrefs = this.getPreferences(Context.MODE_PRIVATE);
            if (activityPrefs != null) {
                final SharedPreferences.Editor edit = activityPrefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Compares with isSamePlaylist rather than identity, so a reloaded copy of this playlist still
     * counts. Receivers and UI updates use it to ignore a service busy with another playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before Android M no permission is needed to write system settings, so the answer is true;
     * from M on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
        } else {
            writeSettings = Settings.System.canWrite(this);
        }
        return writeSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony. PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        // "phone" is the value of Context.TELEPHONY_SERVICE.
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With the refresh item present, its action view is expanded and the flag cleared. Without it
     * the flag stays true, so onCreateOptionsMenu repeats the call once the item exists.
     */
    private void updateRefreshAction() {
        boolean progressStarted = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            progressStarted = false;
        }
        this.progressStarted = progressStarted;
    }

    /**
     * Collapses the action view and clears the flag, so a later menu creation does not show
     * progress again.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressStarted = false;
    }

    /**
     * Does nothing unless the service is bound and on this playlist.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null) {
            if (this.isPlayingThisPlaylist()) {
                if (this.audioService.hasCurrentTrack()) {
                    // The title is refreshed from the service only when the cached view reference
                    // is null, as after playTrack or onStop.
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String text;
                    if (position != -1) {
                        text = TimeFormatter.format(position);
                    } else {
                        text = "0:00";
                    }
                    this.setTimeText(text);
                    if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                        // Removing the pending updater before reposting keeps a single one-second
                        // chain; without it, each call would add another chain.
                        this.timeCurrentView.removeCallbacks(this.progressUpdater);
                        this.timeCurrentView.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.setTimeText("0:00");
                }
                // Pause shows only while the service is playing.
                this.updatePlayButtons(this.audioService.isPlaying());
            }
        }
    }

    /**
     * Like expandPlaylist, the playlist is passed through the static setCurrentPlaylist, not through
     * the intent.
     */
    private void savePlaylist() {
        // Writes the current playlist to the JSON file that loadPlaylist reads.
        final Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.action.SAVE", null, this, Radio194808_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194808_playlist.json");
        Radio194808_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        analyticsEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && this.hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio194808_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // 50 is the request code used by requestWriteSettings. The decision rests on
        // canWriteSettings rather than resultCode; when writing is allowed, the pending request
        // continues into the storage permission step.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequest != -1 && this.pendingTrackIndex != -1) {
                    this.saveToStorageWithPermission(this.pendingRequest, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control bar handler. Play hands the local playlist to the service and starts its play action
     * at the playlist's current index. Prev and next go through the service when it plays this
     * playlist; otherwise they move the local current index and redraw the rows.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        // 0 when there is no playlist; a playlist with no current index passes -1.
                        trackIndex = 0;
                    }
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    analyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes; the saved preference takes priority over the
                // playlist's own mode in getShuffleMode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; without a playlist the
                // cycle starts as if the mode were OFF.
                switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id holds the row position set in onCreateItemContextMenu; -1 means no row and
        // goes to the superclass.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            // Groups 16 (pause) and 17 (stop) act only when the row is the current track of the
            // playlist the service is on. The service's auto-start is turned off before the intent
            // is sent.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                return true;
            }
            // Resets saved progress. For the current track, playback is stopped first, then the
            // cached progress for the uri is set to 0; for other rows only the progress is reset,
            // which needs the cache service. Rows are redrawn only when a reset happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        progressReset = true;
                    }
                    else if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                        progressReset = true;
                    }
                    if (progressReset) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Download and play, skipped for live streams and for items that are not downloadable.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, an equal intent under the same request code would return
                            // the existing PendingIntent with its old extras.
                            final int playRequestCode = IdGenerator.next();
                            final Playlist playlist = this.playlist;
                            final String title = audioItem.title;
                            // The play intent runs after the download finishes. It names the row,
                            // the playlist id and the manager prefix, and carries a PendingIntent
                            // wrapping the manager's load intent for the saved JSON file.
                            final Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194808_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                            }
                            final Intent loadIntent = Radio194808_PlaylistManager.createLoadIntent(this, "Radio194808_playlist.json");
                            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, playRequestCode, intent, 0);
                            // A null PendingIntent stops the request with an error toast.
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                                this.startService(downloadIntent);
                            }
                            analyticsEventName();
                            this.getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                }
                return true;
            }
            // Queues a download without autoplay, through the bound service or a DOWNLOAD intent
            // with AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.enqueueDownload(audioItem.uri);
                                return true;
                            }
                            final Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                }
                return true;
            }
            // Only stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the actual info fetch.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        final boolean live = audioItem.type.isLiveStream();
                        this.pendingTrackItem = audioItem;
                        this.showDialog(3);
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            }
            // Deletes the cached file through the bound service, or by a DELETE intent when
            // unbound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                return true;
            }
            // Both groups play the row.
            case 14:
            case 15: {
                this.playTrack(itemId);
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Sound entries check write-settings first. When writing is already allowed, the flow
            // goes straight to the storage permission step; otherwise the system settings screen
            // is requested and onActivityResult resumes the flow. Request code 2 becomes
            // notification sound type 2.
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveToStorageWithPermission(2, itemId);
                    } else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                return true;
            }
            // Same flow with request code 3, which becomes alarm sound type 4.
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveToStorageWithPermission(3, itemId);
                    } else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                return true;
            }
            // Same flow with request code 1, the ringtone.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.saveToStorageWithPermission(1, itemId);
                    } else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                return true;
            }
            // Shares the row's description as plain text through ACTION_SEND; a missing playlist
            // or item shows an error toast and nothing is sent.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeNowPlaying(audioItem);
                            // An empty description falls back to naming the station from
                            // stationIndex.
                            if (shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationIndex) });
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
                        this.startActivity(shareIntent);
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreate(final Bundle bundle) {
        // The control bar stub must be inflated before the buttons below are looked up, because
        // they live in radio_controls.
        super.onCreate(bundle);
        // Local broadcast manager that onStart and onStop use to register and unregister the three
        // receivers.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio194808_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated layout keeps the id of its own root view.
            viewStub.setInflatedId(View.NO_ID);
            final View controls = viewStub.inflate();
            if (controls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // A station index that is already set survives; only -1 takes the default.
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }
        // Local flag set when the saved state shows an open info dialog or a pending fetch; it
        // makes the playlist load pass a maximum age of 0.
        boolean showingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            if (this.showingTrackInfo) {
                showingTrackInfo = true;
            }
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // A restored status text is pushed to the title view right away.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            // Refresh state is restored so onCreateOptionsMenu can show progress for an expansion
            // still running.
            this.progressStarted = bundle.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // Extras are read only on a fresh start, so recreation does not repeat the auto-play.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is sent, and its
        // broadcast will deliver the playlist. On a fresh start the expandable flags are computed
        // here; on recreation they come from the bundle. Refresh progress is shown if an expansion
        // is running.
        if (Radio194808_PlaylistManager.isLoadingOrExpanding(this)) {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194808_track_types, R.array.Radio194808_track_files);
                this.needsRefresh = this.playlistExpandable;
            }
            if (Radio194808_PlaylistManager.isExpanding(this)) {
                this.updateRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194808_track_types, R.array.Radio194808_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // A saved playlist file is accepted for up to 86400000 ms (24 hours); when the
                // info dialog is being restored, a maximum age of 0 is passed instead.
                long maxAgeMillis = 86400000L;
                if (this.showingTrackInfo || showingTrackInfo) {
                    maxAgeMillis = 0L;
                }
                this.loadPlaylist(maxAgeMillis);
            } else {
                // Non-expandable playlists are built synchronously from the resource arrays, with
                // the saved shuffle mode and repeat OFF, and shown at once without a manager round
                // trip.
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio194808/radio_playlist_586937_236164_194808";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this, R.array.Radio194808_track_files, R.array.Radio194808_track_titles, R.array.Radio194808_track_descriptions, R.array.Radio194808_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getShuffleMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        }
        // The volume keys change music volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // "window" is the value of Context.WINDOW_SERVICE.
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyToolbarColors take colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        this.applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio194808.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio194808.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running info task and removes the
                // dialog, so the next showDialog(3) builds a fresh one. With no task running,
                // nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio194808.this.trackInfoTask != null) {
                            Radio194808.this.trackInfoTask.cancel(true);
                            Radio194808.this.trackInfoTask = null;
                            Radio194808.this.pendingTrackItem = null;
                            Radio194808.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareButtonVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressStarted) {
                this.updateRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled so its callback does not post dialog work after destruction;
        // the service reference is dropped.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = 1;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, since the expanded playlist
                // replaces the adapter contents and refreshPlaylistView scrolls back to that row.
                this.savePlaybackPosition();
                this.expandPlaylist();
                analyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = 1;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = 1;
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.share: {
                String currentTrackTitle = "";
                // Share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the current item's shareable uri. Without a current service
                // track it describes the local current item; with neither, or with empty text, it
                // names the station.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        currentTrackTitle = this.getString(R.string.listening_to, new Object[] { currentTitle });
                    }
                    final AudioItem item = this.audioService.getCurrentItem();
                    if (item != null && item.hasShareableUri()) {
                        if (currentTrackTitle.length() > 0) {
                            currentTrackTitle = currentTrackTitle + " ";
                        }
                        currentTrackTitle += item.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    currentTrackTitle = describeNowPlaying(this.playlist.getCurrentItem());
                }
                String text;
                if (currentTrackTitle.length() == 0) {
                    text = this.getString(R.string.listening_to, new Object[] { StationNames.getName(this, this.stationIndex) });
                } else {
                    text = currentTrackTitle;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                handled = 1;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // Shuffle items leave handled at 0, so the superclass handler also sees them.
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = 1;
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        if (handled == 0) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and playlist state are saved each time the activity leaves the
        // foreground.
        this.savePlaybackPosition();
        // onRetainCustomNonConfigurationInstance sets this flag again before a configuration
        // change.
        this.isRetainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows the track_has_no_title string.
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream status, description) shows its
                // heading, rule and text only when its value is non-empty, and hides all three
                // otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting delays the scroll until after layout, when the height of the
                            // new text is known.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio194808.this.trackInfoScrollY);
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
            }
        } else if (id == 3) {
            // Copied to a local so the listeners capture the item even after the field is cleared.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                // Live streams use StreamInfoTask unless the uri matches lastBadHtml, in which
                // case empty stream info is shown directly.
                if (pendingTrackItem.type.isLiveStream()) {
                    if (this.isNewHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final StreamInfoTask streamInfoTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                            @Override
                            public final void onTrackInfo(final StreamInfo trackInfo) {
                                Radio194808.this.showTrackInfo(pendingTrackItem, trackInfo);
                            }
                        });
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[] { pendingTrackItem.uri });
                    } else {
                        this.showTrackInfo(pendingTrackItem, StreamInfo.empty());
                    }
                } else {
                    this.pendingTrackItem = pendingTrackItem;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public final void onTrackInfo(final StreamInfo trackInfo) {
                            Radio194808.this.showTrackInfo(pendingTrackItem, trackInfo);
                        }
                    };
                    // Asset items are opened from the assets, prefixed by the playlist folder when
                    // it is non-empty; folder radio and uri a.mp3 open radio/a.mp3. Other items
                    // are fetched by RemoteInfoTask from their uri.
                    if (pendingTrackItem.isAsset()) {
                        final AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            final String fileName = pendingTrackItem.uri;
                            final String folder = this.playlist != null ? this.playlist.folder : null;
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        }
                        catch (IOException ex) {
                            // If the asset cannot be opened, the fetch is abandoned and the
                            // progress dialog removed.
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            // Removal is posted rather than done inline, so it runs after the
                            // dialog being prepared has been shown.
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio194808.this.removeDialog(3);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        final RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] { pendingTrackItem.uri });
                    }
                }
            }
            else if (this.handler != null) {
                // With no item to fetch, the progress dialog is removed.
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio194808.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code maps to the sound type (1 to 1, 2 to 2, 3 to 4), and pendingTrackIndex
     * supplies the track index. Pending values are cleared whether or not the permission was
     * granted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        int soundType = 0;
        switch (requestCode) {
            case 3: {
                // An empty grantResults array, which the platform returns when the request is
                // interrupted, counts as denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 4;
                    this.setAsSound(this.pendingTrackIndex, soundType);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 2;
                    this.setAsSound(this.pendingTrackIndex, soundType);
                    break;
                }
                break;
            }
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    soundType = 1;
                    this.setAsSound(this.pendingTrackIndex, soundType);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingRequest = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        // Runs when the activity returns from being stopped. For expandable playlists the
        // manager's saved status decides: EXPANDED runs the expansion again, and SAVED reloads the
        // file with the 24 hour limit. Other statuses leave the playlist as it is.
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Radio194808_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.isRetainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is saved only while a fetch is under way.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is captured only while the info dialog is open; otherwise the key
        // is not written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // The refresh and expandable flags are saved so onCreate can skip recomputing them while
        // the manager is still busy.
        bundle.putBoolean("StartProgressWhenActionReady", this.progressStarted);
        bundle.putBoolean("NeedRefreshAction", this.needsRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor binding. The START action and player type go with the
        // bind intent, and BIND_AUTO_CREATE creates the service if needed.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            final Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Bound on each start while unbound; cacheConnection sets cacheBound when the connection
        // arrives.
        if (!this.cacheBound) {
            this.bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent within this
        // app process reach them. The null checks keep a receiver from being registered twice, and
        // onStop unregisters and nulls each one.
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // audioService is not cleared in onStop, so this runs against the last service reference
        // until the new connection arrives.
        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Radio194808_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.playlistLoadTask != null) {
            this.playlistLoadTask.cancel(true);
            this.playlistLoadTask = null;
        }
        // Unbinding resets both flags so the next onStart binds again.
        if (this.audioBound) {
            this.unbindService(this.audioConnection);
            this.audioBound = false;
            this.audioBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The one-second updater and the blinking are stopped and the time text left visible, so
        // no callbacks run while stopped.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressUpdater);
        }
        // Cached view references are dropped and looked up again on next use, which also makes
        // updatePlaybackUi reload the title.
        this.trackTitleView = null;
        this.seekBar = null;
        if (this.blinkHandler != null) {
            this.blinkHandler.stop();
            if (this.timeCurrentView != null) {
                this.timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(final int backgroundColor, final int colorFromSwatch) {
        // -1 means the swatch gave no background color; the control bar keeps its current
        // background, but the icon colors are still updated.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            final LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColors(colorFromSwatch);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Acts only while the service plays this playlist; broadcasts about any other playlist are
     * ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (Radio194808.this.isPlayingThisPlaylist()) {
                if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    final String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // valueOf requires the extra to hold an exact PlaybackState name.
                    final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state) {
                        // Preparing shows pause early, stops blinking and resets progress to 0:00
                        // while the service gets ready.
                        case Preparing: {
                            if (Radio194808.this.audioService != null) {
                                Radio194808.this.setTrackTitle(Radio194808.this.audioService.getNowPlayingText());
                            }
                            Radio194808.this.updatePlayButtons(true);
                            if (Radio194808.this.blinkHandler != null && Radio194808.this.timeCurrentView != null) {
                                Radio194808.this.blinkHandler.stop();
                                Radio194808.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio194808.this.seekBar != null) {
                                Radio194808.this.seekBar.setProgress(0);
                            }
                            Radio194808.this.setTimeText("0:00");
                            break;
                        }
                        // Stopped resets progress, shows play and stops blinking. The title is
                        // blanked unless it already holds the no_track text.
                        case Stopped: {
                            if (Radio194808.this.seekBar == null) {
                                Radio194808.this.seekBar = (SeekBar) Radio194808.this.findViewById(R.id.seekbar);
                            }
                            if (Radio194808.this.seekBar != null) {
                                Radio194808.this.seekBar.setProgress(0);
                            }
                            Radio194808.this.setTimeText("0:00");
                            Radio194808.this.updatePlayButtons(false);
                            if (Radio194808.this.blinkHandler != null && Radio194808.this.timeCurrentView != null) {
                                Radio194808.this.blinkHandler.stop();
                                Radio194808.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            if (Radio194808.this.statusText != null && !Radio194808.this.statusText.equals(Radio194808.this.getString(R.string.no_track))) {
                                Radio194808.this.setTrackTitle("");
                            }
                            break;
                        }
                        // Playing restarts the progress loop through updatePlaybackUi.
                        case Playing: {
                            Radio194808.this.updatePlaybackUi();
                            Radio194808.this.updatePlayButtons(true);
                            if (Radio194808.this.blinkHandler != null && Radio194808.this.timeCurrentView != null) {
                                Radio194808.this.blinkHandler.stop();
                                Radio194808.this.timeCurrentView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        // Paused keeps the time text blinking until another state arrives.
                        case Paused: {
                            Radio194808.this.updatePlayButtons(false);
                            if (Radio194808.this.blinkHandler != null) {
                                Radio194808.this.blinkHandler.start();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    // Rows are redrawn after every state change so each row's state follows the
                    // service.
                    final RecyclerView.Adapter adapter = Radio194808.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio194808.this.seekBar != null) {
                        // A missing position extra counts as 0.
                        final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio194808.this.seekBar.setProgress(position);
                        Radio194808.this.setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        final int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio194808.this.setTimeText(TimeFormatter.format(position));
                    }
                } else {
                    if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String nowPlayingText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                        // Empty text becomes no_track. Non-empty text is blanked while the service
                        // is stopped and the title shows something other than no_track, matching
                        // the Stopped handling.
                        if (nowPlayingText == null || nowPlayingText.length() == 0) {
                            nowPlayingText = Radio194808.this.getString(R.string.no_track);
                        } else if (Radio194808.this.audioService != null && Radio194808.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio194808.this.statusText != null && !Radio194808.this.statusText.equals(Radio194808.this.getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                        Radio194808.this.setTrackTitle(nowPlayingText);
                        return;
                    }
                    // TRACK_CHANGED is not acted on; an ERROR carrying a message replaces the
                    // title with it.
                    if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action) && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                        final String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                        if (errorMessage != null) {
                            Radio194808.this.setTrackTitle(errorMessage);
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the files on disk and with the service's
     * playback, returning whether anything changed. onPostExecute redraws the rows only for a
     * true, uncancelled result.
     */
    final class PlaylistLoadTask extends AsyncTask {
        Radio194808 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Queued downloads are resumed only when NetworkState allows downloading.
                final boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    final boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack;
                    // When the service is on another playlist, AudioItem.empty() is compared
                    // against in place of the service's current item.
                    if (playingThisPlaylist) {
                        currentTrack = this.activity.audioService.getCurrentItem();
                    } else {
                        currentTrack = AudioItem.empty();
                    }
                    final int playlistSize = this.activity.playlist.size();
                    // Cancellation is checked before each item, so a cancelled task stops between
                    // items.
                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        final AudioItem audio = this.activity.playlist.getItem(i);
                        if (audio != null) {
                            final String trackUri = audio.uri;
                            final boolean isCurrentTrack = audio.isSameAs(currentTrack);
                            if (this.activity.audioCacheService.hasItem(trackUri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackUri);
                                // Example: an entry flagged downloaded whose file is gone has its
                                // flag cleared, which counts as a change.
                                if (cacheItem.downloaded) {
                                    // A downloaded entry keeps its flag only while its file
                                    // exists. An entry whose state is DOWNLOADED but whose
                                    // flag is off is either marked downloaded or reset to NONE.
                                    if (!this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads resume only while downloads are allowed, and only for downloadable
                                // items that are not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audio.isDownloadable() && !audio.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(audio.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service leaves the
                            // entry unchanged.
                            if (playingThisPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only download flags are reconciled; playback
                    // states are not touched.
                    final int playlistSize = this.activity.playlist.size();
                    for (int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        final AudioItem audio = this.activity.playlist.getItem(i);
                        if (audio != null) {
                            final String trackUri = audio.uri;
                            if (this.activity.audioCacheService.hasItem(trackUri)) {
                                final CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.downloaded) {
                                    if (this.activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(trackUri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (this.activity.cachedFileExists(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(trackUri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService audioCacheService = this.activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean changed = (Boolean)result;
            // Rows are redrawn only when something changed and the task was not cancelled.
            if (this.isCancelled() || !changed || this.activity.recyclerView == null) {
                return;
            }
            final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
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
     * Applies manager results. Loaded or expanded playlists replace the local one, and a failed
     * load triggers expansion from the resource arrays. An expansion result or an expansion error
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it tests whether the service
                // has no playlist or holds the old local one; only then does the service adopt the
                // new playlist below.
                final boolean serviceAdopts = Radio194808.this.audioService != null && (Radio194808.this.audioService.getPlaylist() == null || Radio194808.this.audioService.getPlaylist().isSamePlaylist(Radio194808.this.playlist));
                // The saved repeat mode applies to a loaded playlist, or OFF when none is saved.
                final String savedRepeat = Radio194808.this.getPrefs().getString("REPEAT_MODE", null);
                final Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio194808.this.getShuffleMode();
                // The loaded playlist is taken from the manager's static slot, not from the
                // broadcast; a null slot leaves everything unchanged.
                final Playlist lastPlaylist = Radio194808_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    // Repeat is set to the saved mode on arrival (OFF when none is saved), and
                    // shuffle comes from getShuffleMode.
                    Radio194808.this.playlist = lastPlaylist;
                    Radio194808.this.playlist.repeatMode = repeatMode;
                    Radio194808.this.playlist.shuffleMode = shuffleMode;
                    // The sync, the list refresh and the save run in this order. The service keeps
                    // its place, the adapter shows the new object, and the modes just applied are
                    // written back to the file.
                    Radio194808.this.syncServicePlaylist(Radio194808.this.playlist);
                    Radio194808.this.refreshPlaylistView();
                    Radio194808.this.savePlaylist();
                    if (serviceAdopts) {
                        Radio194808.this.audioService.setPlaylist(Radio194808.this.playlist);
                        Radio194808.this.audioService.playerType = 3;
                    }
                    Radio194808.this.updatePlaybackUi();
                    // A paused track of this playlist keeps blinking with the new instance.
                    if (Radio194808.this.audioService != null && Radio194808.this.isPlayingThisPlaylist() && Radio194808.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio194808.this.blinkHandler != null) {
                        Radio194808.this.blinkHandler.start();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                Radio194808.this.expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceAdopts = Radio194808.this.audioService != null && (Radio194808.this.audioService.getPlaylist() == null || Radio194808.this.audioService.getPlaylist().isSamePlaylist(Radio194808.this.playlist));
                // Expanded playlists always start with repeat OFF, and shuffle comes from
                // getShuffleMode. No save is sent here because the expand request asked the
                // manager to save.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = Radio194808.this.getShuffleMode();
                final Playlist lastPlaylist = Radio194808_PlaylistManager.getCurrentPlaylist();
                if (lastPlaylist != null) {
                    Radio194808.this.playlist = lastPlaylist;
                    Radio194808.this.playlist.repeatMode = repeatMode;
                    Radio194808.this.playlist.shuffleMode = shuffleMode;
                    Radio194808.this.syncServicePlaylist(Radio194808.this.playlist);
                    Radio194808.this.refreshPlaylistView();
                    if (serviceAdopts) {
                        Radio194808.this.audioService.setPlaylist(Radio194808.this.playlist);
                        Radio194808.this.audioService.playerType = 3;
                    }
                }
                // Progress ends even when the manager's static slot was empty.
                Radio194808.this.hideRefreshAction();
            } else if (!"com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.renbelix.narodnamuzika.Radio194808.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName == null) {
                    return;
                }
                // Only an expansion error ends the refresh progress; save and load errors change
                // nothing visible.
                switch (PlaylistStatus.valueOf(statusName)) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING: {
                        Radio194808.this.hideRefreshAction();
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }
}
