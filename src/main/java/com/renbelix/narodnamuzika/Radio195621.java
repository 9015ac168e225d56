/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks per-track cache state. The playlist is
 * either built directly from resource arrays or loaded and expanded by the
 * Radio195621_PlaylistManager service. The manager's results come back as local broadcasts to
 * PlaylistManagerReceiver, which swaps the playlist in and passes it to the audio service.
 * Playback state, position and now-playing text arrive through AudioServiceReceiver and update the
 * buttons, seek bar, time and title. Per-track context menu actions open a track info dialog, set
 * sounds after permission steps, share, and download. Bindings and receivers are set up in onStart
 * and torn down in onStop; shuffle and repeat modes persist in shared preferences.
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
import android.content.res.Resources;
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

public class Radio195621 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Builds the share text for one item, in the form title, then optional parenthesised details,
     * then the shareable URI. The result always passes through the listening_to format, even when
     * nothing was collected, such as for a null item.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            // A title is required for the detailed form; without one the method falls back to the
            // bare URI below.
            if ((item.title != null && item.title.length() > 0)) {
                nowPlaying = item.title;
                String album = item.album;
                String artist = item.artist;
                String subtitle = item.year;

                final boolean includesAlbum = (album != null) && (album.length() > 0);
                final boolean includesArtist = (artist != null) && (artist.length() > 0);
                final boolean includesSubtitle = (subtitle != null) && (subtitle.length() > 0);

                // The parentheses are added only when at least one detail is present. Empty parts
                // are skipped and the rest are joined with ", " in album, artist, year order. For
                // example, title "Song", empty album, artist "Band" and year "1999" give "Song
                // (Band, 1999)".
                if (includesAlbum || includesArtist || includesSubtitle) {
                    nowPlaying += " (";
                    if (includesAlbum) {
                        nowPlaying += album;
                        if (includesArtist) {
                            nowPlaying += (", " + artist);
                        }
                        if (includesSubtitle) {
                            nowPlaying += (", " + subtitle);
                        }
                    } else if (includesArtist) {
                        nowPlaying += artist;
                        if (includesSubtitle) {
                            nowPlaying += (", " + subtitle);
                        }
                    } else if (includesSubtitle) {
                        nowPlaying += subtitle;
                    }
                    nowPlaying += ")";
                }
                // The URI is appended after a space only when the item reports it as shareable,
                // giving for example "Song (Band) <uri>".
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }
    /**
     * The last text passed to setTrackTitle. It is recorded even when the view is missing, saved
     * in the instance state, and compared with the no_track string when playback stops.
     */
    private String statusText;

    /**
     * Created and registered with broadcastManager in onStart, then unregistered and set to null
     * in onStop, so each start registers exactly one instance.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate before any receiver is registered, and used for both registering and
     * unregistering.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The dominant colour from onToolbarSwatchReady, applied as the background of the playback
     * control bar.
     */
    private int toolbarColor;

    /**
     * Vertical scroll of the track info dialog's description. It is read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog; a new dialog resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are what the track info dialog shows. They are filled by
     * showTrackInfo or by the TrackInfoCallback, read by onPrepareDialog, and carried across
     * recreation through the instance state bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before showDialog(ID_GETTING_TRACK_INFO)
     * because onPrepareDialog reads it to start the fetch. It is cleared when a result arrives,
     * the fetch fails or the progress dialog is cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info download reported an error. isNewBadHtml compares
     * against it so the same stream is not queried again. Declared volatile so a write made on any
     * thread is visible to the thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * First of the two permission steps for setting a sound, and it runs after WRITE_SETTINGS has
     * been confirmed. The sound request constant and the track index are stored in
     * pendingRequestCode and pendingRequestType, because onRequestPermissionsResult reads the
     * index from there once the asynchronous grant comes back.
     */
    private void requestSoundPermission(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingRequestType = index;

        // Check whether this app has write external storage permission or not.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Provide an additional rationale to the user if the permission was not granted
            // and the user would benefit from additional context for the use of the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The user denied before, so the reason is shown first and the system request is
                // made only from the dialog's OK button.
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both buttons share this listener and are told apart by which. OK asks
                        // for the permission with the stored request constant as request code.
                        // Cancel or any other button clears both pending values to -1, so a later
                        // result cannot act on a stale index.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request permission
                                ActivityCompat.requestPermissions(Radio195621.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog with back or an outside tap drops the pending request in
                // the same way Cancel does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };
                showConfirmDialog(rationale, listener, cancelListener);
                // The outcome arrives later in onRequestPermissionsResult; nothing more happens
                // here.
                return;
            }
            // Request permission for the first time.
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    soundType);
            // The soundType doubles as the request code, so onRequestPermissionsResult can tell
            // which sound was asked for.
            return;
        }
        // Already has permission, so request to set sound.
        switch (soundType) {
            // Maps each request constant to the matching RingtoneManager type. Any other soundType
            // value does nothing.
            case PERMISSION_REQUEST_RINGTONE:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
        }
        // Reset these here in case permission is revoked later.
        pendingRequestCode = -1;
        // The index has already been used, so the pending slot is freed.
        pendingRequestType = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxAgeMillis as
     * the maximum age extra. onCreate passes one day, or 0 while the track info dialog is being
     * shown or restored; onRestart passes one day. The outcome arrives as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.action.LOAD", null, this, Radio195621_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195621_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream and swaps the progress dialog for the info dialog.
     * It is called from the download callbacks and directly from onPrepareDialog. The pending
     * markers are cleared at once, and the UI work is posted to handler so it runs on the thread
     * that created the activity.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so it is not restored if
                    // the activity is recreated.
                    removeDialog(ID_GETTING_TRACK_INFO);
                    // The empty marker is compared by reference, so only null or the instance from
                    // StreamInfo.empty() shows just the item title and no listener data.
                    if (info == null || info == StreamInfo.empty()) {
                        trackInfoShoutcast = "";
                        trackInfoTitle = item.title;
                    } else {
                        // The stream's song title goes after the item title with an empty line
                        // between them (two separators).
                        final String sep = System.getProperty("line.separator");
                        String title = item.title;
                        if (info.getSongTitle().length() > 0) {
                            title += sep;
                            title += sep;
                            title += info.getSongTitle();
                        }
                        trackInfoTitle = title;
                        // A status of 0 reads as offline and any other value as online. Listener
                        // counts and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(info.status == 0 ?
                                R.string.metadata_status_offline : R.string.metadata_status_online)
                        + sep + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                        + sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                        + sep + getString(R.string.metadata_max_listeners, info.maxListeners)
                        + sep + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Streams carry no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their rows instead of showing values left from an
                    // earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A freshly opened dialog starts at the top of the description.
                    trackInfoScrollY = 0;
                    // Set before showDialog so onSaveInstanceState records that the dialog is
                    // open.
                    showingTrackInfo = true;
                    showDialog(ID_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Both buttons get the same click listener, which switches on the button id. The cancel
     * listener covers dismissal with back or an outside tap.
     */
    private void showConfirmDialog(String request, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(request)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Play and pause are shown one at a time. A playing state counts only while the service is
     * playing this activity's playlist, so another station playing elsewhere still shows Play
     * here. The buttons are looked up lazily and cached.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrent();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null URI that differs from the last failed one. For example, with
     * lastBadHtml "a", "a" gives false, "b" gives true and null gives false.
     */
    private boolean isNewBadHtml(String entity) {
        return ((entity != null) && !(entity.equals(lastBadHtml)));
    }

    /**
     * From API 23, WRITE_SETTINGS is granted on a system settings screen, not through a runtime
     * dialog. This records the request, explains it, and on OK opens that screen for this package
     * with request code 50. onActivityResult checks that code and continues into
     * requestSoundPermission with the stored values.
     */
    private void requestWriteSettingsPermission(int soundType, int index) {
        pendingRequestCode = soundType;
        pendingRequestType = index;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Request permission
                        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        i.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        // Request code 50 must match the check in onActivityResult, or the flow
                        // stops after the settings screen closes.
                        startActivityForResult(i, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining abandons the whole set-sound flow for this track.
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling the rationale also clears the pending request, the same as the
                // negative button.
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        showConfirmDialog(rationale, listener, cancelListener);
    }

    /**
     * Created on first use and reused, so a new message replaces the text of the toast already
     * shown instead of queuing another one.
     */
    private Toast toast = null;

    private void showToast(final String message) {
        // Null or empty messages are ignored, which lets setPlaylistMode and setRepeatMode pass
        // null to stay silent.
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
     * Works out the control bar colours and applies them to the play, pause and stop icons and to
     * the title and time texts. A value of -1 means no secondary colour was supplied, so the
     * toolbar theme's text colour is used. If that attribute does not resolve, the previous
     * textColor is kept.
     */
    private void applyToolbarColors(int secondaryToolbarColor) {
        if (secondaryToolbarColor == -1) {
            int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (attr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            textColor = secondaryToolbarColor;
        }
        // The tint starts as the text colour and becomes the theme's accent colour when the
        // toolbar theme resolves, with textColor passed as the fallback.
        tintColor = textColor;
        int attr = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (attr != 0) {
            tintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, attr), textColor);
        }
        ImageView iv = (ImageView)findViewById(R.id.play);
        if (iv != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with textColor.
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView)findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(textColor);
        }
        iv = (ImageView)findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, item not
     * a live stream, and for ringtones a telephony-capable device. Each failure shows a long
     * toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
     * RingtoneManager type, and reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int index, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                // An out-of-range index leaves item null and leads to the could-not-get-item
                // toast.
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Live streams can't be used as a sound.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name. Types other than ringtone, notification and
     * alarm throw IllegalArgumentException, and the callers in this class pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(nameId);
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions. Both recognised actions are
     * accepted without changing the UI; setAsSound shows toasts only for the checks it makes
     * itself.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here.
            } else if ("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here.
            }
        }
    }
    /**
     * Handles the playlist manager's broadcasts. LOADED swaps in the loaded playlist with saved
     * modes and saves it back. NOT_LOADED starts an expansion from resources. EXPANDED swaps in
     * the expanded list and stops the refresh spinner. ERROR stops the spinner only for expansion
     * errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local playlist is replaced. It is true when the service
                // has no playlist or holds the same one as the old local list, and it stays false
                // without a service, so the later service calls never run on null.
                boolean playing = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    playing = ((current == null) || current.isSamePlaylist(playlist));
                }
                // A loaded playlist gets the saved repeat mode, OFF when none is saved. Its
                // shuffle mode comes from getPlaylistMode.
                SharedPreferences prefs = getPrefs();
                String savedRepeatMode = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
                // The stored text must be a RepeatMode constant name, as written by setRepeatMode,
                // since valueOf throws for any other string. With nothing stored, repeat is OFF.
                Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // getCurrentPlaylist may return null. In that case the current list, the service and the
                // UI are left as they are.
                Playlist pl = Radio195621_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before the list is refreshed, so the adapter sees the
                    // carried-over current index.
                    syncServicePlaylist(playlist);
                    updateList();
                    // The modes applied above are written back through the manager.
                    savePlaylist();
                    // Only when the service was on this station's list does it take the new
                    // instance, so another station playing elsewhere is left alone.
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                    refreshPlaybackUi();
                    // A paused service on this playlist starts the blinking time display, just as
                    // on a fresh bind.
                    if (audioService != null && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource
                // arrays.
                refreshPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    Playlist current = audioService.getPlaylist();
                    playing = ((current == null) || current.isSamePlaylist(playlist));
                }
                // Unlike a load, an expansion gets repeat OFF rather than the saved repeat mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist pl = Radio195621_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateList();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE;
                    }
                }
                // The spinner stops even when no expanded playlist was available.
                hideRefreshItem();
            } else if ("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant, because valueOf throws
                // otherwise. Only ERROR_EXPANDING has a visible effect, stopping the spinner.
                String s = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(s);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the new playlist to the audio service, keeping the current track of an equal playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Returns without doing anything when there is no service or no new playlist. The callers
        // assign the playlist field first, so the identity check below compares the service's list
        // with the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist plOld = audioService.getPlaylist();
            if (plOld != null) {
                Playlist.prepare();
                if (!plOld.isIdentical(playlist)) {
                    if (!plOld.isSamePlaylist(newPlaylist)) {
                        // The service is on a different station's playlist, so it keeps that list
                        // and nothing is assigned.
                        return;
                    }
                    // Fix index of different copy of the same playlist
                    int currentIndex = plOld.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(plOld.getItem(currentIndex), audioService.getCurrentItem())) {
                        // Couldn't do it from plOld, so try the item the service is using
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            currentIndex = newPlaylist.indexOf(serviceItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Only fix if we know new index
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Sync PlaybackState
                newPlaylist.playbackState = audioService.getState();
            }
            // Assign to AudioService
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    private CacheLoader cacheRequest;

    /**
     * Background pass that reconciles the cache record of each playlist item with the files on
     * disk and with the service's playback state. It returns whether any record changed, so
     * onPostExecute refreshes the list only when needed. The loop checks isCancelled on each item,
     * and onStop cancels the task.
     */
    final class UpdateCacheTask extends AsyncTask {

        /**
         * The activity whose playlist and services are read. doInBackground dereferences it first,
         * so it must be set before execute.
         */
        Radio195621 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a bound cache service nothing is checked, and the result is
            // false.
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                // Read once per pass and used to decide whether queued items may be handed to the
                // downloader.
                final boolean networkOnline = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // Play states are set only for the service's current item, and only when the
                    // service is on this playlist; otherwise AudioItem.empty() is the comparison
                    // item.
                    final boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playing) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean current = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record marked downloaded whose file has no name or no longer
                                // exists on disk is flipped to not downloaded.
                                if (cacheItem.downloaded) {
                                    final boolean hasLocalFile = activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasLocalFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    // A record in DOWNLOADED state but not flagged is flagged when
                                    // its file exists, and reset to NONE when it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean hasLocalFile = activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (hasLocalFile) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are enqueued only while downloads are allowed, and
                                // only when the item is downloadable and not a live stream.
                                if (networkOnline && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && !(playing && current)) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The playing item is marked STREAMING or PLAYING depending on whether
                            // the service streams it, or PAUSED when paused. A stopped service
                            // leaves its record as it is.
                            if (playing && current) {
                                boolean streaming = activity.audioService.isPlaying();
                                if (streaming) {
                                    // Currently playing track;  may be
                                    // streaming, paused, or playing from cache.
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the file checks run, and no play state is
                    // touched.
                    int count = activity.playlist.size();
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    final boolean hasLocalFile = activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!hasLocalFile) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        final boolean hasLocalFile = activity.cacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (hasLocalFile) {
                                            activity.cacheService.setDownloaded(uri, true);
                                        } else {
                                            activity.cacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task uses raw types; onPostExecute casts it back to
            // Boolean.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // A cancelled task or an unchanged pass leaves the list alone.
            if (!isCancelled() && changed && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The cache reconciliation task. onStop cancels it and sets it to null.
     */
    private UpdateCacheTask cacheTask;

    /**
     * Inflated in onCreateDialog for ID_TRACK_INFO, filled in onPrepareDialog, and read in
     * onSaveInstanceState for the scroll position.
     */
    private View trackInfoView;

    /**
     * True when the playlist is managed by Radio195621_PlaylistManager (loaded, expanded and saved
     * as JSON) rather than built directly from resources. It decides the saving in onStop and the
     * reload in onRestart, and it is kept in the instance state.
     */
    private boolean playlistExpandable;

    /**
     * Shuffle mode in priority order: the saved preference, then the local playlist, then the
     * service, then SEQUENTIAL. A saved value must be a ShuffleMode constant name, as written by
     * setPlaylistMode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * When true, track 0 is played once both the list and the service are ready; updateList or
     * onServiceConnected clear it after use. onCreate resets it to false.
     */
    private boolean playFirstPending;
    /**
     * Set when the framework asks for a retained non-configuration instance and cleared in
     * onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null before the menu exists and when needsRefresh removed it
     * from the menu.
     */
    private MenuItem refreshItem;
    /**
     * Whether the refresh spinner should be showing. It is set when expansion starts before the
     * menu exists, so onCreateOptionsMenu can show it later, and it is kept in the instance state.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps the refresh item. It is set for manager-handled playlists in
     * onCreate.
     */
    private boolean needsRefresh;
    /**
     * Whether the track info dialog is open. It is cleared by the dialog's OK button and by
     * cancelling it, and saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * The list shown by the adapter. It can be null until a load or expansion finishes, and
     * onServiceConnected can replace it with the service's own copy of the same playlist.
     */
    private Playlist playlist;

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent is
     * sent; the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.action.SAVE", null, this, Radio195621_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195621_playlist.json");
        Radio195621_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists. Without the item,
     * refreshSpinning is set so onCreateOptionsMenu calls back here once the item is found. After
     * a successful expansion the flag goes back to false.
     */
    private void updateRefreshItem() {
        boolean refreshing = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            refreshing = true;
        }
        refreshSpinning = refreshing;
    }

    /**
     * Collapses the refresh action view and clears the pending-spinner flag.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the title, time, ticker and buttons in line with the service, but only while it plays
     * this playlist.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingCurrent()) {
            if (audioService.hasCurrentTrack()) {
                // The title is read from the service only when no view is cached. playTrack and
                // onStop clear the cache to force a fresh read.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                // A position of -1 from the service is shown as "0:00".
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    // Post update in a second
                    currentTimeView.removeCallbacks(progressTicker);
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }
    /**
     * Starts expansion of the station's playlist from resource arrays. A builder with the path,
     * modes and owner class is published through setCurrentPlaylist. The EXPAND intent carries the
     * array ids and file name, and asks the service to save after expanding. The spinner starts at
     * once, and the result comes back as PLAYLIST_EXPANDED or ERROR.
     */
    void refreshPlaylist() {
        // Uses the application context, unlike the load and save intents, which use the activity.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195621_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Radio195621/radio_playlist_586937_236164_195621";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio195621_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195621_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195621_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195621_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195621_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195621_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshItem();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Creates the adapter on the first call and later points it at the current playlist. It then
     * restores the scroll position saved by savePlaybackState, defaulting to row 0, in the
     * activity's own preferences rather than getPrefs().
     */
    private void updateList() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195621);
                recyclerView.setAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            // Auto-play needs both a list and a bound service; otherwise onServiceConnected
            // handles it after binding.
            if (playlist != null && audioService != null) {
                // A track index from the launching intent takes priority over playFirstPending. It
                // plays only when the service is stopped, or paused on another playlist, and is
                // reset to -1 either way so it runs once.
                if (autoPlayTrack >= 0) {
                    boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (playFirstPending) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                            playTrack(0);
                        }
                    } else {
                        // With nothing to auto-play the method ends here and playFirstPending
                        // stays untouched.
                        return;
                    }
                }
                playFirstPending = false;
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // An invalid index leaves the menu empty. Each entry uses the action as its group id and
        // the track index as its item id, and onContextItemSelected reads both back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only when the playlist returns an item for this index.
                menu.add(MENU_GROUP_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a telephony-capable device, matching the
            // check in setAsSound.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(MENU_GROUP_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(MENU_GROUP_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the track index set in onCreateItemContextMenu; -1 goes straight to the
        // superclass.
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
                case MENU_GROUP_RINGTONE:
                    if (ringtoneEnabled) {
                        // Ask user for permission on Android 6.0 (API level 23) or higher, if required.
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, index);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_NOTIFICATION_SOUND:
                    if (notificationEnabled) {
                        // Ask user for permission on Android 6.0 (API level 23) or higher, if required.
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, index);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_ALARM_SOUND:
                    if (alarmEnabled) {
                        // Ask user for permission on Android 6.0 (API level 23) or higher, if required.
                        if (canWriteSettings()) {
                            requestSoundPermission(PERMISSION_REQUEST_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM, index);
                        }
                        return true;
                    }
                    break;
                case MENU_GROUP_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                // The same text builder as the share option in the options menu
                                // when no track is playing. An empty result falls back to the
                                // station name.
                                String nowPlaying = buildNowPlayingText(selectedItem);
                                if (nowPlaying.length() == 0) {
                                    String stationName = StationNames.getName(this, stationIndex);
                                    nowPlaying = getString(R.string.listening_to, stationName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            currentItem.type.isLiveStream();
                            // Stored before showDialog because onPrepareDialog reads pendingItem
                            // to start the fetch.
                            pendingItem = currentItem;
                            showDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case MENU_GROUP_PLAY:
                case MENU_GROUP_PLAY_OPTIONS:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case MENU_GROUP_PAUSE:
                    if (audioService != null && playlist != null) {
                        // Pause applies only to the service's current track on this same playlist;
                        // any other row falls through with no effect.
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.playerType = PLAYER_TYPE;
                            // Auto-start is turned off before pausing or stopping, as in playTrack
                            // and onServiceConnected.
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_STOP:
                    if (audioService != null && playlist != null) {
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_CLEAR:
                    if (audioService != null && playlist != null) {
                        boolean update = false;
                        // Clearing resets the cached progress of the row to 0. If the row is the
                        // playing track, playback is stopped first.
                        boolean playing = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (playing) {
                            audioService.playerType = PLAYER_TYPE;
                            audioService.setAutoStart(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            update = true;
                        } else {
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                                update = true;
                            }
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        // Only downloadable, non-live items are downloaded. A bound cache service
                        // is asked directly; otherwise the cache service is started with a
                        // DOWNLOAD intent and auto-play off.
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.enqueueDownload(currentItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_GROUP_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound cache service; without one nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            cacheService.cancelDownload(currentItem.uri);
                            return true;
                        }
                    }
                    break;
                case MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        if (currentItem != null) {
                            // Deletes the cached file directly when the service is bound, or
                            // through a DELETE intent otherwise.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(currentItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", currentItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case MENU_GROUP_GET:
                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(index);
                        // Downloads the item and plays it once done. The play intent for
                        // AudioService carries the track index, player type, playlist id, manager
                        // prefix and title. A pending intent to reload the saved playlist goes
                        // with it, and the whole play intent is wrapped in a PendingIntent handed
                        // to the cache service.
                        if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                            // A fresh request code per download keeps the PendingIntents distinct,
                            // so one download's auto-play intent does not replace another's.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = currentItem.title;
                            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195621_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio195621_PlaylistManager.createLoadIntent(this, "Radio195621_playlist.json");
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // A null PendingIntent leads to the error toast instead of a download.
                            if (autoplayIntent != null) {
                                if (cacheService != null) {
                                    cacheService.download(currentItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", currentItem.uri);
                                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(cacheIntent);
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
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group either returns earlier or ends here, so the event counts as
            // consumed even when its checks let nothing happen.
            return true;
        }
        return super.onContextItemSelected(item);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Flags the configuration change before handing back the superclass's retained object.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, kept separate from the
        // activity's own preferences used for scroll position and track state.
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row, or 0 when none is, along with the playlist's playback
     * state name and current index, in the activity's own preferences. It is called from onPause
     * and before a manual refresh. commit writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A fetch still in progress is saved as the item itself, so onPrepareDialog can start it
        // again when the progress dialog is restored.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog is open;
        // otherwise the last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        // The spinner, refresh-item and expandable flags are saved so onCreate can rebuild the
        // menu and decide how to reload.
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Created with the looper of the thread that constructs the activity. Callbacks post dialog
     * work through it so that work runs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate picks the default station. It is used for the station name in share text.
     */
    int stationIndex = -1;
    /**
     * The sound request constant of a set-sound flow in progress, with -1 meaning none.
     */
    private int pendingRequestCode = -1;
    /**
     * The playlist index of the track in a set-sound flow in progress, with -1 meaning none;
     * onRequestPermissionsResult passes it to setAsSound.
     */
    private int pendingRequestType = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Starting colours used until applyToolbarColors resolves them from the toolbar theme or the
     * swatch.
     */
    private int textColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;

    /**
     * True between onServiceConnected and onStop. playTrack binds only while it is false.
     */
    private boolean audioBound = false;
    /**
     * Set when a bind starts, so onStart does not bind a second time before the connection
     * arrives; onStop clears it.
     */
    private boolean bindPending = false;

    /**
     * True between the cache service connecting and either disconnecting or being unbound in
     * onStop.
     */
    private boolean cacheBound;

    // Toggles the time display while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick applies the visibility stored in blinkShowing and then flips it, so the
            // time text alternates between shown and hidden.
            if (currentTimeView != null) {
                if (blinkShowing) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkShowing = !blinkShowing;
            }
        }
    });
    private boolean blinkShowing = false;
    /**
     * Views are looked up lazily and cached. trackTitleView and seekBar are cleared in onStop, and
     * the title also in playTrack, so they are found again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set when the binding connects and set to null in onDestroy. Most calls check it first
     * because it may be absent.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * Receives state, position, text, track and error broadcasts from the audio service. It is
     * registered in onStart and removed in onStop.
     */
    private AudioServiceReceiver audioReceiver;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceRef. The result can be null, which is
            // why the code below checks it before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            // Refreshes controls at once, since broadcasts sent while unbound or stopped were
            // missed.
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrent()) {
                // Start blinker if paused
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            // Reconciles playlists once both are present. If the service has none or an empty one,
            // it takes this list without auto-starting. If it holds the same playlist, this
            // activity adopts the service's copy so the list shows the service's current index and
            // state. A different playlist is left alone.
            if (playlist != null && audioService != null) {
                final Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio195621.this.playlist);
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);
                } else if (Radio195621.this.playlist.isSamePlaylist(playlist)) {
                    Radio195621.this.playlist = playlist;
                    audioService.playerType = PLAYER_TYPE;
                    audioService.setAutoStart(false);
                    // recyclerView is set in onCreate, before any binding is started.
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // Auto-play waits here when updateList ran before the service was bound. playTrack
                // needs the service, and it is now present.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else {
                    if (playFirstPending) {
                        playTrack(0);
                        playFirstPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };
    /**
     * On connect, the shared cache file is selected first, and only then is mergeAndDeleteCache
     * called with this station's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195621_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // cacheRequest is dropped together with the connection.
            cacheRequest = null;
        }
    };
    private void setTrackTitle(String text) {
        // Recorded before the view lookup, so the text is saved and restored even when the view is
        // not there yet.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The current index is set on the playlist even when no service is bound. Playback starts only
     * with an item from the adapter and a service: the service gets this playlist, auto-start is
     * turned off, and the play action is sent with the index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem currentItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            currentItem = adapter.getItem(index);
        }
        if (currentItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, index);
            startService(intent);
            // Forces refreshPlaybackUi to read the now-playing title again for the new track.
            trackTitleView = null;
            // If not bound yet, it binds with the same play intent and lets onServiceConnected
            // refresh; otherwise it refreshes at once.
            if (!audioBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service plays another playlist, so another
            // station's events never change this screen.
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                final String playerName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                // The STATE extra must name an AudioService.PlaybackState constant, since valueOf
                // throws otherwise.
                switch (AudioService.PlaybackState.valueOf(playerName)) {
                    case Paused:
                        // Paused shows Play and starts blinking the time.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Preparing:
                        // Preparing shows the new title and the Pause button, stops the blink and
                        // resets position to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        // Update as playing
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    case Playing:
                        // Playing refreshes position and restarts the one-second ticker through
                        // refreshPlaybackUi.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        // Update as playing
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Stopped:
                        // Stopped resets the seek bar and time, shows Play, stops the blink and
                        // clears a leftover track title. A title that already reads no_track is
                        // kept.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        // Update as stopped
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so their play markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track string. A non-empty text that arrives while
                // stopped is blanked unless no_track is already showing, which matches the Stopped
                // handling.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The time text is updated from the position extra whether or not a seek bar
                // exists; a missing extra counts as 0.
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here.
            } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                // Errors replace the title text, which setTrackTitle also records in statusText.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected void onToolbarSwatchReady(int dominantColor, int secondaryColor) {
        // A dominant colour of -1 leaves the control bar background unchanged; applyToolbarColors
        // handles a -1 secondary colour by falling back to the theme.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(secondaryColor);
    }
    @Override
    protected String getActivityTypeForAnalytics() { return "Radio"; }
    /**
     * Returns "radio_event", from "Radio" lower-cased plus "_event".
     */
    private static String getAnalyticsEventName() { String x = "Radio"; String event = x.toLowerCase() + "_event"; return event; }

    /**
     * Dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int ID_TRACK_INFO = 2;
    private static final int ID_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission. Each also serves as the soundType in
     * requestSoundPermission and is matched in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;

    /**
     * Context menu group ids select the action, while the item id carries the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_GET = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_OPTIONS = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_CLEAR = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Sent with service intents and assigned to audioService.playerType before each playlist
     * hand-off.
     */
    private static final int PLAYER_TYPE = 3;
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    private static final String EXTRA_TRACK_INDEX = "com.renbelix.narodnamuzika.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.renbelix.narodnamuzika.extra.PLAYER_TYPE";

    /**
     * These three keys live in the activity's own preferences; the KEY_ constants below are
     * instance state bundle keys.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYER_STATE = "playerState";
    private static final String KEY_CURRENT_TRACK = "currentTrack";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    /**
     * Looked up on the first Stopped broadcast and cleared in onStop.
     */
    private SeekBar seekBar;

    // Updates the seek bar and the time display once a second while playing.
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // Each run moves the seek bar and time to the service position and reschedules itself
            // one second later only while the service is playing, so the ticks stop on pause or
            // stop. A position of -1 shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // With a seek bar the tick is queued on it; otherwise it is queued on the
                        // time view.
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * True only when a service is bound, a playlist exists and the service holds the same
     * playlist. Most playback UI updates are gated on it.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case ID_TRACK_INFO:
                // Fills the info dialog from the trackInfo fields each time it is shown, including
                // after recreation. An empty title shows track_has_no_title.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleTextView.setText(trackInfoTitle);
                        } else {
                            titleTextView.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeaderView = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, stream status and description rows each show their
                    // heading, divider and text only when the value is non-empty, and are GONE
                    // otherwise, so rows from an earlier track never linger.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeaderView != null) {
                            artistHeaderView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeaderView = trackInfoView.findViewById(R.id.album_heading);
                    View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeaderView != null) {
                            albumHeaderView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeaderView = trackInfoView.findViewById(R.id.year_heading);
                    View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeaderView != null) {
                            yearHeaderView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeaderView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeaderView != null) {
                            shoutcastHeaderView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeaderView = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView svDescription = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (svDescription != null) {
                                // The scroll is posted so it applies after the new text is laid
                                // out; it restores the saved offset, or 0 for a new dialog.
                                svDescription.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        svDescription.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeaderView != null) {
                            descriptionHeaderView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case ID_GETTING_TRACK_INFO:
                // The fetch starts here, not in onContextItemSelected, so a restored progress
                // dialog starts it again from the saved pendingItem.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For live streams, a URI that failed last time skips the network and
                        // shows the empty info at once.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                                @Override
                                public void onResult(StreamInfo info) {
                                    showTrackInfo(item, info);
                                }
                                @Override
                                public void onError(String html, int code) {
                                    // The failing URI is remembered so the next request for this
                                    // stream is answered without downloading.
                                    lastBadHtml = item.uri;
                                    showTrackInfo(item, StreamInfo.empty());
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback callback = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // Both outcomes clear the pending markers before posting UI work,
                                // so a later cancel finds no task to cancel.
                                pendingTask = null;
                                pendingItem = null;
                                // Null counts as no data. In that case the progress dialog just
                                // closes.
                                if (info != null) {
                                    trackInfoTitle = info.title;
                                    trackInfoDescription = info.getDescription();
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(ID_GETTING_TRACK_INFO);
                                                showDialog(ID_TRACK_INFO);
                                            }
                                        });
                                    }
                                } else {
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(ID_GETTING_TRACK_INFO);
                                            }
                                        });
                                    }
                                }
                            }
                            public void onFailure() {
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Assets are opened by name, with the playlist folder put in front when
                        // set. For example, folder "music" and URI "a.mp3" open "music/a.mp3".
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            pendingTask = task;
                            try {
                                String assetName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetName = folder + "/" + assetName;
                                }
                                task.execute(getAssets().openFd(assetName));
                            } catch (IOException ioe) {
                                // If the asset cannot be opened, the fetch is abandoned and the
                                // progress dialog closes.
                                ioe.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(ID_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other non-stream item is read from its URI by RemoteInfoTask
                            // with the same callback.
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            pendingTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // Just in case
                    if (handler != null) {
                        // Without a pending item there is nothing to fetch, so the progress dialog
                        // closes.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(ID_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case ID_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info dialog view is built once per managed dialog and kept in trackInfoView,
                // because onPrepareDialog fills it every time the dialog is shown.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                Dialog dialog = builder
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the info dialog by OK or by cancelling clears
                                // showingTrackInfo, so it is not saved as open.
                                showingTrackInfo = false;
                            }

                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                return dialog;
            case ID_GETTING_TRACK_INFO:
                // An indeterminate progress dialog that is shown while pendingTask runs.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel pending track info task
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(ID_GETTING_TRACK_INFO);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }
    private boolean canWriteSettings() {
        // Below API 23 the permission is granted at install, so true is returned without asking.
        boolean writeEnabled = true;
        // This app only needs to request WRITE_SETTINGS permission if using API level 23 or later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeEnabled = Settings.System.canWrite(this);
        }
        return writeEnabled;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as available; only PHONE_TYPE_NONE reports no phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * These flags decide which context menu entries are added and whether their actions run.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Whether the share action stays in the options menu.
     */
    private boolean shareVisible = true;

    /**
     * One checker shared by all instances.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-handled playlists are resynced on return. The manager's last status decides
        // what happens: EXPANDED expands again, SAVED loads with a one-day age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio195621_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MILLISECS);
            }
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saves on the way out unless an expansion is running; the expansion was asked to save
        // after expanding.
        if (playlistExpandable && !Radio195621_PlaylistManager.isExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Services are unbound and all three receivers removed, so broadcasts sent while stopped
        // are missed. onStart binds again and calls refreshPlaybackUi to catch up.
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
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
        // Stops the ticker and blink and leaves the time text visible, so a later start begins
        // from a steady display.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressTicker);
        }
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            if (currentTimeView != null) {
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
        hideRefreshItem();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action with its icon, or removed from the inflated menu
        // when shareVisible is false.
        if (shareVisible) {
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
        // The refresh item is kept only when needsRefresh is set. A spinner requested before the
        // menu existed is shown now through updateRefreshItem.
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    // Repeat choices count as handled only when a playlist exists; otherwise the
                    // superclass gets the item.
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                // Stop counts as handled even when no service is bound and nothing is sent.
                handled = true;
                break;
            case R.id.refresh:
                // The scroll and track state are saved before the list is rebuilt, so updateList
                // can restore the position afterwards.
                savePlaybackState();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.share: {
                String nowPlaying = "";
                // Share text prefers the service's now-playing title, ignoring the no_track
                // placeholder, and adds the current item's shareable URI. Without a current track
                // it uses the playlist's current item. If both give nothing, it falls back to the
                // station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += serviceItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    String stationName = StationNames.getName(this, stationIndex);
                    nowPlaying = getString(R.string.listening_to, stationName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.goto_current_track:
                // This option only ever shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
        }
        // Unhandled items go to the superclass, and its result is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies the shuffle mode to both the local and the service playlist, then stores its name
     * under PLAYLIST_MODE, which getPlaylistMode reads first. A non-empty message is shown as a
     * toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the repeat mode to the service and the local playlist, then stores its name under
     * REPEAT_MODE, which the PLAYLIST_LOADED handler reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service and plays the playlist's current
                    // index, or index 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra(EXTRA_TRACK_INDEX, index);
                    intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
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
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to the service;
                // otherwise they only move the local current index and redraw the list.
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes based on the effective mode from getPlaylistMode.
                // Any mode other than SEQUENTIAL switches to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. Without a playlist the mode counts as
                // OFF, so the first tap gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager is obtained before anything that may register or unregister
        // receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio195621_activity_title);
        // The control bar is inflated from the stub into radio_controls before the button lookups
        // below, which would otherwise find nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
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
        boolean restoringTrackInfo;
        // Restores the dialog, text and menu flags. A saved pendingItem counts as restoring track
        // info, which changes the load age below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needsRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The auto-play index is taken from the intent only on a fresh start, so recreation does
        // not play the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager is idle, the playlist source is chosen here. A manager-handled list
        // loads the saved JSON, with age 0 while track info is shown or being restored and one day
        // otherwise. Any other list is built directly from the resource arrays and shown at once.
        if (!Radio195621_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195621_track_types, R.array.Radio195621_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? ONE_DAY_MILLISECS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Radio195621/radio_playlist_586937_236164_195621";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio195621_track_files,
                        R.array.Radio195621_track_titles,
                        R.array.Radio195621_track_descriptions,
                        R.array.Radio195621_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateList();
            }
        } else {
            // While the manager is busy, its result arrives by broadcast. A fresh start only works
            // out whether the list is manager-handled, and a running expansion shows the spinner.
            if (savedInstanceState == null) {
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195621_track_types, R.array.Radio195621_track_files);
            }
            if (Radio195621_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 selects the toolbar theme's text colour until a swatch supplies a colour.
        applyToolbarColors(-1);
    }

    /**
     * Track index from the AutoPlayTrack extra, with -1 meaning none. updateList or
     * onServiceConnected consumes it once.
     */
    private int autoPlayTrack = -1;

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binding happens only when neither bound nor already binding; the START intent carries
        // the player type.
        if (!audioBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only if onStop has released the previous one.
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
            IntentFilter filter = new IntentFilter("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.renbelix.narodnamuzika.Radio195621.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Shows the service's current state at once, since broadcasts sent while stopped were
        // missed.
        refreshPlaybackUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll and track state on every pause.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch so its callback does not try to show dialogs after the activity
        // is gone.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the one used when opening the WRITE_SETTINGS screen. If the permission is now
        // granted and a request is stored, the flow moves on to the storage step; otherwise the
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestSoundPermission(pendingRequestCode, pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. The track index comes from pendingRequestType,
        // stored when the request began.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared after any result, granted or not.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio195621_activity_title);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout as onCreate does.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
