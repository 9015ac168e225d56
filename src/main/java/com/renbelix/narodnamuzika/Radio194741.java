/*
 * Screen that lists a radio playlist and lets the user play, pause, stop, share and inspect its
 * tracks through a bound AudioService. It binds AudioService and AudioCacheService in onStart and
 * unbinds them in onStop. While started, it listens on a LocalBroadcastManager for playback,
 * playlist manager and ringtone broadcasts. The playlist is either built at once from resource
 * arrays or loaded and expanded by Radio194741_PlaylistManager; the manager's broadcasts replace
 * the playlist field, sync it with what the service is playing and redraw the RecyclerView.
 * Elapsed time, title and the play/pause buttons follow service broadcasts and a self-reposting
 * one-second runnable. Track info is fetched behind managed dialog 3 and shown in dialog 2.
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
import android.content.res.Resources;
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
 * Acts as its own click listener for the transport buttons and as the adapter's item-click and
 * context-menu listener, so row taps reach onItemClick and long presses reach
 * onCreateItemContextMenu.
 */
public class Radio194741 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; only isParentReachable uses it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour given to the music controls when onToolbarSwatchReady receives a detected
     * colour other than -1.
     */
    private int themeColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved as
     * "StatusText" and compared against the no_track string when playback stops.
     */
    private String statusText;
    private AudioService audioService;
    private Radio194741.AudioServiceReceiver audioReceiver;
    /**
     * True between the cache service's onServiceConnected and onStop's unbind; onStart binds only
     * while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Radio194741.SetRingtoneReceiver ringtoneReceiver;
    private Radio194741.PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and cleared in onStop so a pass over the cache does not outlive the started state.
     */
    private Radio194741.CacheSyncTask cacheSyncTask;
    /**
     * Inflated body of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its scroll
     * offset, so it must stay the view the live dialog shows.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text, restored by a posted scrollTo in
     * onPrepareDialog and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 shows; an empty or null value hides that row,
     * and all six survive recreation through the saved state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is in progress, and it is saved as
     * "GettingTrackInfo" so a recreated screen knows one was running.
     */
    AudioItem pendingTrackItem;
    /**
     * Fetch started by onPrepareDialog for dialog 3; cancelled when the progress dialog is
     * cancelled or the screen is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item URI by isNewBadHtml; volatile, so a write made on another thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist has to be produced by the playlist manager; decides whether onStop
     * saves the file and onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the service and the playlist are ready; onCreate sets it
     * false and each place that acts on it clears it.
     */
    private boolean startFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item kept from onCreateOptionsMenu; null until the menu exists or when the
     * refresh item is removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation is asked for before the menu exists; onCreateOptionsMenu
     * replays it once the item is there.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; it is set only for playlists the manager
     * expands.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is on screen; its OK and cancel handlers clear it, and onPrepareDialog
     * leaves the dialog unfilled when it is false.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader playbackStatus;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset; onCreate then picks the default station whose name is the last-resort share
     * text.
     */
    int stationIndex = -1;
    /**
     * Request code of a pending ringtone, notification or alarm action (1, 2 or 3), or -1 when
     * nothing is pending.
     */
    private int permissionRequestCode = -1;
    /**
     * Playlist row the pending permission action applies to, or -1; always set and cleared
     * together with permissionRequestCode.
     */
    private int pendingTrackIndex = -1;
    private PlayerType sourceType;
    /**
     * One Toast reused by showToast so a new message replaces the shown one instead of queueing
     * behind it.
     */
    private Toast toast;
    /**
     * Colour used to tint the transport buttons and colour the title and time texts;
     * applyThemeColors derives it from the toolbar theme.
     */
    private int toolbarColor;
    private int accentColor;
    /**
     * serviceBound is true once the player connection is up; serviceBinding blocks a second
     * bindService while the first is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Only the constructor sets these flags, so the context menu from onCreateItemContextMenu
     * offers share and track info but not the ringtone, notification or alarm entries.
     */
    private boolean canSetRingtone;
    private boolean canSetNotificationSound;
    private boolean canSetAlarmSound;
    private boolean canShare;
    private boolean showShareMenu;
    private boolean blinkVisible;
    /**
     * Created when the activity is constructed, so it posts to the thread that built it;
     * showTrackInfo and onPrepareDialog use it to defer dialog work.
     */
    private final Handler handler;
    /**
     * Rotation of the default display read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index asked for through the "AutoPlayTrack" intent extra, or -1; consumed once by
     * onServiceConnected or refreshPlaylistView, whichever has both service and playlist first.
     */
    private int autoPlayTrack;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;

    /**
     * Builds the two service connections and the two UI runnables here so they capture this
     * instance; the same connection objects have to be passed to bindService and unbindService for
     * the unbind to match.
     */
    public Radio194741() {
        this.sourceType = PlayerType.STREAM;
        this.toast = null;
        this.toolbarColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.canSetRingtone = false;
        this.canSetNotificationSound = false;
        this.canSetAlarmSound = false;
        this.canShare = true;
        this.showShareMenu = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        // Player connection: keeps the service, syncs the playlist with whatever the service
        // already holds, then starts any track asked for before the service was ready.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a reference to the service object, read through
                // serviceRef.get() and cast to AudioService.
                Radio194741.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Radio194741.this.serviceBound = true;
                // Redraws title, time and buttons right away so the screen matches a service that
                // was already playing before this screen bound.
                Radio194741.this.refreshPlaybackUi();
                // A paused service makes the elapsed time blink, the same as a Paused broadcast
                // does.
                if (Radio194741.this.audioService != null && Radio194741.this.isPlayingThisPlaylist() && Radio194741.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio194741.this.blinkTimer != null) {
                    Radio194741.this.blinkTimer.start();
                }

                // Nothing is synced until both exist; when the playlist arrives later, the manager
                // receiver and refreshPlaylistView do the syncing.
                if (Radio194741.this.playlist != null && Radio194741.this.audioService != null) {
                    Playlist playingPlaylist = Radio194741.this.audioService.getPlaylist();
                    if (playingPlaylist != null && playingPlaylist.size() != 0) {
                        // When the service already plays this playlist, its instance is adopted so
                        // the current index and state the service advanced are what this screen
                        // shows and edits.
                        if (Radio194741.this.playlist.isSamePlaylist(playingPlaylist)) {
                            Radio194741.this.playlist = playingPlaylist;
                            Radio194741.this.audioService.playerType = 3;
                            Radio194741.this.audioService.setAutoStart(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Radio194741.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playingPlaylist);
                            }
                        }
                    } else {
                        Radio194741.this.audioService.setPlaylist(Radio194741.this.playlist);
                        Radio194741.this.audioService.playerType = 3;
                        Radio194741.this.audioService.setAutoStart(false);
                    }

                    // An explicit autoplay track wins over startFirstTrack; both are cleared
                    // afterwards so a later reconnect does not start playback again.
                    if (Radio194741.this.autoPlayTrack >= 0) {
                        Radio194741.this.playTrack(Radio194741.this.autoPlayTrack);
                        Radio194741.this.autoPlayTrack = -1;
                        Radio194741.this.startFirstTrack = false;
                    } else if (Radio194741.this.startFirstTrack) {
                        Radio194741.this.playTrack(0);
                        Radio194741.this.startFirstTrack = false;
                    }
                }

            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio194741.this.serviceBound = false;
            }
        };
        // Cache connection: on connect it points the cache service at the shared "audio_cache.dat"
        // file and merges this screen's own "Radio194741_cache.dat" into it.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Radio194741.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Radio194741.this.cacheBound = true;
                Radio194741.this.cacheService.setCurrentFile("audio_cache.dat");
                Radio194741.this.cacheService.mergeAndDeleteCache("Radio194741_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Radio194741.this.cacheBound = false;
                Radio194741.this.playbackStatus = null;
            }
        };
        // Each tick flips the elapsed time between VISIBLE (0) and INVISIBLE (4). Callers that
        // stop the timer set the view VISIBLE again, because it may have stopped while hidden.
        this.blinkTimer = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Radio194741.this.currentTimeView != null) {
                    Radio194741.this.currentTimeView.setVisibility(Radio194741.this.blinkVisible ? 0 : 4);
                    Radio194741.this.blinkVisible = !Radio194741.this.blinkVisible;
                }

            }
        });
        // Shows the service position and reposts itself one second later only while the service
        // reports playing, so the chain ends by itself after a pause or stop. A position of -1
        // shows "0:00"; other values go through TimeFormatter.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Radio194741.this.audioService != null) {
                    int ms;
                    if (Radio194741.this.seekBar != null) {
                        ms = Radio194741.this.audioService.getPosition();
                        if (ms != -1) {
                            Radio194741.this.seekBar.setProgress(ms);
                            Radio194741.this.setCurrentTimeText(TimeFormatter.format(ms));
                        } else {
                            Radio194741.this.seekBar.setProgress(ms);
                            Radio194741.this.setCurrentTimeText("0:00");
                        }

                        if (Radio194741.this.audioService.isPlaying()) {
                            // With a seek bar the repost hangs off the seek bar; otherwise it
                            // hangs off the time view, which onStop and refreshPlaybackUi clear
                            // with removeCallbacks.
                            Radio194741.this.seekBar.postDelayed(Radio194741.this.progressUpdater, 1000L);
                        }
                    } else {
                        ms = Radio194741.this.audioService.getPosition();
                        if (ms != -1) {
                            Radio194741.this.setCurrentTimeText(TimeFormatter.format(ms));
                        } else {
                            Radio194741.this.setCurrentTimeText("0:00");
                        }

                        if (Radio194741.this.audioService.isPlaying()) {
                            Radio194741.this.currentTimeView.postDelayed(Radio194741.this.progressUpdater, 1000L);
                        }
                    }
                }

            }
        };
    }

    /**
     * Builds share text of the form "title (album, artist, year)" from the non-empty parts only.
     * With title "Song", no album, artist "Band" and year "1999" the text is "Song (Band, 1999)";
     * with none of the three it is just "Song". A shareable URI follows after a space. With no
     * title the URI is used alone, and a null item gives an empty argument. The text is always
     * wrapped by the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveAlbum || haveArtist || haveYear) {
                    text = title + " (";
                    if (haveAlbum) {
                        text = text + album;
                        if (haveArtist) {
                            text = text + ", " + artist;
                        }

                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveArtist) {
                        text = text + artist;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveYear) {
                        text = text + year;
                    }

                    text = text + ")";
                } else {
                    text = title;
                }

                // Only titled items get the URI appended; untitled ones already use the URI as
                // their whole text.
                if (item.hasShareableUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.uri;
                }
            } else {
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Runs a ringtone-type action once storage write permission is held. The type (1 ringtone, 2
     * notification, 3 alarm) and row are stored first, because the grant can arrive later in
     * onRequestPermissionsResult or after a rationale dialog.
     */
    private void handleStoragePermission(int type, int index) {
        this.permissionRequestCode = type;
        this.pendingTrackIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android says a rationale should be shown, this screen's own dialog explains the
            // need first; only its positive button goes on to the system request, with the stored
            // request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons; negative or any other value drops
                        // the pending action so a later result cannot act on a stale row.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio194741.this.permissionRequestCode = -1;
                                Radio194741.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio194741.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio194741.this.permissionRequestCode);
                                return;
                            default:
                                Radio194741.this.permissionRequestCode = -1;
                                Radio194741.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio194741.this.permissionRequestCode = -1;
                        Radio194741.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                // The request code is the action type, so onRequestPermissionsResult can map 1, 2
                // and 3 back to the right action.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }

        } else {
            // With permission already held the action runs now; type 3 maps to flag 4, the alarm
            // value that getRingtoneTypeName expects. Index 5 with type 3 calls setAsRingtone(5,
            // 4).
            switch (type) {
                case 1:
                    this.setAsRingtone(index, 1);
                    break;
                case 2:
                    this.setAsRingtone(index, 2);
                    break;
                case 3:
                    this.setAsRingtone(index, 4);
            }

            // Nothing is pending after a direct run, so the stored code and row are cleared.
            this.permissionRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load "Radio194741_playlist.json" with the given maximum
     * age in milliseconds. PlaylistManagerReceiver handles this manager's PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts, the latter by expanding the playlist instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.action.LOAD", null, this, Radio194741_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194741_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Stores fetched track info and shows dialog 2. Task and pending item are cleared first, which
     * marks the fetch as finished; the dialog work is posted to the handler so it runs on the
     * thread that built the activity.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.trackInfoTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Closes and forgets the "getting track info" progress dialog before the
                    // result dialog opens.
                    Radio194741.this.removeDialog(3);
                    String statusReason;
                    // StreamInfo.empty() is compared by identity. That instance marks "no stream
                    // info", as does null, and both show only the item title.
                    if (info != null && info != StreamInfo.empty()) {
                        // Platform line separator between the title, song title and each status
                        // line.
                        statusReason = System.getProperty("line.separator");
                        // With item title "Station" and song title "Live Set" the dialog title
                        // becomes "Station", two line breaks, then "Live Set"; an empty song title
                        // leaves just "Station".
                        Radio194741.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + statusReason + statusReason + info.getSongTitle() : item.title;
                        // Status block: online or offline by info.status (non-zero is online),
                        // then current and unique listeners, peak, maximum and bitrate, one per
                        // line.
                        statusReason = Radio194741.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + statusReason + Radio194741.this.getString(R.string.metadata_current_listeners, new Object[]{info.currentListeners, info.uniqueListeners}) + statusReason + Radio194741.this.getString(R.string.metadata_peak_listeners, new Object[]{info.peakListeners}) + statusReason + Radio194741.this.getString(R.string.metadata_max_listeners, new Object[]{info.maxListeners}) + statusReason + Radio194741.this.getString(R.string.metadata_bitrate, new Object[]{info.bitrate});
                    } else {
                        Radio194741.this.trackInfoTitle = item.title;
                        statusReason = "";
                    }

                    Radio194741.this.trackInfoShoutcast = statusReason;
                    // Stream info has no artist, album or year, so those rows are emptied and
                    // onPrepareDialog hides them.
                    Radio194741.this.trackInfoArtist = "";
                    Radio194741.this.trackInfoAlbum = "";
                    Radio194741.this.trackInfoYear = "";
                    Radio194741.this.trackInfoDescription = item.description;
                    // Starts the new content scrolled to the top rather than at an offset kept
                    // from earlier info.
                    Radio194741.this.trackInfoScrollY = 0;
                    Radio194741.this.showingTrackInfo = true;
                    Radio194741.this.showDialog(2);
                    Radio194741.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by the which
     * argument; the cancel listener covers back-button and outside-touch dismissal.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause and hides play only when playing is true and the service is playing this
     * playlist; otherwise play shows and pause hides. The button views are looked up lazily and
     * cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (show) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            if (show) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null value that differs from lastBadHtml; while lastBadHtml is null any
     * non-null value counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Null or empty text shows nothing; otherwise the reused toast's text is replaced and shown.
     */
    private void showToast(String txt) {
        if (txt != null && txt.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(txt);
                this.toast.show();
            }
        }

    }

    /**
     * Stores the pending action and row, then offers to open the system write-settings screen for
     * this package; the answer returns to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio194741.this.permissionRequestCode = -1;
                        Radio194741.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio194741.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio194741.this.permissionRequestCode = -1;
                        Radio194741.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio194741.this.permissionRequestCode = -1;
                Radio194741.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks the time view up only while it is not cached; onStop does not clear this cache, only
     * trackTitleView and seekBar.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * -1 means "derive it": the toolbar theme's text colour becomes toolbarColor. When the theme
     * attribute resolves to 0, toolbarColor keeps its earlier value. The colour then tints play,
     * pause and stop with SRC_IN and colours the title and time texts.
     */
    private void applyThemeColors(int toolbarSwatch) {
        if (toolbarSwatch == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarSwatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.toolbarColor = toolbarSwatch;
            }
        } else {
            this.toolbarColor = toolbarSwatch;
        }

        this.accentColor = this.toolbarColor;
        int theme_resid = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (theme_resid != 0) {
            this.accentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, theme_resid), this.toolbarColor);
        }

        ImageView v = (ImageView) this.findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) this.findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) this.findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }

        tv = (TextView) this.findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.toolbarColor);
        }

        v = (ImageView) this.findViewById(R.id.stop);
        if (v != null) {
            v.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Sets a track as ringtone (1), notification sound (2) or alarm (4) by starting
     * SetRingtoneService with the item, the playlist folder and the type. Checks run in order:
     * external storage mounted, playlist present, valid row, not a live stream, and for type 1 a
     * phone radio; each failure shows its own toast.
     */
    private void setAsRingtone(int trackIndex, int typeFlag) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // getRingtoneTypeName throws for any type other than 1, 2 or 4, so callers
                        // pass only those flags.
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getRingtoneTypeName(typeFlag)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && typeFlag == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent svc = new Intent(this, SetRingtoneService.class);
                        svc.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        svc.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        svc.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", typeFlag);
                        this.startService(svc);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(typeFlag)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * statusText is updated even when the view cannot be found, so saved state and the Stopped
     * handling still see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Starts a row: the playlist's current index moves first, then the service gets this playlist
     * and a play intent with the index. The item comes from the adapter, so a row the adapter
     * cannot supply starts nothing, and nothing starts without a service.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter pa = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = pa != null ? pa.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi, which only sets the title
            // while that cache is null, pull the new now-playing text.
            this.trackTitleView = null;
            // Without a bound service the play intent also binds; onServiceConnected then redraws.
            // A bound service is redrawn at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }

        }
    }

    /**
     * Negative positions are ignored; any other position is played at once.
     */
    @Override
    public void onItemClick(int position) {
        if (position >= 0) {
            this.playTrack(position);
            this.getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Menu item ids carry the row position and group ids the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share), which onContextItemSelected reads back. Rows outside the
     * playlist get no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone also needs a phone radio, matching the check in setAsRingtone.
            if (this.canSetRingtone && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.canSetNotificationSound) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.canSetAlarmSound) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Maps flag 1, 2 or 4 to its display string; any other value throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return this.getString(id);
    }

    /**
     * "Radio" lower-cased plus "_event" gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from its resource arrays through the manager service. An expander with
     * this screen's path, repeat OFF and the current shuffle order is stored with
     * setCurrentPlaylist before the service starts, and the intent asks it to save the result. The
     * refresh animation starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio194741_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194741/radio_playlist_586937_236164_194741";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Radio194741_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194741_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194741_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194741_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194741_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194741_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenuItem();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * afterwards. It then scrolls to the saved row and runs any pending autoplay.
     */
    private void refreshPlaylistView() {
        SharedPreferences prefs;
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio194741));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // getPreferences is private to this activity class; "listIndex" is written by
            // savePlaybackState.
            prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int firstVisibleItem = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(firstVisibleItem);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                // Autoplay only takes over a stopped service, or one paused on a different
                // playlist. A service paused on this same playlist is left alone so resume keeps
                // its place; the request is cleared either way.
                if (this.autoPlayTrack >= 0) {
                    boolean isNowPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isNowPlaying) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else if (this.startFirstTrack) {
                    boolean isNowPlaying = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !isNowPlaying) {
                        this.playTrack(0);
                    }
                } else {
                    return;
                }

                this.startFirstTrack = false;
            }
        }

    }

    /**
     * Named preference file that holds PLAYLIST_MODE and REPEAT_MODE; any screen opening the same
     * name shares these settings.
     */
    private SharedPreferences getPlaylistPrefs() {
        return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: a saved PLAYLIST_MODE, then this playlist's mode, then the service's
     * mode, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode shuffle = null;
        SharedPreferences prefs = this.getPlaylistPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffle = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffle == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffle;
    }

    /**
     * Saves the first fully visible row plus the playlist's state name and current index into this
     * activity's own preferences. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example an empty list, and 0 is saved instead
            // so the later scrollToPosition gets a real index.
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before the caller
                    // goes on.
                    edit.commit();
                }
            }
        }

    }

    /**
     * The mode goes into both this playlist and the service's playlist, which can be a different
     * object, and is saved as PLAYLIST_MODE for getPlaybackOrder. A null mode fails at name();
     * callers pass constants.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffle, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffle;
        }

        Playlist playingPlaylist;
        if (this.audioService != null) {
            playingPlaylist = this.audioService.getPlaylist();
        } else {
            playingPlaylist = null;
        }

        if (playingPlaylist != null) {
            playingPlaylist.shuffleMode = shuffle;
        }

        SharedPreferences prefs = this.getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffle.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Applied through the service's own setter and to this playlist, then saved as REPEAT_MODE,
     * which the PLAYLIST_LOADED handler reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeat);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = this.getPlaylistPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeat.name());
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * False without a service or playlist; otherwise isSamePlaylist decides whether the service's
     * playlist is this one.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A device whose phone type is PHONE_TYPE_NONE returns false, which hides the ringtone
        // entry and makes setAsRingtone refuse type 1.
        TelephonyManager tm = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager is counted as having a telephony radio.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the item exists. Otherwise it remembers the
     * request in progressPending so onCreateOptionsMenu can start it later.
     */
    private void updateRefreshMenuItem() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * Collapses the refresh action view if present and clears any deferred request, so a later
     * menu rebuild does not start it again.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressPending = false;
    }

    /**
     * Does nothing unless the service is playing this playlist. With a current track it shows the
     * position and, while playing, restarts the one-second updater; without one it shows "0:00".
     * The buttons always follow isPlaying.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && this.isPlayingThisPlaylist()) {
            int ms;
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }

                ms = this.audioService.getPosition();
                this.setCurrentTimeText(ms != -1 ? TimeFormatter.format(ms) : "0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // Removing before posting keeps a single updater chain; repeated refreshes
                    // would otherwise each start another.
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }

            } else {
                this.setCurrentTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());

        }
    }

    /**
     * Hands this playlist to the manager through the static setCurrentPlaylist before starting the
     * SAVE action, so the service saves this object to "Radio194741_playlist.json".
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.action.SAVE", null, this, Radio194741_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194741_playlist.json");
        Radio194741_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Keeps the track position and state of the playlist the service is playing when a new copy is loaded.
    private void syncWithPlayingPlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist; with either missing nothing changes.
        if (this.audioService != null && newPlaylist != null) {
            Playlist nowPlaying = this.audioService.getPlaylist();
            // A service with no playlist skips the index work and simply receives the new one
            // below.
            if (nowPlaying != null) {
                Playlist.prepare();
                // When the service already holds this same playlist object its index stays as it
                // is; only the state is copied.
                if (!nowPlaying.isIdentical((Object) this.playlist)) {
                    // A different playlist on the service is left playing; the new one is not
                    // handed over.
                    if (!nowPlaying.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is trusted only if it still points at the item the
                    // service is playing. Otherwise that item is looked up in the new playlist, by
                    // item then by URI. If the service plays the item at index 4 and the reloaded
                    // list has it at 6, the new index becomes 6.
                    int playingTrackIndex = nowPlaying.getCurrentIndex();
                    if (playingTrackIndex == -1 || !AudioItem.areSame(nowPlaying.getItem(playingTrackIndex), this.audioService.getCurrentItem())) {
                        AudioItem nowPlayingItem = this.audioService.getCurrentItem();
                        if (nowPlayingItem != null) {
                            playingTrackIndex = newPlaylist.indexOf(nowPlayingItem);
                            if (playingTrackIndex == -1) {
                                playingTrackIndex = newPlaylist.indexOfUri(nowPlayingItem.uri);
                            }
                        } else {
                            playingTrackIndex = -1;
                        }
                    }

                    // No match (-1) leaves the new playlist's own current index.
                    if (newPlaylist.isValidIndex(playingTrackIndex)) {
                        newPlaylist.setCurrentIndex(playingTrackIndex);
                    }
                }

                // The new playlist takes the service's playback state, so Playing or Paused
                // survives the reload.
                newPlaylist.playbackState = this.audioService.getState();
            }

            // The service switches to the new playlist with player type 3, the value used
            // throughout this screen.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int detected, int toolbarSwatch) {
        if (detected != -1) {
            this.themeColor = detected;
            LinearLayout llMusicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (llMusicControls != null) {
                llMusicControls.setBackgroundColor(this.themeColor);
            }
        }

        this.applyThemeColors(toolbarSwatch);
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
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        String[] parentClasses = res.getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio194741_activity_title);
    }

    /**
     * Request 50 comes back from the write-settings screen. The outcome is read from
     * canWriteSettings, not resultCode. When it is granted and an action is still pending, the
     * action goes on to the storage-permission step with the stored code and row.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (!this.canWriteSettings()) {
                this.permissionRequestCode = -1;
                this.pendingTrackIndex = -1;
            } else if (this.permissionRequestCode != -1 && this.pendingTrackIndex != -1) {
                this.handleStoragePermission(this.permissionRequestCode, this.pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * List position and playback state are saved on every pause, so the next refreshPlaylistView
     * scrolls back to the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio194741_activity_title);
        // The music_controls stub is filled with the radio_controls layout; when inflation returns
        // null the stub is hidden.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID leaves the inflated root with the id from its own layout instead of the stub's
            // inflated id.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each transport button is looked up once and sent to onClick.
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager kept in a field for saving and restoring
        // the first visible row.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // stationIndex keeps any value already set, and falls back to the default station for sharing
        // text.
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean gettingTrackInfo;
        // Restores the track info fields, title and refresh flags. A restored pending item marks a
        // fetch that was still in progress.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // The key "LastBad7Html" has to match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // Puts the last title text back on screen at once, before any service broadcast
            // arrives.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so recreation after rotation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.startFirstTrack = false;
        // When the manager is idle, an expandable playlist is loaded from its file, and any other
        // playlist is built straight from the resource arrays and shown at once.
        if (!Radio194741_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194741_track_types, R.array.Radio194741_track_files);
            if (this.playlistExpandable) {
                this.needsRefresh = true;
                // The maximum age is 86400000 ms, that is 24 × 60 × 60 × 1000, one day; it is 0
                // when the track info dialog was showing or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194741/radio_playlist_586937_236164_194741";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio194741_track_files,
                        R.array.Radio194741_track_titles,
                        R.array.Radio194741_track_descriptions,
                        R.array.Radio194741_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getPlaybackOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start works out expandability again; a recreated
            // screen keeps the restored values. Its result arrives later through
            // PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                this.needsRefresh = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194741_track_types, R.array.Radio194741_track_files);
            }

            // A running expansion shows the refresh animation, deferred until the menu exists.
            if (Radio194741_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenuItem();
            }
        }

        // The volume keys adjust playback volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        // "window" is the WindowManager service name; a null display leaves displayRotation at -1.
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }

        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // supplies a swatch.
        this.applyThemeColors(-1);
    }

    /**
     * The item id is the playlist row and the group id the action. Groups 1 to 6 come from
     * onCreateItemContextMenu; 11 to 19 are download, cache, playback and progress actions. An id
     * of -1, or any other group, goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int clickedIndex = item.getItemId();
        if (clickedIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem clickedItem;
        Intent refReceiver;
        switch (item.getGroupId()) {
            // Groups 1, 2 and 3 pass through two gates: write-settings access first, then storage
            // permission. Each group's number is its request code, so the later callbacks resume
            // the right action.
            case 1:
                if (this.canSetRingtone) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(1, clickedIndex);
                    } else {
                        this.requestWriteSettingsPermission(1, clickedIndex);
                    }
                }
                break;
            case 2:
                if (this.canSetNotificationSound) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(2, clickedIndex);
                    } else {
                        this.requestWriteSettingsPermission(2, clickedIndex);
                    }
                }
                break;
            case 3:
                if (this.canSetAlarmSound) {
                    if (this.canWriteSettings()) {
                        this.handleStoragePermission(3, clickedIndex);
                    } else {
                        this.requestWriteSettingsPermission(3, clickedIndex);
                    }
                }
                break;
            // Shares describeTrack text for the row as plain text; a missing playlist or row shows
            // an error toast and shares nothing.
            case 4:
                if (this.canShare) {
                    String trackTitle;
                    Intent share = null;
                    if (this.playlist != null) {
                        clickedItem = this.playlist.getItem(clickedIndex);
                        if (clickedItem != null) {
                            trackTitle = this.describeTrack(clickedItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationIndex)});
                            }

                            share = new Intent("android.intent.action.SEND");
                            share.setType("text/plain");
                            share.putExtra("android.intent.extra.TEXT", trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        this.startActivity(share);
                    }
                }
                break;
            // Marks the row as pending and opens progress dialog 3; onPrepareDialog for dialog 3
            // then starts the fetch.
            case 6:
                if (this.playlist != null) {
                    clickedItem = this.playlist.getItem(clickedIndex);
                    if (clickedItem != null) {
                        clickedItem.type.isLiveStream();
                        this.pendingTrackItem = clickedItem;
                        this.showDialog(3);
                    }
                }
                break;
            // Downloads a non-live, downloadable row and plays it afterwards through a
            // PendingIntent that carries row, player type, playlist id, manager prefix, title and
            // a nested PendingIntent to reload the playlist file.
            case 11:
                if (this.playlist != null) {
                    clickedItem = this.playlist.getItem(clickedIndex);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        // Separate IdGenerator values give the play and load PendingIntents
                        // distinct request codes, so the system does not treat them as the same
                        // PendingIntent.
                        int playIntentId = IdGenerator.next();
                        Playlist pl = this.playlist;
                        String title = clickedItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", clickedIndex);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", pl.id);
                        }

                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194741_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }

                        Intent loadIntent = Radio194741_PlaylistManager.createLoadIntent(this, "Radio194741_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent promptIntent = PendingIntent.getService(this, playIntentId, playIntent, 0);
                        if (promptIntent != null) {
                            // A bound cache service takes the download call directly; otherwise a
                            // DOWNLOAD intent with the same URI, autoplay flag and PendingIntent
                            // starts the service.
                            if (this.cacheService != null) {
                                this.cacheService.download(clickedItem.uri, false, true, promptIntent);
                            } else {
                                refReceiver = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                refReceiver.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", clickedItem.uri);
                                refReceiver.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                refReceiver.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", promptIntent);
                                this.startService(refReceiver);
                            }

                            this.getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without autoplay, directly or through a DOWNLOAD intent with
            // AUTOPLAY false.
            case 12:
                if (this.playlist != null) {
                    clickedItem = this.playlist.getItem(clickedIndex);
                    if (clickedItem != null && clickedItem.isDownloadable() && !clickedItem.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.enqueueDownload(clickedItem.uri);
                        } else {
                            refReceiver = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            refReceiver.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", clickedItem.uri);
                            refReceiver.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            this.startService(refReceiver);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; with none nothing happens.
            case 13:
                if (this.playlist != null && this.cacheService != null) {
                    clickedItem = this.playlist.getItem(clickedIndex);
                    if (clickedItem != null) {
                        this.cacheService.cancelDownload(clickedItem.uri);
                    }
                }
                break;
            // Both groups play the row, as a tap on it does.
            case 14:
            case 15:
                this.playTrack(clickedIndex);
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                break;
            // Pause and stop (16 and 17) apply only to the row this playlist is currently playing
            // in the service; on any other row they do nothing.
            case 16:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(clickedIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    refReceiver = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(refReceiver);
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(clickedIndex)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoStart(false);
                    refReceiver = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(refReceiver);
                }
                break;
            // Resets the row's saved progress to 0. For the row now playing, playback is stopped
            // first. The list is redrawn only when a reset went through, which needs the cache
            // service for other rows.
            case 18:
                if (this.audioService != null && this.playlist != null) {
                    boolean progressReset = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(clickedIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoStart(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(clickedIndex), 0);
                        }
                        progressReset = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(clickedIndex), 0);
                        progressReset = true;
                    }

                    if (progressReset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (this.playlist != null) {
                    clickedItem = this.playlist.getItem(clickedIndex);
                    if (clickedItem != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(clickedItem.uri);
                        } else {
                            refReceiver = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            refReceiver.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", clickedItem.uri);
                            this.startService(refReceiver);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the progress shown while info is fetched; both
     * are managed dialogs, created once here and refilled in onPrepareDialog on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept so onPrepareDialog and onSaveInstanceState reach the
                // same widgets.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio194741.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio194741.this.showingTrackInfo = false;
                    }
                }).create();
            // Indeterminate progress; cancelling it stops the fetch and drops the pending item so
            // no result dialog follows.
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(this.getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dlg) {
                        if (Radio194741.this.trackInfoTask != null) {
                            Radio194741.this.trackInfoTask.cancel(true);
                            Radio194741.this.trackInfoTask = null;
                            Radio194741.this.pendingTrackItem = null;
                            Radio194741.this.removeDialog(3);
                        }

                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the radio menu. Share is forced into the action bar or removed; refresh is kept
     * only when needsRefresh is set, and any refresh animation asked for before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareMenu) {
            MenuItem shareMenu = menu.findItem(R.id.share);
            if (shareMenu != null) {
                shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenu != null) {
                    shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenu.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needsRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.updateRefreshMenuItem();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Handles menu actions; repeat and share-related items return true themselves, and shuffle
     * items and unknown ids fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent stopIntent;
        switch (item.getItemId()) {

            // Always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            // Saves the list position before expanding, since the new playlist redraw scrolls to
            // the saved row.
            case R.id.refresh:
                this.savePlaybackState();
                this.expandPlaylist();
                this.getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;

            // Share text order: the service's now-playing text plus a shareable URI, else
            // describeTrack of this playlist's current row, else "listening to" plus the station
            // name.
            case R.id.share:
                String trackTitle = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String currentTrackTitle = this.audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as if it were a title.
                    if (currentTrackTitle != null && currentTrackTitle.length() > 0 && !currentTrackTitle.equals(this.getString(R.string.no_track))) {
                        trackTitle = this.getString(R.string.listening_to, new Object[]{currentTrackTitle});
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackTitle.length() > 0) {
                            trackTitle = trackTitle + " ";
                        }

                        trackTitle = trackTitle + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackTitle = this.describeTrack(this.playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0) {
                    trackTitle = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationIndex)});
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                this.startActivity(shareIntent);
                return true;

            // Stop goes to the service only when it is bound.
            case R.id.stop:
                if (this.audioService != null) {
                    stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }

                return true;

            // Shuffle items set the mode silently and still fall through to the superclass.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items act only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
        }
        if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Dispatches the transport and indicator buttons by view id; play, pause and stop return at
     * once without a service.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (this.audioService == null) {
                        return;
                    }

                    // Play hands the service this playlist first, then asks for its current index,
                    // or 0 with no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int playTrackIndex = this.playlist != null ? this.playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playTrackIndex);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    this.getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    break;
                case R.id.pause:
                    if (this.audioService == null) {
                        return;
                    }
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    break;
                case R.id.stop:
                    if (this.audioService == null) {
                        return;
                    }
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                    break;
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // this playlist's cursor moves and the list is redrawn, without starting playback.
                case R.id.prev:
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (this.isPlayingThisPlaylist()) {
                        intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        this.startService(intent);
                    } else if (this.playlist != null) {
                        this.playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE based on getPlaybackOrder and toasts the
                // new state.
                case R.id.indicator_shuffle:
                    if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    } else {
                        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; a missing playlist or mode counts as
                // OFF.
                case R.id.indicator_repeat:
                    switch (this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    }
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request codes 1, 2 and 3 come from handleStoragePermission and map to flags 1, 2 and 4. A
     * denial or empty result does nothing, and the pending action is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.permissionRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * The content ad is loaded again into the same container after the superclass handles the
     * delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Nothing is filled unless the info dialog should be showing and its view exists.
                if (!this.showingTrackInfo || this.trackInfoView == null) {
                    return;
                }

                TextView tv;
                View heading;
                View view;
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or missing title shows track_has_no_title instead.
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                // Each row has a heading, a divider line and a text, shown together when the value
                // is non-empty and all set to GONE otherwise; artist, album, year, status and
                // description follow the same pattern.
                view = this.trackInfoView.findViewById(R.id.artist_heading);
                heading = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.album_heading);
                heading = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.year_heading);
                heading = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                // The status row holds the stream listener block built by showTrackInfo; it is
                // empty for non-stream items.
                view = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                heading = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                view = this.trackInfoView.findViewById(R.id.description_heading);
                heading = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (view != null) {
                        view.setVisibility(View.VISIBLE);
                    }

                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after the new text has been laid out;
                            // scrolling before that could clamp the offset.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, Radio194741.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }

                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }

                return;
            case 3:
                // A live stream is queried for stream info unless its URI equals lastBadHtml, in
                // which case empty info is shown at once. Other items are read as assets or
                // remotely.
                final AudioItem item = this.pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (this.isNewBadHtml(item.uri)) {
                            this.pendingTrackItem = item;
                            Radio194741StreamInfoCallback streamCallback = new Radio194741StreamInfoCallback(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                            this.trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            this.showTrackInfo(item, StreamInfo.empty());
                        }

                        return;
                    }

                    this.pendingTrackItem = item;
                    Radio194741MetadataCallback metadataCallback = new Radio194741MetadataCallback(this, item);
                    // Assets are opened from the playlist's folder when it has one. With folder
                    // "f" and URI "a.mp3" the path is "f/a.mp3"; with a null or empty folder it is
                    // "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                        this.trackInfoTask = assetInfoTask;

                        try {
                            String filePath = item.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            String fqPathName = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;
                            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(fqPathName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        Radio194741.this.removeDialog(3);
                                        String msg;
                                        if (item.uri != null && item.uri.length() > 0) {
                                            msg = Radio194741.this.getString(R.string.error_cannot_retrieve_from, new Object[]{item.uri});
                                        } else {
                                            msg = Radio194741.this.getString(R.string.error_cannot_retrieve);
                                        }

                                        Radio194741.this.showToast(msg);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataCallback);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[]{item.uri});
                    }

                    return;
                }

                // Without a pending item there is nothing to fetch, so the progress dialog is
                // closed in a posted runnable and an error toast follows.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio194741.this.removeDialog(3);
                            Radio194741.this.showToast(Radio194741.this.getString(R.string.error_getting_track_info));
                        }
                    });
                }
        }

    }

    /**
     * Returning to a stopped screen refreshes ads and syncs an expandable playlist with the
     * manager: an EXPANDED status expands again, a SAVED one reloads a file up to a day old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio194741_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * Binds the player and cache services and registers the three local receivers, each only when
     * not yet done, then redraws the playback UI.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.sourceType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // serviceBinding guards against a second bindService before the first connection arrives.
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with a plain explicit intent; its onServiceConnected sets
        // cacheBound.
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only while their field is null, which onStop
        // restores, so a receiver is never registered twice.
        if (this.audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Radio194741.AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio194741.SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio194741.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Redraws from a service that is already bound; a first binding redraws again in
        // onServiceConnected.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then
     * releases services, receivers, the progress updater, cached views, blinking and the refresh
     * animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio194741_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // The bound service is unbound with the same connection object; both binding flags are
        // reset so onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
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

        // Stops the one-second updater so it does not run while the screen is hidden.
        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        }

        // Cached title and seek bar views are dropped so they are looked up again; a null title
        // cache also makes refreshPlaybackUi reload the now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;
        // The blink may have stopped with the time hidden, so it is made visible again.
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
            if (this.currentTimeView != null) {
                this.currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        this.stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running info fetch and drops the pending item and service reference before the
     * activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Background pass that reconciles cache records for each playlist row with the files on disk
     * and with what the service is playing; onPostExecute redraws the list when any record
     * changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio194741 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean reloadRecyclerView = false;
            if (this.activity.playlist != null && this.activity.cacheService != null) {
                // Queued downloads are started again only when NetworkState allows downloading.
                boolean canDownload = NetworkState.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    // When another playlist is playing, AudioItem.empty() stands in, so no row
                    // counts as the playing one.
                    boolean isNowPlaying = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = isNowPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = this.activity.playlist.size();

                    // isCancelled is checked before each row, so onStop's cancel ends the loop
                    // between rows.
                    for (int trackIndex = 0; trackIndex < numTracks && !this.isCancelled(); ++trackIndex) {
                        AudioItem item = this.activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String filename = item.uri;
                            boolean isNowPlayingItem = item.isSameAs(nowPlayingItem);
                            if (this.activity.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(filename);
                                boolean isFileReady;
                                // The downloaded flag is set but the file is gone: the flag is
                                // cleared.
                                if (cacheItem.downloaded) {
                                    isFileReady = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!isFileReady) {
                                        this.activity.cacheService.setDownloaded(filename, false);
                                        reloadRecyclerView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    isFileReady = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (isFileReady) {
                                        this.activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        this.activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }

                                    reloadRecyclerView = true;
                                }

                                CacheItem.CacheState cacheItemStatus = cacheItem.state;
                                // A QUEUED record is enqueued again when downloading is allowed,
                                // but only for downloadable, non-live items.
                                if (canDownload && cacheItemStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((cacheItemStatus == CacheItem.CacheState.PLAYING || cacheItemStatus == CacheItem.CacheState.STREAMING) && (!isNowPlaying || !isNowPlayingItem)) {
                                    this.activity.cacheService.setStatus(filename, CacheItem.CacheState.STOPPED);
                                    reloadRecyclerView = true;
                                }
                            }

                            // The row now playing gets STREAMING or PLAYING while the service
                            // plays, or PAUSED while it is paused; a stopped service leaves its
                            // record alone.
                            if (isNowPlaying && isNowPlayingItem) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.cacheService.setStatus(filename, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.cacheService.setStatus(filename, CacheItem.CacheState.PLAYING);
                                    }

                                    reloadRecyclerView = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.cacheService.setStatus(filename, CacheItem.CacheState.PAUSED);
                                    reloadRecyclerView = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; rows whose flag matches the disk
                    // are skipped with continue.
                    int numTracks = this.activity.playlist.size();

                    for (int trackIndex = 0; trackIndex < numTracks && !this.isCancelled(); ++trackIndex) {
                        AudioItem item = this.activity.playlist.getItem(trackIndex);
                        if (item != null) {
                            String filename = item.uri;
                            if (this.activity.cacheService.hasItem(filename)) {
                                CacheItem cacheItem = this.activity.cacheService.getCacheItem(filename);
                                boolean isFileReady;
                                if (cacheItem.downloaded) {
                                    isFileReady = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (isFileReady) {
                                        continue;
                                    }

                                    this.activity.cacheService.setDownloaded(filename, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    isFileReady = this.activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.cacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (isFileReady) {
                                        this.activity.cacheService.setDownloaded(filename, true);
                                    } else {
                                        this.activity.cacheService.setStatus(filename, CacheItem.CacheState.NONE);
                                    }
                                }

                                reloadRecyclerView = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService activityCacheService = this.activity.cacheService;
            }

            // Result is true when any record changed.
            return new Boolean(reloadRecyclerView);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean updateCacheStatus = (Boolean)result;
            if (!this.isCancelled() && updateCacheStatus && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * Applies the playlist manager's results: adopts loaded or expanded playlists, expands when
     * nothing was loaded, and stops the refresh animation when an expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or plays the one this screen had, so the new copy is handed over.
                boolean isNowPlaying = Radio194741.this.audioService != null && (Radio194741.this.audioService.getPlaylist() == null || Radio194741.this.audioService.getPlaylist().isSamePlaylist(Radio194741.this.playlist));
                String savedRepeat = Radio194741.this.getPlaylistPrefs().getString("REPEAT_MODE", null);
                // A saved REPEAT_MODE name that is not a RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode repeat = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio194741.this.getPlaybackOrder();
                Playlist loadedPlaylist = Radio194741_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio194741.this.playlist = loadedPlaylist;
                    // A loaded playlist takes the saved repeat mode (OFF when none is saved) and
                    // the current shuffle order.
                    Radio194741.this.playlist.repeatMode = repeat;
                    Radio194741.this.playlist.shuffleMode = shuffle;
                    // Keeps the service's track and state on the new copy before the list is
                    // redrawn.
                    Radio194741.this.syncWithPlayingPlaylist(Radio194741.this.playlist);
                    Radio194741.this.refreshPlaylistView();
                    // The loaded playlist, now carrying the current modes, is written back to its
                    // file.
                    Radio194741.this.savePlaylistFile();
                    if (isNowPlaying) {
                        Radio194741.this.audioService.setPlaylist(Radio194741.this.playlist);
                        Radio194741.this.audioService.playerType = 3;
                    }

                    Radio194741.this.refreshPlaybackUi();
                    // A paused service makes the elapsed time blink again after the reload.
                    if (Radio194741.this.audioService != null && Radio194741.this.isPlayingThisPlaylist() && Radio194741.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio194741.this.blinkTimer != null) {
                        Radio194741.this.blinkTimer.start();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No file could be loaded, so the playlist is built by expanding the resources
                // instead.
                Radio194741.this.expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isNowPlaying = Radio194741.this.audioService != null && (Radio194741.this.audioService.getPlaylist() == null || Radio194741.this.audioService.getPlaylist().isSamePlaylist(Radio194741.this.playlist));
                // An expanded playlist always starts with repeat OFF, unlike a loaded one, which
                // takes the saved mode.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = Radio194741.this.getPlaybackOrder();
                Playlist loadedPlaylist = Radio194741_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio194741.this.playlist = loadedPlaylist;
                    Radio194741.this.playlist.repeatMode = repeat;
                    Radio194741.this.playlist.shuffleMode = shuffle;
                    Radio194741.this.syncWithPlayingPlaylist(Radio194741.this.playlist);
                    Radio194741.this.refreshPlaylistView();
                    if (isNowPlaying) {
                        Radio194741.this.audioService.setPlaylist(Radio194741.this.playlist);
                        Radio194741.this.audioService.playerType = 3;
                    }
                }

                // The animation stops even when no playlist came back.
                Radio194741.this.stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renbelix.narodnamuzika.Radio194741.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes the screen, by stopping the animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio194741.this.stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {

            }

        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies AudioService broadcasts to the playback UI. Broadcasts are ignored unless the
     * service is playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio194741.this.isPlayingThisPlaylist()) {
                if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    // The STATE extra must name an AudioService.PlaybackState constant, since
                    // valueOf throws otherwise.
                    String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, stops blinking and
                        // resets time and seek bar to zero.
                        case Preparing:
                            if (Radio194741.this.audioService != null) {
                                Radio194741.this.setTrackTitle(Radio194741.this.audioService.getNowPlayingText());
                            }

                            Radio194741.this.updatePlayPauseButtons(true);
                            if (Radio194741.this.blinkTimer != null && Radio194741.this.currentTimeView != null) {
                                Radio194741.this.blinkTimer.stop();
                                Radio194741.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio194741.this.seekBar != null) {
                                Radio194741.this.seekBar.setProgress(0);
                            }

                            Radio194741.this.setCurrentTimeText("0:00");
                            break;
                        // Stopped resets time and seek bar, shows play, stops blinking and blanks
                        // the title unless it is the no_track placeholder.
                        case Stopped:
                            if (Radio194741.this.seekBar == null) {
                                Radio194741.this.seekBar = (SeekBar) Radio194741.this.findViewById(R.id.seekbar);
                            }

                            if (Radio194741.this.seekBar != null) {
                                Radio194741.this.seekBar.setProgress(0);
                            }

                            Radio194741.this.setCurrentTimeText("0:00");
                            Radio194741.this.updatePlayPauseButtons(false);
                            if (Radio194741.this.blinkTimer != null && Radio194741.this.currentTimeView != null) {
                                Radio194741.this.blinkTimer.stop();
                                Radio194741.this.currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (Radio194741.this.statusText != null && !Radio194741.this.statusText.equals(Radio194741.this.getString(R.string.no_track))) {
                                Radio194741.this.setTrackTitle("");
                            }
                            break;
                        // Playing restarts the updater through refreshPlaybackUi and stops
                        // blinking.
                        case Playing:
                            Radio194741.this.refreshPlaybackUi();
                            Radio194741.this.updatePlayPauseButtons(true);
                            if (Radio194741.this.blinkTimer != null && Radio194741.this.currentTimeView != null) {
                                Radio194741.this.blinkTimer.stop();
                                Radio194741.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused shows play and starts the time blinking until another state
                        // arrives.
                        case Paused:
                            Radio194741.this.updatePlayPauseButtons(false);
                            if (Radio194741.this.blinkTimer != null) {
                                Radio194741.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }

                    // Every state change redraws the rows, whose look can depend on the playback
                    // state.
                    RecyclerView.Adapter adapter = Radio194741.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Radio194741.this.seekBar != null) {
                        int seekPosMs = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio194741.this.seekBar.setProgress(seekPosMs);
                        Radio194741.this.setCurrentTimeText(TimeFormatter.format(seekPosMs));
                    } else {
                        int seekPosMs = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                        Radio194741.this.setCurrentTimeText(TimeFormatter.format(seekPosMs));
                    }
                } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // Empty text shows the no_track placeholder. While the service is stopped and
                    // a real title is shown, new text blanks the title instead.
                    String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Radio194741.this.getString(R.string.no_track);
                    } else if (Radio194741.this.audioService != null && Radio194741.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio194741.this.statusText != null && !Radio194741.this.statusText.equals(Radio194741.this.getString(R.string.no_track))) {
                        text = "";
                    }

                    Radio194741.this.setTrackTitle(text);
                } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // A service error message takes the title's place; a null message leaves the
                    // title unchanged.
                    String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio194741.this.setTrackTitle(errorMessage);
                    }
                }

            }
        }
    }
}
