/*
 * Drives a radio screen that lists one station playlist, plays it through a bound AudioService and
 * tracks cached copies through a bound AudioCacheService. The playlist is either built straight
 * from resource arrays or loaded and expanded by the Radio194871_PlaylistManager service, whose
 * results come back as local broadcasts to PlaylistManagerReceiver, which installs the new
 * playlist, syncs it into the audio service and refreshes the list. Playback commands go out as
 * intents to the audio service, and its state, position and now-playing broadcasts come back
 * through AudioServiceReceiver to update the controls. onStart binds both services and registers
 * the receivers, onStop reverses this and saves the playlist, and most UI updates act only while
 * the service holds the same playlist as this screen. Context menu rows drive the track info
 * lookup, ringtone-style setting behind permission prompts, sharing and cache downloads.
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
 * The activity is its own click listener for the control buttons and its own row-click and
 * context-menu listener for the playlist adapter, so taps on rows reach onItemClick and long
 * presses reach onCreateItemContextMenu and then onContextItemSelected.
 */
public class Radio194871 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Remembers that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu replays it once refreshMenuItem is found, and it is saved across
     * recreation under "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Holds the display rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra on first creation, -1
     * meaning none. Whichever of refreshList or onServiceConnected runs with both a playlist and a
     * service consumes it and puts it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true and no autoPlayTrack is set, the consumer plays track 0 instead; it is cleared as
     * soon as it is consumed.
     */
    private boolean autoPlayPending;
    /**
     * Decides whether the refresh menu item is kept or removed in onCreateOptionsMenu; it follows
     * playlistExpandable and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean shareMenuVisible = true;
    /**
     * Request code (1, 2 or 3, matching the context menu group) and row index of a pending
     * ringtone, notification or alarm request. They must survive the permission dialog and the
     * system settings screen, so they live in fields; -1 in both means nothing is pending and
     * every outcome path resets them.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestArg = -1;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Cancelled and dropped in onStop so no background pass outlives the visible screen.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * This screen's playlist. It can be replaced by the service's own instance when both describe
     * the same playlist (onServiceConnected) or by the manager's current playlist after a load or
     * expand, so other code must not hold on to an old reference.
     */
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that needs expanding; then the playlist is
     * loaded from or saved to Radio194871_playlist.json through the manager, and onRestart and
     * onStop act on it.
     */
    private boolean playlistExpandable;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private View trackInfoView;
    private Toast toast = null;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * toolbarColor tints the music controls background; toolbarThemeColor is the foreground tint
     * applied by applyToolbarTheme, and toolbarAccentColor is derived from the toolbar theme with
     * toolbarThemeColor as fallback.
     */
    private int toolbarColor;
    private int toolbarThemeColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, saved
     * under "StatusText", and compared with the no_track string to decide whether a stop should
     * blank the title.
     */
    private String statusText;
    /**
     * serviceBound turns true only in onServiceConnected; serviceBinding turns true as soon as
     * bindService is called, so onStart does not bind a second time while a connection is still on
     * its way. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Guards the cache binding in onStart and the unbind in onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Each flag gates one context menu entry and its handler in onContextItemSelected; only
     * sharing starts enabled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Visibility phase for the time display, flipped on every blink tick.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity, so runnables posted to it run on the main thread; showTrackInfo
     * and onPrepareDialog use it to defer dialog changes.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private CacheLoader trackInfoLoader;
    /**
     * -1 means unset; onCreate replaces it with the default station index.
     */
    int stationIndex = -1;
    /**
     * Connection to AudioService; its callback adopts or hands over the playlist and fires any
     * pending auto play, so playback requested before binding finishes still starts.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through a reference, and the result may be null,
            // which is why every step below checks audioService first.
            Radio194871.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            Radio194871.this.serviceBound = true;
            Radio194871.this.updatePlaybackUi();
            // A service that is already paused on this playlist stops the time display blinking.
            if(Radio194871.this.audioService != null && Radio194871.this.isPlayingThisPlaylist() && Radio194871.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio194871.this.blinkTimer != null) {
                Radio194871.this.blinkTimer.stop();
            }

            // Three cases: the service has a non-empty playlist that is the same as ours, so we
            // adopt the service's instance and share its current index and state; the service has
            // no playlist or an empty one, so it gets ours; or it holds a different playlist,
            // which is left untouched.
            if(Radio194871.this.playlist != null && Radio194871.this.audioService != null) {
                Playlist playlistInService = Radio194871.this.audioService.getPlaylist();
                if(playlistInService != null && playlistInService.size() != 0) {
                    if(Radio194871.this.playlist.isSamePlaylist(playlistInService)) {
                        Radio194871.this.playlist = playlistInService;
                        Radio194871.this.audioService.playerType = 3;
                        Radio194871.this.audioService.setAutoStart(false);
                        // The adapter must point at the adopted instance too, otherwise rows would
                        // show the stale playlist's current item.
                        PlaylistAdapter adapter = (PlaylistAdapter)Radio194871.this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.setPlaylist(playlistInService);
                        }
                    }
                } else {
                    Radio194871.this.audioService.setPlaylist(Radio194871.this.playlist);
                    Radio194871.this.audioService.playerType = 3;
                    Radio194871.this.audioService.setAutoStart(false);
                }

                // Auto play waits for the binding because playTrack needs audioService; an
                // explicit index wins over the track 0 fallback.
                if(Radio194871.this.autoPlayTrack >= 0) {
                    Radio194871.this.playTrack(Radio194871.this.autoPlayTrack);
                    Radio194871.this.autoPlayTrack = -1;
                    Radio194871.this.autoPlayPending = false;
                } else if(Radio194871.this.autoPlayPending) {
                    Radio194871.this.playTrack(0);
                    Radio194871.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            Radio194871.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService, needed by hasCachedFile, the cache task and the download
     * menu actions.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio194871.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            Radio194871.this.cacheBound = true;
            // The shared cache file is selected first and only then is this screen's own cache
            // file name passed to mergeAndDeleteCache.
            Radio194871.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio194871.this.audioCacheService.mergeAndDeleteCache("Radio194871_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio194871.this.cacheBound = false;
            // The loader is tied to the cache service, so it is dropped when the connection goes
            // away.
            Radio194871.this.trackInfoLoader = null;
        }
    };
    /**
     * Content of the track info dialog (id 2): showTrackInfo fills these, onPrepareDialog renders
     * them and onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
     * trackInfoScrollY is the vertical scroll of its description.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Each tick flips the time display between visible and invisible; state broadcasts start or
     * stop the timer, and a stop leaves the display in whatever phase it was in.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Radio194871.this.timeCurrentView != null) {
                if(Radio194871.this.blinkState) {
                    Radio194871.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio194871.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }

                Radio194871.this.blinkState = !Radio194871.this.blinkState;
            }

        }
    });
    /**
     * Polls the service once a second for the playback position. It reschedules itself only while
     * isPlaying is true, so polling ends on its own after a pause or stop; a position of -1 is
     * shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(Radio194871.this.audioService != null) {
                if(Radio194871.this.seekBar != null) {
                    int pos = Radio194871.this.audioService.getPosition();
                    if(pos != -1) {
                        Radio194871.this.seekBar.setProgress(pos);
                        Radio194871.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio194871.this.seekBar.setProgress(pos);
                        Radio194871.this.setTimeText("0:00");
                    }

                    if(Radio194871.this.audioService.isPlaying()) {
                        // Reposts on whichever view exists, the seek bar when present and
                        // otherwise the time view, so removeCallbacks in updatePlaybackUi and
                        // onStop work on the view they target.
                        Radio194871.this.seekBar.postDelayed(Radio194871.this.progressRunnable, 1000L);
                    }

                } else {
                    int pos = Radio194871.this.audioService.getPosition();
                    if(pos != -1) {
                        Radio194871.this.setTimeText(TimeFormatter.format(pos));
                    } else {
                        Radio194871.this.setTimeText("0:00");
                    }

                    if(Radio194871.this.audioService.isPlaying()) {
                        Radio194871.this.timeCurrentView.postDelayed(Radio194871.this.progressRunnable, 1000L);
                    }

                }
            }
        }
    };
    /**
     * True while the track info dialog should be shown; the dialog's OK button and cancel clear
     * it, and it also picks the playlist max age in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched for dialog 3; saved as a parcelable under
     * "GettingTrackInfo" so the fetch restarts after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Stream URI compared by isNewBadHtml; a live stream whose URI equals it skips the network
     * lookup and shows empty info. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for one item. With a title it appends any artist, album and year in
     * parentheses, separated by commas, then a shareable URI after a space. For title "Song",
     * artist "A", no album, year "1990" and a shareable URI u, the argument becomes "Song (A,
     * 1990) u". Without a title only the URI is used. The result is always wrapped in the
     * listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String amount = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present; a bare title stays unwrapped.
                if(hasArtist || hasAlbum || hasYear) {
                    amount = title + " (";
                    if(hasArtist) {
                        amount = amount + artist;
                        if(hasAlbum) {
                            amount = amount + ", " + album;
                        }

                        if(hasYear) {
                            amount = amount + ", " + year;
                        }
                    } else if(hasAlbum) {
                        amount = amount + album;
                        if(hasYear) {
                            amount = amount + ", " + year;
                        }
                    } else if(hasYear) {
                        amount = amount + year;
                    }

                    title = amount + ")";
                }

                // amount is reused here as the final value, replacing the partial text built
                // above.
                if(item.hasShareableUri()) {
                    if(title.length() > 0) {
                        title = title + " ";
                    }

                    amount = title + item.uri;
                } else {
                    amount = title;
                }
            } else {
                String url = item.uri;
                if(url != null && url.length() > 0) {
                    amount = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, new Object[]{amount});
    }

    /**
     * Sets a track as ringtone, notification or alarm once external storage write permission is
     * held. With the permission it acts at once; otherwise it shows a rationale dialog or asks
     * directly, and the answer arrives in onRequestPermissionsResult under the same request code
     * with the row taken from permissionRequestArg.
     */
    private void requestAudioAs(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestArg = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // The same listener serves both buttons of showConfirmDialog, so the button code
                // decides whether to ask for the permission or abandon the request.
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            Radio194871.this.permissionRequestCode = -1;
                            Radio194871.this.permissionRequestArg = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // Uses the stored request code so the result handler can map it back
                            // to the right sound type.
                            ActivityCompat.requestPermissions(Radio194871.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio194871.this.permissionRequestCode);
                            break;
                        default:
                            Radio194871.this.permissionRequestCode = -1;
                            Radio194871.this.permissionRequestArg = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio194871.this.permissionRequestCode = -1;
                        Radio194871.this.permissionRequestArg = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Request codes map to sound types 1, 2 and 4; code 3 becomes type 4 because
            // getRingtoneTypeName rejects 3.
            switch(requestCode) {
            case 1:
                this.setTrackAs(trackIndex, 1);
                break;
            case 2:
                this.setTrackAs(trackIndex, 2);
                break;
            case 3:
                this.setTrackAs(trackIndex, 4);
            }

            // The request is complete here, so the pending code and row are cleared.
            this.permissionRequestCode = -1;
            this.permissionRequestArg = -1;
        }

    }

    /**
     * Asks the playlist manager service to load Radio194871_playlist.json, passing maxAge in
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.action.LOAD", (Uri)null, this, Radio194871_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194871_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Fills the track info fields and opens dialog 2. It is called from task listeners, so the
     * work is posted to the handler and runs on the main thread. Pending task and track are
     * cleared first, so a later save does not restart a fetch that already finished.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        this.pendingTask = null;
        this.pendingTrack = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dismisses the progress dialog 3 before the info dialog is shown.
                    Radio194871.this.removeDialog(3);
                    String title;
                    String shoutcast;
                    // StreamInfo.empty() is compared by reference, so only that exact object
                    // counts as no info and yields the plain title with no listener block.
                    if(info != null && info != StreamInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A known song title goes under the item title after two line separators,
                        // for example "Station", blank line, "Artist - Song".
                        if(info.getSongTitle().length() > 0) {
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        }

                        // Any nonzero status reads as online; the five lines (status, current and
                        // unique listeners, peak, max, bitrate) are joined with the platform line
                        // separator.
                        String status = Radio194871.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        String currentListeners = Radio194871.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)});
                        String peakListeners = Radio194871.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)});
                        String maxListeners = Radio194871.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)});
                        String bitrate = Radio194871.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)});
                        shoutcast = status + lineSeparator + currentListeners + lineSeparator + peakListeners + lineSeparator + maxListeners + lineSeparator + bitrate;
                    } else {
                        title = item.title;
                        shoutcast = "";
                    }

                    Radio194871.this.trackInfoTitle = title;
                    Radio194871.this.trackInfoShoutcast = shoutcast;
                    // Stream info carries no artist, album or year, so those sections are emptied
                    // and onPrepareDialog hides them.
                    Radio194871.this.trackInfoArtist = "";
                    Radio194871.this.trackInfoAlbum = "";
                    Radio194871.this.trackInfoYear = "";
                    Radio194871.this.trackInfoDescription = item.description;
                    Radio194871.this.trackInfoScrollY = 0;
                    Radio194871.this.showingTrackInfo = true;
                    Radio194871.this.showDialog(2);
                    Radio194871.this.isNewBadHtml(item.uri);
                }
            });
        }

    }

    /**
     * Applies the shuffle mode to this screen's playlist and to the service's playlist (they can
     * be the same object), then stores its name under "PLAYLIST_MODE" so getShuffleMode returns it
     * on later builds and loads. commit writes synchronously. A toast is shown only for non-empty
     * messages, so menu callers pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;
        if(this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Same pattern as setShuffleMode for the repeat mode, stored under "REPEAT_MODE";
     * PlaylistManagerReceiver reads that key back after each load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }

    }

    /**
     * Both buttons share clickListener, which must switch on the button code; cancelListener
     * covers back press or tapping outside.
     */
    private void showConfirmDialog(String prompt, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(prompt).setPositiveButton(R.string.ok, clickListener).setNegativeButton(R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Play and pause exclude each other: pause shows only when playing and the service holds this
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Playing on another playlist still shows the play button, because the pause button is
        // offered only for this screen's playlist.
        boolean isPlayingThisPlaylist = playing && this.isPlayingThisPlaylist();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            if(isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            if(isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service gives for it.
     */
    private boolean hasCachedFile(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null URI never counts as new; while lastBadHtml is null every non-null URI does.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Needed before ringtone-style settings can be written. The positive button opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the stored request from there.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestArg = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_NEGATIVE:
                    Radio194871.this.permissionRequestCode = -1;
                    Radio194871.this.permissionRequestArg = -1;
                    break;
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                    Radio194871.this.startActivityForResult(intent, 50);
                    break;
                default:
                    Radio194871.this.permissionRequestCode = -1;
                    Radio194871.this.permissionRequestArg = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio194871.this.permissionRequestCode = -1;
                Radio194871.this.permissionRequestArg = -1;
            }
        });
    }

    // Points the service at the given playlist, keeping the track the service is already playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is the very same object as this.playlist, only its state is
        // copied; a different playlist that is not the same as newPlaylist makes the method return
        // without touching the service.
        if(this.audioService != null && newPlaylist != null) {
            Playlist playlistInService = this.audioService.getPlaylist();
            if(playlistInService != null) {
                Playlist.prepare();
                if(!playlistInService.isIdentical((Object)this.playlist)) {
                    if(!playlistInService.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when it still points at the item being played;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. For example, if the playing item moved from row 4 to row 6
                    // in the reloaded list, indexOf yields 6 and that becomes the current index.
                    int songPos = playlistInService.getCurrentIndex();
                    if(songPos == -1 || !AudioItem.areSame(playlistInService.getItem(songPos), this.audioService.getCurrentItem())) {
                        AudioItem playingItem = this.audioService.getCurrentItem();
                        if(playingItem != null) {
                            songPos = newPlaylist.indexOf(playingItem);
                            if(songPos == -1) {
                                songPos = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            songPos = -1;
                        }
                    }

                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if(newPlaylist.isValidIndex(songPos)) {
                        newPlaylist.setCurrentIndex(songPos);
                    }
                }

                // The playback state is copied so the list shows the service's real state.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * A single Toast is reused, so a new message replaces the text on screen rather than queueing.
     */
    private void showToast(String message) {
        // Null or empty messages show nothing.
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Tints the play, pause and stop buttons and colors the title and time text. A color of -1
     * means none was given: the text color of the toolbar_theme attribute is used, and when that
     * attribute is missing toolbarThemeColor keeps its previous value. Called with -1 from
     * onCreate and with the swatch foreground from onToolbarSwatchReady.
     */
    private void applyToolbarTheme(int color) {
        if(color == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarThemeColor = color;
            }
        } else {
            this.toolbarThemeColor = color;
        }

        // The accent starts as the foreground color and is replaced by the theme's accent when
        // toolbar_theme resolves.
        this.toolbarAccentColor = this.toolbarThemeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarThemeColor);
        }

        ImageView playButton = (ImageView)this.findViewById(R.id.play);
        if(playButton != null) {
            playButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
        if(pauseButton != null) {
            pauseButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(this.toolbarThemeColor);
        }

        TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(this.toolbarThemeColor);
        }

        ImageView stopButton = (ImageView)this.findViewById(R.id.stop);
        if(stopButton != null) {
            stopButton.setColorFilter(this.toolbarThemeColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid row, not a live
     * stream, and telephony present when the type is 1; each failure shows a long toast naming the
     * type. If all pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setTrackAs(int trackIndex, int ringtoneType) {
        boolean hasSdCard = "mounted".equals(Environment.getExternalStorageState());
        if(!hasSdCard) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if(this.playlist != null) {
            AudioItem audioItem = null;
            if(this.playlist.isValidIndex(trackIndex)) {
                audioItem = this.playlist.getItem(trackIndex);
            }

            if(audioItem != null) {
                String typeName;
                if(audioItem.type.isLiveStream()) {
                    typeName = this.getRingtoneTypeName(ringtoneType);
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{typeName}), Toast.LENGTH_LONG).show();
                } else if(!this.hasTelephony() && ringtoneType == 1) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    this.startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    private void setTimeText(String timeText) {
        if(this.timeCurrentView == null) {
            this.timeCurrentView = (TextView)this.findViewById(R.id.time_current);
        }

        if(this.timeCurrentView != null) {
            this.timeCurrentView.setText(timeText);
        }

    }

    /**
     * Plays one row: the playlist's index moves first, the item is read through the adapter, and
     * only when both the item and the service exist is the playlist handed over and a play intent
     * with TRACK_INDEX started. With no adapter nothing is sent.
     */
    private void playTrack(int index) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null) {
            item = adapter.getItem(index);
        }

        if(item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoStart(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes the next updatePlaybackUi fetch the now-playing
            // text again, since it only sets the title while this view is null.
            this.trackTitleView = null;
            // Starting the service keeps it running on its own; binding is added only when no
            // connection exists, and onServiceConnected then refreshes the UI.
            if(!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
            } else {
                this.updatePlaybackUi();
            }
        }

    }

    private void setTrackTitle(String titleText) {
        // The text is stored before the view lookup, so it survives recreation even when the view
        // is missing.
        this.statusText = titleText;
        if(this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }

        if(this.trackTitleView != null) {
            this.trackTitleView.setText(titleText);
        }

    }

    /**
     * Only 1, 2 and 4 have names; 3 or any other value throws IllegalArgumentException, which is
     * why callers translate request code 3 into type 4.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
        case 1:
            resId = R.string.ringtone;
            break;
        case 2:
            resId = R.string.notification_sound;
            break;
        case 3:
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        case 4:
            resId = R.string.alarm_sound;
        }

        return this.getString(resId);
    }

    private static String getAnalyticsEventName() {
        // Yields "radio_event" from the activity type.
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it to
     * Radio194871_playlist.json afterwards, and shows refresh progress until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194871/radio_playlist_586937_236164_194871";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.action.EXPAND", (Uri)null, this.getApplicationContext(), Radio194871_PlaylistManager.class);
        // The built playlist goes into the manager's static slot before startService, so the
        // service finds it when the intent is handled.
        Radio194871_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio194871_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio194871_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio194871_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio194871_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194871_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Points the adapter at the current playlist, creating it the first time, and scrolls to the
     * "listIndex" row saved by savePlaybackState (0 when none is stored). A pending auto play
     * starts only when the service is stopped or paused on another playlist, so ongoing playback
     * is never interrupted; the pending flags are cleared either way.
     */
    private void refreshList() {
        if(this.recyclerView != null) {
            if(this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio194871));
            } else {
                PlaylistAdapter pl = (PlaylistAdapter)this.recyclerView.getAdapter();
                if(pl != null) {
                    pl.setPlaylist(this.playlist);
                }
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if(this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if(this.playlist != null && this.audioService != null) {
                if(this.autoPlayTrack >= 0) {
                    boolean isPlayingThisPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    // && binds tighter than ||, so this reads as stopped, or paused while holding
                    // a different playlist.
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !isPlayingThisPlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                    this.autoPlayPending = false;
                } else if(this.autoPlayPending) {
                    boolean playlistMatches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    if(this.audioService.isStopped() || this.audioService.isPaused() && !playlistMatches) {
                        this.playTrack(0);
                    }

                    this.autoPlayPending = false;
                }
            }

        }
    }

    /**
     * A preferences file shared under the AudioActivity name. getPreferences(Context.MODE_PRIVATE), by contrast, is
     * private to this activity class and holds the list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of sources: the saved "PLAYLIST_MODE" preference, then this playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name that matches no enum constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if(savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), and, with a playlist, its
     * playback state name and current index, in this activity's private preferences. Runs in
     * onPause and before a manual refresh so refreshList can scroll back.
     */
    private void savePlaybackState() {
        if(this.layoutManager != null) {
            int firstPos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstPos);
                    if(this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    private boolean isPlayingThisPlaylist() {
        // Compares with isSamePlaylist, so a distinct but equivalent instance in the service still
        // counts.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 (Android M) no runtime permission exists for writing system settings, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private boolean hasTelephony() {
        // When the telephony service is unavailable the device is assumed to have a phone;
        // otherwise any phone type except PHONE_TYPE_NONE counts.
        boolean hasTelephony = true;
        TelephonyManager manager = (TelephonyManager)this.getSystemService("phone");
        if(manager != null) {
            hasTelephony = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasTelephony;
    }

    /**
     * Expands the refresh item's action view when the menu exists, otherwise defers through
     * progressWhenReady.
     */
    private void showRefreshProgress() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }

    }

    /**
     * The deferred request is dropped too, so a later menu creation does not bring the progress
     * back.
     */
    private void hideRefreshProgress() {
        if(this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressWhenReady = false;
    }

    /**
     * Acts only while the service holds this playlist. It sets the title when the cached title
     * view is null, shows the position or "0:00", restarts one-second polling while playing and
     * sets the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if(this.audioService != null && this.isPlayingThisPlaylist()) {
            if(this.audioService.hasCurrentTrack()) {
                int pos;
                if(this.trackTitleView == null) {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    this.setTrackTitle(nowPlayingText);
                }

                pos = this.audioService.getPosition();
                this.setTimeText(pos != -1?TimeFormatter.format(pos):"0:00");
                if(this.audioService.isPlaying() && this.timeCurrentView != null) {
                    // Removing before posting keeps only one polling chain alive when this runs
                    // several times.
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    /**
     * Hands the playlist over through the manager's static slot and asks the service to write it
     * to Radio194871_playlist.json; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.action.SAVE", (Uri)null, this, Radio194871_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194871_playlist.json");
        Radio194871_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if(position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if(this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if(this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio194871_activity_title);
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
        // Delegates to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the return from the write-settings screen opened by
        // requestWriteSettingsPermission. With the permission now held, the stored request resumes
        // through requestAudioAs, which still checks storage permission; otherwise it is
        // abandoned. Control then continues into default, so the superclass also receives the
        // result.
        switch(requestCode) {
        case 50:
            if(this.canWriteSettings()) {
                if(this.permissionRequestCode != -1 && this.permissionRequestArg != -1) {
                    this.requestAudioAs(this.permissionRequestCode, this.permissionRequestArg);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionRequestArg = -1;
            }
        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view != null) {
            int id = view.getId();
            Intent intent;
            // Play sends the current index (0 without a playlist) with player type 3 after handing
            // this playlist to the service; pause and stop just start the matching service action.
            if(id == R.id.play) {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), (Uri)null, this, this.audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if(id == R.id.pause) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.stop) {
                if(this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if(id == R.id.prev) {
                RecyclerView.Adapter adapter;
                // Previous and next go to the service when it holds this playlist; otherwise only
                // the local current index moves and the list is redrawn.
                if(this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getPreviousAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.previous();
                    adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.next) {
                RecyclerView.Adapter adapter;
                if(this.isPlayingThisPlaylist()) {
                    intent = new Intent(this.audioService.getNextAction(), (Uri)null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if(this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if(id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
                // shuffle off.
                Playlist.ShuffleMode mode = this.getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if(id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Item id is the row position from onCreateItemContextMenu and group id the action; an
        // item id of -1 goes to the superclass. Group 6 opens the track info flow, groups 1 to 4
        // set sounds or share, 11 to 19 handle cache and playback, and unknown groups go to the
        // superclass.
        int itemId = menuItem.getItemId();
        if(itemId != -1) {
            int groupId = menuItem.getGroupId();
            if(groupId != 6) {
                Intent shareIntent = null;
                menuGroups:
                switch(groupId) {
                case 1:
                    // Groups 1 to 3 become request codes 1 to 3; without write-settings permission
                    // the user is first sent to grant it, and onActivityResult resumes the
                    // request.
                    if(this.ringtoneAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestAudioAs(1, itemId);
                            return true;
                        }

                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if(this.notificationAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestAudioAs(2, itemId);
                            return true;
                        }

                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if(this.alarmAllowed) {
                        if(this.canWriteSettings()) {
                            this.requestAudioAs(3, itemId);
                            return true;
                        }

                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if(this.shareAllowed) {
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                String text = this.buildNowPlayingText(selected);
                                // Falls back to the station name when the built text is empty.
                                if(text.length() == 0) {
                                    text = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationIndex)});
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if(shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch(groupId) {
                    // Groups 11 to 19 end through break to the analytics lines and return true,
                    // through break menuGroups to the return true at the end, or return directly.
                    case 11: {
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            // Downloads only apply to downloadable, non-live items; other rows
                            // fall through without action.
                            if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent distinct from
                                // earlier ones, since extras alone do not make PendingIntents
                                // differ.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", (Uri)null, this, AudioService.class);
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                                if(currentPlaylist != null) {
                                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio194871_PlaylistManager.getPrefix());
                                if(title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                                }

                                Intent loadIntent = Radio194871_PlaylistManager.createLoadIntent(this, "Radio194871_playlist.json");
                                // The service receives, along with the play request, a
                                // PendingIntent that loads this playlist's JSON.
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if(playPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // download, with autoplay and the play PendingIntent, is
                                    // requested through an intent.
                                    if(this.audioCacheService != null) {
                                        this.audioCacheService.download(selected.uri, false, true, playPendingIntent);
                                        break;
                                    }

                                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(downloadIntent);
                                    break;
                                }

                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    case 12: {
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(selected.uri);
                                    return true;
                                }

                                // Group 12 queues a download without autoplay, going through the
                                // service intent when not bound.
                                Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selected.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    case 13: {
                        // Cancelling needs the bound cache service; otherwise nothing happens.
                        if(this.playlist != null && this.audioCacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                this.audioCacheService.cancelDownload(selected.uri);
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    case 14:
                    case 15:
                        this.playTrack(itemId);
                        break;
                    case 16:
                        // Pause and stop apply only when the service holds this playlist and the
                        // row is playable.
                        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(pauseIntent);
                            return true;
                        }
                        break menuGroups;
                    case 17:
                        if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                            this.startService(stopIntent);
                            return true;
                        }
                        break menuGroups;
                    case 18: {
                        if(this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            // Group 18 resets the row's stored progress to 0, first stopping
                            // playback when this playlist's row is playing, and redraws the list
                            // when anything changed.
                            if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isPlayable(itemId)) {
                                this.audioService.playerType = 3;
                                this.audioService.setAutoStart(false);
                                this.audioService.stopPlayback();
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }

                                changed = true;
                            } else if(this.audioCacheService != null) {
                                this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }

                            if(changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if(adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break menuGroups;
                    }
                    // Group 19 deletes the cached file, directly when bound and through a DELETE
                    // intent otherwise.
                    case 19: {
                        if(this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if(selected != null) {
                                if(this.audioCacheService != null) {
                                    this.audioCacheService.deleteCachedFile(selected.uri);
                                    return true;
                                }

                                Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", (Uri)null, this.getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selected.uri);
                                this.startService(deleteIntent);
                                return true;
                            }
                        }
                        break menuGroups;
                    }
                    default:
                        return super.onContextItemSelected(menuItem);
                    }

                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                }
            } else if(this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if(selected != null) {
                    selected.type.isLiveStream();
                    // pendingTrack must be set before showDialog(3), because onPrepareDialog for
                    // that dialog reads it to start the lookup.
                    this.pendingTrack = selected;
                    this.showDialog(3);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls and list, restores saved dialog and menu state, and starts the
        // playlist: an expandable one is loaded through the manager, a plain one is built here
        // from resources. When the manager is already busy, its result arrives later through the
        // receiver registered in onStart.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio194871_activity_title);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if(stub != null) {
            // The radio control layout replaces the stub; a null result hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            stub.setInflatedId(View.NO_ID);
            View list = stub.inflate();
            if(list == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are wired here.
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }

        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if(this.stopButton == null) {
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);
        }

        if(this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Replaces the unset -1 with the default station index.
        if(this.stationIndex == -1) {
            this.stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean showingCurrent = false;
        if(savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys read here must match those written in onSaveInstanceState, including the
            // spelling "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track means a lookup was in progress and onPrepareDialog will
            // restart it.
            showingCurrent = this.pendingTrack != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = this.getIntent();
        // Auto play is read only on first creation, so recreation after rotation does not replay
        // the track.
        if(startIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        this.autoPlayPending = false;
        // While the manager is loading or expanding, a new request is not sent; the refresh action
        // and progress simply reflect that state.
        if(!Radio194871_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194871_track_types, R.array.Radio194871_track_files);
            if(this.playlistExpandable) {
                this.needRefreshAction = true;
                // Passes 0 instead of 86,400,000 ms (24 hours) as the max age when a track info
                // dialog or lookup is being restored.
                long maxAge = 0L;
                if(!this.showingTrackInfo && !showingCurrent) {
                    maxAge = 86400000L;
                }

                this.loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194871/radio_playlist_586937_236164_194871";
                Playlist.PlaylistExpander withResources = expander.withResources(this, R.array.Radio194871_track_files, R.array.Radio194871_track_titles, R.array.Radio194871_track_descriptions, R.array.Radio194871_track_types);
                withResources.expandMode = Playlist.ExpandMode.AUTOMATIC;
                withResources.shuffleMode = this.getShuffleMode();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.ownerClassName = this.getClass().getName();
                Playlist builtPlaylist = withResources.build();
                this.playlist = builtPlaylist;
                this.refreshList();
            }
        } else {
            if(savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio194871_track_types, R.array.Radio194871_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            if(Radio194871_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        }

        // The volume keys change media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        WindowManager windowManager = (WindowManager)this.getSystemService("window");
        Display display = windowManager.getDefaultDisplay();
        if(display != null) {
            this.rotation = display.getRotation();
        }

        this.applyToolbarTheme(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress dialog for a lookup. The inflated
     * info view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
     * children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 2:
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    Radio194871.this.showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    Radio194871.this.showingTrackInfo = false;
                }
            }).create();
        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the task and removes the dialog, so
                    // the next showDialog(3) creates it again and prepares a new lookup.
                    if(Radio194871.this.pendingTask != null) {
                        Radio194871.this.pendingTask.cancel(true);
                        Radio194871.this.pendingTask = null;
                        Radio194871.this.pendingTrack = null;
                        Radio194871.this.removeDialog(3);
                    }

                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem;
        // Share is pinned as an always-visible action with its own icon, or removed when the share
        // menu is off.
        if(this.shareMenuVisible) {
            shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is captured only when the refresh action is wanted, and a deferred
        // progress request is replayed now that the item exists.
        if(this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its listener does not post to a destroyed screen.
        if(this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingTrack = null;
        if(this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Refresh saves the list position and rebuilds the playlist. Share prefers the service's
        // now-playing text unless it equals no_track, appends a shareable URI, falls back to this
        // playlist's current item and finally to the station name. The shuffle items leave handled
        // false, so the superclass is offered them too.
        boolean handled = false;
        Playlist.ShuffleMode mode;
        switch(item.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            getAnalyticsEventName();
            this.getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.repeat_mode_all:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_off:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if(this.playlist != null) {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.share:
            String text = "";
            if(this.audioService != null && this.audioService.hasCurrentTrack()) {
                String nowPlaying = this.audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                    text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                }

                AudioItem currentItem = this.audioService.getCurrentItem();
                if(currentItem != null && currentItem.hasShareableUri()) {
                    if(text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + currentItem.uri;
                }
            } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = this.playlist.getCurrentItem();
                text = this.buildNowPlayingText(currentItem);
            }

            if(text.length() == 0) {
                text = this.getString(R.string.listening_to, new Object[]{StationNames.getName(this, this.stationIndex)});
            }

            Intent shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", text);
            this.startActivity(shareIntent);
            handled = true;
            break;
        case R.id.shuffle_mode_off:
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            this.setShuffleMode(mode, null);
            break;
        case R.id.shuffle_mode_on:
            mode = Playlist.ShuffleMode.SHUFFLE;
            this.setShuffleMode(mode, null);
            break;
        case R.id.stop:
            if(this.audioService != null) {
                Intent stopIntent = new Intent(this.audioService.getStopAction(), (Uri)null, this, this.audioService.getClass());
                this.startService(stopIntent);
            }

            handled = true;
        }

        // Returns true when handled here, otherwise the superclass's answer.
        return !handled?(super.onOptionsItemSelected(item)?true:false):true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position and playback state every time the screen loses focus.
        this.savePlaybackState();
        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        // Dialog 2 fills its five sections, hiding heading, divider and text of each empty one;
        // the description's scroll is restored after layout by a posted scrollTo. Dialog 3 starts
        // the lookup for pendingTrack.
        super.onPrepareDialog(dialogId, dialog);
        if(dialogId == 2) {
            if(this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleText.setText(this.trackInfoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if(artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if(artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if(artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if(albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if(albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }

                    if(albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if(yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if(yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }

                    if(yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if(shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if(shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if(shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio194871.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if(descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if(descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if(descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if(dialogId == 3) {
            // Picks the lookup: live streams whose URI differs from lastBadHtml use
            // StreamInfoTask, other live streams show empty info at once, asset tracks read the
            // bundled file with AssetInfoTask, and everything else uses RemoteInfoTask. Each
            // listener calls showTrackInfo, which dismisses this dialog.
            final AudioItem track = this.pendingTrack;
            if(track != null) {
                if(track.type.isLiveStream()) {
                    if(this.isNewBadHtml(track.uri)) {
                        this.pendingTrack = track;
                        TrackInfoTask.Listener streamListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                Radio194871.this.showTrackInfo(track, info);
                            }
                        };
                        StreamInfoTask task = new StreamInfoTask(streamListener);
                        this.pendingTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }

                    this.showTrackInfo(track, StreamInfo.empty());
                    return;
                }

                this.pendingTrack = track;
                TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTrackInfo(StreamInfo info) {
                        Radio194871.this.showTrackInfo(track, info);
                    }
                };
                if(track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    this.pendingTask = task;

                    try {
                        String fileName = track.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Joins the playlist folder and file name; folder "music" and uri "a.mp3"
                        // give "music/a.mp3", and a null or empty folder gives "a.mp3".
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened, the dialog is still completed, with
                        // empty info posted to the handler.
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;
                        if(this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio194871.this.showTrackInfo(track, StreamInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                RemoteInfoTask task = new RemoteInfoTask(listener);
                this.pendingTask = task;
                task.execute(new String[]{track.uri});
                return;
            }

            // No pending track means nothing to look up, so the dialog is removed in a posted
            // runnable rather than during its own preparation.
            if(this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio194871.this.removeDialog(3);
                    }
                });
            }
        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 map to sound types 1, 2 and 4 for the row stored in
        // permissionRequestArg; a denial does nothing. The pending request is cleared in every
        // case.
        switch(requestCode) {
        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setTrackAs(this.permissionRequestArg, 1);
            }
            break;
        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setTrackAs(this.permissionRequestArg, 2);
            }
            break;
        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.setTrackAs(this.permissionRequestArg, 4);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.permissionRequestCode = -1;
        this.permissionRequestArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist: an EXPANDED status triggers a new expansion and SAVED a
        // reload with a 24-hour max age.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194871_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(this.pendingTrack != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds AudioService with a START action and player type 3 unless already bound or
        // binding, binds the cache service, registers the three receivers with the local broadcast
        // manager, then refreshes the controls. Each receiver is registered only when its field is
        // null, matching the unregister and reset in onStop.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", (Uri)null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = this.new AudioServiceReceiver();
            if(this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if(this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = this.new SetRingtoneReceiver();
            if(this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        if(this.playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = this.new PlaylistManagerReceiver();
            if(this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistManagerFilter);
            }
        }

        this.updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves an expandable playlist unless the manager is already saving or expanding.
        if(this.playlistExpandable) {
            boolean saving = Radio194871_PlaylistManager.isSavingOrExpanding(this);
            if(!saving) {
                this.savePlaylist();
            }
        }

        if(this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Both flags reset so the next onStart binds again.
        if(this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if(this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if(this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if(this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Stops position polling; the cached views are dropped so the next start finds them afresh
        // and updatePlaybackUi resets the title.
        if(this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        // A background of -1 leaves the controls' color unchanged; the foreground is passed on
        // either way.
        if(backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
            if(controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarTheme(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }

        }
    }

    /**
     * Handles the manager's results. A load installs the manager's playlist with the saved repeat
     * mode and current shuffle mode, syncs the service, refreshes and re-saves it.
     * PLAYLIST_NOT_LOADED starts an expansion, and an expansion installs the new playlist with
     * repeat OFF and hides the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean serviceUsesPlaylist = false;
            if("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced, so it compares the service with the
                // playlist shown until now; a service with no playlist also counts.
                if(Radio194871.this.audioService != null && (Radio194871.this.audioService.getPlaylist() == null || Radio194871.this.audioService.getPlaylist().isSamePlaylist(Radio194871.this.playlist))) {
                    serviceUsesPlaylist = true;
                }

                // Every load takes the saved repeat mode (OFF when none is saved) and the shuffle
                // mode from getShuffleMode.
                SharedPreferences prefs = Radio194871.this.getPrefs();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio194871.this.getShuffleMode();
                Playlist pl = Radio194871_PlaylistManager.getCurrentPlaylist();
                if(pl != null) {
                    Radio194871.this.playlist = pl;
                    Radio194871.this.playlist.repeatMode = repeatMode;
                    Radio194871.this.playlist.shuffleMode = shuffleMode;
                    Radio194871.this.syncServicePlaylist(Radio194871.this.playlist);
                    Radio194871.this.refreshList();
                    Radio194871.this.savePlaylist();
                    if(serviceUsesPlaylist) {
                        Radio194871.this.audioService.setPlaylist(Radio194871.this.playlist);
                        Radio194871.this.audioService.playerType = 3;
                    }

                    Radio194871.this.updatePlaybackUi();
                    // A service paused on this playlist stops the blinking, as in
                    // onServiceConnected.
                    if(Radio194871.this.audioService != null && Radio194871.this.isPlayingThisPlaylist() && Radio194871.this.audioService.getState() == AudioService.PlaybackState.Paused && Radio194871.this.blinkTimer != null) {
                        Radio194871.this.blinkTimer.stop();
                    }
                }
            } else if("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio194871.this.expandPlaylist();
            } else if("com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if(Radio194871.this.audioService != null && (Radio194871.this.audioService.getPlaylist() == null || Radio194871.this.audioService.getPlaylist().isSamePlaylist(Radio194871.this.playlist))) {
                    serviceUsesPlaylist = true;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio194871.this.getShuffleMode();
                Playlist expanded = Radio194871_PlaylistManager.getCurrentPlaylist();
                if(expanded != null) {
                    Radio194871.this.playlist = expanded;
                    Radio194871.this.playlist.repeatMode = repeatMode;
                    Radio194871.this.playlist.shuffleMode = shuffleMode;
                    Radio194871.this.syncServicePlaylist(Radio194871.this.playlist);
                    Radio194871.this.refreshList();
                    if(serviceUsesPlaylist) {
                        Radio194871.this.audioService.setPlaylist(Radio194871.this.playlist);
                        Radio194871.this.audioService.playerType = 3;
                    }
                }

                Radio194871.this.hideRefreshProgress();
            } else if(!"com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio194871.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only an expansion error needs the refresh progress hidden; load and save
                    // errors change nothing here.
                    switch(status) {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;
                    case ERROR_EXPANDING:
                        Radio194871.this.hideRefreshProgress();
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
     * Ignores every broadcast unless the service holds this playlist. State changes adjust title,
     * buttons, blinking and position and then redraw the list; position, now-playing text and
     * error broadcasts update the time and title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Radio194871.this.isPlayingThisPlaylist()) {
                if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                    intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                    // The state travels as an enum name and is turned back with valueOf.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch(state) {
                    // Preparing shows the now-playing text and the pause button and starts
                    // blinking from "0:00".
                    case Preparing:
                        if(Radio194871.this.audioService != null) {
                            String nowPlayingText = Radio194871.this.audioService.getNowPlayingText();
                            Radio194871.this.setTrackTitle(nowPlayingText);
                        }

                        Radio194871.this.updatePlayPauseButtons(true);
                        if(Radio194871.this.blinkTimer != null && Radio194871.this.timeCurrentView != null) {
                            Radio194871.this.blinkTimer.start();
                            Radio194871.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(Radio194871.this.seekBar != null) {
                            Radio194871.this.seekBar.setProgress(0);
                        }

                        Radio194871.this.setTimeText("0:00");
                        break;
                    // Stopped resets position and buttons, and blanks the title unless it already
                    // shows no_track.
                    case Stopped:
                        if(Radio194871.this.seekBar == null) {
                            Radio194871.this.seekBar = (SeekBar)Radio194871.this.findViewById(R.id.seekbar);
                        }

                        if(Radio194871.this.seekBar != null) {
                            Radio194871.this.seekBar.setProgress(0);
                        }

                        Radio194871.this.setTimeText("0:00");
                        Radio194871.this.updatePlayPauseButtons(false);
                        if(Radio194871.this.blinkTimer != null && Radio194871.this.timeCurrentView != null) {
                            Radio194871.this.blinkTimer.start();
                            Radio194871.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if(Radio194871.this.statusText != null && !Radio194871.this.statusText.equals(Radio194871.this.getString(R.string.no_track))) {
                            Radio194871.this.setTrackTitle("");
                        }
                        break;
                    case Playing:
                        Radio194871.this.updatePlaybackUi();
                        Radio194871.this.updatePlayPauseButtons(true);
                        if(Radio194871.this.blinkTimer != null && Radio194871.this.timeCurrentView != null) {
                            Radio194871.this.blinkTimer.start();
                            Radio194871.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        // Paused stops blinking, leaving the time in whichever phase it was in.
                        Radio194871.this.updatePlayPauseButtons(false);
                        if(Radio194871.this.blinkTimer != null) {
                            Radio194871.this.blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                    }

                    RecyclerView.Adapter adapter = Radio194871.this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text;
                    if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                        if(Radio194871.this.seekBar != null) {
                            int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                            Radio194871.this.seekBar.setProgress(position);
                            Radio194871.this.setTimeText(TimeFormatter.format(position));
                        } else {
                            int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                            Radio194871.this.setTimeText(TimeFormatter.format(position));
                        }
                    } else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                        // Empty text shows no_track; text arriving while stopped blanks the title
                        // unless it already shows no_track.
                        if(text != null && text.length() != 0) {
                            if(Radio194871.this.audioService != null && Radio194871.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio194871.this.statusText != null && !Radio194871.this.statusText.equals(Radio194871.this.getString(R.string.no_track))) {
                                text = "";
                            }
                        } else {
                            text = Radio194871.this.getString(R.string.no_track);
                        }

                        Radio194871.this.setTrackTitle(text);
                    } else if(!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                            && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                        text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                        if(text != null) {
                            Radio194871.this.setTrackTitle(text);
                        }
                    }
                }
            }

        }
    }

    /**
     * Reconciles the cache service's records with files on disk and with the service's playback,
     * one playlist row at a time, checking for cancellation on each step. It returns whether any
     * record changed, and onPostExecute redraws the list only when something changed and the task
     * was not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio194871 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if(currentPlaylist != null && this.activity.audioCacheService != null) {
                // Read once per pass; queued rows are enqueued again only when downloads are
                // allowed.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if(this.activity.audioService != null) {
                    boolean playingThisPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // itemPlaying is always combined with playingThisPlaylist, so a row only
                    // counts as playing when the service holds this playlist.
                    AudioItem nowPlayingItem = playingThisPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
                    int playlistSize = this.activity.playlist.size();
                    changed = false;

                    for(int i = 0; i < playlistSize && !this.isCancelled(); ++i) {
                        AudioItem listItem = this.activity.playlist.getItem(i);
                        if(listItem != null) {
                            String listUrl = listItem.uri;
                            boolean itemPlaying = listItem.isSameAs(nowPlayingItem);
                            if(this.activity.audioCacheService.hasItem(listUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(listUrl);
                                // A pinned entry is marked not downloaded unless its file exists.
                                if(cacheItem.downloaded) {
                                    if(!this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(listUrl, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(listUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(listUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                if(downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if(listItem.isDownloadable() && !listItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.enqueueDownload(listItem.uri);
                                    }
                                } else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !itemPlaying)) {
                                    this.activity.audioCacheService.setStatus(listUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The playing row is marked STREAMING or PLAYING while playing and
                            // PAUSED while paused.
                            if(playingThisPlaylist && itemPlaying) {
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(listUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(listUrl, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if(this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(listUrl, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; rows whose records
                    // already match their files are skipped with continue.
                    int playlistSize = this.activity.playlist.size();
                    changed = false;

                    for(int j = 0; j < playlistSize && !this.isCancelled(); ++j) {
                        AudioItem listItem = this.activity.playlist.getItem(j);
                        if(listItem != null) {
                            String listUrl = listItem.uri;
                            if(this.activity.audioCacheService.hasItem(listUrl)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(listUrl);
                                if(cacheItem.downloaded) {
                                    if(this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }

                                    this.activity.audioCacheService.setDownloaded(listUrl, false);
                                } else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if(this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(listUrl, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(listUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if(this.activity.playlist != null) {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            if(!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
