/*
 * Runs a radio playlist screen: a RecyclerView of tracks with play, pause and stop controls,
 * backed by a bound AudioService for playback and a bound AudioCacheService for downloaded files.
 * The playlist is either built at once from resources or requested from
 * Radio194862_PlaylistManager. The manager's local broadcasts hand it back through a static slot,
 * and applyServicePlaylistState then reconciles it with whatever the service is playing. Service
 * connection callbacks and AudioServiceReceiver drive the title, time, seek bar, play/pause
 * buttons and paused blinking. onStart binds the services and registers the receivers, and onStop
 * saves, unbinds and unregisters them.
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

import com.renbelix.narodnamuzika.Playlist.AdvanceReason;
import com.renbelix.narodnamuzika.Playlist.ExpandMode;
import com.renbelix.narodnamuzika.Playlist.RepeatMode;
import com.renbelix.narodnamuzika.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio194862 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * One checker is shared by every instance of this activity; isParentReachable passes it this
     * activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    
    /**
     * Stays -1 until onCreate fills it from StationNames.getDefaultIndex. Both share paths use it
     * to pick the station name that is shared when no track text is available.
     */
    private int stationIndex = -1;
    private int toolbarColor;
    /**
     * ARGB colour for the play, pause, stop, title and time views. It starts as white with alpha
     * 0xDF and is replaced by applyToolbarColors once a theme or swatch colour is known.
     */
    private int toolbarTextColor = 0xDFFFFFFF;
    /**
     * Derived in applyToolbarColors from toolbarTextColor and the toolbar theme's accent colour.
     */
    private int toolbarTextColorAlt = 0xDFFFFFFF;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * The playlist shown in the list. It is replaced when the manager broadcasts a loaded or
     * expanded playlist. It is also replaced by the service's own instance when onServiceConnected
     * finds that the service holds the same playlist, so the activity and the service then work on
     * one object.
     */
    private Playlist playlist;
    /**
     * Set by audioServiceConnection and cleared only in onDestroy. Unbinding in onStop leaves the
     * reference in place, so the code below checks it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected clears it.
     */
    private boolean serviceBound = false;
    /**
     * onStart binds the cache service only while this is false, and onStop unbinds only while it
     * is true.
     */
    private boolean cacheServiceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so onStart does not
     * bind a second time while an earlier bind is still pending. onStop resets it together with
     * serviceBound.
     */
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The last text passed to setTrackTitle, kept even when no title view exists. It is saved
     * across recreation and compared with the no_track string to decide whether a stopped player
     * blanks the title.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private CacheLoader cacheMonitor;
    private PlayerType preferredPlayerType = PlayerType.STREAM;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on. With the values given here, the ringtone, notification and
     * alarm entries are not offered, and sharing is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the share action in the toolbar or removes it.
     */
    private boolean shareVisible = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * Flipped on each blink tick. The visibility set in a tick follows the value before the flip,
     * so the time view alternates between shown and hidden.
     */
    private boolean blinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread. It is used to post
     * track info and dialog work to that thread's queue.
     */
    private final Handler handler = new Handler();
    /**
     * Cancelled and dropped in onStop, so a background scan stops once the activity is no longer
     * visible.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean configChanging;

    // Rotation of the default display when the activity was created
    private int rotation = -1;
    
    // Ringtone permission request support
    private int pendingRingtoneType = -1;
    /**
     * Hold the requested sound type (1 ringtone, 2 notification, 3 alarm) and the item index while
     * a permission dialog or the system settings screen is open, so the result callbacks can
     * finish the job. -1 means nothing is pending, and the paths that end a request reset both.
     */
    private int pendingItemIndex = -1;
    
    // Auto-play support
    private int autoPlayTrack = -1;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra on first creation, and
     * autoPlayPending asks for track 0. Whichever of onServiceConnected and refreshPlaylistView
     * runs with both a playlist and a service consumes them.
     */
    private boolean autoPlayPending;
    
    // Track info dialog state
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState and
     * reapplied in onPrepareDialog, and showTrackInfo resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the track info dialog. onPrepareDialog hides any section whose
     * text is null or empty, and all of them survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 should be visible. onPrepareDialog fills the dialog only when it is set,
     * and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched behind progress dialog 3. It is saved as a Parcelable,
     * and a restored value makes onCreate treat track info as requested.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, if any. It is cancelled by the progress dialog's cancel handler and
     * in onDestroy, and cleared by showTrackInfo when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item URIs in isNewHtml, and read from and written to the bundle under the
     * LastBad7Html key. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    
    // Keep track of whether action bar will require a refresh control
    private boolean playlistExpandable;
    /**
     * playlistExpandable records whether the playlist comes through the manager; needRefreshAction
     * keeps the refresh item in the options menu and is set when the playlist can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * The menu item that shows the refresh spinner. It is null before the menu is built or when
     * the menu has no refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh started before the menu existed; onCreateOptionsMenu then starts the
     * spinner. It is saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;

    /**
     * Updates the {@link #audioService} reference and calls {@link #updateNowPlaying()}.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder must be this app's ServiceBinder; any other binder type would throw
            // ClassCastException at this cast.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            // updateNowPlaying needs audioService set first, and it changes nothing unless the
            // service is playing this activity's playlist.
            updateNowPlaying();

            // Start blink when connect occurs while paused
            if (audioService != null && isPlayingPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            
            // Send the current playlist to the service so playback can be maintained
            if (playlist == null || audioService == null) {
                return;
            }
            // There are three outcomes. A service without tracks receives this playlist. A service
            // holding the same playlist wins, and its instance replaces the activity's, so both
            // see one current index and playback state. A service playing some other playlist is
            // left untouched.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                // Player type 3 is the value this activity passes each time it hands the service a
                // playlist or starts playback.
                audioService.playerType = 3;
                audioService.setAutoStart(false);
            } else if (playlist.isSamePlaylist(servicePlaylist)) {

                // Update the current playlist to the most recent state of the same playlist
                playlist = servicePlaylist;
                audioService.playerType = 3;
                audioService.setAutoStart(false);

                // The adapter is switched to the service's instance so the list reads from the
                // same object the service advances.
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            // Auto-play is consumed here when the service connects after the playlist exists;
            // refreshPlaylistView covers the opposite order. Unlike that path, this one starts the
            // track without first checking the service's playback state.
            if (autoPlayTrack >= 0) {
                playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                playTrack(0);
                autoPlayPending = false;
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * Updates the {@link #audioCacheService} reference.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Points the cache service at the shared cache file and passes it this activity's own
            // cache file name to merge and delete.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio194862_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheMonitor = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    // Updates the seek bar and current time once per second while playing
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            // seekBar is only looked up by resetProgress and is cleared in onStop, so it can be
            // null here; in that case only the time text is updated.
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
                    seekBar.postDelayed(this, 1000L);
                }
                return;
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                setTimeText(TimeFormatter.format(pos));
            } else {
                setTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                timeCurrentView.postDelayed(this, 1000L);
            }
        }
    };
    
    /**
     * @return a "listening to" text for the given {@link AudioItem}, used for sharing.
     */
    private String describeItem(AudioItem item) {
        // Builds the argument for the listening_to string. With a null item the argument stays
        // empty, yet the returned text still contains the listening_to wording.
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean validAlbum = album != null && album.length() > 0;
                boolean validArtist = artist != null && artist.length() > 0;
                boolean validYear = year != null && year.length() > 0;
                // The parenthesised part lists album, artist and year in that order, comma
                // separated, skipping empty ones. Example: title Song, album A, artist B and no
                // year gives "Song (A, B)"; album A and year Y give "Song (A, Y)"; artist B alone
                // gives "Song (B)".
                if (validAlbum || validArtist || validYear) {
                    title += " (";
                    if (validAlbum) {
                        title += album;
                        if (validArtist) {
                            title += ", " + artist;
                        }
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validArtist) {
                        title += artist;
                        if (validYear) {
                            title += ", " + year;
                        }
                    } else if (validYear) {
                        title += year;
                    }
                    title += ")";
                }
                // title is non-empty at this point, so the length check adds the separating space
                // before the URI each time.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                result = title;
            } else {
                // Without a title, only the URI is described; with neither a title nor a URI,
                // result stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, result);
    }
    
    /**
     * Sets the indicated sound if permission to write external storage is granted,
     * otherwise asks for the permission.
     * @param requestCode      is 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param index            is the index of the item to be used as the selected sound
     */
    private void saveSoundWithPermission(int requestCode, int index) {
        // The pending fields are set before any dialog, so the asynchronous rationale buttons and
        // onRequestPermissionsResult can find the type and index. The request code also serves as
        // the permission request code, which lets onRequestPermissionsResult map 1, 2 and 3 back
        // to a sound type.
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Android returns true here after the user has denied the permission once without
            // choosing not to be asked again. The explanation is then shown first, and the system
            // prompt follows only on OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user asynchronously
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio194862.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {

                // No explanation needed: request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {

            // Set the sound -- permission is already granted
            switch (requestCode) {
                // Codes outside 1 to 3 set nothing, but they still clear the pending state below.
                case 1:
                    setRingtoneForItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // They're not needed anymore
            pendingRingtoneType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks {@link Radio194862_PlaylistManager} to load the saved playlist file
     * if it is not older than the given age.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Results come back as the PlaylistManager broadcasts that onStart registers. On
        // PLAYLIST_NOT_LOADED, the receiver falls back to expandPlaylist, which builds the list
        // from resources.
        Intent loadIntent = new Intent("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.action.LOAD", null, this,
                Radio194862_PlaylistManager.class);
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194862_playlist.json");
        loadIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Stores the track info of the given item and shows it in the track info dialog.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo result) {
        // Clearing these first marks the fetch as finished. onSaveInstanceState then no longer
        // saves a pending item, and the progress dialog's cancel handler has no task left to
        // cancel.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog work is posted rather than run inline, so it happens on the handler's
            // thread after the current callback returns.
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // removeDialog discards progress dialog 3 entirely, so a later showDialog(3)
                    // builds a fresh dialog and runs onPrepareDialog again.
                    removeDialog(3);
                    // A null result, or the very object returned by StreamInfo.empty(), falls back
                    // to the plain item title. Its Shoutcast section stays empty, and
                    // onPrepareDialog hides empty sections.
                    if (result != null && result != StreamInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // When the stream reports a song, the title shows the item title, a blank
                        // line and then the song. Example: item Station with song S gives
                        // "Station", an empty line, then "S".
                        trackInfoTitle = result.getSongTitle().length() > 0 ?
                                item.title + newLine + newLine + result.getSongTitle() : item.title;

                        // Build the text to show in the Shoutcast section of the info dialog
                        trackInfoShoutcast = getString(result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += newLine;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";

                    }

                    // Artist, album and year are cleared for each fetched track, so
                    // onPrepareDialog hides those three sections; only the title, Shoutcast and
                    // description sections can show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use through onCreateDialog and
                    // fills it in onPrepareDialog, which requires showingTrackInfo to be set
                    // first.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode for the current playlist.
     *
     * @param shuffleMode is the new shuffle mode
     * @param message     is null or a message to display
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String message) {
        // The activity's playlist and the service's playlist may be different objects, so both are
        // updated. The mode is also stored under PLAYLIST_MODE, which getPlaybackShuffleMode
        // prefers over either playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before the toast
                // appears.
                editor.commit();
            }
        }

        // Display toast for new setting.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode for the current playlist.
     *
     * @param repeatMode is the new repeat mode
     * @param message    is null or a message to display
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        // Unlike setShuffleMode, this updates the service through setRepeatMode rather than by
        // writing to its playlist. PlaylistManagerReceiver applies the stored REPEAT_MODE to each
        // playlist it loads from the saved file.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display toast for new setting.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the state of the playlist played by the service to a newly loaded playlist
     * and sends the new playlist to the service.
     */
    private void applyServicePlaylistState(Playlist loadedPlaylist) {
        // Callers assign the freshly loaded playlist to playlist first, so isIdentical compares
        // the service's playlist with the new one. Nothing happens without a service or a loaded
        // playlist. A service that has no playlist gets the new one handed over with no state
        // copied.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentServicePlaylist = audioService.getPlaylist();
            if (currentServicePlaylist != null) {
                Playlist.prepare();
                // When the service plays a different playlist, the method returns before handing
                // anything over, so playback of another playlist is not replaced.
                if (!currentServicePlaylist.isIdentical(playlist)) {
                    if (!currentServicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }

                    // Use current track from current playlist being played by the service
                    int currentTrack = currentServicePlaylist.getCurrentIndex();
                    if (currentTrack == -1 || !AudioItem.areSame(
                            currentServicePlaylist.getItem(currentTrack),
                            audioService.getCurrentItem())) {

                        // Find the closest match to the current audio item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            currentTrack = loadedPlaylist.indexOf(item);
                            if (currentTrack == -1) {
                                currentTrack = loadedPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // Apply current track if valid
                    if (loadedPlaylist.isValidIndex(currentTrack)) {
                        loadedPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Use the same playback state from current playlist being played by the service
                loadedPlaylist.playbackState = audioService.getState();
            }

            // Send the newly loaded playlist to the service for playback
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * @return whether a cached file with the given name exists.
     */
    private boolean cachedFileExists(String fileName) {
        // Returns false without a bound cache service or without a name, so a cache entry with an
        // empty file name counts as missing.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }
    
    /**
     * One click listener serves both OK and Cancel and tells them apart by the which argument.
     * Dismissing the dialog with back or an outside tap goes to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                       DialogInterface.OnClickListener onClickListener,
                                       DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(this);
        alert.setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener);
        android.support.v7.app.AlertDialog dialog = alert.create();
        dialog.show();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button is offered only while the service plays this activity's playlist.
        // Otherwise the play button shows, even if the service is playing something else.
        playing = playing && isPlayingPlaylist();

        // The buttons are looked up lazily because the controls come from a ViewStub and may be
        // missing. When both exist, exactly one of play and pause ends up visible.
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

    private boolean isNewHtml(String html) {
        // Returns false for null and for the URI recorded as lastBadHtml. While lastBadHtml is
        // null, every non-null URI counts as new, which makes onPrepareDialog fetch live-stream
        // info.
        boolean newHtml = html != null && !html.equals(lastBadHtml);
        return newHtml;
    }
    
    /**
     * Shows the dialog asking user to authorize writing system settings.
     * @param requestCode               is 1 for ringtone, 2 for notification sound, 3 for alarm sound
     * @param index                     as index of item to set
     */
    private void requestWriteSettings(int requestCode, final int index) {
        // Request code 50 routes the return from the settings screen to onActivityResult. That
        // method checks Settings.System.canWrite again and resumes through saveSoundWithPermission
        // with the stored type and index.
        pendingRingtoneType = requestCode;
        pendingItemIndex = index;
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {

                        // Launch settings activity
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens this app's own write-settings page rather than the
                        // general list.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so a new message replaces the text of the toast on screen
            // instead of queueing another.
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
     * Sets the play, pause, stop, title and time colors for the given toolbar text color,
     * or for the toolbar theme's text color if the given color is -1.
     */
    private void applyToolbarColors(int color) {
        
        // Set or calculate the toolbar text color
        if (color == -1) {
            
            // Use a default for the icon color, depending on the toolbar theme
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            // When the toolbar theme attribute does not resolve (0), toolbarTextColor keeps its
            // earlier value, which is 0xDFFFFFFF at first.
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }
        
        // Figure out the most readable light or dark version of the main toolbar color
        toolbarTextColorAlt = toolbarTextColor;
        // toolbarTextColorAlt starts equal to toolbarTextColor and is replaced by the theme's
        // accent colour when the theme resolves.
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColorAlt = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    toolbarTextColor);
        }
        
        // Set play and pause button colors
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and replaces its colours with the text colour.
            play.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        
        // Set title and time colors
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(toolbarTextColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(toolbarTextColor);
        }
        
        // Set stop button color
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Asks {@link SetRingtoneService} to set the given item as a system sound.
     *
     * @param index is the index of the item in the playlist
     * @param type  is one of the RingtoneManager.TYPE_* constants
     */
    private void setRingtoneForItem(int index, int type) {
        // The checks run in this order: external storage mounted, a playlist present, a valid
        // index, not a live stream, and a phone for ringtones. Each failure shows its own long
        // toast and returns. Only success starts SetRingtoneService, whose outcome arrives as
        // RINGTONE_SET or ERROR broadcasts.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; notification and alarm sounds are set without it.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item travels as an intent extra together with the playlist folder, so
                    // the service can locate the file without this activity.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private void setTimeText(String text) {
        // timeCurrentView is looked up once and kept; onStop does not clear it, so later calls
        // reuse the cached view.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Plays the given track in the current playlist.
     *
     * @param index is an index in the playlist array
     */
    private void playTrack(int index) {

        // Make sure this track index is the current track
        if (playlist != null) {
            // The index is set before the service receives the playlist, so the playlist handed
            // over already points at the chosen track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter lookup works as a bounds check: nothing is sent when the adapter has no item
        // at that index or the service is not known.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            // The track index also travels in the intent that startService delivers to the
            // service.
            startService(playIntent);

            // Reset the title so it shows when the next player state changes...
            trackTitleView = null;
            // When unbound, the play intent itself is used for binding, and onServiceConnected
            // then calls updateNowPlaying.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            // ...Or reset it now if the service is already bound
            updateNowPlaying();
        }
    }

    private void setTrackTitle(String text) {
        // statusText is stored before the view check, so the text survives recreation even when
        // the controls layout has no title view.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * @return the display name of the given RingtoneManager.TYPE_* sound type.
     */
    private String getSoundTypeName(int type) {
        int resId;
        // Any type other than the three RingtoneManager constants throws IllegalArgumentException,
        // so callers must pass one of those three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * @return the analytics event name for this activity type.
     */
    private static String analyticsEventName() {
        // Evaluates to "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks {@link Radio194862_PlaylistManager} to expand the playlist from the track resources
     * and save it afterwards.
     */
    private void expandPlaylist() {
        // The described playlist reaches the manager through its static setCurrentPlaylist before
        // the service starts. The resource array ids tell the manager which files, titles,
        // descriptions and types to read. The result comes back as PLAYLIST_EXPANDED, where the
        // receiver applies it and stops the spinner started here.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194862_PlaylistManager.class);

        // Describe the playlist to be expanded
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194862/radio_playlist_586937_236164_194862";
        expander.expandMode = ExpandMode.AUTOMATIC;
        // Shuffle comes from getPlaybackShuffleMode while repeat is fixed at OFF; the
        // PLAYLIST_EXPANDED branch of the receiver applies the same pair again.
        expander.shuffleMode = getPlaybackShuffleMode();
        expander.repeatMode = RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194862_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194862_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194862_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194862_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194862_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194862_playlist.json");
        // The manager is asked to write Radio194862_playlist.json after expanding. Unlike the
        // LOADED branch, the EXPANDED branch of PlaylistManagerReceiver does not call
        // savePlaylist.
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }
    
    /**
     * Creates or updates the list adapter for the current playlist and handles a requested auto-play.
     */
    private void refreshPlaylistView() {
        // Does nothing before onCreate has created the RecyclerView.
        if (recyclerView == null) {
            return;
        }

        // Initial load
        if (recyclerView.getAdapter() == null) {
            // The activity serves as the context and as both listeners, so row events reach
            // onItemClick and onCreateItemContextMenu.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio194862));
        } else {

            // Reloaded playlist
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last position used by this list
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // listIndex is written by savePlaybackState on pause and before a refresh, so a
            // reloaded playlist returns to the row that was at the top.
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play waits for both a playlist and a service; onServiceConnected handles it if the
        // service arrives later.
        if (playlist == null || audioService == null) {
            return;
        }

        if (autoPlayTrack >= 0) {

            // Handle requested auto-play
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            // A requested track starts only when the service is stopped, or paused on another
            // playlist. A service that is playing, or paused on this same playlist, is left alone.
            // In each case the request is consumed.
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isSamePlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * This preference file holds the shuffle and repeat modes. List position and playback state go
     * to getPreferences(Context.MODE_PRIVATE), which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * @return the playback shuffle mode to set for a newly loaded playlist.
     */
    private ShuffleMode getPlaybackShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name that is not a ShuffleMode constant makes valueOf throw
        // IllegalArgumentException.
        ShuffleMode shuffleModeToApply = savedMode != null ? ShuffleMode.valueOf(savedMode) : null;
        // Without a stored mode, the playlist's own mode is used, then the service's, then
        // SEQUENTIAL.
        if (shuffleModeToApply == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleModeToApply = ShuffleMode.SEQUENTIAL;
        }
        return shuffleModeToApply;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is saved; NO_POSITION, as with an empty list, becomes 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // False when either the service or this playlist is missing, and otherwise decided by
        // isSamePlaylist.
        boolean playingPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        return playingPlaylist;
    }

    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            // Does nothing until the time view has been looked up, because the view's visibility
            // is the only thing the blink changes.
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * @return true if this app may write system settings, which is always the case before
     * {@link Build.VERSION_CODES#M}.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * @return false only if the device is known to have no phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the refresh progress on the refresh menu item, or remembers to start it
     * when the menu item is created.
     */
    private void updateRefreshAction() {
        boolean updateTypeResult;
        // With a menu item, expanding its action view shows the spinner and the pending flag is
        // cleared. Without one, the flag tells onCreateOptionsMenu to start the spinner once the
        // item exists.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            updateTypeResult = false;
        } else {
            updateTypeResult = true;
        }
        refreshSpinning = updateTypeResult;
    }

    private void resetProgress() {
        // Of the progress paths, only this one looks the seek bar up, so it is where seekBar
        // becomes non-null.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshProgress() {
        // Works with or without a menu item, and it clears the pending flag each time, so a later
        // menu creation does not restart the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Sets the UI for a new now playing track.
     */
    private void updateNowPlaying() {
        // The controls change only when the service is playing this activity's playlist; otherwise
        // they keep what they show.
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only while the cached title view is null, which holds after
                // playTrack or onStop cleared it. NOW_PLAYING_TEXT_CHANGED broadcasts keep the
                // title current in between.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                
                int pos = audioService.getPosition();
                String time;
                if (pos != -1) {
                    time = TimeFormatter.format(pos);
                } else {
                    time = "0:00";
                }
                setTimeText(time);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // Removing before posting keeps a single pending progress tick, even when
                        // this method runs several times in a row.
                        timeCurrentView.removeCallbacks(progressRunnable);
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            // updatePlayPauseButtons repeats the isPlayingPlaylist check, so the pause button
            // shows only while this playlist plays.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Sends the current playlist to {@link Radio194862_PlaylistManager} to be saved.
     */
    private void savePlaylist() {
        // The playlist reaches the manager through its static setCurrentPlaylist slot rather than
        // through the intent. The request names Radio194862_playlist.json, the same file
        // loadPlaylist reads.
        Intent saveIntent = new Intent("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.action.SAVE", null, this,
                Radio194862_PlaylistManager.class);
        saveIntent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194862_playlist.json");
        Radio194862_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }
    
    /**
     * Callback for {@link PlaylistAdapter.ItemClickListener}: plays the clicked track.
     */
    @Override
    public final void onItemClick(final int index) {
        // Negative indexes are ignored; valid ones go to playTrack, which also checks the index
        // against the adapter.
        if (index < 0) {
            return;
        }
        playTrack(index);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Callback for {@link PlaylistAdapter.ContextMenuListener}.
     * Creates a menu with options appropriate to the given track index.
     *
     * @param menu  is the Menu to create
     * @param index is the position of the item in the playlist array
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses its group id as the action (1 ringtone, 2 notification, 3 alarm, 4
        // share, 6 track info) and the row index as its item id. That is how onContextItemSelected
        // recovers both.
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only for a non-null item, while the sound and share entries
            // follow the permission flags even when the item is null.
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed) {
            // A ringtone entry also needs telephony, matching the check in setRingtoneForItem.
            if (hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationAllowed) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio194862_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    /**
     * @return the class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string-array resource.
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
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the write-settings screen opened by requestWriteSettings. Only
        // canWriteSettings is consulted, not resultCode. When permission was granted, the pending
        // sound moves on to the storage permission step; when it was not, the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingItemIndex != -1) {
                    saveSoundWithPermission(pendingRingtoneType, pendingItemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            // Play hands the current playlist to the service and starts at its current index, or
            // at 0 without a playlist, so a stopped player starts where the playlist points.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                analyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {

            // If the current playlist is being played, use the service to play the previous track
            if (isPlayingPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {

                // If the playlist is not being played, just update the UI so the user sees the new track
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // The toggle reads the effective mode, which prefers the stored preference, so each
            // press flips between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL turns
            // shuffle off.
            final ShuffleMode shuffleMode = getPlaybackShuffleMode();
            if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {

            // Iterate through the repeat modes
            RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                    playlist.repeatMode : RepeatMode.OFF;
            // The cycle is OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Without a playlist the
            // starting mode is OFF, so the first press selects ONE_TRACK.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set by onCreateItemContextMenu, and the group id is
        // the action. An id of -1 belongs to another menu and goes to the superclass.
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // A case that breaks instead of returning still ends at the final return true, so a
        // disallowed or failed action is consumed rather than passed to the superclass.
        switch (groupId) {

            // Context menu set ringtone after write settings is authorized
            case 1:
                // When write-settings is already allowed, the request goes straight to the storage
                // permission step. Otherwise the settings screen comes first and onActivityResult
                // resumes the request.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                    return true;
                }
                break;

            // Context menu set notification sound after write settings is authorized
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                    return true;
                }
                break;

            // Context menu set alarm sound after write settings is authorized
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                    return true;
                }
                break;

            // Context menu share
            case 4:
                if (shareAllowed) {
                    int msgResId = 0;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // describeItem builds the text from the title, album, artist, year and
                            // shareable URI.
                            String text = describeItem(selectedItem);
                            // An empty description falls back to the station name for stationIndex.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            msgResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msgResId = R.string.error_no_playlist;
                    }
                    // A missing playlist or item shows an error toast and no share sheet, and the
                    // case then ends at the final return true.
                    if (msgResId != 0) {
                        Toast.makeText(this, msgResId, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Track info
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // onPrepareDialog for dialog 3 reads pendingTrackItem to choose and start
                        // the fetch task, so it must be set before showDialog(3).
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // Download and play
            case 11: {
                AudioItem selectedItem;
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                } else {
                    selectedItem = null;
                }
                // Items that cannot be downloaded, and live streams, end the case without starting
                // anything.
                if (selectedItem == null || !selectedItem.isDownloadable() ||
                        selectedItem.type.isLiveStream()) {
                    break;
                }
                
                // Create a PendingIntent that schedules the selected song
                // to be played by the AudioService
                PendingIntent scheduledIntent = null;
                // Each PendingIntent gets its own request code from IdGenerator.next().
                // PendingIntents that differ only in their extras otherwise count as the same one,
                // so distinct codes keep a new schedule from matching an older one.
                int scheduledId = IdGenerator.next();
                Playlist currentPlaylist = playlist;
                String title = selectedItem.title;
                // The play intent names AudioService directly and carries the track index, player
                // type, playlist id, manager prefix and title, so the service can start playback
                // once the download completes.
                Intent scheduleIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this,
                        AudioService.class);
                scheduleIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                scheduleIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                if (currentPlaylist != null) {
                    scheduleIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                            currentPlaylist.id);
                }
                scheduleIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX",
                        Radio194862_PlaylistManager.getPrefix());
                if (title != null && !title.isEmpty()) {
                    scheduleIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                }
                
                // If the service has to be restarted, use the same playlist
                Intent playlistIntent = Radio194862_PlaylistManager.createLoadIntent(this, "Radio194862_playlist.json");
                // The load intent is wrapped as a PendingIntent, so the service can ask the
                // manager to reload Radio194862_playlist.json itself.
                scheduleIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                // Make sure the service is started with this
                scheduledIntent = PendingIntent.getService(this, scheduledId, scheduleIntent, 0);
                
                // Start download and autoplay if successful
                if (scheduledIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly with the autoplay PendingIntent;
                // otherwise the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                if (audioCacheService != null) {
                    audioCacheService.download(selectedItem.uri, false, true, scheduledIntent);
                } else {
                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", scheduledIntent);
                    startService(downloadIntent);
                }
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Download (only)
            case 12: {
                AudioItem selectedItem;
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                } else {
                    selectedItem = null;
                }
                if (selectedItem == null || !selectedItem.isDownloadable() ||
                    selectedItem.type.isLiveStream()) {
                    break;
                }

                // A download without playback is queued on a bound cache service, or started as a
                // DOWNLOAD intent with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(selectedItem.uri);
                } else {
                    Intent downloadIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                    downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
                return true;
            }

            // Cancel download
            case 13: {
                AudioItem selectedItem;
                // Cancelling needs a bound cache service; without one the case breaks, and the
                // menu event is still consumed.
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(index);
                } else {
                    selectedItem = null;
                }
                if (selectedItem == null) {
                    break;
                }

                audioCacheService.cancelDownload(selectedItem.uri);
                return true;
            }

            // Play
            case 14:
            // Groups 14 and 15 both play the row's track.
            case 15: {
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; for any other row no command is sent.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            }

            // Stop
            case 17: {
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            }

            // Reset the playback position of the track
            case 18: {
                // Resetting the current track also stops playback. Any other row only has its
                // stored progress set to 0, which needs the cache service. The rows are refreshed
                // when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }

            // Delete cached files
            case 19: {
                AudioItem selectedItem;
                if (playlist != null) {
                    selectedItem = playlist.getItem(index);
                } else {
                    selectedItem = null;
                }
                if (selectedItem == null) {
                    break;
                }

                // Deletion goes through the bound cache service, or through a DELETE intent keyed
                // by the item URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(selectedItem.uri);
                } else {
                    Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", selectedItem.uri);
                    startService(deleteIntent);
                }

                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194862_activity_title);

        // The transport controls come from a ViewStub filled with radio_controls. NO_ID as the
        // inflated id leaves the inflated root with the id from its own layout. If inflation
        // yields nothing, the stub is hidden and the lazy lookups below find no buttons.
        ViewStub v = (ViewStub) findViewById(R.id.music_controls);
        if (v != null) {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(View.NO_ID);
            View inflated = v.inflate();
            if (inflated == null) {
                v.setVisibility(View.GONE);
            }
        }

        // Set listeners for the audio transport controls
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
        // audio_main must contain R.id.recycler, since the result is used without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }

        boolean trackInfoRequested;
        // A recreated activity restores track info state, refresh flags and the status text from
        // the bundle written by onSaveInstanceState. A saved pending item counts as a track info
        // request even when its dialog was not showing.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoRequested = true;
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
                // Restoring the title here means the header is not blank while the service
                // reconnects.
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoRequested = false;
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on first creation, so rotating the screen does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the playlist is not already loading, load it now.
        if (!Radio194862_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194862_track_types, R.array.Radio194862_track_files);

            // If playlist can be expanded, load the saved one if it is not older than 24 hours,
            // or regardless of its age if track info is or was requested.
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000L is 86,400,000 ms.
                loadPlaylist(!showingTrackInfo && !trackInfoRequested ? 24 * 60 * 60 * 1000L : 0L);
            } else {

                // Create the playlist from the files, titles, and descriptions from resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194862/radio_playlist_586937_236164_194862";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio194862_track_files,
                        R.array.Radio194862_track_titles,
                        R.array.Radio194862_track_descriptions,
                        R.array.Radio194862_track_types);
                resourceExpander.expandMode = ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaybackShuffleMode();
                resourceExpander.repeatMode = RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                // A playlist that cannot be expanded is built synchronously and shown at once,
                // with no manager round trip and no saved file.
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {

            // Just remember whether the playlist can be expanded
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio194862_track_types, R.array.Radio194862_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // If refresh is in progress, show it
            if (Radio194862_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        
        // Let the hardware volume buttons adjust the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Content ads go into contentAdLayout; onDelayedAdLoad makes the same call again.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 resolves the text colour from the toolbar theme; onToolbarSwatchReady later applies a
        // specific colour.
        applyToolbarColors(-1);
    }

    /**
     * Creates the track info dialog (2) and the progress dialog shown while track info is loading (3).
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                
                // Make the track info view accessible to methods
                LayoutInflater inflater = LayoutInflater.from(this);
                // The view is inflated without a parent and kept in trackInfoView, so
                // onPrepareDialog and onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing showingTrackInfo stops onPrepareDialog from refilling
                                // the dialog and stops onSaveInstanceState from keeping its scroll
                                // position.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                android.support.v7.app.AlertDialog ad = builder.create();
                return ad;
            }
            case 3: {
                ProgressDialog dlg = new ProgressDialog(this);
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Only a running task is cancelled; removeDialog then discards the dialog,
                        // so the next request builds a new one.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlg;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When shareVisible is set, the share action is forced into the toolbar with its own icon;
        // otherwise it is removed.
        if (shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists. A spinner requested before the
        // menu was built starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                updateRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch task is cancelled, and the item and service references are dropped, as the
        // activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // Handled cases return true. Unhandled ones, including the two shuffle cases that leave
        // handled false, go to the superclass, and its result is returned.
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position is saved before expanding, so refreshPlaylistView can scroll
                // back to it when PLAYLIST_EXPANDED arrives.
                savePlaybackState();
                expandPlaylist();
                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String text = "";
                // The share text prefers the service's now-playing text, skipping the no_track
                // placeholder, plus the current item's shareable URI. Without a current track, the
                // playlist's current item is described instead. Example: now playing "Song" with
                // shareable URI u gives the listening_to text for "Song", a space, then u.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                // If neither the service nor the playlist gave text, the station name for
                // stationIndex is shared.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        
        return false;
    }

    @Override
    protected void onPause() {
        // Saving on each pause keeps listIndex current for refreshPlaylistView.
        super.onPause();

        // Save the list position and playback state
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills the track info dialog (2), or starts loading the track info for the progress dialog (3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // The dialog is filled only while showingTrackInfo is set and the inflated view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                // Each section follows the same rule: the heading, divider and text show for a
                // non-empty value, and all three are set to GONE otherwise, which removes them
                // from the layout.
                View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                View artistLabelLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLabelLine != null) {
                        artistLabelLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {

                    // Hide the artist view if text not found
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLabelLine != null) {
                        artistLabelLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                View albumLabelLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumLabelLine != null) {
                        albumLabelLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {

                    // Hide the album view if text not found
                    if (albumLabel != null) {
                        albumLabel.setVisibility(View.GONE);
                    }
                    if (albumLabelLine != null) {
                        albumLabelLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                View yearLabelLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearLabelLine != null) {
                        yearLabelLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {

                    // Hide the year view if text not found
                    if (yearLabel != null) {
                        yearLabel.setVisibility(View.GONE);
                    }
                    if (yearLabelLine != null) {
                        yearLabelLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLabelLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLabelLine != null) {
                        shoutcastLabelLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {

                    // Hide the Shoutcast view if text not found
                    if (shoutcastLabel != null) {
                        shoutcastLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastLabelLine != null) {
                        shoutcastLabelLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLabelLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLabelLine != null) {
                        descriptionLabelLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be limited to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {

                    // Hide the description view if text not found
                    if (descriptionLabel != null) {
                        descriptionLabel.setVisibility(View.GONE);
                    }
                    if (descriptionLabelLine != null) {
                        descriptionLabelLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            }
            case 3: {
                // pendingTrackItem decides the fetch. Live streams use StreamInfoTask when
                // isNewHtml accepts the URI, and otherwise get empty info. Assets use
                // AssetInfoTask on an opened descriptor, and any other item uses RemoteInfoTask.
                // Each listener calls showTrackInfo, which closes this dialog.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingTrackItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfo(StreamInfo result) {
                                showTrackInfo(item, result);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                // An asset path is relative to the playlist folder when there is
                                // one: folder music and URI a.mp3 give music/a.mp3.
                                String basePath = item.uri;
                                String audioFolder = playlist != null ? playlist.folder : null;
                                if (audioFolder != null && !"".equals(audioFolder)) {
                                    basePath = audioFolder + "/" + basePath;
                                }
                                AssetFileDescriptor assetDescriptor = getAssets().openFd(basePath);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetDescriptor});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public final void run() {
                                            showTrackInfo(item, StreamInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the progress dialog is
                    // removed on a later turn of the message loop.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public final void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * When granting a permission for setting a ringtone (1), notification sound (2)
     * or alarm sound (3), this sets the sound.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] results) {
        // Request codes 1 to 3 come from saveSoundWithPermission. A grant sets the sound for
        // pendingItemIndex, a denial sets nothing, and other codes go to the superclass. The
        // pending state is cleared in each case.
        switch (requestCode) {
            case 1:
                // An empty results array means the request was interrupted, so it is treated like
                // a denial.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status expands again, a
        // SAVED status reloads the file if it is at most 24 hours old, and other statuses do
        // nothing.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194862_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {

                // Reload the saved playlist if it is not older than 24 hours
                loadPlaylist(24 * 60 * 60 * 1000L);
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
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A pending item is written only when there is one; a missing key restores as null.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows. Otherwise the
        // key is absent, and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            // Save the scroll position of the track info dialog
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        preferredPlayerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !serviceBindRequested) {
            // BIND_AUTO_CREATE creates the service if needed. The START action and player type 3
            // travel in the binding intent, and onServiceConnected follows asynchronously.
            serviceBindRequested = true;
            Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            // The cache service is bound with a plain component intent; cacheServiceConnection
            // then hands it the cache file names.
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Listen for broadcasts from the service
        if (audioServiceReceiver == null) {
            // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
            // this app's process reach them. Each is created once per start and removed in onStop.
            IntentFilter audioServiceFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Listen for broadcasts from the service that sets the ringtone
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Listen for broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter(
                    "com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }
        // This refreshes the controls when a service reference is left from an earlier start; a
        // first start waits for onServiceConnected.
        updateNowPlaying();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when it came from the manager and the manager is not already
        // saving or expanding, so stopping during a refresh does not compete with the manager's
        // own write.
        if (playlistExpandable && !Radio194862_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBindRequested is cleared only together with an established binding.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Pending progress ticks are removed. The cached title and seek bar views are dropped so
        // they are looked up again, and blinking stops with the time left visible.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        trackTitleView = null;
        seekBar = null;
        stopBlinking();

        // Clear the refresh status
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour: the controls background keeps its colour, but the text colour
        // is still applied, where -1 again means the theme's text colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            
            // Update the color of the background colored controls container
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Shared by showToast and created on first use.
     */
    private Toast toast = null;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    /**
     * Broadcast Receiver that receives broadcasts from {@link SetRingtoneService}.
     */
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
     * Broadcast Receiver that receives broadcasts from {@link Radio194862_PlaylistManager}.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // shouldStartAgain is computed before playlist is replaced. It is true when the
                // service has no playlist or holds the playlist this activity showed until now.
                boolean shouldStartAgain = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // A loaded playlist starts with the saved repeat mode (OFF when none is saved) and
                // the shuffle mode from getPlaybackShuffleMode.
                SharedPreferences prefs = getPrefs();
                String savedRepeat = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
                RepeatMode repeatModeToApply = savedRepeat != null ? RepeatMode.valueOf(savedRepeat) : RepeatMode.OFF;
                ShuffleMode shuffleModeToApply = getPlaybackShuffleMode();
                Playlist loadedPlaylist = Radio194862_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Order matters here. The modes are set before applyServicePlaylistState hands
                    // the playlist to the service, and savePlaylist then writes the merged state.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeToApply;
                    playlist.shuffleMode = shuffleModeToApply;
                    applyServicePlaylistState(playlist);
                    
                    // Update the UI for the newly loaded playlist
                    refreshPlaylistView();
                    
                    // Save now that the playlist state changes have been applied
                    savePlaylist();
                    
                    // Hand the playlist to the service again if needed
                    if (shouldStartAgain) {
                        // The playlist is sent again when the service had no playlist or held the
                        // previous one, even if applyServicePlaylistState returned early.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    // Start blinking if the service is paused
                    if (audioService != null && isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                
                // The saved playlist was not loaded. Expand it from the resources instead.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean shouldStartAgain = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Expanded playlists start with repeat OFF rather than the stored REPEAT_MODE,
                // unlike loaded ones.
                RepeatMode repeatModeToApply = RepeatMode.OFF;
                ShuffleMode shuffleModeToApply = getPlaybackShuffleMode();
                Playlist loadedPlaylist = Radio194862_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatModeToApply;
                    playlist.shuffleMode = shuffleModeToApply;
                    applyServicePlaylistState(playlist);
                    
                    // Update the UI for the newly loaded playlist
                    refreshPlaylistView();
                    
                    // Hand the playlist to the service again if needed
                    if (shouldStartAgain) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The playlist was expanded, so clear the refresh status
                stopRefreshProgress();
            } else if ("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.renbelix.narodnamuzika.Radio194862.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus constant, and valueOf throws for any
                // other name. Only ERROR_EXPANDING changes the UI, because a failed expansion
                // would otherwise leave the refresh spinner running.
                String saveStatusName = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (saveStatusName != null) {
                    PlaylistStatus s = PlaylistStatus.valueOf(saveStatusName);
                    switch (s) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Broadcast Receiver for broadcasts from {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcast Receiver that receives broadcasts from {@link AudioService} about player state,
     * playback position, now playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service plays another playlist, so that playback
            // does not change this screen's controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name an AudioService.PlaybackState constant, or valueOf
                // fails.
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing already shows the pause button and clears progress, so the
                    // controls respond before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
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
                // Each state change refreshes all rows, so per-row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // An empty or null text becomes the no_track string. A text that arrives while the
                // service is stopped is blanked unless no_track is showing, which matches the
                // Stopped state handling.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
                return;
            }
            if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                // On ERROR, a non-null message replaces the title; TRACK_CHANGED leaves the
                // controls as they are.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files
     * and the service's playback state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute, because doInBackground dereferences it without a check.
         */
        Radio194862 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            // Runs on a background thread and reads the activity's playlist and services directly.
            // The loop checks isCancelled on each item, so cancelling in onStop ends the scan
            // early. The Boolean result says whether any cache entry changed.
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Download permission is read once for the whole pass.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, currentItem is AudioItem.empty();
                    // isCurrent only matters together with playingPlaylist.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is cleared when the
                                // file is gone. A DOWNLOADED state without the flag is confirmed
                                // if the file exists, and reset to NONE otherwise.
                                if (cacheItem.downloaded) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are enqueued again only while downloads are
                                // allowed and the item is downloadable and not live. PLAYING or
                                // STREAMING states on any row other than the current one of this
                                // playlist become STOPPED.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is set from the service: STREAMING or
                            // PLAYING while playing, and PAUSED while paused. In any other service
                            // state the item is skipped with continue. Example: a service playing
                            // a stream marks that row STREAMING.
                            if (playingPlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only file presence is reconciled: a downloaded flag with
                    // a missing file is cleared, and a DOWNLOADED state is confirmed or reset to
                    // NONE.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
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
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Runs on the UI thread. The list is refreshed only after a pass that was not
            // cancelled and changed something, and only while the RecyclerView exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
