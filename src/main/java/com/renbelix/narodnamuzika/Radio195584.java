/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService,
 * sending it commands as start-service intents and following its state through local broadcasts.
 * The playlist is either built at once from resource arrays, or, when the track types mark it
 * expandable, obtained from the playlist manager service, which loads a saved JSON file or expands
 * and saves it; its replies arrive as broadcasts that replace the playlist field and reattach it
 * to the service and the adapter. Services are bound and receivers registered in onStart and
 * released in onStop, so every path that touches audioService tolerates it being null. A context
 * menu per track offers track info, ringtone/notification/alarm setting behind write-settings and
 * storage permission flows that park the request in pending fields, sharing and cache actions.
 * Shuffle and repeat choices are stored in shared preferences and reapplied to each new playlist.
 */
package com.renbelix.narodnamuzika;

import android.app.Activity;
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
import android.text.format.DateUtils;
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
 * Serves as the click listener for the control buttons and as both PlaylistAdapter callbacks (row
 * tap and row context menu); setupPlaylistView passes this instance to the adapter in all three
 * roles.
 */
public class Radio195584
extends AndromoActivity
implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Listens for the audio service's local broadcasts, registered in onStart for five actions.
     * State changes reset or refresh the title, the time text, the seek bar and the play/pause
     * buttons, then redraw the list so rows reflect the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // if playing a different playlist, ignore
            if (! isPlaylistPlaying()) return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                int playerType = intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing, so every STATE_CHANGED
                // sender must include a valid PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: // preparing
                        // While preparing, the title is read straight from the service instead of
                        // waiting for a NOW_PLAYING_TEXT_CHANGED broadcast, and the seek bar and
                        // time text go back to zero for the new track.
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updateControlButtons(true);
                        // blinkTimer hides and shows the time view while paused; stopping it can
                        // leave the view hidden mid-blink, so visibility is forced back on every
                        // time the blink stops.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing: // playing
                        // refreshPlaybackUi also restarts the once-a-second progressUpdater when
                        // the service reports it is playing, which is what keeps the time text
                        // moving after a pause.
                        refreshPlaybackUi();
                        updateControlButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped: // stopped
                        // seekBar is cleared in onStop, so it is looked up again here; on a layout
                        // without a seek bar it stays null and only the time text is reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updateControlButtons(false);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Only a real track title is blanked on stop; when the title already shows
                        // the no-track string it is kept, so that message stays visible.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;

                    case Paused: // paused
                        // Paused keeps the last position text but starts blinking it, and the
                        // buttons switch back to showing play.
                        updateControlButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }
                // recyclerView is assigned in onCreate, before onStart registers this receiver, so
                // it is not null here.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }

            else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // seekBar will not exist if using small screen
                if (seekBar != null) {
                    // The same position value feeds both the seek bar progress and the formatted
                    // time text, so the two stay in step.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }

            else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // A missing or empty now-playing text shows the no-track string. When the service
                // is stopped and the title holds something other than no-track, an incoming text
                // is blanked instead, matching the Stopped branch above, which clears the title.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        ! statusText.equals(getString(R.string.no_track))) {
                    trackName = "";
                }
                setTrackTitleText(trackName);
            }

            else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // take no action on this broadcast
            }

            else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // Errors replace the track title so the message appears in the control bar; a
                // broadcast without a message leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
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
     * Registered in onStart for the ringtone service's two result actions; both are accepted
     * without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // take no action on this broadcast
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                // take no action on this broadcast
            }
        }
    }

    /**
     * Handles replies from the playlist manager service. A loaded or expanded playlist is taken
     * from the manager's static current-playlist slot, not from the intent, then becomes this
     * screen's playlist and is attached to the audio service and the adapter. A not-loaded reply
     * starts an expansion from resources, and the expanded and error replies stop the refresh
     * spinner that expansion started.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playAfterUpdate is true when the service has no playlist yet or already plays
                // the same playlist being replaced; only then is the service switched to the new
                // instance, so playback of a different playlist is left alone. With no bound
                // service it stays false.
                boolean playAfterUpdate = false;
                if (audioService != null) {
                    playAfterUpdate = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // Repeat mode is the saved one for every reloaded playlist; shuffle comes from
                // getPlaylistMode.
                String savedRepeat = getAppPreferences().getString("REPEAT_MODE", null);
                // A missing REPEAT_MODE preference means OFF; a stored name that matches no
                // RepeatMode constant would make valueOf throw.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // get the newly loaded playlist
                Playlist loadedPlaylist = Radio195584_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves the old playlist and the whole UI unchanged.
                if (loadedPlaylist != null) {
                    // The field must be replaced before attachPlaylist and savePlaylist run,
                    // because attachPlaylist compares the service's playlist with this field and
                    // savePlaylist publishes this field to the manager.
                    playlist = loadedPlaylist;

                    // apply any shuffle/repeat mode changes to the new playlist
                    playlist.repeatMode = repeatMode;
                    // Modes are applied before the playlist is attached and saved, so the service
                    // and the saved file both get the current shuffle and repeat settings.
                    playlist.shuffleMode = shuffleMode;

                    // attach AudioService to the newly loaded playlist
                    attachPlaylist(playlist);

                    // attach the adapter views to the newly loaded playlist
                    setupPlaylistView();

                    // save the refreshed playlist
                    savePlaylist();

                    // audioService is not null here, since playAfterUpdate can only become true
                    // while it was bound; player type 3 is what this screen passes everywhere it
                    // hands the service a playlist.
                    if (playAfterUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // update and start progress display updater
                    refreshPlaybackUi();

                    // A playlist that arrives while the service is paused on it restarts the
                    // blink, because refreshPlaybackUi only handles the playing case.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) { // paused
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            }

            else if ("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // update the saved playlist on local storage
                expandPlaylist();
            }

            else if ("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same rule as in the loaded case: the service is moved to the new instance only
                // if it has no playlist or plays this same playlist.
                boolean playAfterUpdate = false;
                if (audioService != null) {
                    playAfterUpdate = audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist);
                }

                // An expanded playlist starts with repeat OFF rather than the stored REPEAT_MODE;
                // shuffle still comes from getPlaylistMode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio195584_PlaylistManager.getCurrentPlaylist();

                // Unlike the loaded case, no save is requested here; expandPlaylist asks the
                // manager to save after expanding.
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    // apply any shuffle/repeat mode changes to the new playlist
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // attach the current AudioService to the newly loaded playlist
                    attachPlaylist(playlist);

                    // attach the current adapter views to the newly loaded playlist
                    setupPlaylistView();

                    if (playAfterUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // stop UI refresh animation
                stopRefreshAnimation();
            }

            else if ("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // take no action on this broadcast
            }

            else if ("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses the generic PlaylistManager key, not the screen-specific
                // action prefix; valueOf throws on an unknown status name. Only an expansion error
                // needs action, since expansion is what starts the spinner.
                String statusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // stop UI refresh animation
                            stopRefreshAnimation();
                            break;
                        default: // other values mean don't care
                    }
                }
            }
        }
    }

    public Radio195584() {
        super();
    }

    /**
     * Carries out a ringtone, notification or alarm request once storage write permission is held.
     * requestCode 1, 2 or 3 picks the sound type and doubles as the runtime permission request
     * code, so onRequestPermissionsResult can finish the job with the parked pendingTrackIndex.
     * Without permission it either asks at once or first shows a rationale dialog; declining or
     * cancelling that dialog clears both pending fields to -1.
     */
    private void onItemClickRequest(final int requestCode, final int trackIndex) {
        final Activity activity = this;
        // The request is parked in fields because the permission result comes back later in a
        // separate callback that carries only the request code.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // check for permissions to use external storage
        if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // The same listener serves OK and Cancel, so which tells BUTTON_POSITIVE apart
                // from the negative button.
                showChoiceDialog(
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Any button other than OK, including the negative one, counts as
                                // Cancel and drops the parked request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // user clicked Continue
                                        ActivityCompat.requestPermissions(activity,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // user clicked Cancel
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // user clicked Cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

        } else {
            // Any code other than 1, 2 or 3 sets nothing but still clears the pending fields.
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Clearing here means a later permission callback cannot reuse this track index.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Codes 1, 2 and 3 are this screen's storage requests; a grant runs setTrackAsSound with the
     * parked track index, while a denial or an empty result array, as after an interrupted
     * request, does nothing. Every other code goes to the superclass. The pending fields are
     * cleared in every case, so a stale track index is never reused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6 (API 23) WRITE_SETTINGS is granted at install time, so true is returned;
     * from API 23 the user must allow it in system settings, which Settings.System.canWrite
     * reports.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return (Settings.System.canWrite(this));
        else
            return (true);
    }

    /**
     * Parks the request, then asks through a dialog whether to open the system screen where the
     * user lets this app modify system settings. The outcome arrives in onActivityResult under
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE, which resumes the parked request through
     * onItemClickRequest so storage permission is checked next.
     */
    private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
        final Activity activity = this;

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showChoiceDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // user clicked Continue
                                intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens the settings screen directly on this app's
                                // entry rather than on a list of apps.
                                intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                                activity.startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            default:
                                // user clicked Cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // user clicked Cancel
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        // resultCode is not consulted; whether the user granted the permission is checked again
        // directly.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings() == true) {
                // Both fields must still be set, because a Cancel in the dialog already cleared
                // them.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // test for permissions to set settings (including ringtone)
                    onItemClickRequest(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, so results for other requests still reach the base
        // class.
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as having telephony, so only a device that reports
        // PHONE_TYPE_NONE is treated as unable to take a ringtone.
        boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return (hasTelephony);
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid with
     * an item behind it, the item is not a live stream, and the device has telephony when a
     * ringtone is requested; the first failure shows a toast and returns. Otherwise the item, the
     * playlist folder and the RingtoneManager type go to SetRingtoneService.
     */
    private void setTrackAsSound(int itemIndex, int type) {
        // is external storage mounted?
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // getSoundTypeName throws for anything but the three RingtoneManager types, so type
            // must be one of them even on this error path.
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // get the selected item
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                audioItem = playlist.getItem(itemIndex);
            }
            if (audioItem == null) {
                Toast toast = Toast.makeText(this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
            toast.show();
        }
        // Each failure branch above already showed its own toast; this one return covers both of
        // them.
        if (audioItem == null) return;

        if (audioItem.type.isLiveStream()) {
            Toast toast = Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                    Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // if we don't have a telephony phone and this is a ring tone, fail
        if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
            toast.show();
            return;
        }

        // start service to set the ringtone
        Intent ringtoneService = new Intent(this, SetRingtoneService.class);
        ringtoneService.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", audioItem);
        // playlist is not null here, because a null playlist leaves audioItem null and returns
        // above.
        ringtoneService.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneService.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneService);
    }

    /**
     * Maps a RingtoneManager type to a localized label for the error toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        String soundTypeName = "";
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return (soundTypeName);
    }

    /**
     * One listener gets both buttons, so callers check which; dismissing with back or by touching
     * outside goes to the cancel listener instead of the click listener.
     */
    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
        // start a confirmation dialog
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Request code for the system write-settings screen, kept apart from codes 1 to 3 used by the
     * storage permission flow.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    /**
     * File name handed to the cache service as its current file when the cache connection is made.
     */
    private static final String CACHE_FILE = "audio_cache.dat";

    /**
     * Set when a non-config instance is retained across a configuration change and cleared again
     * in onPause.
     */
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * True only for expandable playlists; decides in onCreateOptionsMenu whether the refresh menu
     * item exists at all.
     */
    private boolean needRefresh;
    /**
     * Set when the spinner should run but the refresh item does not exist yet; onCreateOptionsMenu
     * starts the spinner once the item is found.
     */
    private boolean progressWhenReady;
    /**
     * The playlist this screen shows; PlaylistManagerReceiver and onServiceConnected replace it
     * whole, and when the service is on the same playlist it may be the very instance the service
     * plays.
     */
    private Playlist playlist;
    /**
     * Last text written to the track title, compared with the no-track string by the receiver and
     * saved across restarts.
     */
    private String statusText;
    /**
     * Computed from the track-type resource; chooses between loading through the playlist manager
     * and building a static list.
     */
    private boolean playlistExpandable;

    // from bundle
    AudioItem trackInfoItem;
    /**
     * Texts for the track-info dialog, filled by showTrackInfo and restored from the saved state
     * so an open dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewHtml from the UI thread; a live stream whose uri equals it is shown without a
     * network query.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is open; failure toasts from a lookup are shown only while
     * it is set.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate picks the default station; used for the share text when no track text is
     * available.
     */
    int stationIndex = -1;
    /**
     * -1 in both pending fields means no ringtone request is waiting for a permission answer.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from preferences in every onStart.
     */
    private PlayerType streamingMode = PlayerType.STREAM;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private Toast toast = null;
    private View trackInfoView;

    private static boolean defaultEnabled = true;
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Both start as partly transparent white (alpha 0xdf) and are replaced by applyThemeColors in
     * onCreate.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int controlsColor;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding marks a bind already under way
     * so onStart and playTrack do not bind twice. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private CacheLoader cacheStatusTask;
    private CacheSyncTask cacheSyncTask;

    private boolean cacheBound;
    /**
     * These flags gate the context menu entries; with the values set here only the share entry is
     * added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;

    /**
     * autoPlayPending plays track 0 once the service and the playlist are both ready;
     * autoPlayTrack carries an index from the starting intent and takes precedence. Each is
     * consumed once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;

    /**
     * Views are looked up lazily; onStop clears trackTitleView and seekBar, and playTrack clears
     * trackTitleView, so the next use looks them up again.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    private boolean titleBlinkOn = false;
    /**
     * Each tick flips the time view between visible and invisible, with titleBlinkOn holding the
     * state to show next; it runs only while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    });
    /**
     * Handler on the main thread; track-info results are posted through it so dialog and field
     * changes happen on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the position from the service on each run and schedules itself one second later only
     * while the service is playing, so it ends on its own after a pause or stop. A position of -1
     * shows 0:00, and the seek bar receives -1, which ProgressBar clamps to its minimum.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The next run is posted on whichever view exists, the seek bar on full
                    // layouts and the time view otherwise.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

	/**
	 * A primary of -1 means no swatch colour, so the control bar keeps its background; the
	 * secondary colour always goes to applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int primary, int secondary) {
        if (primary != -1) {
            controlsColor = primary;
            LinearLayout control_bar = (LinearLayout) findViewById(R.id.music_controls);
            if (control_bar != null) {
                control_bar.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(secondary);
    }

    /**
     * Picks one foreground colour for the play, pause and stop icons, the title and the time text.
     * Pure white, as onCreate passes, means no swatch colour and makes it read the toolbar theme's
     * text colour, keeping the current value when the theme attribute is absent. secondaryColor
     * becomes the theme's accent derived from that colour. SRC_IN tinting keeps each icon's shape
     * but paints it entirely in the new colour.
     */
    private void applyThemeColors(int secondary) {
        // try to match text to toolbar text
        if (secondary == 0xffffffff) {
            int colorAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (colorAttrId != 0) {
                Context colorStyleId = ThemeUtils.getThemedContext(this, colorAttrId);
                primaryColor = ThemeUtils.getTextColor(colorStyleId);
            }
        } else {
            primaryColor = secondary;
        }
        // secondaryColor defaults to primaryColor when the toolbar theme attribute cannot be
        // resolved.
        secondaryColor = primaryColor;

        int colorAttrId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (colorAttrId != 0) {
            Context colorStyleId = ThemeUtils.getThemedContext(this, colorAttrId);
            secondaryColor = ThemeUtils.getAccentColor(colorStyleId, primaryColor);
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            playBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On connect, takes the service from the binder, refreshes the controls and restarts blinking
     * if it is paused on this playlist. If a playlist is already present it attaches: a service
     * with no or an empty playlist is given this one, and a service on the same playlist makes
     * this screen adopt the service's instance. Any pending auto-play runs last, since playTrack
     * needs the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();

            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) { // paused
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Binding and the playlist manager's reply can finish in either order; the receiver
            // handles a service bound first, this handles a playlist loaded first.
            if (playlist == null || audioService == null) return;

            // if audio service connects after PlaylistLoaded broadcast received,
            // it needs to be attached to the playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                // AudioService has not been attached to playlist yet
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
                // Adopting the service's instance leaves the adapter and the service on one
                // object, so index changes made by either are seen by both.
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setPlaylist(servicePlaylist);
            }

            // autoPlayTrack wins over autoPlayPending; both are consumed so a later reconnect
            // after onStop does not start playback again.
            if (autoPlayTrack >= 0) {
                // a specific track was requested when the activity was started
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // play the first track
                playTrack(0);
                autoPlayPending = false;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, points the cache service at CACHE_FILE and passes this screen's own cache file
     * name to mergeAndDeleteCache; disconnect clears the bound flag and drops the cache status
     * task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile(CACHE_FILE);
            cacheService.mergeAndDeleteCache("Radio195584_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheStatusTask = null;
        }
    };

    // PlaylistAdapter.ItemClickListener
    @Override
    public void onItemClick(int index) {
        // ignore invalid positions
        if (index < 0) return;

        // Row taps play directly; context menu entries 14 and 15 use the same path.
        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    // PlaylistAdapter.ContextMenuListener
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id the track position, which
        // onContextItemSelected reads back. Track info needs a real item; the sound and share
        // entries depend on the allowed flags, and the ringtone entry also needs telephony.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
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
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position set in onCreateItemContextMenu; -1 is never a
        // position, so it goes to the superclass.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return (super.onContextItemSelected(item));
        }

        switch (item.getGroupId()) {
            case 6: // track info
                if (playlist == null) break;
                AudioItem audioItem = playlist.getItem(itemIndex);
                if (audioItem == null) break;
                boolean isLiveStream = audioItem.type.isLiveStream();
                // The lookup is asynchronous: the item is parked and the progress dialog shown,
                // and onPrepareDialog for DIALOG_PROGRESS starts the task that fills the dialog.
                trackInfoItem = audioItem;
                showDialog(DIALOG_PROGRESS);
                break;

            case 1: // ringtone
                // With write-settings permission the flow goes straight to the storage check;
                // otherwise the system settings screen comes first and onActivityResult resumes.
                // true is returned even while the request is still waiting.
                if (ringtoneAllowed) {
                    // canWriteSettings() tests for WRITE_SETTINGS permission
                    if (canWriteSettings()) {
                        // test for permissions to set settings (including ringtone)
                        onItemClickRequest(1, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(1, itemIndex);
                    }
                    return (true);
                }
                break;

            case 2: // notification
                if (notificationAllowed) {
                    // canWriteSettings() tests for WRITE_SETTINGS permission
                    if (canWriteSettings()) {
                        // test for permissions to set settings (including ringtone)
                        onItemClickRequest(2, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(2, itemIndex);
                    }
                    return (true);
                }
                break;

            case 3: // alarm
                if (alarmAllowed) {
                    // canWriteSettings() tests for WRITE_SETTINGS permission
                    if (canWriteSettings()) {
                        // test for permissions to set settings (including ringtone)
                        onItemClickRequest(3, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(3, itemIndex);
                    }
                    return (true);
                }
                break;

            case 4:	// Android share dialog
                // Builds a text/plain ACTION_SEND from the track's description; without a playlist
                // or an item a toast appears and nothing starts, but the entry still counts as
                // handled.
                Intent intent = null;
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemIndex);
                        if (trackItem != null) {
                            String trackName = buildNowPlayingText(trackItem);
                            if (trackName.length() == 0) {
                                trackName = getString(R.string.listening_to,
                                        StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackName);

                        } else {
                            Toast errToast = android.widget.Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG);
                            errToast.show();
                        }
                    } else {
                        Toast errToast = android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        errToast.show();
                    }
                    if (intent != null) startActivity(intent);
                    return (true);
                }
                break;

            // Downloads the track into the cache and plays it when done, skipping live streams and
            // items that are not downloadable. The play request goes to AudioService as a
            // PendingIntent carrying the track index, player type 3, playlist id, manager prefix,
            // title, and a second PendingIntent that loads the saved playlist file.
            case 11: // cache episode
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                        // A fresh request code per download matters because, with flags 0,
                        // PendingIntent.getService returns an existing matching PendingIntent with
                        // its old extras, and extras alone do not make two intents differ.
                        int requestCode = IdGenerator.next();

                        // intent to start buffering and play the downloaded file
                        Playlist loadPlaylist = playlist;
                        String loadTitle = trackItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", itemIndex);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (loadPlaylist != null)
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", loadPlaylist.id);
                        // pass broadcast action prefix of the local PlaylistManager
                        String managerPrefix = Radio195584_PlaylistManager.getPrefix();
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
                        if (loadTitle != null && ! loadTitle.isEmpty())
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", loadTitle);

                        // intent to load the playlist from its saved file
                        Intent loadIntent = Radio195584_PlaylistManager.createLoadIntent(this, "Radio195584_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(
                                this, IdGenerator.next(), loadIntent, 0);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                                playIntent, 0);
                        if (pendingIntent != null) {

                            // start caching and play when finished
                            if (cacheService != null) {
                                cacheService.download(trackItem.uri, false, true, pendingIntent);

                            } else {
                                Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;

            // Queues a download without playing it afterwards, through the bound service or a
            // DOWNLOAD intent with AUTOPLAY false.
            case 12: // enqueue for download
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null && trackItem.isDownloadable() &&
                            !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(trackItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13: // abort download
                // Aborting works only while the cache service is bound; there is no intent path
                // for it.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14:	// play
            case 15:
                playTrack(itemIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return (true);

            // Pause and stop act only when the service plays this same playlist and the position
            // is playable, so a row of this list cannot stop another list's playback.
            case 16: // pause
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isPlayable(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            // Stops playback when the service is on this playlist and the position is playable,
            // then sets that track's saved cache progress to 0; the list redraws only when one of
            // these happened.
            case 18: // reset
                if (audioService != null && playlist != null) {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isPlayable(itemIndex)){
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Removes the track's cached file through the bound cache service or, when unbound, a
            // DELETE intent.
            case 19: // delete cache file
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups return the superclass result; every handled case that breaks out
                // of the switch returns true below.
                return super.onContextItemSelected(item);
        }
        return (true);
    }

    // start or resume playing the track with the specified index
    private void playTrack(int trackIndex) {
        // The playlist's index moves first, so it changes even without a service. Playback starts
        // only when the adapter has an item at that index and the service is bound: the play
        // intent carries the index, and starting the service keeps it running after the activity
        // unbinds.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // start playing current track index
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackUi read the title from the
            // service again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Method for attaching the AudioService to the specified playlist
     * @param newPlaylist an instance of a Playlist object
     */
    private void attachPlaylist(Playlist newPlaylist) {
        // Points the service at newPlaylist while keeping the service's place. When the service's
        // playlist is not identical to this screen's, a different playlist altogether is left
        // alone, while the same playlist passes its current index on. The service's playback state
        // is copied onto the new playlist before the switch; with no service playlist it is simply
        // set.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.isIdentical(playlist)) {
                    // the service plays another playlist; leave it alone
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // transfer the current index to the new playlist
                    int newIndex = servicePlaylist.getCurrentIndex();
                    if (newIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if (newIndex == -1) {
                                // find with just URL
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * True when the service is bound and its playlist is the same playlist as this screen's, by
     * isSamePlaylist rather than object identity, whether it is playing, paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        boolean isSurahPlaying = audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
        return (isSurahPlaying);
    }

    /**
     * Does nothing unless the service is on this playlist. With a current track it sets the title
     * only when the view reference was cleared, shows the position (-1 gives 0:00) and, while
     * playing, restarts progressUpdater; removing callbacks first keeps at most one run queued.
     * Without a track the time resets. The buttons are updated in both cases.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitleText(audioService.getNowPlayingText());
                }
                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlButtons(audioService.isPlaying());
        }
	}

    /**
     * Play and pause swap visibility; pause shows only while playing on this playlist, so another
     * list's playback leaves play visible here.
     */
    private void updateControlButtons(boolean isPlaying) {
        // are we playing or not?
        boolean playing = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitleText(String title) {
        // statusText is kept even when the view is missing, since onSaveInstanceState and the
        // broadcast receiver rely on it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String title) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(title);
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being retained; onPause resets the flag.
        configRetained = true;
        return (super.onRetainCustomNonConfigurationInstance());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        // Binds the audio service with a START intent of player type 3, binds the cache service
        // and registers three receivers with the LocalBroadcastManager created in onCreate, then
        // refreshes the controls. The guards keep a repeated onStart from binding or registering
        // twice, and onStop undoes each step.
        super.onStart();

        // check preferences
        streamingMode = PodcastPreferences.getPlayerType(this);

        // bind to services
        if (! serviceBound && ! serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // register Intent broadcast receiver for messages from audio service
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // register Intent broadcast receiver for messages from SetRingtone service
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // register Intent broadcast receiver for messages from PlaylistManager service
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // update playback UI with current state
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while the manager is saving or expanding, so this save does not overlap work
        // already under way there.
        if (playlistExpandable && ! Radio195584_PlaylistManager.isSavingOrExpanding(this)) {
            // set the new playlist as the saved playlist in local storage
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding and unregistering here pair with onStart; the flags and receiver fields are
        // reset so the next onStart repeats both.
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
        // Cached views are dropped so the next use looks them up again.
        trackTitleView = null;
        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if (blinkTimer != null) {
            blinkTimer.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        stopRefreshAnimation();
    }

    @Override
    protected void onRestart() {
        // For expandable playlists, after coming back from the background: ads refresh, an
        // EXPANDED status from the manager triggers a new expansion, and a SAVED status reloads
        // the saved file with a maximum age of one day. Any other status does nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio195584_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
    protected void onDestroy() {
        // A running lookup is cancelled and the pending item dropped, so no result tries to open a
        // dialog after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the track-info dialog state and the refresh flags so onCreate can restore them; a
        // pending item there triggers a new query. The scroll position is saved only while the
        // dialog is showing.
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds a playlist from an expander with only path, modes and owner class set, makes it the
     * manager's current playlist, then asks the manager to fill it from the four resource arrays
     * and save it to the JSON file. The reply comes as PLAYLIST_EXPANDED or ERROR, and the spinner
     * runs until then. The local named playlist hides the field, which is not changed here.
     */
    private void expandPlaylist() {
        // start the playlist manager service to expand our playlist
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio195584_PlaylistManager.class);

        // static assets playlist from resource arrays
        Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander(this);
        playlist.path = "Radio195584/radio_playlist_586937_236164_195584";
        playlist.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlist.shuffleMode = getPlaylistMode();
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.ownerClassName = this.getClass().getName();
        Playlist expandedPlaylist = playlist.build();
        Radio195584_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195584_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195584_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195584_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195584_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195584_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // start UI refresh animation
        startRefreshAnimation();
    }

    /**
     * Method that populates the RecyclerView with the elements of the playlist
     * If the PlaylistAdapter has not been set, create a new instance.
     * If it has been set (such as after a refresh of the playlist), set new data.
     */
    private void setupPlaylistView() {
        // return if the view has not been inflated yet
        if (recyclerView == null) return;

        // if the PlaylistAdapter has not been set as the adapter for the RecyclerView...
        if (recyclerView.getAdapter() == null) {
            // The adapter gets this activity as context and as both listeners, with the row layout
            // of this screen.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio195584));
        } else {
            // the PlaylistAdapter has been set as the adapter for the RecyclerView,
            // so instead of creating a new instance re-assign data
            PlaylistAdapter oldAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (oldAdapter != null) oldAdapter.setPlaylist(playlist);
        }

        // use preferences to determine position in the RecyclerView
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // Restores the scroll position stored under listIndex by savePlaylistState, so the list
        // reopens near where the user left it.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // if we have a pending track to auto-play, play it now
        if (playlist != null && audioService != null) {
            // An auto-play request starts only if the service is stopped, or paused on a different
            // playlist, so it never interrupts current playback; the request is consumed either
            // way and does not fire later.
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Save the specified playlist to local storage using the PlaylistManager
     */
    private void savePlaylist() {
        // The manager reads the playlist from its static slot, not from the intent, so the slot is
        // set before the service starts.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.action.SAVE", null,
                this, Radio195584_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195584_playlist.json");
        Radio195584_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long expirationIntervalMs) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195584.PlaylistManager.action.LOAD", null,
                this, Radio195584_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195584_playlist.json");
        // Callers pass one day normally and 0 from onCreate when restoring track-info state.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationIntervalMs);
        startService(intent);
    }

    /**
     * Returns the shuffle mode for this playlist
     * @return the shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Order: stored PLAYLIST_MODE, then the current playlist's mode, then the service's, then
        // SEQUENTIAL. Example: a first launch with no stored mode, no playlist and no service
        // gives SEQUENTIAL; an unknown stored name makes valueOf throw.
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode retVal = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (retVal == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            retVal = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return (retVal);
    }

    private void savePlaylistState() {
        // preserve list position
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0; commit writes synchronously,
            // and playerState and currentTrack are stored only when a playlist exists.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void startRefreshAnimation() {
        // The spinner is the refresh item's expanded action view; without the item yet,
        // progressWhenReady defers the start to onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The deferred flag is cleared even without a menu item, so a late menu does not start a
        // spinner that is no longer wanted.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    private SharedPreferences getAppPreferences() {
        // A fixed preference file name, so the stored shuffle and repeat modes persist across
        // launches and apply to every playlist this screen loads.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    private static String getAnalyticsEventName() {
        // Builds the event name from the activity type: "Radio" gives "radio_event".
        String activityType = "Radio";
        return (activityType.toLowerCase() + "_event");
    }

    // true if the cache service holds a file with this name on storage
    private boolean cachedFileExists(String fileName) {
        // False while the cache service is unbound or the name is null or empty; otherwise checks
        // whether a file exists at the cache service's path for that name. CacheSyncTask calls it
        // from its background thread.
        return cacheService != null && fileName != null && fileName.length() > 0 &&
                new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // set the view
        super.onCreate(savedInstanceState);

        // Must exist before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set the toolbar title
        setToolbarTitle(R.string.Radio195584_activity_title);

        // set the right controls layout in place of stub view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // NO_ID lets the inflated root keep the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // set up the media controls
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            // Every control button shares this activity as listener, and onClick dispatches by
            // view id.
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

        // configure the playlist list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean shouldQuery = false;
        if (savedInstanceState != null) {
            // shouldQuery is true when the info dialog was open or a lookup was pending, which
            // makes onCreate reload the playlist with age 0.
            shouldQuery = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            if ((trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo")) != null) {
                shouldQuery = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            if ((statusText = savedInstanceState.getString("StatusText")) != null) {
                setTrackTitleText(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // was a track to play passed with the starting intent?
        Intent intent = getIntent();
        // Auto-play extras are read only on the first creation, so recreating the activity does
        // not start playback again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // is playlist manager loading the playlist?
        if (! Radio195584_PlaylistManager.isLoadingOrExpanding(this)) {

            // get type of playlist (static, auto-expanding) from array of track types resource
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195584_track_types,
                    R.array.Radio195584_track_files);

            if (playlistExpandable) {
                // locally persistent auto-expanding playlist
                needRefresh = true;
                // load playlist now - if it is older than the given age, it will be expanded
                // otherwise it will be loaded from local storage
                loadPlaylist(showingTrackInfo || shouldQuery ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                // static assets playlist from resource arrays
                Playlist.PlaylistExpander playlist = new Playlist.PlaylistExpander(this);
                // The static list is built synchronously from the four resource arrays and shown
                // at once, with no manager round trip; needRefresh is not set on this path.
                playlist.path = "Radio195584/radio_playlist_586937_236164_195584";
                Playlist.PlaylistExpander trackList = playlist.withResources(this, R.array.Radio195584_track_files,
                        R.array.Radio195584_track_titles,
                        R.array.Radio195584_track_descriptions,
                        R.array.Radio195584_track_types);
                trackList.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackList.shuffleMode = getPlaylistMode();
                trackList.repeatMode = Playlist.RepeatMode.OFF;
                trackList.ownerClassName = this.getClass().getName();
                this.playlist = trackList.build();
                setupPlaylistView();
            }
        } else {
            // the PlaylistManager service is already loading the playlist
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio195584_track_types,
                        R.array.Radio195584_track_files);
                needRefresh = playlistExpandable;
            }
            // Loading runs without a spinner; only an expansion under way shows it.
            if (Radio195584_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // adjust the volume control stream to modify audio streaming stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation is read only when the default display is available.
            displayRotation = display.getRotation();
        }

        // Pure white tells applyThemeColors to take the toolbar theme's text colour.
        applyThemeColors(0xffffffff);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return(getString(R.string.Radio195584_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return("Radio");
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
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is either shown as an always-visible icon or removed. The refresh item
        // stays only when needRefresh is set, and its reference is kept so startRefreshAnimation
        // can expand it; a spinner start deferred earlier begins here.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuVisible) {
            // add icon to menu item
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // if a refresh is pending, start the progress spinner animation
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        // Menu actions: share builds text from the service, the playlist or the station name;
        // refresh saves the list state and expands again; shuffle entries set handled false so the
        // superclass also sees them; repeat entries need a playlist and otherwise pass on.
        switch (item.getItemId()) {
            case R.id.share:
                String trackName = "";
                // Example: service text "Song" with a shareable uri U gives the listening_to
                // format of "Song", a space, then U; with no track text anywhere, the station name
                // is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String serviceTrackName = audioService.getNowPlayingText();
                    if (serviceTrackName != null && serviceTrackName.length() > 0 &&
                            ! serviceTrackName.equals(getString(R.string.no_track))) {
                        trackName = getString(R.string.listening_to, serviceTrackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (trackName.length() > 0) trackName += " ";
                        trackName += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackName = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (trackName.length() == 0) {
                    trackName = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackName);
                startActivity(intent);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;

            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else handled = false;
                break;

            case R.id.goto_current_track:
                Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                break;

            default:
                handled = false;
                break;
        }

        if (handled) {
            return true;
        } else if (super.onOptionsItemSelected(item)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Formats the title followed by the parts in brackets that are present, appends a shareable
     * uri, uses the uri alone when there is no title, and wraps everything in listening_to.
     * Example: title "Song", no artist, album "Best", year "1999" gives "Song (Best, 1999)". A
     * null item passes an empty string to listening_to.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String statusText = "";
        if (currentItem != null) {
            String songTitle = currentItem.title;
            if (songTitle != null && songTitle.length() > 0) {
                String songArtist = currentItem.artist;
                String songAlbum = currentItem.album;
                String songYear = currentItem.year;
                boolean hasArtist = (songArtist != null && songArtist.length() > 0) ? true : false;
                boolean hasAlbum = (songAlbum != null && songAlbum.length() > 0) ? true : false;
                boolean hasYear = (songYear != null && songYear.length() > 0) ? true : false;
                if (hasArtist || hasAlbum || hasYear) {
                    statusText = songTitle + " (";
                    if (hasArtist) {
                        statusText += songArtist;
                        if (hasAlbum)
                            statusText += ", " + songAlbum;
                        if (hasYear)
                            statusText += ", " + songYear;
                    } else if (hasAlbum) {
                        statusText += songAlbum;
                        if (hasYear)
                            statusText += ", " + songYear;
                    } else if (hasYear) {
                        statusText += songYear;
                    }
                    statusText += ")";
                } else {
                    statusText = songTitle;
                }
                if (currentItem.hasShareableUri()) {
                    if (statusText.length() > 0) statusText += " ";
                    statusText += currentItem.uri;
                }
            } else {
                String episodeName = currentItem.uri;
                if (episodeName != null && episodeName.length() > 0) {
                    statusText = currentItem.uri;
                }
            }
        }
        statusText = getString(R.string.listening_to, statusText);
        return(statusText);
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist (which may be the
     * same object), stores its name in preferences, and shows the message when one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through its setter, then to this screen's playlist and to
     * preferences; a message is shown only when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // List position and playback state are saved on every pause, so setupPlaylistView can
        // restore the position later.
        savePlaylistState();
        configRetained = false;
    }

    /**
     * A single Toast is reused, so quick toggles replace its text instead of queueing several
     * toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = android.widget.Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses = this.getResources().getStringArray(R.array.activity_000_classes);
        return (parentClasses);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    private static final int DIALOG_ITEM = 2;
    private static final int DIALOG_PROGRESS = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        // DIALOG_ITEM inflates the info view once and keeps it in trackInfoView for
        // onPrepareDialog and scroll saving; closing it clears showingTrackInfo. DIALOG_PROGRESS
        // cancels the lookup on back and removes itself so the next showDialog builds a fresh one.
        switch (id) {
            case DIALOG_ITEM:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For DIALOG_ITEM, each section's heading, separator and text are visible only when that
        // text is non-empty; the title always shows, with a fallback string.
        switch(id) {
            case DIALOG_ITEM:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View headingView;
                    View lineView;

                    // always show the title
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    headingView = trackInfoView.findViewById(R.id.artist_heading);
                    lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting waits until the description is laid out, so the saved
                                // scroll offset can be reached.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_PROGRESS:
                // The lookup starts each time the progress dialog is prepared. A live stream
                // queries its uri with StreamInfoTask unless the uri equals lastBadHtml, in which
                // case it shows at once with empty info; an asset goes to AssetInfoTask with a
                // file descriptor; anything else goes to RemoteInfoTask with the uri. Results
                // arrive through showTrackInfo.
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isNewHtml(trackInfoItem.uri)) {
                            final AudioItem mp3Item = trackInfoItem;
                            TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo info) {
                                    showTrackInfo(mp3Item, info);
                                }
                            };
                            trackInfoTask = new StreamInfoTask(trackInfoCallback);
                            // grab the station info from the stream
                            ((StreamInfoTask) trackInfoTask).execute(mp3Item.uri);
                        } else {
                            showTrackInfo(trackInfoItem, StreamInfo.empty());
                        }
                    } else {
                        final AudioItem mp3Item = trackInfoItem;
                        TrackInfoTask.Listener trackInfoCallback = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo info) {
                                showTrackInfo(mp3Item, info);
                            }
                        };
                        if (trackInfoItem.isAsset()) {
                            trackInfoTask = new AssetInfoTask(trackInfoCallback);
                            try {
                                AssetFileDescriptor afd = null;
                                String assetItem = mp3Item.uri;
                                // Example: folder "music" with uri "a.mp3" opens "music/a.mp3";
                                // with no folder it opens "a.mp3".
                                if (playlist == null || playlist.folder == null || "".equals(playlist.folder)) {
                                    afd = getAssets().openFd(assetItem);
                                } else {
                                    afd = getAssets().openFd(playlist.folder + "/" + assetItem);
                                }
                                // grab the track info and art from the audio
                                ((AssetInfoTask) trackInfoTask).execute(afd);
                            } catch (IOException ex) {
                                // A missing asset clears the lookup state and shows a toast only
                                // while the info dialog is marked as showing.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (showingTrackInfo) {
                                                String message = null;
                                                if (mp3Item.title != null) {
                                                    message = getString(R.string.audio_item_track_info_no_file_named, mp3Item.title);
                                                } else {
                                                    message = getString(R.string.audio_item_track_info_no_file);
                                                }
                                                Toast toast = Toast.makeText(getApplicationContext(),
                                                        message, Toast.LENGTH_SHORT);
                                                toast.show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            // grab the track info and art from the audio
                            trackInfoTask = new RemoteInfoTask(trackInfoCallback);
                            ((RemoteInfoTask) trackInfoTask).execute(trackInfoItem.uri);
                        }
                    }
                } else if (handler != null) {
                    // Without a parked item there is nothing to look up; a toast appears only
                    // while the info dialog is marked as showing.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (showingTrackInfo) {
                                Toast toast = Toast.makeText(getApplicationContext(),
                                        getString(R.string.audio_item_track_info_no_item),
                                        Toast.LENGTH_SHORT);
                                toast.show();
                            }
                        }
                    });
                }
                break;
        }
    }

    /**
     * May be called from the lookup task's thread; it clears the task state at once, then on the
     * main thread removes the progress dialog, fills the dialog fields and opens DIALOG_ITEM.
     */
    private void showTrackInfo(final AudioItem toBeShown, final StreamInfo trackInfo) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    // The identity comparison with StreamInfo.empty() marks the no-data case,
                    // which shows only the item's title and an empty stream section.
                    if (trackInfo == null || trackInfo == StreamInfo.empty()) {
                        trackInfoTitle = toBeShown.title;
                        trackInfoShoutcast = "";
                    } else {
                        String newline = System.getProperty("line.separator");

                        if (trackInfo.getSongTitle().length() > 0) {
                            // Example: item title "Radio" and stream song "Song" give "Radio", two
                            // line separators, then "Song".
                            trackInfoTitle = toBeShown.title + newline + newline + trackInfo.getSongTitle();
                        } else {
                            trackInfoTitle = toBeShown.title;
                        }

                        // A non-zero status reads as online, zero as offline; the listener counts
                        // and bitrate follow, one per line.
                        String status = trackInfo.status != 0 ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        trackInfoShoutcast = status + newline +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners,
                                        trackInfo.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners,
                                        trackInfo.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners,
                                        trackInfo.maxListeners) + newline +
                                getString(R.string.metadata_bitrate,
                                        trackInfo.bitrate);
                    }
                    // Artist, album and year are always cleared here, so those sections stay
                    // hidden for looked-up items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = toBeShown.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_ITEM);
                    isNewHtml(toBeShown.uri);
                }
            });
        }
    }

    private boolean isNewHtml(String url) {
        // True for any non-null url other than lastBadHtml; while lastBadHtml is null every
        // non-null url counts as new.
        return url != null && ! url.equals(lastBadHtml);
    }

    @Override
    public void onClick(View view) {
        // Next and previous only move the playlist's own index and redraw the list while the
        // service is elsewhere, and otherwise send the command to the service; play hands this
        // playlist to the service at its current index, or 0 without a playlist; the repeat
        // indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.next) {
                if (! isPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast errToast = android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        errToast.show();
                    }
                } else {
                    // isPlaylistPlaying being true guarantees audioService is not null here.
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (! isPlaylistPlaying()) {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast errToast = android.widget.Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        errToast.show();
                    }
                } else {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // start at the playlist's current index
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the
                // stored mode and confirming the change with a toast.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setPlaylistMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    // brings the cache states of the playlist's items in line with files and playback
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; every field read in doInBackground goes through this
         * reference from a background thread.
         */
        Radio195584 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.cacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used so no row
                    // matches as current.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        // A current item that is neither playing nor paused keeps
                                        // its cache state.
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setDownloaded(url, true);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The boxed flag tells onPostExecute whether any cache state changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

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
