/*
 * Shows a radio playlist in a RecyclerView and controls its playback through a bound AudioService,
 * while a bound AudioCacheService handles downloads and cached files. The playlist is either built
 * at once from resource arrays or loaded or expanded by the Radio195618_PlaylistManager service,
 * whose local broadcasts reach PlaylistManagerReceiver. The result is kept in playlist, synced
 * into the audio service and handed to the adapter. Playback changes come back through
 * AudioServiceReceiver and a once-a-second progress runnable, which update the title, time text,
 * seek bar and play/pause buttons. Services are bound and receivers registered in onStart and
 * released in onStop, while shuffle, repeat and list position persist in SharedPreferences.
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
 * The activity is the click listener of the control buttons and also the adapter's item-click and
 * context-menu listener. updateAdapter passes this for all three roles when it creates the
 * PlaylistAdapter, so row callbacks arrive in onItemClick and onCreateItemContextMenu, and menu
 * choices arrive in onContextItemSelected.
 */
public class Radio195618 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set in onToolbarSwatchReady from the toolbar swatch color and painted onto the music
     * controls container; it keeps its default until a swatch other than -1 arrives.
     */
    private int controlsBackgroundColor;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText in onSaveInstanceState and put
     * back on the title view in onCreate. It is also compared with the no_track string to decide
     * whether a stop should blank the title.
     */
    private String statusText;
    /**
     * Filled only by serviceConnection once binding completes and set to null in onDestroy, so
     * every use null-checks it. A disconnect does not clear it; only serviceBound is reset.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and is
     * unregistered and nulled in onStop, so every start pairs one registration with one removal.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service connection until onStop unbinds or the connection drops; onStart
     * binds the cache service again only while this is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop so a running sync does not outlive the screen's visible
     * period.
     */
    private PlaylistCacheSyncTask cacheSyncTask;
    /**
     * The inflated view of dialog 2, created in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog 2 description, restored by a posted scrollTo after the text is
     * set; it is zeroed whenever new track info is shown.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings feed the sections of dialog 2. Each section is shown only when its
     * string is non-empty, and all six survive recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched, set before showDialog(3) and cleared when a result or
     * error arrives or the fetch is cancelled. While it is non-null it is saved in the bundle, so
     * a recreated activity treats track info as being restored.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch, whichever of the stream, asset or remote tasks was started;
     * onDestroy and the progress dialog's cancel listener cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the live stream whose last info fetch failed. It is volatile because a download
     * callback writes it and isNewTrackInfo reads it, which then skips fetching that stream again
     * and shows the title alone.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource track list needs the playlist manager to load or expand it. It
     * decides whether onRestart reloads and whether onStop saves, and it is kept across recreation
     * in the bundle.
     */
    private boolean playlistIsExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; whichever of
     * updateAdapter and onServiceConnected sees both first consumes it and resets it.
     */
    private boolean autoPlayFirstTrack;
    /**
     * Set when the framework asks to retain a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, whose expanded action view serves as the progress indicator. It is
     * null before the menu is created or when the refresh action was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before refreshItem existed; onCreateOptionsMenu replays
     * it, and it survives recreation in the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; it is set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. Its OK button or a cancel clears it, it is saved
     * across recreation, and onPrepareDialog checks it before filling views.
     */
    boolean showingTrackInfo;
    /**
     * The activity's playlist. After onServiceConnected finds the service holding the same
     * playlist, this refers to the service's own object, so shuffle, index and state changes are
     * seen by both.
     */
    private Playlist playlist;
    private CacheLoader cacheListener;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means unset; onCreate replaces it with the StationNames default index, which is used for
     * the station name in share text fallbacks.
     */
    int stationIndex = -1;
    /**
     * The ringtone request waiting on a permission dialog or the write-settings screen: the
     * request code 1, 2 or 3, and the row position. Both are -1 when nothing is pending, and each
     * path that ends the chain, granted, denied or cancelled, resets them.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType downloadMode = PlayerType.STREAM;
    /**
     * Created on first use by showToast and reused after that.
     */
    private Toast toast = null;
    private int controlsColor = -536870913;
    private int controlsSecondaryColor = -536870913;
    /**
     * serviceBound turns true only in onServiceConnected. bindingService is set when bindService
     * is called, so onStart does not bind a second time while a connection is pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingService = false;
    /**
     * Context menu feature switches. Each one adds its entry in onCreateItemContextMenu and is
     * checked again in onContextItemSelected before acting; the ringtone entry also needs
     * telephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the share item in the options menu is kept as an always-shown action or
     * removed.
     */
    private boolean shareActionEnabled = true;
    /**
     * Next visibility the blink runnable applies; it flips on each tick.
     */
    private boolean timeVisible = false;
    /**
     * Bound to the thread that constructs the activity; background callbacks post their dialog
     * changes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row index from the launch intent's AutoPlayTrack extra, -1 for none. It is played once and
     * then reset, and it takes precedence over autoPlayFirstTrack.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder carries a reference to the service. The cast assumes it wraps an
            // AudioService, and a null from the reference is guarded by the later checks.
            Radio195618.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio195618.this.serviceBound = true;
            // Runs before the playlist comparison so the controls reflect the service right away;
            // it does nothing unless the service already plays this playlist.
            Radio195618.this.refreshPlaybackUi();
            // A service left paused on this playlist while the screen was away resumes the
            // blinking time display.
            if (Radio195618.this.audioService != null && Radio195618.this.isPlayingPlaylist()
                    && Radio195618.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio195618.this.startBlinking();
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that is the
            // same as this one, the activity adopts the service's instance and the adapter shows
            // it, keeping the service's index and state. If the service holds none or an empty
            // one, it receives this playlist. A different non-empty playlist in the service is
            // left alone.
            if (Radio195618.this.playlist != null && Radio195618.this.audioService != null) {
                Playlist servicePlaylist = Radio195618.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Radio195618.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio195618.this.playlist = servicePlaylist;
                        Radio195618.this.audioService.playerType = 3;
                        // The same player type 3 and autostart setting are applied on both
                        // branches of this reconciliation, as on every other hand-off in this
                        // class.
                        Radio195618.this.audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio195618.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio195618.this.audioService.setPlaylist(Radio195618.this.playlist);
                    Radio195618.this.audioService.playerType = 3;
                    Radio195618.this.audioService.setAutoStart(false);
                }
                // Pending autoplay runs here when the service connects after the playlist already
                // exists. The specific track wins, and both requests are cleared so a reconnect
                // does not replay them; the return skips the track-0 case.
                if (Radio195618.this.autoPlayTrack >= 0) {
                    Radio195618.this.playTrack(Radio195618.this.autoPlayTrack);
                    Radio195618.this.autoPlayTrack = -1;
                    Radio195618.this.autoPlayFirstTrack = false;
                    return;
                }
                if (Radio195618.this.autoPlayFirstTrack) {
                    Radio195618.this.playTrack(0);
                    Radio195618.this.autoPlayFirstTrack = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy, so
            // code that checks audioService alone may still call into it.
            Radio195618.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Makes audio_cache.dat the current cache file first, then passes this screen's own
            // cache file name to mergeAndDeleteCache.
            Radio195618.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Radio195618.this.cacheServiceBound = true;
            Radio195618.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio195618.this.audioCacheService.mergeAndDeleteCache("Radio195618_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Radio195618.this.cacheServiceBound = false;
            // Clears cacheListener together with the bound flag when the cache service connection
            // drops.
            Radio195618.this.cacheListener = null;
        }
    };
    // Toggles the time text on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Does nothing until the time view has been looked up.
            if (Radio195618.this.timeText != null) {
                // Applies the pending visibility, then flips the flag, so successive ticks
                // alternate visible and invisible; stopBlinking forces the view visible again
                // afterwards.
                if (Radio195618.this.timeVisible) {
                    Radio195618.this.timeText.setVisibility(View.VISIBLE);
                } else {
                    Radio195618.this.timeText.setVisibility(View.INVISIBLE);
                }
                Radio195618.this.timeVisible = !Radio195618.this.timeVisible;
            }
        }
    });
    /**
     * Reads the service position and shows it, then reposts itself one second later only while the
     * service reports playing, so the chain stops on pause or stop. refreshPlaybackUi starts it
     * after removing any pending copy, and onStop removes it from the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio195618.this.audioService != null) {
                if (Radio195618.this.seekBar != null) {
                    int position = Radio195618.this.audioService.getPosition();
                    // A position of -1 means the service has none: the text shows 0:00, while the
                    // seek bar receives -1 as it is.
                    if (position != -1) {
                        Radio195618.this.seekBar.setProgress(position);
                        Radio195618.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio195618.this.seekBar.setProgress(position);
                        Radio195618.this.setTimeText("0:00");
                    }
                    if (Radio195618.this.audioService.isPlaying()) {
                        // With a seek bar the repost goes through the seek bar's queue; the branch
                        // below repeats the same logic through the time text for layouts without
                        // one.
                        Radio195618.this.seekBar.postDelayed(Radio195618.this.progressUpdater, 1000L);
                    }
                    return;
                }
                int position = Radio195618.this.audioService.getPosition();
                if (position != -1) {
                    Radio195618.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio195618.this.setTimeText("0:00");
                }
                if (Radio195618.this.audioService.isPlaying()) {
                    Radio195618.this.timeText.postDelayed(Radio195618.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". Title,
     * album "B" and year "1999" gives "Song (B, 1999)", a year alone gives "Song (1999)", and a
     * title alone stays "Song". A shareable URI is then appended after a space. An item without a
     * title falls back to its URI, and a null item to an empty string. The result is always
     * formatted into the listening_to string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty; null and empty count the same.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty at this point, so the ternary always inserts a space
                // before the URI.
                nowPlaying = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Continues a ringtone request once write-settings access exists. It stores the request so
     * dialog callbacks and onRequestPermissionsResult can pick it up. It then either shows a
     * rationale dialog, asks for storage permission with the request code as the permission
     * request code, or, when storage is already granted, sets the sound at once.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the system says one should be shown,
            // typically after an earlier denial; OK then starts the real permission request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // The same listener serves both buttons, so BUTTON_POSITIVE means OK and
                        // anything else, the Cancel button, drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio195618.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        Radio195618.this.pendingRequestCode);
                                return;
                            default:
                                Radio195618.this.pendingRequestCode = -1;
                                Radio195618.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio195618.this.pendingRequestCode = -1;
                        Radio195618.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Request codes map to ringtone types: 1 to 1 (ringtone), 2 to 2 (notification sound) and
        // 3 to 4 (alarm sound), matching getRingtoneTypeName. An unknown code sets nothing, and
        // the pending fields are cleared either way.
        switch (requestCode) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist JSON, passing maxAge in milliseconds as
     * the MAX_AGE extra. The reply comes as a local broadcast: PLAYLIST_LOADED adopts the result
     * and PLAYLIST_NOT_LOADED falls back to expandPlaylist. Callers pass 86400000, one day, or 0
     * when track info is being restored.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195618.PlaylistManager.action.LOAD", null, this,
                Radio195618_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195618_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Delivers a stream info result, possibly from a background callback. The fetch fields are
     * cleared at once, so the save path and the cancel listener no longer see a fetch in progress.
     * The dialog swap is posted to the handler, which removes progress dialog 3, fills the fields
     * and shows dialog 2 with the scroll reset.
     */
    private void showTrackInfo(final AudioItem audioItem, final StreamInfo trackInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio195618.this.removeDialog(3);
                    Radio195618.this.fillTrackInfo(audioItem, trackInfo);
                    Radio195618.this.trackInfoScrollY = 0;
                    Radio195618.this.showingTrackInfo = true;
                    Radio195618.this.showDialog(2);
                    Radio195618.this.isNewTrackInfo(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * the same object. It then saves the mode's name under PLAYLIST_MODE, the key getShuffleMode
     * reads first. The toast appears only for a non-empty text: the options menu passes null and
     * the indicator button passes a message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            SharedPreferences.Editor edit = activityPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preference synchronously on the calling thread.
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The repeat mode goes to the service through its setter and to the activity's playlist. It
     * then persists under REPEAT_MODE, which the PLAYLIST_LOADED branch reads to restore the mode
     * on a loaded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences activityPreferences = getActivityPreferences();
        if (activityPreferences != null) {
            SharedPreferences.Editor edit = activityPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Example for a live stream: item title "Radio" and song title "Tune" give "Radio", a blank
     * line, then "Tune"; an empty song title leaves just "Radio". The stream block lists online or
     * offline status (status 0 is offline), current and unique listeners, peak, maximum and
     * bitrate, one per line. Artist, album and year are always blanked on this path.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo trackInfo) {
        String shoutcast;
        // StreamInfo.empty() is compared by identity. The failure paths pass exactly that value,
        // and it produces the title alone with no stream block.
        if (trackInfo != null && trackInfo != StreamInfo.empty()) {
            String separator = System.getProperty("line.separator");
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + trackInfo.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Both buttons share onClickListener, which must tell them apart by the which argument.
     * Dismissing the dialog with back or an outside touch reaches onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, onClickListener).setNegativeButton(R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * When both buttons exist, exactly one is visible. Pause shows only when the service is
     * playing and it is playing this activity's playlist, so a service busy with another playlist
     * still shows play here. Buttons are looked up lazily and skipped when absent from the layout.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it; an unbound service reads as missing.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Returns false for a null URI and for the stream whose last fetch failed, so dialog 3 shows
     * the bare title instead of retrying that stream.
     */
    private boolean isNewTrackInfo(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step of a ringtone request on systems that gate settings writes. OK opens the system
     * write-settings screen for this package with request code 50; onActivityResult then checks
     * access and, if it is granted, continues with requestStoragePermission. Cancel or dismiss
     * drops the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio195618.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio195618.this.pendingRequestCode = -1;
                        Radio195618.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio195618.this.pendingRequestCode = -1;
                Radio195618.this.pendingTrackIndex = -1;
            }
        });
    }

    // Hands the given playlist to the audio service, keeping the track the service is on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. When the service holds
        // no playlist, the new one is handed over with no index mapping.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is the very object this activity holds, the index is
                // kept and only the state is copied. Otherwise, a service playlist that is not the
                // same playlist as the new one stops the hand-off entirely.
                if (!servicePlaylist.isIdentical(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there is the one the
                    // service reports as current. Otherwise the current item is looked up in the
                    // new playlist, first as an item and then by URI. Example: the service is on
                    // index 4, but its reported item is not at index 4; that item sits at index 7
                    // of the new playlist, so 7 is used.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state onto the new playlist, which
                // savePlaybackState later stores as playerState.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast instance and changes its text each time; null or empty text shows nothing.
     */
    private void showToast(String text) {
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
     * A color of -1 means take the text color of the toolbar theme; if that theme attribute does
     * not resolve, controlsColor keeps its earlier value. The secondary color becomes the theme's
     * accent, falling back to controlsColor. The play, pause and stop icons are tinted and the
     * title and time texts recolored, and views missing from the layout are skipped.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlsColor = color;
            }
        } else {
            this.controlsColor = color;
        }
        this.controlsSecondaryColor = this.controlsColor;
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.controlsSecondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId),
                    this.controlsColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.controlsColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.controlsColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs its checks in order: external storage mounted, a playlist present, a valid item at the
     * index, not a live stream, and for type 1 a telephony-capable device. Each failure shows its
     * own long toast. On success, SetRingtoneService receives the item, the playlist folder and
     * the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up on first use; onStop keeps this reference while it drops the title
     * and seek bar references.
     */
    private void setTimeText(String time) {
        if (this.timeText == null) {
            this.timeText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeText != null) {
            this.timeText.setText(time);
        }
    }

    /**
     * Sets the current index first, so the playlist handed to the service already points at the
     * chosen track, then sends the play action with TRACK_INDEX. Nothing is sent unless the
     * adapter has an item at that index and the service reference exists.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi rewrite the title from the
            // service, since it sets the title only while this reference is null.
            this.trackTitleText = null;
            // If the connection is not live, the same intent is also used to bind, and
            // onServiceConnected refreshes the UI; otherwise the refresh happens now.
            if (!this.serviceBound) {
                this.bindingService = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    /**
     * Also records the text in statusText for the instance-state bundle and the no_track
     * comparisons.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleText == null) {
            this.trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleText != null) {
            this.trackTitleText.setText(title);
        }
    }

    /**
     * Maps the ringtone type codes 1, 2 and 4 to display names. Any other value throws
     * IllegalArgumentException, so callers must pass translated types, not request codes such as
     * 3.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a template playlist from the resource path, with automatic expansion, the current
     * shuffle mode and repeat off, and parks it in the playlist manager. It then asks the manager
     * to expand it from the resource arrays and save it to the JSON file. Refresh progress starts
     * at once; PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195618.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio195618_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio195618/radio_playlist_586937_236164_195618";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The template goes into the manager's static slot; the intent itself carries only
        // resource ids, the file name and the save flag.
        Radio195618_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195618_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195618_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195618_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195618_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195618_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * scrolls to the row saved as listIndex. Pending autoplay runs only when the service is
     * stopped, or paused on a different playlist. Because && binds tighter than ||, a service
     * paused on this same playlist is left alone.
     */
    private void updateAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio195618));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            // Example: autoPlayTrack is 2 and the service is paused on this playlist, so nothing
            // plays, but the request is still consumed. Both requests stay pending while the
            // playlist or the service is still missing, and onServiceConnected picks them up
            // later.
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else {
                if (!this.autoPlayFirstTrack) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.autoPlayFirstTrack = false;
        }
    }

    /**
     * A preference file under a common name holds the shuffle and repeat modes, while the list
     * position goes to this activity's own getPreferences file.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sources are tried in order: the saved PLAYLIST_MODE name, then the activity's playlist, then
     * the service, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences activityPreferences = getActivityPreferences();
        String savedMode = activityPreferences != null ? activityPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when no row is fully visible, plus
     * the playlist's state and current index. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int findFirstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (findFirstCompletelyVisibleItemPosition == -1) {
                findFirstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", findFirstCompletelyVisibleItemPosition);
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
     * True only when the service reference exists and holds the same playlist as this screen.
     * Receivers and the play/pause logic use it to ignore a service busy with other content.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Forces the time text visible, so a stop during the invisible phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.timeText != null) {
            this.blinkTimer.stop();
            this.timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23, writing system settings needs no runtime grant, so true is returned there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony. PHONE_TYPE_NONE marks a device without a
     * phone, where a ringtone is refused.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as the progress indicator. Before the menu exists it
     * sets the flag instead, and onCreateOptionsMenu calls back here.
     */
    private void updateRefreshAction() {
        boolean startWhenReady;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            startWhenReady = false;
        } else {
            startWhenReady = true;
        }
        this.startProgressWhenActionReady = startWhenReady;
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and shows 0:00.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Also clears the deferred request, so a menu created later does not start progress.
     */
    private void stopRefreshAction() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.startProgressWhenActionReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. With a current track it shows the
     * position and, while playing, restarts the once-a-second updater after removing any pending
     * copy, so only one chain runs. Without a current track it shows 0:00. The buttons follow the
     * service's playing state either way.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleText == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (this.audioService.isPlaying() && this.timeText != null) {
                    this.timeText.removeCallbacks(this.progressUpdater);
                    this.timeText.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to save it to
     * the JSON file; the PLAYLIST_SAVED reply leads to no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195618.PlaylistManager.action.SAVE", null, this,
                Radio195618_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195618_playlist.json");
        Radio195618_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored; any other row
     * plays at once.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids encode the action and item ids carry the row position, which
     * onContextItemSelected reads back: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound and 4 share. Track info appears only for a non-null item, and the ringtone entry only
     * on devices with telephony.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && hasTelephony()) {
                contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationSoundEnabled) {
                contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmSoundEnabled) {
                contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195618_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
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

    /**
     * Code 50 comes back from the write-settings screen. Access is checked directly with
     * canWriteSettings rather than through resultCode. With access and a complete pending request,
     * the chain moves on to storage permission; without access, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    requestStoragePermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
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
     * Play hands this playlist to the service and starts its current track, and pause and stop
     * send the service actions. Previous and next go to the service when it plays this playlist;
     * otherwise they only move the playlist's cursor and redraw the rows. Shuffle toggles between
     * sequential and shuffle, and repeat cycles off, one track, all tracks, off.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this,
                            this.audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // No intent is sent on this path; only the playlist's cursor moves and the
                    // rows are redrawn.
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Example: a playlist on ONE_TRACK moves to ALL_TRACKS with the
                // repeating_all_songs toast. Without a playlist the mode reads as OFF, so the
                // first press requests ONE_TRACK.
                Playlist.RepeatMode repeatMode = this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The item id is the row position and the group id chooses the action. Groups 1 to 3 start the
     * permission chain, writing settings first if needed and then storage. Group 4 shares, groups
     * 11 to 19 drive downloads and playback of that row, and group 6 opens track info through
     * dialog 3. An item id of -1 or an unmatched inner group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                // The label lets inner cases leave both switches with break groups and fall to the
                // final return true. A plain break in the inner switch reaches the lines after it,
                // which also return true.
                groups: switch (groupId) {
                    case 1:
                        if (this.ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (this.notificationSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (this.alarmSoundEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (this.shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String text = buildNowPlayingText(audioItem);
                                    // The text is formatted through listening_to, so the
                                    // station-name fallback applies only when that yields an empty
                                    // string.
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            StationNames.getName(this, this.stationIndex)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            // When the item or playlist is missing, a toast has already been shown
                            // and the case breaks out to return true.
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        switch (groupId) {
                            case 11:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        // Download then play: the PLAY intent carries the row,
                                        // player type, playlist id, manager prefix, title and a
                                        // PendingIntent that reloads the playlist file. Fresh
                                        // request codes from IdGenerator keep these PendingIntents
                                        // from matching earlier ones, since the system reuses an
                                        // existing PendingIntent whose request code and intent
                                        // match.
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = this.playlist;
                                        String title = audioItem.title;
                                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                                null, this, AudioService.class);
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                                        if (currentPlaylist != null) {
                                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                                    currentPlaylist.id);
                                        }
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio195618_PlaylistManager.getPrefix());
                                        if (title != null && !title.isEmpty()) {
                                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                                        }
                                        Intent loadIntent = Radio195618_PlaylistManager.createLoadIntent(this,
                                                "Radio195618_playlist.json");
                                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if (service != null) {
                                            // A bound cache service gets the request directly.
                                            // Otherwise the same request goes through a DOWNLOAD
                                            // intent with AUTOPLAY set and the play PendingIntent
                                            // attached.
                                            if (this.audioCacheService != null) {
                                                this.audioCacheService.download(audioItem.uri, false, true, service);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent(
                                                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                    getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                                    service);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        // Reached only when getService returned null.
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break groups;
                            case 12:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null && audioItem.isDownloadable()
                                            && !audioItem.type.isLiveStream()) {
                                        // Queues a download without autoplay, directly when the
                                        // cache service is bound or through a DOWNLOAD intent with
                                        // AUTOPLAY false; live streams and non-downloadable items
                                        // are skipped.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.enqueueDownload(audioItem.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent(
                                                "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                                audioItem.uri);
                                        downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            case 13:
                                // Cancelling needs the bound cache service; this case has no
                                // intent route.
                                if (this.playlist != null && this.audioCacheService != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        this.audioCacheService.cancelDownload(audioItem.uri);
                                        return true;
                                    }
                                }
                                break groups;
                            // Both groups simply play the row.
                            case 14:
                            case 15:
                                playTrack(itemId);
                                break;
                            case 16:
                                // Pause here, and stop in the next case, act only when the row is
                                // the service's current track in this same playlist. For any other
                                // row, the case breaks out and nothing is sent.
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    startService(new Intent(this.audioService.getPauseAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 17:
                                if (this.audioService != null && this.playlist != null
                                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                        && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.playerType = 3;
                                    this.audioService.setAutoStart(false);
                                    startService(new Intent(this.audioService.getStopAction(), null, this,
                                            this.audioService.getClass()));
                                    return true;
                                }
                                break groups;
                            case 18:
                                // Resets the row's stored progress to 0, stopping playback first
                                // when it is the service's current track. The rows are redrawn
                                // only when something changed and an adapter exists.
                                if (this.audioService != null && this.playlist != null) {
                                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        this.audioService.playerType = 3;
                                        this.audioService.setAutoStart(false);
                                        this.audioService.stopPlayback();
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        }
                                        changed = true;
                                    } else if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                        changed = true;
                                    }
                                    if (changed) {
                                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break groups;
                            // Deletes the row's cached file through the bound service, or through
                            // a DELETE intent when the cache service is not bound.
                            case 19:
                                if (this.playlist != null) {
                                    AudioItem audioItem = this.playlist.getItem(itemId);
                                    if (audioItem != null) {
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.deleteCachedFile(audioItem.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent(
                                                "com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                                audioItem.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break groups;
                            default:
                                return super.onContextItemSelected(menuItem);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
            } else if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    this.trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Inflates the controls into the stub, wires the buttons and the list, restores saved dialog
     * and menu state, and reads the autoplay extra on a fresh start only. It then obtains the
     * playlist: built synchronously from resources, or requested from the manager when it is
     * expandable. When the manager is already loading or expanding, its pending broadcast delivers
     * the playlist instead.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195618_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout, so later lookups use
            // the layout's ids.
            viewStub.setInflatedId(View.NO_ID);
            // Hides the stub when inflate returns null.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its size does not depend on the adapter's contents.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was running when the old instance went away also counts as restoring
            // track info, so the load below asks with max age 0.
            if (this.trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // Puts the last status text back before the service reconnects, so the title is filled
            // at once.
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay extra, so a rotation does not replay it.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirstTrack = false;
        // When the manager is idle, an expandable playlist is requested asynchronously and arrives
        // through PlaylistManagerReceiver, while a fixed one is built here and shown at once.
        // Example: with no dialog being restored the max age is 86400000, one day; with one, it is
        // 0.
        if (!Radio195618_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio195618_track_types,
                    R.array.Radio195618_track_files);
            if (this.playlistIsExpandable) {
                this.needRefreshAction = true;
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio195618/radio_playlist_586937_236164_195618";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this, R.array.Radio195618_track_files,
                        R.array.Radio195618_track_titles, R.array.Radio195618_track_descriptions,
                        R.array.Radio195618_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                this.playlist = trackBuilder.build();
                updateAdapter();
            }
        } else {
            // A busy manager means an earlier request is still running and its broadcast will
            // deliver the playlist. So only the flags are set, from resources on a fresh start and
            // from the bundle otherwise, and progress is shown if it is expanding.
            if (bundle == null) {
                this.needRefreshAction = this.playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio195618_track_types, R.array.Radio195618_track_files);
            }
            if (Radio195618_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // The volume keys adjust playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the display's rotation at creation.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyToolbarTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; OK or cancel clears showingTrackInfo. Dialog 3 is the indeterminate
     * progress shown while info loads. Cancelling it cancels the task and removes the dialog, so
     * the next showDialog(3) builds a fresh one and onPrepareDialog starts a new fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio195618.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio195618.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio195618.this.trackInfoTask != null) {
                            Radio195618.this.trackInfoTask.cancel(true);
                            Radio195618.this.trackInfoTask = null;
                            Radio195618.this.trackInfoItem = null;
                            Radio195618.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as a permanent action with its icon, or removes it. The refresh item stays only
     * when needRefreshAction is set, and a progress request made before the menu existed is
     * replayed now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareActionEnabled) {
            MenuItem findItem = menu.findItem(R.id.share);
            if (findItem != null) {
                findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (findItem != null) {
                    findItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    findItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            // Kept so updateRefreshAction and stopRefreshAction can expand and collapse it later.
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenActionReady) {
                updateRefreshAction();
            }
        } else {
            this.refreshItem = null;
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
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true when the item is handled here; otherwise the superclass gets it. The shuffle
     * items change the mode but still report false, so the superclass sees them too. The repeat
     * items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved first, so updateAdapter can scroll back to it once
                // the expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String trackText = "";
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no_track string, followed by the current item's shareable URI. Without a current
                // track in the service it uses the playlist's current item, and when that yields
                // nothing either, the station name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText = trackText + " ";
                        }
                        trackText = trackText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackText = buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String shareText = trackText.length() == 0
                        ? getString(R.string.listening_to, StationNames.getName(this, this.stationIndex)) : trackText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this,
                            this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position on every pause and resets retainingInstance after the retain
     * callback set it.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        this.retainingInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream and description) has a heading, a
     * line view and a text. All three are shown when the section's string is non-empty and all
     * three are gone otherwise. The title falls back to track_has_no_title, and nothing is filled
     * unless showingTrackInfo is set and the view exists.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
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
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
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
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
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
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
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
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text has been laid out; it
                        // is restored only in the description section.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio195618.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // For dialog 3 the fetch depends on the item. A live stream uses StreamInfoTask,
            // unless its URI is the one that last failed, in which case the title is shown at
            // once. An asset uses AssetInfoTask on an asset file descriptor, and anything else
            // uses RemoteInfoTask. With no item, the progress dialog is just removed.
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewTrackInfo(audioItem.uri)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Downloader.DownloadListener() {
                            @Override
                            public void onResult(StreamInfo trackInfo) {
                                Radio195618.this.showTrackInfo(audioItem, trackInfo);
                            }

                            @Override
                            public void onError(String html, int code) {
                                // Remembering the failing URI makes isNewTrackInfo skip this
                                // stream next time.
                                Radio195618.this.lastBadHtml = audioItem.uri;
                                Radio195618.this.showTrackInfo(audioItem, StreamInfo.empty());
                            }
                        });
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfo(audioItem, StreamInfo.empty());
                    return;
                }
                this.trackInfoItem = audioItem;
                TrackInfoCallback tagsListener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        // A null info leaves all four fields null, so the title then falls back to
                        // the item title; the stream text is blanked on this path.
                        final String title = info != null ? info.title : null, album = info != null ? info.album : null, artist = info != null ? info.artist : null, year = info != null ? info.year : null;
                        Radio195618.this.trackInfoTask = null;
                        Radio195618.this.trackInfoItem = null;
                        if (Radio195618.this.handler != null) {
                            // Posted through the handler, so the dialog swap runs on the thread
                            // that created the activity.
                            Radio195618.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio195618.this.removeDialog(3);
                                    Radio195618.this.trackInfoTitle = title != null && title.length() > 0
                                            ? title : audioItem.title;
                                    Radio195618.this.trackInfoAlbum = album;
                                    Radio195618.this.trackInfoArtist = artist;
                                    Radio195618.this.trackInfoYear = year;
                                    Radio195618.this.trackInfoShoutcast = "";
                                    Radio195618.this.trackInfoDescription = audioItem.description;
                                    Radio195618.this.trackInfoScrollY = 0;
                                    Radio195618.this.showingTrackInfo = true;
                                    Radio195618.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "music" and uri "a.mp3" open "music/a.mp3", while a null
                        // or empty folder opens "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio195618.this.removeDialog(3);
                                    Radio195618.this.trackInfoTitle = audioItem.title;
                                    Radio195618.this.trackInfoAlbum = "";
                                    Radio195618.this.trackInfoArtist = "";
                                    Radio195618.this.trackInfoYear = "";
                                    Radio195618.this.trackInfoShoutcast = "";
                                    Radio195618.this.trackInfoDescription = audioItem.description;
                                    Radio195618.this.trackInfoScrollY = 0;
                                    Radio195618.this.showingTrackInfo = true;
                                    Radio195618.this.showDialog(2);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagsListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }
            // Posted rather than done inline, so the removal runs after this prepare callback
            // returns.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio195618.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4. A denial, or an empty result
     * array from an interrupted request, sets nothing. The pending request is cleared for every
     * code, including those passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, a return to the screen checks the manager's status: EXPANDED
     * runs a new expansion, SAVED reloads the file with a one-day max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195618_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * Marks that the framework is retaining state for a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * A fetch in progress is saved as its item, so onCreate treats it as restoring. The scroll is
     * read from the live dialog only while it is showing; otherwise no scroll is stored and
     * onCreate reads 0. The menu flags, expandability and title text are saved too.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View findViewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (findViewById != null) {
                this.trackInfoScrollY = findViewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistIsExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Refreshes the player type, binds the audio service unless it is bound or binding, binds the
     * cache service unless it is bound, and registers the three local receivers only while their
     * fields are null. LocalBroadcastManager keeps these broadcasts inside the app process. The
     * closing refresh does nothing until the service is bound and playing this playlist.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.downloadMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindingService) {
            this.bindingService = true;
            // BIND_AUTO_CREATE creates the service if needed, and onServiceConnected continues the
            // setup.
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            // The cache service is bound on each start while it is unbound; its connection then
            // sets the cache file names.
            this.bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio195618.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195618.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195618.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195618.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters all receivers so onStart can repeat them.
     * The updater is removed, the title and seek bar references are dropped for a fresh lookup,
     * and blinking and refresh progress stop.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistIsExpandable && !Radio195618_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindingService = false;
        }
        if (this.cacheServiceBound) {
            this.unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        if (this.timeText != null) {
            this.timeText.removeCallbacks(this.progressUpdater);
        }
        this.trackTitleText = null;
        this.seekBar = null;
        stopBlinking();
        stopRefreshAction();
    }

    /**
     * A swatch color other than -1 paints the music controls container. The text color goes to
     * applyToolbarTheme, where -1 means take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.controlsBackgroundColor = color;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.controlsBackgroundColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED adopts, shows and saves the loaded playlist, and NOT_LOADED starts an expansion.
     * EXPANDED adopts the expanded playlist and ends refresh progress, and an ERROR whose status
     * is ERROR_EXPANDING ends progress as well. SAVED and the other statuses change nothing.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = false;
            if ("com.renbelix.narodnamuzika.Radio195618.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced, so it compares the service with the
                // previous playlist: the service gets the new one when it holds none or was on
                // this screen's old one.
                if (Radio195618.this.audioService != null && (Radio195618.this.audioService.getPlaylist() == null
                        || Radio195618.this.audioService.getPlaylist().isSamePlaylist(Radio195618.this.playlist))) {
                    updateService = true;
                }
                // A loaded playlist starts with the saved repeat mode (off when none is saved) and
                // the current shuffle mode. It is synced into the service, shown, and then saved
                // back.
                SharedPreferences activityPreferences = Radio195618.this.getActivityPreferences();
                String savedRepeatMode = activityPreferences != null ? activityPreferences.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio195618.this.getShuffleMode();
                Playlist loadedPlaylist = Radio195618_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio195618.this.playlist = loadedPlaylist;
                    Radio195618.this.playlist.repeatMode = repeatMode;
                    Radio195618.this.playlist.shuffleMode = shuffleMode;
                    Radio195618.this.syncServicePlaylist(Radio195618.this.playlist);
                    Radio195618.this.updateAdapter();
                    Radio195618.this.savePlaylist();
                    if (updateService) {
                        // Hands the playlist to the service again when the earlier check allowed
                        // it, whichever path syncServicePlaylist took.
                        Radio195618.this.audioService.setPlaylist(Radio195618.this.playlist);
                        Radio195618.this.audioService.playerType = 3;
                    }
                    Radio195618.this.refreshPlaybackUi();
                    if (Radio195618.this.audioService != null && Radio195618.this.isPlayingPlaylist()
                            && Radio195618.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio195618.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.renbelix.narodnamuzika.Radio195618.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio195618.this.expandPlaylist();
                return;
            }
            if ("com.renbelix.narodnamuzika.Radio195618.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio195618.this.audioService != null && (Radio195618.this.audioService.getPlaylist() == null
                        || Radio195618.this.audioService.getPlaylist().isSamePlaylist(Radio195618.this.playlist))) {
                    updateService = true;
                }
                // Unlike the loaded case, an expanded playlist always starts with repeat off and
                // is not saved from here, because the expand request already carries
                // SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio195618.this.getShuffleMode();
                Playlist expandedPlaylist = Radio195618_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Radio195618.this.playlist = expandedPlaylist;
                    Radio195618.this.playlist.repeatMode = repeatMode;
                    Radio195618.this.playlist.shuffleMode = shuffleMode;
                    Radio195618.this.syncServicePlaylist(Radio195618.this.playlist);
                    Radio195618.this.updateAdapter();
                    if (updateService) {
                        Radio195618.this.audioService.setPlaylist(Radio195618.this.playlist);
                        Radio195618.this.audioService.playerType = 3;
                    }
                }
                Radio195618.this.stopRefreshAction();
                return;
            }
            // Only an ERROR broadcast passes this test. The STATUS extra is parsed with valueOf,
            // so an unknown name throws.
            if (!"com.renbelix.narodnamuzika.Radio195618.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195618.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringExtra = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            Radio195618.this.stopRefreshAction();
                            return;
                        default:
                            return;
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

    /**
     * Ignores every broadcast while the service is not playing this screen's playlist.
     * STATE_CHANGED updates the controls for the new state and redraws the rows, and
     * POSITION_CHANGED moves the seek bar and time. NOW_PLAYING_TEXT_CHANGED sets the title, ERROR
     * shows its message as the title, and TRACK_CHANGED changes nothing here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio195618.this.isPlayingPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows pause, a zeroed position and the new title. Stopped resets,
                    // shows play and blanks the title unless it reads no_track. Playing refreshes
                    // and stops blinking, and Paused shows play and starts blinking.
                    case Preparing:
                        if (Radio195618.this.audioService != null) {
                            Radio195618.this.setTrackTitle(Radio195618.this.audioService.getNowPlayingText());
                        }
                        Radio195618.this.updatePlayPauseButtons(true);
                        Radio195618.this.stopBlinking();
                        if (Radio195618.this.seekBar != null) {
                            Radio195618.this.seekBar.setProgress(0);
                        }
                        Radio195618.this.setTimeText("0:00");
                        break;
                    case Stopped:
                        Radio195618.this.resetProgress();
                        Radio195618.this.updatePlayPauseButtons(false);
                        Radio195618.this.stopBlinking();
                        if (Radio195618.this.statusText != null
                                && !Radio195618.this.statusText.equals(Radio195618.this.getString(R.string.no_track))) {
                            Radio195618.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio195618.this.refreshPlaybackUi();
                        Radio195618.this.updatePlayPauseButtons(true);
                        Radio195618.this.stopBlinking();
                        break;
                    case Paused:
                        Radio195618.this.updatePlayPauseButtons(false);
                        Radio195618.this.startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Radio195618.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio195618.this.seekBar != null) {
                    // A missing position extra reads as 0 and shows 0:00.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    Radio195618.this.seekBar.setProgress(position);
                    Radio195618.this.setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                Radio195618.this.setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Example: a stopped service sends "Song" while the title shows "Song", so the
                // title is blanked. An empty or missing text shows no_track instead.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio195618.this.audioService != null
                            && Radio195618.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio195618.this.statusText != null
                            && !Radio195618.this.statusText.equals(Radio195618.this.getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio195618.this.getString(R.string.no_track);
                }
                Radio195618.this.setTrackTitle(nowPlaying);
                return;
            }
            // Only ERROR passes this test; a null message leaves the title as it is.
            if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio195618.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class PlaylistCacheSyncTask extends AsyncTask {
        /**
         * Every read of the playlist and both services goes through this reference, so it must be
         * set before the task is executed.
         */
        Radio195618 activity;

        /**
         * For each playlist item with a cache entry: a downloaded flag is cleared unless the file
         * exists. A DOWNLOADED state without the flag gets the flag, or falls back to
         * NONE. QUEUED items start downloading only on Wi-Fi. PLAYING or STREAMING on any item
         * other than the service's current one becomes STOPPED. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Download permission is read once per run, so a network change during the pass is
                // seen only on the next run.
                boolean onWifi = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the current item becomes
                    // AudioItem.empty(), and isSameAs against it decides isCurrentItem.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (onWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isServicePlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current item gets its state from the service on every
                            // pass, whether or not it had a cache entry. Playing and streaming
                            // give STREAMING, playing alone gives PLAYING and paused gives PAUSED,
                            // while any other state leaves the item untouched.
                            if (isServicePlaylist && isCurrentItem) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without an audio service only the downloaded flags are repaired; queued
                    // downloads and playing states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so onPostExecute can read it from the generic result.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only when the pass changed something and the task was not cancelled
         * meanwhile.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
