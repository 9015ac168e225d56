/*
 * Runs a radio screen: a track list and transport controls that drive a bound AudioService through
 * start-service intents and mirror its state from local broadcasts. The playlist is built straight
 * from resource arrays or, when expandable, loaded or expanded by a playlist manager service that
 * answers through PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers the receivers, and onStop undoes this and saves the playlist, so service references
 * are live only in between. Context menus set sounds after permission steps, share text, and open
 * a track-info dialog fed by background tasks and kept across recreation.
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
import java.util.List;

/**
 * Acts as click listener for the transport buttons and as item-click and context-menu listener for
 * PlaylistAdapter rows, so all three kinds of callback land in this one instance and share its
 * playlist and service fields.
 */
public class Radio195635 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Track-info dialog contents, filled by populateTrackInfo, read by onPrepareDialog for dialog
     * 2 and carried across recreation by onSaveInstanceState and onCreate; a null or empty value
     * hides its row in the dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the dialog's scroll view, read from the live view on save and
     * reapplied by a posted runnable once the dialog is laid out; showTrackInfo resets it to 0 for
     * each newly shown item.
     */
    int trackInfoScrollY;
    /**
     * Stream uri compared by isDifferentFromLastBad before a live-stream info fetch; when it
     * matches, the fetch is skipped and empty info is shown. Being volatile, a write from another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be visible. It must be set before showDialog(2), because
     * onPrepareDialog fills the views only when it is true, and the dialog's OK and cancel
     * handlers clear it.
     */
    boolean showingTrackInfo;
    private int toolbarColor;
    private static boolean sEnabled = true;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu then
     * starts the spinner. It is saved and restored across recreation.
     */
    private boolean progressStartPending;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private AudioService audioService;
    /**
     * Background reconciliation of cache states; onStop cancels it and drops the reference.
     */
    private Radio195635.CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private String statusText;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 in both means no sound request is pending. Otherwise they hold the menu type (1 ringtone,
     * 2 notification, 3 alarm) and the track index across the asynchronous write-settings and
     * storage-permission round trips.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * This screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, so the two then share a single object and its current
     * index.
     */
    private Playlist playlist;
    /**
     * needRefreshAction keeps the refresh menu item; playlistExpandable marks a list that comes
     * from the playlist manager and must be saved in onStop. Both are restored from saved state.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Pending auto-play requests: autoPlayTrack is a track index from the launching intent, -1 for
     * none, and takes precedence over autoPlayFirst. Whichever of updateList or onServiceConnected
     * runs with a bound service and a playlist consumes them.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    private PlayerType playerType = PlayerType.STREAM;
    private CacheLoader cacheLoader;
    private View trackInfoView;
    /**
     * Item whose info is being fetched behind dialog 3; it is saved as a parcelable so a recreated
     * activity restarts the fetch.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * -1 until onCreate replaces it with StationNames' default index; the station name is the
     * share text when no track text exists.
     */
    int stationIndex = -1;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private TextView trackTitleView;
    private Toast toast = null;
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    private LocalBroadcastManager broadcastSender;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBinding stops a second bindService while a bind is in flight; both flags are reset in
     * onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound;
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionVisible = true;
    private boolean blinkState = false;
    /**
     * Created on the thread that builds the activity, normally the main thread, so runnables
     * posted to it may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private int autoPlayTrack = -1;
    /**
     * Binding callback for AudioService. It adopts the service, refreshes the now-playing view,
     * reconciles the two playlists and then serves any pending auto-play request; this order
     * matters because playTrack acts only once audioService is set.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The binder exposes the service through serviceRef; get() may yield null, which the
            // later null checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlaying();
            // A paused service playing this screen's list is shown by blinking the elapsed time.
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // When the service already holds a non-empty playlist describing the same list,
                // this screen adopts the service's object so index and state are shared, and the
                // adapter is pointed at it. A different non-empty list is left alone.
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(p);
                        }
                    }
                } else {
                    // A missing or empty service playlist receives this screen's playlist, with
                    // auto-start off so nothing begins playing yet.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // An explicit track index wins over autoPlayFirst; both are cleared once used so a
                // later reconnection does not start the track again.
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
        public void onServiceDisconnected(ComponentName comp) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName comp, IBinder binder) {
            // The cache service's current file is set first, then the per-screen cache file is
            // merged into it and deleted.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195635_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            cacheLoader = null;
        }
    };
    /**
     * Toggles the elapsed-time view between visible and invisible on each tick; blinkState
     * alternates, so two ticks make one blink. stopBlinking forces the view visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Polls the service once a second while it plays, copying the position into the seek bar and
     * time text, then reposts itself on the same view. The chain ends when playback stops, and
     * onStop removes it; a position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    // Without a seek bar, the time view carries the repeating post instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. A titled item becomes the title plus artist, album and year
     * in parentheses, comma-separated and skipping blanks; e.g. title Song, artist A, no album,
     * year 1999 gives Song (A, 1999). A shareable uri is appended after a space. The result is
     * wrapped by the listening_to string.
     */
    private String buildNowPlayingText(AudioItem i) {
        String s = "";
        if (i != null) {
            String title = i.title;
            if (title != null && title.length() > 0) {
                String artist = i.artist;
                String album = i.album;
                String year = i.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";

                    if (hasArtist) {
                        info += artist;

                        if (hasAlbum) {
                            info += ", " + album;
                        }
                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasAlbum) {
                        info += album;

                        if (hasYear) {
                            info += ", " + year;
                        }
                    } else if (hasYear) {
                        info += year;
                    }
                    title = info + ")";
                }

                s = title;

                if (i.hasShareableUri()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += i.uri;
                }
            } else {
                // An untitled item falls back to its uri; a null item or an empty uri leaves an
                // empty string inside the format.
                String url = i.uri;
                if (url != null && url.length() > 0) {
                    s = i.uri;
                }
            }
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Runs a sound request once storage permission is in place. type is the menu code (1, 2 or 3)
     * and doubles as the permission request code, so onRequestPermissionsResult can tell which
     * sound to set. With permission already granted, the sound is set at once and the pending
     * state cleared.
     */
    private void ensureStoragePermission(int type, int resId) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = resId;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, a confirm dialog comes first: OK requests
            // the permission with the pending type as request code, while Cancel, back or any
            // other button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio195635.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRingtoneType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                };
                showConfirmDialog(message, onClickListener, onCancelListener);
            } else {
                // No rationale needed, so the permission is asked for directly; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Menu code 3 maps to sound type 4, since ringtoneTypeName and setAsSound use 1, 2 and
            // 4; e.g. an alarm request (3) for track 5 calls setAsSound(5, 4).
            switch (type) {
                case 1:
                    setAsSound(resId, 1);
                    break;
                case 2:
                    setAsSound(resId, 2);
                    break;
                case 3:
                    setAsSound(resId, 4);
                    break;
                default:
            }

            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file with a maximum age in
     * milliseconds; onCreate passes 0 while track info is involved and 86400000 (24 hours)
     * otherwise. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195635.PlaylistManager.action.LOAD", null,
                this, Radio195635_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195635_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Shows dialog 2 for an item. The task and pending item are cleared first so saved state no
     * longer asks for a refetch; the dialog work is posted to the handler, where it closes
     * progress dialog 3 before filling the fields and showing the result.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    populateTrackInfo(item, info);
                    // Each new item starts scrolled to the top, and showingTrackInfo is set before
                    // showDialog because onPrepareDialog fills the views only when it is true.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * Listener statistics appear only when info is non-null and is not the object returned by
     * StreamInfo.empty(); the two are compared by reference. A non-empty summary is appended to
     * the title after a blank line. Artist, album and year are cleared, so their rows are hidden.
     */
    private void populateTrackInfo(AudioItem item, StreamInfo info) {
        String text = "";
        if (info != null && info != StreamInfo.empty()) {
            // Lines are joined with the platform line separator; e.g. a song title Summary turns
            // the title into the item title, a blank line, then Summary.
            String ls = System.getProperty("line.separator");
            boolean hasTitle = info.getSongTitle().length() > 0;
            if (hasTitle) {
                String summary = info.getSongTitle();
                trackInfoTitle = item.title + ls + ls + summary;
            } else {
                trackInfoTitle = item.title;
            }
            // A status of 0 reads as offline and any other value as online; the counts and bitrate
            // follow on separate lines.
            text = getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline) + ls +
                    getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners) + ls +
                    getString(R.string.metadata_peak_listeners,
                            info.peakListeners) + ls + getString(R.string.metadata_max_listeners,
                    info.maxListeners) + ls + getString(R.string.metadata_bitrate,
                    info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }
        trackInfoShoutcast = text;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Applies the mode to this screen's playlist and to the service's, which may be the same
     * object, stores its name under PLAYLIST_MODE for getShuffleMode, and toasts text when
     * non-empty; menu paths pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String text) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Same pattern for repeat: the service gets the mode through its setter and the local playlist
     * directly, and the name is stored under REPEAT_MODE, which PlaylistManagerReceiver reads back
     * when a playlist loads.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String text) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    /**
     * Shows pause and hides play only when the service reports playing and is playing this
     * screen's list; otherwise play shows. The buttons are looked up lazily because they live in
     * the inflated controls stub.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean m = isPlaying && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (m) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (m) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A path counts as cached only when the cache service reference is set, the path is non-empty
     * and the file it maps to exists on disk.
     */
    private boolean isFileCached(String path) {
        boolean fileCached = false;
        if (audioCacheService != null && path != null && path.length() > 0) {
            File file = new File(audioCacheService.getFilePath(path));

            if (file.exists()) {
                fileCached = true;
            }
        }
        return fileCached;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isDifferentFromLastBad(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Asks the user to allow system-settings writes, which setting a sound needs. OK opens the
     * system write-settings page for this package with request code 50, handled in
     * onActivityResult; Cancel, dismissal or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(final int soundType, int index) {
        pendingRingtoneType = soundType;
        pendingRingtoneTrack = index;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener onClickListener
                = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                }
            }
        };
        DialogInterface.OnCancelListener onCancelListener
                = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        };
        showConfirmDialog(message, onClickListener, onCancelListener);
    }

    /**
     * Hands a loaded playlist p to the service while keeping the service's current track. If the
     * service holds a list object other than this screen's playlist, p is taken only when it
     * describes the same list; its index becomes the service's index if that still points at the
     * playing item, else that item's position in p found by equality, then by uri. p also takes
     * the service's playback state.
     */
    private void applyPlaylist(Playlist p) {
        if (audioService != null && p != null) {
            Playlist pl = audioService.getPlaylist();
            // With no service playlist, p is set directly, without index or state transfer.
            if (pl != null) {
                Playlist.prepare();
                if (!pl.isIdentical(playlist)) {
                    if (!pl.isSamePlaylist(p)) {
                        return;
                    }
                    int index = pl.getCurrentIndex();
                    // E.g. the service index is 4 but item 4 no longer matches the playing track:
                    // the playing item is looked up in p, and if found at 6, p's index becomes 6.
                    // Only an index that p accepts as valid is applied.
                    if (index == -1 || !AudioItem.areSame(pl.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = p.indexOf(item);
                            if (index == -1) {
                                index = p.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (p.isValidIndex(index)) {
                        p.setCurrentIndex(index);
                    }
                }
                p.playbackState = audioService.getState();
            }
            audioService.setPlaylist(p);
            audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast, so each message updates the same toast; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Colours the controls. -1 means take the text colour of the toolbar theme; if no toolbar
     * theme attribute resolves, themeColor keeps its previous value. The accent starts equal to
     * themeColor and is recomputed from the toolbar theme when one exists. Icons get an SRC_IN
     * tint and the title and time texts the colour.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }
        themeAccentColor = themeColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), themeColor);
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(themeColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, that the item is not
     * a live stream and, for ringtones only, a phone radio, with a long toast for the first that
     * fails. Otherwise SetRingtoneService receives the item, playlist folder and sound type and
     * reports back through broadcasts that SetRingtoneReceiver gets.
     */
    private void setAsSound(int track, int soundType) {
        String es = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(es)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // ringtoneTypeName throws for any value but 1, 2 or 4, which are the only
                        // sound types callers here pass.
                        String name = ringtoneTypeName(soundType);
                        String text = getString(R.string.unable_to_set_live_stream, name);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String name = ringtoneTypeName(soundType);
            String text = getString(R.string.unable_to_set_no_external_storage, name);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Zeroes the seek bar, looked up lazily, and the time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Starts a track on the service. The playlist index is set first so the service sees it; the
     * adapter item only confirms the index is in range. Without a bound service only the index
     * changes. trackTitleView is cleared so updateNowPlaying rereads the title; if the binding was
     * dropped, a new bind lets onServiceConnected update the view.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = a != null ? a.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                startService(i);

                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(i, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateNowPlaying();
                }
            }
        }
    }

    /**
     * Keeps the text in statusText, which is saved across recreation, and shows it in the title
     * view when that view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Maps sound types 1, 2 and 4 to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String s = "";
        switch (type) {
            case 1:
                s = getString(R.string.ringtone);
                break;
            case 2:
                s = getString(R.string.notification_sound);
                break;
            case 4:
                s = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    private static String getEventName() {
        String s = "Radio";
        return s.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. A fresh playlist
     * with the current shuffle mode and repeat OFF is set as the manager's current playlist first,
     * then the EXPAND intent carries the array ids and file name and asks for a save afterwards.
     * The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195635.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio195635_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio195635/radio_playlist_586937_236164_195635";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio195635_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio195635_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio195635_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio195635_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio195635_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195635_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * Points the adapter at the current playlist, creating it on first use, and restores the
     * scroll position savePosition stored. With a playlist and bound service, a pending auto-play
     * request runs only if the service is stopped or paused on another list, so a playing session
     * is not interrupted; the request is dropped either way.
     */
    private void updateList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio195635));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Without a playlist or service the pending auto-play values stay, so onServiceConnected
        // can serve them later.
        if (playlist == null || audioService == null) {
            return;
        }
        if (autoPlayTrack >= 0) {
            Playlist apl = audioService.getPlaylist();
            boolean sameAs = playlist.isSamePlaylist(apl);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAs)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            Playlist apl = audioService.getPlaylist();
            boolean sameAs = playlist.isSamePlaylist(apl);
            if (audioService.isStopped() ||
                    (audioService.isPaused() && !sameAs)) {
                playTrack(0);
            }
        } else {
            return;
        }

        autoPlayFirst = false;
    }

    /**
     * A shared preferences file holding PLAYLIST_MODE and REPEAT_MODE; savePosition and updateList
     * use this activity's own preferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode from the name saved under PLAYLIST_MODE, then this screen's playlist,
     * then the service, then SEQUENTIAL. A saved name matching no constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (null == mode) {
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
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's playback state and index, in this activity's own preferences; updateList reads
     * listIndex back.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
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
     * True when the service's playlist describes the same list as this screen's; button states,
     * blinking and every AudioServiceReceiver update are gated on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only when the time view exists, and forces it visible so stopping never leaves it
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (timeCurrentView != null) {
                blinkTimer.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * The write-settings permission exists from API 23 (M); older versions always allow writing.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Assumes a phone when TelephonyManager is unavailable; only PHONE_TYPE_NONE counts as no
     * phone, which hides the ringtone menu entry and blocks setting ringtones.
     */
    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    /**
     * Expands the refresh action view as a spinner; without a menu item yet, the request is kept
     * in progressStartPending.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    /**
     * Refreshes title, time and buttons when the service plays this screen's list. The title is
     * set only while trackTitleView is unset, as after onStop or playTrack clear it; later titles
     * come from broadcasts. While playing, the one-second polling restarts, removing an earlier
     * post on the time view first.
     */
    private void updateNowPlaying() {
        if (audioService != null && isCurrentPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String timeString = "0:00";
                if (position != -1) {
                    timeString = TimeFormatter.format(position);
                }
                setTimeText(timeString);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Sets the current playlist as the manager's playlist and asks it to write the JSON file; a
     * PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195635.PlaylistManager.action.SAVE", null,
                this, Radio195635_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio195635_playlist.json");
        Radio195635_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells OK from Cancel by its which argument; the cancel
     * listener covers dismissal without a button.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(msg).setPositiveButton(R.string.ok, listener).setNegativeButton(R.string.cancel, listener).setOnCancelListener(cancelListener);
        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's menu. Each entry uses the track index as item id and a group id as the action
     * code onContextItemSelected dispatches on: 6 track info, 1 ringtone, 2 notification, 3 alarm,
     * 4 share. Out-of-range rows get no menu, and the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist == null || !playlist.isValidIndex(id)) return;
        AudioItem item = playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneMenuEnabled && hasPhoneService()) {
            menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, id, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195635_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String s = "Radio";
        return s;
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
     * Request 50 returns from the write-settings page. If writing is now allowed and a request is
     * pending, it moves on to the storage-permission step; otherwise the pending request is
     * dropped. Every request code is also passed to super.
     */
    @Override
    protected void onActivityResult(int request, int result, Intent intent) {
        switch (request) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                        ensureStoragePermission(pendingRingtoneType, pendingRingtoneTrack);
                    }
                } else {
                    pendingRingtoneType = -1;
                    pendingRingtoneTrack = -1;
                }
                break;
        }
        super.onActivityResult(request, result, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop always go to the service as start-service actions. Previous and next go
     * to the service only while it plays this list; otherwise they move this playlist's selection
     * locally. Shuffle toggles and repeat cycles, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        Intent i;
        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The service gets this playlist before the play action so the index refers to
                    // it; without a playlist, index 0 is sent.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    i.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                    i.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case R.id.prev:
                // Stepping a list that is not playing only moves its selection and redraws the
                // rows; no audio starts.
                if (isCurrentPlaylistPlaying()) {
                    i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.indicator_shuffle:
                Playlist.ShuffleMode mode = getShuffleMode();
                if (Playlist.ShuffleMode.SEQUENTIAL == mode) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // The current repeat mode comes from this playlist, OFF without one, and cycles
                // OFF, ONE_TRACK, ALL_TRACKS; e.g. ONE_TRACK moves to ALL_TRACKS.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
                break;
        }
    }

    /**
     * The item id is the track index set in onCreateItemContextMenu. -1 and unknown groups are passed
     * to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Groups 1 to 3 start the sound flow only while their menu flag is on: straight to the
        // storage check when settings are writable, otherwise through the write-settings dialog
        // first. Each passes its group number as the pending type.
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        ensureStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Share builds text with buildNowPlayingText, falling back to the station name, and
            // sends it as plain text.
            case 4:
                if (shareMenuEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem v = playlist.getItem(index);
                        if (v != null) {
                            String title = buildNowPlayingText(v);
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Track info keeps the item and opens progress dialog 3; onPrepareDialog starts the
            // fetch for it.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play for downloadable, non-live items. A play intent carrying track,
            // player type, playlist id, manager prefix and title is wrapped in a PendingIntent,
            // alongside one for reloading the playlist file, each under a fresh IdGenerator
            // request code so the system keeps them distinct. The bound cache service gets it
            // directly, else a DOWNLOAD intent with AUTOPLAY does.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist p = playlist;

                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                                AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", p.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio195635_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio195635_PlaylistManager.createLoadIntent(this,
                                "Radio195635_playlist.json");
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent nextIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        // A null PendingIntent is reported by toast, and the menu event still
                        // counts as handled.
                        if (nextIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, nextIntent);
                        } else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", nextIntent);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Queues a background download through the bound cache service, or a DOWNLOAD intent
            // with AUTOPLAY false when it is not set.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the cache service reference; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row.
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Resets saved playback progress to 0. For the playing row, playback stops first; the
            // reset needs the cache service, and the rows are redrawn when playback was stopped or
            // progress reset.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean updateAdapter;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        updateAdapter = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        updateAdapter = true;
                    } else {
                        updateAdapter = false;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the cache service, or a DELETE start-service intent
            // when it is not set.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Sets up views, restores dialog and refresh state, then obtains the playlist. With the
     * manager idle, an expandable list is loaded from its file, while a plain one is built from
     * resource arrays and shown at once; with the manager busy, this screen waits for its
     * broadcast, showing the spinner during an expansion. Binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastSender = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195635_activity_title);
        // The controls layout is inflated into the stub before any button lookup, since the button
        // ids live in it.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            vs.setInflatedId(View.NO_ID);
            View view = vs.inflate();
            if (view == null) {
                vs.setVisibility(View.GONE);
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
        // The list uses a fixed-size linear layout; layoutManager is kept for saving and restoring
        // the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        boolean restoringTrackInfo = false;
        // Restores track-info state; a pending fetch item alone also counts as restoring, so the
        // later load uses max age 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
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
            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Auto-play comes from the launching intent only on a fresh start, so recreation does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Radio195635_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195635_track_types,
                    R.array.Radio195635_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A screen showing or fetching track info passes max age 0; otherwise a saved file
                // up to 86400000 ms (24 hours) old is accepted.
                long maxAge = (this.showingTrackInfo || restoringTrackInfo) ? 0L : 86400000L;
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio195635/radio_playlist_586937_236164_195635";
                builder = builder.withResources(this, R.array.Radio195635_track_files,
                        R.array.Radio195635_track_titles, R.array.Radio195635_track_descriptions,
                        R.array.Radio195635_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        } else {
            // Only a fresh start recomputes the refresh flags; a restored activity keeps its saved
            // ones.
            if (savedInstanceState == null) {
                needRefreshAction = Playlist.isExpandable(this, R.array.Radio195635_track_types,
                        R.array.Radio195635_track_files);
                playlistExpandable = needRefreshAction;
            }
            if (Radio195635_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The content ad is loaded at creation and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
        // The display rotation is recorded once, at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }
        // -1 makes applyThemeColor take the toolbar theme's text colour.
        applyThemeColor(-1);
    }

    /**
     * Creates the managed dialogs: 2 is the track-info view, inflated once and kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState; 3 is an indeterminate progress
     * dialog shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                DialogInterface.OnClickListener onClickListener
                        = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                builder.setPositiveButton(R.string.ok, onClickListener);
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return builder.create();
            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and forgets the item;
                // removeDialog makes the next showDialog(3) build a fresh dialog.
                DialogInterface.OnCancelListener onCancelListener
                        = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };
                progressDialog.setOnCancelListener(onCancelListener);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an always-visible action or removes it, and keeps the refresh item only for
     * expandable playlists, starting a spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu m) {
        boolean result = true;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, m);
        if (shareActionVisible) {
            MenuItem item = m.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            m.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = m.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            m.removeItem(R.id.refresh);
        }
        result = super.onCreateOptionsMenu(inflater, m, false);
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Cancels a running info fetch and drops the pending item and the service reference.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items not handled here fall through to super. Refresh stores the scroll position before
     * re-expanding so updateList can restore it. Share text comes from the service's now-playing
     * text (unless it is the no_track string) plus a shareable uri, else from this playlist's
     * current item, else the station name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.share:
                // E.g. now-playing text Song with a shareable uri gives the listening_to text for
                // Song, a space, then the uri.
                String t = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String a = audioService.getNowPlayingText();
                    if (a != null) {
                        if (a.length() > 0 && !a.equals(getString(R.string.no_track))) {
                            t = getString(R.string.listening_to, a);
                        }
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        if (current.hasShareableUri()) {
                            if (t.length() > 0) {
                                t += " ";
                            }
                            t += current.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    t = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (t.length() == 0) {
                    t = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, t);
                startActivity(intent);
                result = true;
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                result = true;
                break;
        }
        if (!result) {
            if (super.onOptionsItemSelected(item)) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * The scroll position and playlist state are stored whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track-info fields and starts the fetch behind dialog 3. For 2, each
     * row of heading, divider and text shows only for a non-empty value. For 3, a live stream is
     * queried with StreamInfoTask unless its uri equals lastBadHtml; other items use AssetInfoTask
     * on the asset file or RemoteInfoTask on the uri. Every result ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dlg, Dialog d) {
        super.onPrepareDialog(dlg, d);
        switch (dlg) {
            case 2:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView tv = null;
                        View hv = null;
                        View lv = null;
                        int id = R.id.title_text;
                        tv = (TextView) trackInfoView.findViewById(id);
                        if (tv != null) {
                            String title;
                            // An empty title shows the track_has_no_title string.
                            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                                title = trackInfoTitle;
                            } else {
                                title = getString(R.string.track_has_no_title);
                            }
                            tv.setText(title);
                        }

                        hv = trackInfoView.findViewById(R.id.artist_heading);
                        lv = trackInfoView.findViewById(R.id.artist_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (hv != null) {
                                hv.setVisibility(View.VISIBLE);
                            }
                            if (lv != null) {
                                lv.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoArtist);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (hv != null) {
                                hv.setVisibility(View.GONE);
                            }
                            if (lv != null) {
                                lv.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hv = trackInfoView.findViewById(R.id.album_heading);
                        lv = trackInfoView.findViewById(R.id.album_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (hv != null) {
                                hv.setVisibility(View.VISIBLE);
                            }
                            if (lv != null) {
                                lv.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoAlbum);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (hv != null) {
                                hv.setVisibility(View.GONE);
                            }
                            if (lv != null) {
                                lv.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hv = trackInfoView.findViewById(R.id.year_heading);
                        lv = trackInfoView.findViewById(R.id.year_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (hv != null) {
                                hv.setVisibility(View.VISIBLE);
                            }
                            if (lv != null) {
                                lv.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoYear);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (hv != null) {
                                hv.setVisibility(View.GONE);
                            }
                            if (lv != null) {
                                lv.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hv = trackInfoView.findViewById(R.id.shoutcast_heading);
                        lv = trackInfoView.findViewById(R.id.shoutcast_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (hv != null) {
                                hv.setVisibility(View.VISIBLE);
                            }
                            if (lv != null) {
                                lv.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoShoutcast);
                                tv.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (hv != null) {
                                hv.setVisibility(View.GONE);
                            }
                            if (lv != null) {
                                lv.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }

                        hv = trackInfoView.findViewById(R.id.description_heading);
                        lv = trackInfoView.findViewById(R.id.description_line);
                        tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (hv != null) {
                                hv.setVisibility(View.VISIBLE);
                            }
                            if (lv != null) {
                                lv.setVisibility(View.VISIBLE);
                            }
                            if (tv != null) {
                                tv.setText(trackInfoDescription);
                                tv.setVisibility(View.VISIBLE);
                                // Posting lets the scroll run after the dialog is laid out, so the
                                // saved offset can be reached.
                                int sId = R.id.scrollview;
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(sId);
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
                            if (hv != null) {
                                hv.setVisibility(View.GONE);
                            }
                            if (lv != null) {
                                lv.setVisibility(View.GONE);
                            }
                            if (tv != null) {
                                tv.setVisibility(View.GONE);
                            }
                        }
                        return;
                    }
                }
                break;
            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;
                    if (item.type.isLiveStream()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(final StreamInfo one) {
                                    // The single result is wrapped in a list and the task fields
                                    // are cleared before posting; the posted runnable closes the
                                    // progress dialog and shows the info, or empty info for an
                                    // empty list.
                                    final List<StreamInfo> result = java.util.Collections.singletonList(one);
                                    trackInfoTask = null;
                                    pendingTrackItem = null;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            if (result != null &&
                                                    result.size() > 0) {
                                                StreamInfo info = result.get(0);
                                                showTrackInfo(item, info);
                                            } else {
                                                StreamInfo info = StreamInfo.empty();
                                                showTrackInfo(item, info);
                                            }
                                        }
                                    });
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            // A uri matching lastBadHtml shows empty info without a request.
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(final StreamInfo one) {
                                final List<StreamInfo> result = java.util.Collections.singletonList(one);
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        if (result != null &&
                                                result.size() > 0) {
                                            StreamInfo info = result.get(0);
                                            showTrackInfo(item, info);
                                        } else {
                                            StreamInfo info = StreamInfo.empty();
                                            showTrackInfo(item, info);
                                        }
                                    }
                                });
                            }
                        };
                        // Asset items are opened from the app's assets, prefixed with the playlist
                        // folder when one is set; e.g. folder radio and uri a.mp3 open
                        // radio/a.mp3. A failure to open shows empty info.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                AssetFileDescriptor fd = null;
                                String uri = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                fd = getAssets().openFd(uri);
                                task.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            StreamInfo info = StreamInfo.empty();
                                            showTrackInfo(item, info);
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                    return;
                }
                return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu m) {
        return super.onPrepareOptionsMenu(m);
    }

    /**
     * The request code is the pending menu type from ensureStoragePermission; a granted result
     * sets the sound with type 1, 2 or 4 for codes 1, 2 and 3. Denial or an empty result sets
     * nothing, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * On return to an expandable list, ads are refreshed and the manager's stored status picks the
     * action: EXPANDED re-expands, SAVED reloads with a 24-hour max age, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195635_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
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

    /**
     * Saves what onCreate reads back under the same keys; the scroll offset is taken from the live
     * view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            int sid = R.id.scrollview;
            View sv = trackInfoView.findViewById(sid);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START intent carrying player type 3 unless bound or binding,
     * binds the cache service, then registers the three local receivers once each; onStop reverses
     * all of it. The final updateNowPlaying only acts once the service is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent i = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                        AudioService.class);
                i.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                bindService(i, playerConnection, BIND_AUTO_CREATE);
            }
            // The cache bind sits inside the not-bound check, so it is tried only while the audio
            // service is unbound too.
            if (!cacheBound) {
                bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastSender.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastSender.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio195635.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.renbelix.narodnamuzika.Radio195635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.renbelix.narodnamuzika.Radio195635.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.renbelix.narodnamuzika.Radio195635.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195635.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastSender.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels
     * cache sync, unbinds both services, unregisters the receivers, stops polling and blinking,
     * and clears cached views so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Radio195635_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // A null trackTitleView makes the next updateNowPlaying set the title afresh.
        trackTitleView = null;
        seekBar = null;
        stopBlinking();
        stopRefreshProgress();
    }

    /**
     * shade -1 means no toolbar colour, so the control strip keeps its background; fill goes to
     * applyThemeColor, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int shade, int fill) {
        if (shade != -1) {
            toolbarColor = shade;
            int id = R.id.music_controls;
            LinearLayout musicControls = (LinearLayout) findViewById(id);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(fill);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Handles playlist manager results: a loaded or expanded list replaces this screen's playlist
     * and may be passed to the service, a missing saved file triggers an expansion, and an
     * expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean useLoadedPlaylist = false;
            // Whether the service may take the new list is decided before the playlist field
            // changes, while it still names the old list: yes when the service has no playlist or
            // the same one.
            if ("com.renbelix.narodnamuzika.Radio195635.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    useLoadedPlaylist = true;
                }
                // A loaded playlist starts with the saved repeat mode (OFF when none is saved) and
                // with the shuffle mode from getShuffleMode, whatever was stored with it.
                SharedPreferences prefs = getPrefs();
                String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Only a list the manager actually holds is applied; it is then saved again with
                // the modes just set.
                Playlist p = Radio195635_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateList();
                    savePlaylist();
                    if (useLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.renbelix.narodnamuzika.Radio195635.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // An expansion takes the same path with repeat forced to OFF and no save, since
            // expandPlaylist asked the manager to save after expanding.
            if ("com.renbelix.narodnamuzika.Radio195635.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    useLoadedPlaylist = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist p = Radio195635_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    updateList();
                    if (useLoadedPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager holds no playlist.
                stopRefreshProgress();
                return;
            }
            // Only ERROR broadcasts read the status extra; ERROR_EXPANDING ends the spinner, and
            // loading or saving errors change nothing on screen.
            if (!"com.renbelix.narodnamuzika.Radio195635.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195635.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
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
     * Mirrors the service's broadcasts into the controls, but only while the service plays this
     * screen's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isCurrentPlaylistPlaying()) return;
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show pause and stop blinking, Stopped resets progress and
                // shows play, Paused shows play and starts blinking; the rows are redrawn after
                // any state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // The title is blanked on stop unless it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a non-empty text arriving while stopped is
                // blanked unless the title already shows no_track.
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
            } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title
                // unchanged.
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry in the background through the activity field and
     * returns true when any entry changed; onPostExecute redraws the rows only then and only when
     * not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio195635 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Queued downloads resume only while NetworkState allows downloading.
                boolean mobile = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean sameAs = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another list, sameAs is false, so no row is treated
                    // as current; AudioItem.empty() only fills current.
                    AudioItem current = sameAs ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked per item, so onStop's cancel ends the loop
                        // early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            final boolean sameItem = item.isSameAs(current);
                            CacheItem.CacheState state;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                boolean validNetwork = true;
                                // Kept entries count as downloaded only with the file still on
                                // disk; otherwise they are marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!activity.isFileCached(cacheItem.fileName)) {
                                        validNetwork = false;
                                    }
                                    if (!validNetwork) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else {
                                    state = cacheItem.state;
                                    // A DOWNLOADED entry is confirmed under the same file test, or
                                    // reset to NONE.
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!activity.isFileCached(cacheItem.fileName)) {
                                            validNetwork = false;
                                        }
                                        if (validNetwork) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                state = cacheItem.state;
                                // Queued entries of downloadable, non-live items are enqueued
                                // again; PLAYING or STREAMING entries that are not the current row
                                // of this list become STOPPED.
                                if (mobile && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!sameAs || !sameItem) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current row takes the live state, STREAMING or PLAYING while
                            // playing and PAUSED while paused; a stopped service leaves it and
                            // moves to the next item.
                            if (sameAs && sameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setStatus(url, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run; an entry that needs no
                    // change skips past changed = true.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                CacheItem.CacheState state;
                                boolean validNetwork = true;
                                if (cacheItem.downloaded) {
                                    if (!activity.isFileCached(cacheItem.fileName)) {
                                        validNetwork = false;
                                    }

                                    if (validNetwork) {
                                        continue;
                                    }

                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (!activity.isFileCached(cacheItem.fileName)) {
                                            validNetwork = false;
                                        }
                                        if (validNetwork) {
                                            activity.audioCacheService.setDownloaded(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService acs = activity.audioCacheService;
                }
            }
            return new Boolean(changed);
        }

        /**
         * Redraws only on a reported change, only when not cancelled, and only when the list view
         * exists.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean updates = ((Boolean) result).booleanValue();
            if (!isCancelled() && updates && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }
    }
}
