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
 * Serves as its own click listener for the control buttons and as the adapter's row-click and row
 * context-menu listener, so every user action on the list or the controls lands in a method of
 * this class.
 */
public class Radio195609 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Static, so a single checker is shared by every instance; isParentReachable passes it this
     * activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no station chosen yet; onCreate replaces it with StationNames.getDefaultIndex, and
     * the share actions use it for the station name when there is no track text.
     */
    int stationIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) and the track it applies to, held
     * while a confirm dialog, the permission prompt or the write-settings screen is open; -1 in
     * both means nothing is pending, and every end of that flow puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    private int swatchColor;

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    private CacheLoader cacheHelper;

    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * A single Toast is kept and its text replaced, so a quick series of shuffle or repeat changes
     * updates one message instead of queueing several.
     */
    private Toast toast = null;

    private int textColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;

    private AudioService audioService;
    /**
     * serviceBound turns true only in onServiceConnected; bindPending marks a bindService call
     * still in flight so onStart and playTrack do not bind a second time. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;
    /**
     * Flipped on each blinker tick, so the elapsed-time view alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    private CacheSyncTask cacheTask;
    /**
     * Created with the constructing thread's Looper, which for an activity is the main thread, so
     * runnables posted here (track info, asset failure, no-track) may touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private BlinkTimer blinker;
    private Runnable progressRunnable;
    private View trackInfoView;
    private int displayRotation = -1;
    /**
     * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra; it is consumed by
     * refreshList or onServiceConnected, whichever first finds both a playlist and a service, and
     * then reset to -1. autoPlayPending asks for track 0 the same way.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    /**
     * These three flags are written to the saved instance state and read back in onCreate, so a
     * recreated activity keeps the refresh action and its progress display without reloading the
     * playlist.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    /**
     * True when the refresh progress should be shown but the menu item did not exist yet;
     * onCreateOptionsMenu expands the refresh action once it finds this set.
     */
    private boolean progressWanted;
    private MenuItem refreshItem;
    private boolean retainingConfig;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * The track whose details are being fetched; a non-null value means the "getting track info"
     * dialog is in progress, and it is saved under "GettingTrackInfo" so the fetch can be
     * restarted after recreation.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * Compared with a live stream's uri in isNewHtml; a stream info query is started only when the
     * uri differs from this value.
     */
    volatile String lastBadHtml;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private TextView trackTitleView;
    private SeekBar progressBar;
    private TextView timeCurrentView;

    public Radio195609() {
        // The blink runnable does nothing while the time view has not been found, and each run
        // toggles the view; startBlinking and stopBlinking decide when BlinkTimer runs it.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (timeCurrentView != null) {
                    timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Polls the service once a second for the position; it reposts itself only while the
        // service reports isPlaying, so the loop ends on its own after a pause or stop and needs
        // syncPlayerUi to start it again.
        progressRunnable = new Runnable() {
            @Override
            public final void run() {
                if (audioService == null) {
                    return;
                }
                // With a seek bar present the bar and the time text are both updated and the next
                // tick is posted on the bar; without one only the text changes and the tick is
                // posted on the time view. A position of -1 means the service has none, and the
                // text then shows "0:00".
                if (progressBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        progressBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        progressBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
        };
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Before Android M the write-settings permission needs no runtime grant, so the answer is
     * true; from M on, Settings.System.canWrite reports whether the user allowed it for this app.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Reports telephony unless the TelephonyManager says PHONE_TYPE_NONE; a missing
     * TelephonyManager is treated as having telephony. Used to hide and block the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The pending pair is stored first because the permission answer arrives later in
     * onRequestPermissionsResult, which reads the track from pendingTrackIndex. With storage
     * permission already granted the ringtone is set at once; otherwise a rationale dialog may
     * come before the request, and the request code passed to requestPermissions is the same 1, 2
     * or 3 that picks the ringtone type.
     */
    private void handlePermissionAndRingtone(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the field rather than the parameter, because the click
                                // arrives later; both hold the same value unless another request
                                // replaced it in between.
                                ActivityCompat.requestPermissions(Radio195609.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            // showConfirmDialog attaches this listener to the negative button as
                            // well, so any button other than positive lands here and drops the
                            // pending request.
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                // Back key or a touch outside the dialog cancels it instead of clicking a button,
                // so the pending request is dropped here too.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        }
        else {
            // Example: request code 2 with track 5 calls setRingtone(5, TYPE_NOTIFICATION). Any
            // code outside 1–3 sets nothing but still clears the pending pair below.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * On positive, opens the system write-settings screen for this package with request code 50;
     * onActivityResult checks canWriteSettings for that code and, if the pending pair is still
     * set, continues with handlePermissionAndRingtone.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The same listener serves the positive and negative buttons; callers tell them apart by
     * comparing which with BUTTON_POSITIVE.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okayListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(Radio195609.this).
                setMessage(message).
                setPositiveButton(R.string.ok, okayListener).
                setNegativeButton(R.string.cancel, okayListener).
                setOnCancelListener(cancelListener).
                create();
        dialog.show();
    }

    /**
     * The intent carries only resource IDs, the file name and flags, so the playlist descriptor
     * built here reaches the manager through the static setCurrentPlaylist, which has to run
     * before startService. The manager's PLAYLIST_EXPANDED reply is handled by
     * PlaylistManagerReceiver, and updateRefreshAction shows progress until then.
     */
    private void loadExpandedPlaylist() {
        String playlistKey = "Radio195609/radio_playlist_586937_236164_195609";
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195609_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = playlistKey;
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The shuffle mode follows the saved preference, while repeat is fixed to OFF here and
        // again when the expanded playlist arrives; only the PLAYLIST_LOADED path restores the
        // saved repeat mode.
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195609_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195609_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195609_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195609_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195609_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195609_playlist.json");
        // Asks the manager to write the expanded playlist to Radio195609_playlist.json, the same
        // file loadPlaylistFile and savePlaylist use.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * maxAge goes to the manager as MAX_AGE_MILLISECS; onCreate and onRestart pass 86400000, which
     * is 24 hours in milliseconds, and onCreate passes 0 when it is restoring track info. A
     * PLAYLIST_NOT_LOADED reply makes the receiver fall back to loadExpandedPlaylist.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.action.LOAD", null, this, Radio195609_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195609_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Moves the local playlist's cursor to the track and then looks the item up through the
     * adapter, so nothing is played if the adapter is missing or has no item at that index, or if
     * the service is not connected yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        else {
            item = null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                startService(intent);
                // Nulling the cached title view makes syncPlayerUi fetch the now-playing text
                // again, because it only sets the title while this reference is null.
                trackTitleView = null;
                // After a service disconnect audioService is still set but serviceBound is false,
                // so the service is bound again and onServiceConnected updates the screen;
                // otherwise the screen is synced now.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    syncPlayerUi();
                }
            }
        }
    }

    /**
     * The pause button shows only when the caller says playing and the service is playing this
     * activity's playlist; in every other case the play button shows. Buttons missing from the
     * layout are skipped.
     */
    private void updatePlayButtons(boolean isPlaying) {
        if (isPlaying && isPlaylistPlaying()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service holds this playlist. Removing the progress callback before
     * posting it again keeps a single one-second loop, however many times this runs.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist matches with this one, whether it
     * is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * statusText is updated even when the view cannot be found, because onSaveInstanceState stores
     * it and onCreate restores the title from it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Forces the time view visible after stopping, since the blinker could have stopped while it
     * was hidden; nothing happens before the view has been found.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Applies the mode to the service and to the local playlist, then writes its name under
     * "REPEAT_MODE", which the PLAYLIST_LOADED handler reads back; commit writes the file
     * synchronously.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Null or empty messages are ignored, which is how callers passing null for the menu actions
     * stay silent.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * A named preferences file for shuffle and repeat; the list position and playback state go to
     * the separate file from getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Priority is the saved "PLAYLIST_MODE" name, then the local playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the saved name
     * matches no ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Sets the mode on both the local playlist and the service's playlist, which after
     * onServiceConnected can be one and the same object, then saves it as "PLAYLIST_MODE".
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", mode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Like loadExpandedPlaylist, hands the playlist over through the static setCurrentPlaylist
     * before starting the SAVE action, since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.action.SAVE", null, this, Radio195609_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195609_playlist.json");
        Radio195609_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, which is
     * stored as 0. refreshList scrolls back to "listIndex"; the playback state and current index
     * are stored only when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position and handles a requested auto-play once both the playlist and the
     * service exist.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195609));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a service the auto-play request stays untouched, so
        // onServiceConnected can still start it when the service arrives.
        if (playlist == null || audioService == null) {
            return;
        }
        // The requested track plays only if the service is stopped, or paused on a different
        // playlist, so audio already playing or paused from this playlist is left alone. Example:
        // AutoPlayTrack 2 while the service is paused on this playlist plays nothing, and
        // autoPlayTrack still becomes -1.
        if (autoPlayTrack >= 0) {
            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if (autoPlayPending) {
            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                playTrack(0);
            }
        }
        else {
            return;
        }
        // Reached after either auto-play branch, so a track 0 request is used once even when the
        // service state prevented playback.
        autoPlayPending = false;
    }

    // Brings the service's playlist in line with a freshly loaded or expanded one.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            // A service with no playlist simply receives the new one below, with no index mapping
            // or state copy.
            if (currentPlaylist != null) {
                Playlist.prepare();
                // The callers assign the field playlist to the new playlist before calling, so an
                // identical service playlist needs no index mapping, and only the playback state
                // is copied.
                if (!currentPlaylist.isIdentical(playlist)) {
                    // A service playing some other playlist is left as it is.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = currentPlaylist.getCurrentIndex();
                    // The service's current index is kept while it still points at the item being
                    // played; otherwise the item is searched in the new playlist, first as an item
                    // and then by uri. Example: the playing track sat at index 4 and is at 6 in
                    // the new list, so indexOf returns 6.
                    if (trackIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem oldPlaylistItem = audioService.getCurrentItem();
                        if (oldPlaylistItem != null) {
                            trackIndex = newPlaylist.indexOf(oldPlaylistItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(oldPlaylistItem.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's state so the list and buttons keep showing playing or
                // paused after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise asks the
     * cache service for the file's path and checks that the file is there.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid and
     * holds an item, the item is not a live stream and, for ringtones, the device has telephony;
     * each failure shows a long toast and stops. Only then is SetRingtoneService started with the
     * item, the playlist's folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            AudioItem item;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws, which
     * the callers never pass.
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
     * With the menu item present its action view is expanded now and progressWanted becomes false;
     * without it progressWanted becomes true so onCreateOptionsMenu expands it later.
     */
    private void updateRefreshAction() {
        boolean indefinite = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            indefinite = false;
        }
        progressWanted = indefinite;
    }

    /**
     * Collapses the refresh action and clears progressWanted, so a menu built later does not show
     * progress either.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWanted = false;
    }

    /**
     * Negative positions are ignored; any other position plays that row.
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
     * The group ID picks the action (1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info)
     * and the item ID carries the row position; onContextItemSelected reads both back. Nothing is
     * added for a position the playlist rejects.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the row has an item; the other options depend on
                // their allow flags, and the ringtone option also needs telephony.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195609_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Delegates to the shared static checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Order matters: the control views are created and wired first, saved state is read before the
     * playlist is loaded so the track-info flags can choose the load's max age, and the theme
     * colors are applied last to the views that now exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195609_activity_title);
        // The music_controls stub is filled with the radio_controls layout; NO_ID keeps the
        // inflated root's own ID, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            boolean success = stub.inflate() != null;
            if (!success) {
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
        // The layout is expected to contain the recycler; the list and its layout manager are set
        // here before any playlist arrives.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        // True when the track info dialog was showing or a track info fetch was running when the
        // state was saved.
        boolean restoredTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredTrackInfo = showingTrackInfo;
            // The keys read here must match those written in onSaveInstanceState, including
            // "LastBad7Html" and "GettingTrackInfo".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoredTrackInfo = true;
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
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Launch extras are read only on a fresh start, so recreating the activity does not start
        // the auto-play track again.
        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // If the manager is not already busy, an expandable playlist is loaded from its saved file
        // and a plain one is built right here from the resource arrays and shown. If it is busy,
        // its pending broadcast will deliver the playlist, so only the flags are set and, while it
        // expands, the progress is requested.
        if (!Radio195609_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195609_track_types, R.array.Radio195609_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // Example: a plain launch loads with a max age of 86400000 ms; when the track info
                // dialog is being restored the max age is 0.
                boolean immediateLoad = !showingTrackInfo && !restoredTrackInfo;
                loadPlaylistFile( immediateLoad
                        ? 86400000L
                        : 0L
                );
            }
            else {
                // Builds the playlist from the four resource arrays with the saved shuffle mode
                // and repeat OFF, then shows it at once.
                String playlistKey = "Radio195609/radio_playlist_586937_236164_195609";
                Playlist.PlaylistExpander keyedExpander = new Playlist.PlaylistExpander(this);
                keyedExpander.path = playlistKey;
                Playlist.PlaylistExpander expander = keyedExpander.withResources(this, R.array.Radio195609_track_files, R.array.Radio195609_track_titles, R.array.Radio195609_track_descriptions, R.array.Radio195609_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio195609_track_types, R.array.Radio195609_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Asks for the refresh progress while the manager is still expanding; the
            // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it again.
            if (Radio195609_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        // Volume keys pressed on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // Records the display's rotation when the activity is created.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the text color from the toolbar theme;
        // onToolbarSwatchReady applies it again with the swatch's text color.
        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service with the START action and player type 3 unless it is already bound
     * or binding, binds the cache service, and registers the three local receivers. Each receiver
     * is registered only while its field is null, and onStop nulls it after unregistering, so a
     * start and stop cycle never registers twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            filter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Does nothing until the service is connected; onServiceConnected calls it again.
        syncPlayerUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The track info scroll position is taken only while that dialog is showing and its view
        // exists; otherwise the last stored value is kept in the field but not written.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWanted);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Saves the list position and playback state on every pause, so refreshList can scroll back to
     * them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
    }

    /**
     * Request codes 1–3 come from handlePermissionAndRingtone; a grant sets the pending track as
     * that type, a denial does nothing, and other codes go to the superclass. The pending pair is
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission; if the
     * setting is now allowed and a request is still pending, the storage permission step follows,
     * otherwise the request is dropped. All codes are passed on to the superclass too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        handlePermissionAndRingtone(pendingRequestCode, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * When an expandable playlist's screen comes back from being stopped, the manager's stored
     * status decides what to reload: EXPANDED expands from resources again and SAVED loads the
     * file with a one-day max age; other statuses reload nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195609_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
            }
        }
    }

    /**
     * -1 means no swatch color, so the controls' background is kept; the text color is applied in
     * both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            Radio195609.this.swatchColor = swatchColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(Radio195609.this.swatchColor);
            }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters the receivers and stops the progress loop,
     * releasing in onStop what onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio195609_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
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
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        // Dropping these cached view references makes the next update look them up again; the
        // title one also lets syncPlayerUi reload the now-playing text after a restart.
        trackTitleView = null;
        progressBar = null;
        stopBlinking();

        hideRefreshAction();
    }

    /**
     * Cancels a running track info task and drops the pending item and the service reference
     * before the activity goes away.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A textColor of -1 means the color is taken from the toolbar theme; if the theme attribute
     * cannot be resolved the previous textColor stays. The play, pause and stop icons are tinted
     * with SRC_IN and the title and time texts get the same color.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.textColor = textColor;
            }
        }
        else {
            this.textColor = textColor;
        }
        this.tintColor = this.textColor;

        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), this.textColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(Radio195609.this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(Radio195609.this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView statusText = (TextView) findViewById(R.id.track_title);
        if (statusText != null) {
            statusText.setTextColor(Radio195609.this.textColor);
        }
        statusText = (TextView) findViewById(R.id.time_current);
        if (statusText != null) {
            statusText.setTextColor(Radio195609.this.textColor);
        }
        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(Radio195609.this.textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The share item is pinned to the action bar when showShareAction is set and removed
     * otherwise. The refresh item is kept only when refreshNeeded is true, and a progress display
     * requested before the menu existed is started now through updateRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        MenuItem shareItem = null;
        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        boolean addRefreshAction;
        if (refreshNeeded) {
            addRefreshAction = false;
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                updateRefreshAction();
            }
        }
        else {
            addRefreshAction = false;
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, addRefreshAction);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here set result to true; anything left false, including the shuffle items
     * after their mode change, is still passed to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode mode;
        Playlist.RepeatMode repeatMode;
        boolean result = false;

        switch (item.getItemId()) {
            // Saves the list position first so the list returns to it after the re-expanded
            // playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                loadExpandedPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(Radio195609.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Radio195609.this, audioService.getClass()));
                }
                result = true;
                break;
            // The repeat items act only when a playlist exists; without one they fall through to
            // the superclass.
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
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, null);
                break;
            case R.id.shuffle_mode_on:
                mode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(mode, null);
                break;
            // Text is built from the service's now-playing text and, when shareable, the current
            // item's uri; without a current service track it comes from the local playlist's
            // current item. If both give nothing, the shared text names the station.
            case R.id.share:
                String trackText = "";
                // A now-playing text equal to the no_track string is left out, so it is never
                // shared as a title.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackText = getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackText.length() > 0) {
                            trackText += " ";
                        }
                        trackText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackText = describeTrack(playlist.getCurrentItem());
                }
                String shareText;
                if (trackText.length() == 0) {
                    shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                else {
                    shareText = trackText;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                result = true;
                break;
        }

        if (!result) {
            if (!super.onOptionsItemSelected(item)) {
                result = false;
            }
            else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Formats "Title (Album, Artist, Year)", leaving out empty parts and dropping the parentheses
     * when all three are empty; example: title T, no album, artist A, year Y gives "T (A, Y)". A
     * shareable uri is appended after a space. Without a title only the uri is used, and the
     * result always goes through the listening_to format string.
     */
    private String describeTrack(AudioItem item) {
        String shareString = "";
        boolean hasTrack = false;
        if (item != null) {
            String shareTitle = item.title;
            if (shareTitle != null && shareTitle.length() > 0) {
                hasTrack = true;
            }
            if (hasTrack) {
                String shareAlbum = item.album;
                String shareArtist = item.artist;
                String shareYear = item.year;
                boolean hasAlbum = shareAlbum != null && shareAlbum.length() > 0;
                boolean hasArtist = shareArtist != null && shareArtist.length() > 0;
                boolean hasYear = shareYear != null && shareYear.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    shareString = shareTitle + " (";
                    if (hasAlbum) {
                        shareString += shareAlbum;
                        if (hasArtist) {
                            shareString += ", " + shareArtist;
                        }
                        if (hasYear) {
                            shareString += ", " + shareYear;
                        }
                    }
                    else if (hasArtist) {
                        shareString += shareArtist;
                        if (hasYear) {
                            shareString += ", " + shareYear;
                        }
                    }
                    else if (hasYear) {
                        shareString += shareYear;
                    }
                    shareString += ")";
                }
                else {
                    shareString = shareTitle;
                }
                if (item.hasShareableUri()) {
                    if (shareString.length() > 0) {
                        shareString += " ";
                    }
                    shareString += item.uri;
                }
            }
            else {
                String shareUrl = item.uri;
                if (shareUrl != null && shareUrl.length() > 0) {
                    shareString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, shareString);
    }

    /**
     * The item ID is the row position set in onCreateItemContextMenu and the group ID the action;
     * -1 and unknown groups go to the superclass, and every handled group ends by returning true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1:
                // Ringtone, notification and alarm all go through the write-settings check first
                // and then the storage permission; the group number is passed on as the request
                // code.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionAndRingtone(1, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionAndRingtone(2, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handlePermissionAndRingtone(3, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Shares the chosen row's description, not the one playing; a missing playlist or item
            // shows an error toast and nothing is sent.
            case 4:
                if (shareAllowed) {
                    AudioItem track;
                    String shareString;
                    Intent sendIntent = null;
                    String shareText;
                    if (playlist != null) {
                        track = playlist.getItem(trackIndex);
                        if (track != null) {
                            shareString = describeTrack(track);
                            if (shareString.length() == 0) {
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            else {
                                shareText = shareString;
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(Radio195609.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(Radio195609.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Stores the row as pendingItem and shows dialog 3; onPrepareDialog for that ID starts
            // the fetch that fills the info dialog.
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        track.type.isLiveStream();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            // Download then play: only for downloadable items that are not live streams. The play
            // intent names the track index, playlist ID, manager prefix and title, and carries a
            // second PendingIntent that loads the saved playlist file, so the service can play the
            // track once the cache has downloaded it.
            case 11:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // Separate IdGenerator codes keep the two PendingIntents apart, since
                        // PendingIntent matching ignores extras and an equal request code would
                        // return an existing one.
                        int requestCode = IdGenerator.next();
                        Playlist oldPlaylist = playlist;
                        String pendingTitle = track.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (oldPlaylist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", oldPlaylist.id);
                        }
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195609_PlaylistManager.getPrefix());
                        if (pendingTitle != null && !pendingTitle.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", pendingTitle);
                        }
                        Intent loadIntent = Radio195609_PlaylistManager.createLoadIntent(this, "Radio195609_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise a DOWNLOAD intent carries the uri, the autoplay flag and
                            // the play PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent dlIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                dlIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                                dlIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                dlIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(dlIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            // Queues the download without playing; unbound, the DOWNLOAD intent is sent with
            // AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(track.uri);
                        } else {
                            Intent dlIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            dlIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                            dlIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(dlIntent);
                        }
                    }
                }
                break;
            // Cancelling needs the cache service to be bound; otherwise nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                    }
                }
                break;
            // Both groups play the row.
            case 14:
            case 15:
                playTrack(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service is playing this playlist and the row is its
            // current track.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio195609.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio195609.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the track that is current in the service, playback stops and the cached progress
            // goes back to 0; for any other row only the progress is reset, which needs the cache
            // service. The list is redrawn only if something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean isSameTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean updated = false;
                    if (isSameTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        updated = true;
                    }
                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound cache service, or through a DELETE intent
            // when it is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                        } else {
                            Intent delIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", track.uri);
                            startService(delIntent);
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
     * Views are told apart by ID. Play hands the local playlist to the service and starts it at
     * the playlist's current index, or at 0 without a playlist; pause and stop only send the
     * service's actions.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int i = view.getId();
        if (i == R.id.play) {
            if (audioService == null) {
                return;
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            startService(intent);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
        else if (i == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (i == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (i == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only the local cursor moves and the list is redrawn, with no playback started.
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio195609.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (i == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(Radio195609.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (i == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from getPlaylistMode, and confirms
            // with a toast.
            Playlist.ShuffleMode playlistMode = getPlaylistMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (i == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF; without a playlist the cycle starts as if
            // it were OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    /**
     * ID 2 is the track info dialog, whose view is kept in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll position. ID 3 is the indeterminate
     * progress shown while the details are fetched.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView).
                        setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // The OK button and a cancel both clear showingTrackInfo, so a
                                // later recreation does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();

            case 3:
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress stops the fetch and removes the dialog, so the
                        // next showDialog(3) builds it again; with no task running the cancel only
                        // closes it.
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
        return super.onCreateDialog(id);
    }

    /**
     * For ID 2 each section gets its text or is hidden with its heading and divider when the value
     * is empty. For ID 3 the fetch for pendingItem starts here, so it runs each time that dialog
     * is prepared.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView title;
            View heading;
            View line;
            TextView text;

            title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                // An empty title shows the track_has_no_title string instead of leaving the
                // heading blank.
                title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                        ? trackInfoTitle
                        : getString(R.string.track_has_no_title)
                );
            }
            heading = trackInfoView.findViewById(R.id.artist_heading);
            line = trackInfoView.findViewById(R.id.artist_line);
            text = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoArtist);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            heading = trackInfoView.findViewById(R.id.album_heading);
            line = trackInfoView.findViewById(R.id.album_line);
            text = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoAlbum);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            heading = trackInfoView.findViewById(R.id.year_heading);
            line = trackInfoView.findViewById(R.id.year_line);
            text = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoYear);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            heading = trackInfoView.findViewById(R.id.shoutcast_heading);
            line = trackInfoView.findViewById(R.id.shoutcast_line);
            text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoShoutcast);
                    text.setVisibility(View.VISIBLE);
                }
            }
            else {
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
            heading = trackInfoView.findViewById(R.id.description_heading);
            line = trackInfoView.findViewById(R.id.description_line);
            text = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (text != null) {
                    text.setText(trackInfoDescription);
                    text.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after the description has been laid out;
                    // trackInfoScrollY is the saved position, or 0 for a newly opened dialog.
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
            }
            else {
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
        else if (id == 3) {
            // The item is copied into a final local because the task callback and the failure
            // runnable keep it after pendingItem is cleared.
            if (pendingItem != null) {
                final AudioItem track = pendingItem;
                boolean isLive = track.type.isLiveStream();
                if (isLive) {
                    // A live stream is queried for stream info only when its uri differs from
                    // lastBadHtml; otherwise the info dialog opens at once with
                    // StreamInfo.empty(), which shows the title and description without a stream
                    // section.
                    final boolean isNewUrl = isNewHtml(track.uri);
                    if (isNewUrl) {
                        pendingItem = track;
                        Radio195609StreamInfoCallback callback = new Radio195609StreamInfoCallback(this, track);
                        StreamInfoTask infoTask = new StreamInfoTask(callback);
                        pendingTask = infoTask;
                        infoTask.execute(new String[] { track.uri });
                    }
                    else {
                        showTrackInfo(track, StreamInfo.empty());
                    }
                }
                else {
                    pendingItem = track;
                    Radio195609TrackInfoCallback callback = new Radio195609TrackInfoCallback(this, track);
                    // Bundled assets are read from a file descriptor opened in the playlist's
                    // folder; everything else goes to RemoteInfoTask with the uri.
                    if (track.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        pendingTask = assetInfoTask;
                        try {
                            String fileName = track.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder uses the uri alone.
                            String assetPath = folderName != null && !"".equals(folderName)
                                    ? folderName + "/" + fileName
                                    : fileName;
                            AssetFileDescriptor fd = getAssets().openFd(assetPath);
                            assetInfoTask.execute(new AssetFileDescriptor[] {fd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the pending fields are cleared and a
                            // failure runnable is posted to the handler instead of starting a
                            // task.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                Radio195609AssetFailureRunnable failureRunnable = new Radio195609AssetFailureRunnable(this, track);
                                handler.post(failureRunnable);
                            }
                        }
                    }
                    else {
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(callback);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(new String[] {track.uri});
                    }
                }
            }
            else if (handler != null) {
                // With no pending item, a runnable posted to the handler reports that there is no
                // track.
                Radio195609NoTrackRunnable noTrackRunnable = new Radio195609NoTrackRunnable(this);
                handler.post(noTrackRunnable);
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, true otherwise.
     */
    private boolean isNewHtml(String currentHtml) {
        boolean isNewHtml;
        if (currentHtml != null && !currentHtml.equals(lastBadHtml)) {
            isNewHtml = true;
        }
        else {
            isNewHtml = false;
        }
        return isNewHtml;
    }

    /**
     * Fills the fields that onPrepareDialog shows. Artist, album and year are always set empty
     * here, so those sections are hidden, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, StreamInfo info) {
        String shoutcastInfo;
        if (info != null && info != StreamInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A non-empty stream song title is put under the item title after a blank line;
            // example: item "Station" and song "Song" give "Station", an empty line, then "Song".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSep + lineSep + info.getSongTitle()
                    : item.title;
            // One line each for status (online when status is non-zero), current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcastInfo = new StringBuilder().
                    append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).
                    append(lineSep).
                    append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).
                    append(lineSep).
                    append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).
                    append(lineSep).
                    append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).
                    append(lineSep).
                    append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).
                    toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called by the info callbacks. The pending fields are cleared first so a save or a
     * progress-dialog cancel no longer refers to the finished fetch; the dialog work is posted to
     * the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info fields are set and dialog 2
                    // is shown, and the scroll resets to the top for this track.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * In the background it matches each playlist item's cache record against the file on disk and
     * the service's playback, and returns whether any record changed; onPostExecute then redraws
     * the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio195609 activity;

        @Override
        protected final Boolean doInBackground(Void... args) {
            boolean updatesMade = false;
            // Does nothing and returns false unless both a playlist and the bound cache service
            // exist.
            if (activity.playlist != null && activity.cacheService != null) {
                // Queued downloads are restarted only when NetworkState.isDownloadAllowed() says
                // so.
                boolean mobileAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playlistPlayerActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is not on this playlist, the comparison item is
                    // AudioItem.empty(), so no row counts as the playing track.
                    AudioItem playlistTrack = playlistPlayerActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on every item, so cancel(true) in onStop ends the
                    // pass part way through.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean desiredTrack = item.isSameAs(playlistTrack);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded keeps that mark only while the
                                    // cached file exists.
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, false);
                                        updatesMade = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A record in DOWNLOADED state without the downloaded mark
                                    // gets the mark if the file exists and is reset to NONE if it
                                    // does not.
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    updatesMade = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Records in PLAYING or STREAMING state that are not the track the
                                // service plays from this playlist are set to STOPPED.
                                if (mobileAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlayerActive || !desiredTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updatesMade = true;
                                }
                            }
                            // The track being played is marked STREAMING or PLAYING, or PAUSED; a
                            // stopped service leaves its record as it is.
                            if (playlistPlayerActive && desiredTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    updatesMade = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updatesMade = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the downloaded marks and files are
                    // reconciled, with no queueing or playback states.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    }
                                    else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                updatesMade = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return updatesMade;
        }

        /**
         * A cancelled task never redraws, and a pass that changed nothing leaves the adapter
         * alone.
         */
        @Override
        protected final void onPostExecute(Boolean updatesMade) {
            if (!isCancelled()) {
                if (updatesMade) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * On connect the service reference is taken from the binder, the screen is synced and the
     * blinker started if this playlist is paused. The playlists are then reconciled, and a pending
     * auto-play runs here when the playlist existed before the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) (((ServiceBinder) service).serviceRef.get());
            serviceBound = true;
            syncPlayerUi();
            if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service already holds a non-empty playlist matching this one, its object
                // is adopted so index and state are shared and the adapter shows it; a different
                // non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // A service with no playlist, or an empty one, is given this activity's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Unlike refreshList, this plays the requested track without checking the
                // service's state, and clears both auto-play requests.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is pointed at "audio_cache.dat" and asked to merge this
     * screen's "Radio195609_cache.dat" into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) (((ServiceBinder) service).serviceRef.get());
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195609_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Broadcasts are ignored unless the service holds this playlist, so another screen's playback
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the pause button, stops the blink and resets the progress to
                    // 0:00 before the track starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        syncPlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    // The title is cleared unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and blinks the time until another state stops
                    // it.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position from the extra moves the bar if it is present and always
                // updates the time text; a missing extra counts as 0.
                if (progressBar != null) {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows the no_track string. A non-empty text arriving
                // while the service is stopped blanks the title instead, unless the title
                // currently shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; TRACK_CHANGED is received but changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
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

            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Answers the manager's broadcasts: LOADED and EXPANDED install the manager's current
     * playlist, NOT_LOADED falls back to expanding from resources, and ERROR only hides progress
     * for expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced: true when the service has no playlist
                // or holds the one about to be replaced, and in that case the new playlist is
                // handed to the service below.
                boolean isAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                SharedPreferences prefs = getPrefs();
                String savedRepeatMode = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                // The loaded playlist gets the saved repeat mode, OFF if none was saved, and the
                // saved or inherited shuffle mode.
                Playlist.RepeatMode repeatMode = savedRepeatMode != null ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist resultPlaylist = Radio195609_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // Saves the newly loaded playlist back to its file, since the modes and merged
                    // index may have changed it.
                    savePlaylist();
                    if (isAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlayerUi();
                    if (audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // A file that could not be loaded, for example one older than the requested max age,
            // is rebuilt by expanding the resources.
            if ("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadExpandedPlaylist();
                return;
            }
            // The expanded playlist always starts with repeat OFF, and its progress is hidden even
            // when the manager returned no playlist.
            if ("com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAutoPlay = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist resultPlaylist = Radio195609_PlaylistManager.getCurrentPlaylist();
                if (resultPlaylist != null) {
                    playlist = resultPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    if (isAutoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
                return;
            }
            if (!"com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195609.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes anything here, by hiding the refresh progress;
                // saving and loading errors are ignored, and valueOf throws for a status name
                // PlaylistStatus does not define.
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }
}
