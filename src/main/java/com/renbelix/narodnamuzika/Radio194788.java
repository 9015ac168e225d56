/*
 * Runs the screen for a single radio playlist. It builds or loads the station's playlist, lists it
 * in a RecyclerView, and drives a bound AudioService and AudioCacheService through start intents
 * and direct calls. The playlist is built from resource arrays in onCreate, or it arrives later
 * from Radio194788_PlaylistManager. The manager reports load, expand and save results as local
 * broadcasts to PlaylistManagerReceiver, which then calls syncWithService and refreshPlaylistView.
 * Player state comes back through AudioServiceReceiver, which updates the title, elapsed time,
 * play and pause buttons and a blink timer. Both services are bound and all receivers registered
 * in onStart and released in onStop, so service-dependent code must tolerate a null audioService.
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
 * Listens to its own control buttons through onClick, and to PlaylistAdapter row clicks and
 * context menu creation. refreshPlaylistView constructs the adapter with this activity as all of
 * its listeners.
 */
public class Radio194788 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean enabledFlag = true;
    /**
     * One checker is shared by every instance of this activity. isParentReachable passes it the
     * activity and a fixed style name.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Starting control colours. applyToolbarTheme, first called at the end of onCreate, replaces
     * controlColor whenever a toolbar theme or swatch text colour is found, and then derives
     * controlTintColor from it.
     */
    private int controlColor = 0xdfffffff;
    private int controlTintColor = 0xdfffffff;

    /**
     * -1 means no station is chosen yet. onCreate replaces it with StationNames.getDefaultIndex,
     * and share actions fall back to that station's name when no track text can be built.
     */
    int stationIndex = -1;
    /**
     * These flags gate both the context menu entries and their handlers in onContextItemSelected.
     * With these initial values only the track info and share entries are offered. The ringtone
     * entry also requires hasTelephony.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
     * it removes the item.
     */
    private boolean shareInMenu = true;

    /**
     * Remember a ringtone request across permission dialogs and the system settings screen. The
     * code holds the kind, 1 to 3, and the value holds the track position. -1 in either means
     * nothing is pending, and every path that ends or abandons the flow writes -1 back.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * Each receiver field is non-null exactly while its receiver is registered with
     * broadcastManager, between onStart and onStop. That lets onStart skip receivers that are
     * already registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private Toast toast = null;
    private TextView timeCurrentView;
    /**
     * Views are looked up lazily and cached. A null trackTitleView also acts as a flag:
     * updateNowPlaying pulls the title from the service only while it is null, and playTrack and
     * onStop null it to force that refresh.
     */
    private TextView trackTitleView;

    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Between onStop and the
     * next connection it can still hold the old reference, even though the service is unbound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * serviceBound is true only between onServiceConnected and an unbind or disconnect.
     * bindPending marks a bindService call still waiting for its callback, so onStart and
     * playTrack do not bind twice. onStop clears both when bound.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;

    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved in the bundle and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Track to play once both playlist and service are ready, taken from the launching intent's
     * AutoPlayTrack extra on a fresh start only; -1 means none. Whichever of onServiceConnected or
     * refreshPlaylistView finds both ready consumes it, so it fires at most once.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;

    private Playlist playlist;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * playlistExpandable says the playlist is managed through Radio194788_PlaylistManager rather
     * than built directly. refreshNeeded keeps the refresh menu item, and progressWhenReady
     * records a refresh animation requested before that item existed. All three are saved in the
     * bundle.
     */
    private boolean playlistExpandable;
    private boolean refreshNeeded;
    private boolean progressWhenReady;
    private MenuItem refreshItem;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Dropped together with the cache service connection.
     */
    private CacheLoader playlistLoader;

    /**
     * Created during construction on the main thread, so posted runnables run on the UI thread.
     * Task callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Current blink phase, flipped by every blinker tick.
     */
    private boolean blinkVisible = false;

    /**
     * Binds this activity's playlist to the player service. Connection callbacks arrive on the
     * main thread, so they touch views directly.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName insClass, IBinder binder) {
            // The binder carries a reference to the service rather than the service itself. The
            // null checks that follow cover a reference that has already been cleared.
            Radio194788.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            Radio194788.this.serviceBound = true;

            // Title, time and buttons can only be filled once the service is known, so they are
            // refreshed here first.
            Radio194788.this.updateNowPlaying();

            // If the service is already paused on this playlist, for example when the user returns
            // to the screen, the time starts blinking at once.
            if (Radio194788.this.audioService != null && isPlayingPlaylist()
                    && Radio194788.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // Reconciles the two playlists. If the service holds a non-empty playlist that
            // isSamePlaylist with ours, the activity adopts the service's object, so both share
            // the current index and state, and the adapter is pointed at it. If the service has no
            // playlist or an empty one, ours is handed over. A non-empty, different playlist is
            // left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // playerType 3 is the same value sent as the PLAYER_TYPE extra in onStart
                        // and onClick. It is set again wherever the playlist is handed to the
                        // service.
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                // Pending autoplay runs here when the playlist was built before the service
                // connected. Example: launched with AutoPlayTrack 2 and a resource-built playlist,
                // this calls playTrack(2) and resets the field to -1, so refreshPlaylistView will
                // not start it again.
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
        public final void onServiceDisconnected(ComponentName insClass) {
            // Only the flag is cleared; audioService keeps its last value.
            Radio194788.this.serviceBound = false;
        }
    };

    /**
     * Binds the download cache service, which the context menu download actions and
     * cachedFileExists use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName insClass, IBinder binder) {
            Radio194788.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            Radio194788.this.cacheBound = true;
            // The current cache file is set first, and the activity's own cache file is merged
            // afterwards. Both calls repeat on every connection.
            Radio194788.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio194788.this.audioCacheService.mergeAndDeleteCache("Radio194788_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName insClass) {
            Radio194788.this.cacheBound = false;
            // playlistLoader is dropped with the connection.
            Radio194788.this.playlistLoader = null;
        }
    };

    // Toggles the elapsed time view to make it blink while paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Radio194788.this.timeCurrentView != null) {
                // blinkVisible starts false, so the first tick after a start hides the time and
                // the second shows it. onStop and the playing states stop the blinker and force
                // the view visible again.
                if (blinkVisible) {
                    Radio194788.this.timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    Radio194788.this.timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing with back or by touching outside goes to onCancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.ok, onClickListener)
                .setNegativeButton(R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * statusText is updated even when the title view cannot be found, so the text still reaches
     * onSaveInstanceState.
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

    /**
     * Does nothing if the layout has no time view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * `requestKind` (1 ringtone, 2 notification, 3 alarm) doubles as the permission request code,
     * so onRequestPermissionsResult can map the grant back. It and `trackIndex` stay stored until
     * the flow ends or is cancelled.
     */
    private void handleRingtoneRequest(int requestKind, int trackIndex) {
        pendingRequestCode = requestKind;
        pendingRequestValue = trackIndex;
        // Any result other than PERMISSION_GRANTED means storage write access is still missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, an explanation dialog comes first. Its
            // positive button issues the request with pendingRequestCode as the request code; the
            // negative button, any other button or a cancel abandons the flow.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Radio194788.this.pendingRequestCode = -1;
                                Radio194788.this.pendingRequestValue = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio194788.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio194788.this.pendingRequestCode);
                                break;
                            default:
                                Radio194788.this.pendingRequestCode = -1;
                                Radio194788.this.pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio194788.this.pendingRequestCode = -1;
                        Radio194788.this.pendingRequestValue = -1;
                    }
                });
            } else {
                // No rationale is needed, so the request goes out at once. The answer arrives in
                // onRequestPermissionsResult with requestKind as its code.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestKind);
            }
        } else {
            // Permission is already held, so each kind maps to a ringtone type: 1 to 1, 2 to 2 and
            // 3 to 4. This is the same mapping as onRequestPermissionsResult and covers the only
            // values getRingtoneTypeName accepts. Example: an alarm request for track 5 becomes
            // startSetRingtone(5, 4).
            switch (requestKind) {
                case 1:
                    startSetRingtone(trackIndex, 1);
                    break;
                case 2:
                    startSetRingtone(trackIndex, 2);
                    break;
                case 3:
                    startSetRingtone(trackIndex, 4);
                    break;
            }
            // The flow finished synchronously, so nothing is pending any more.
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Checks in a fixed order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony present for a ringtone. Then it starts SetRingtoneService with
     * the item, the playlist folder and the type. Each failed check shows a long toast and starts
     * nothing.
     */
    private void startSetRingtone(int index, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the ringtone type sent to SetRingtoneService to a display name for toasts. Only 1, 2
     * and 4 are accepted; any other value throws IllegalArgumentException, so callers must keep to
     * the mapping in handleRingtoneRequest.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId = 0;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(nameId);
    }

    /**
     * True only for a non-null string that differs from lastBadHtml; null always gives false.
     * onPrepareDialog calls it with a live stream uri to choose between starting a StreamInfoTask
     * and showing title-only info at once.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * infoTask and pendingItem are cleared first. Task callbacks compare their item with pendingItem,
     * so later results are ignored, and a recreated activity does not restart the fetch.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo streamInfo) {
        infoTask = null;
        pendingItem = null;
        // The dialog work is posted to handler so it runs on the main thread whichever thread
        // calls this. The progress dialog 3 is removed before info dialog 2 is shown.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcast;
                    // StreamInfo.empty() is compared by identity. Null or the empty marker gives a
                    // title-only dialog with no stream block.
                    if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
                        String sep = System.getProperty("line.separator");
                        String infoDesc = streamInfo.getSongTitle();
                        // Example: item title Radio One with song title Song gives Radio One, two
                        // line separators, then Song. An empty song title leaves just the item
                        // title.
                        if (infoDesc.length() > 0) {
                            trackInfoTitle = item.title + sep + sep + infoDesc;
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines joined by the line separator: online or offline, depending on
                        // whether status is non-zero, then current and unique listeners, peak
                        // listeners, maximum listeners, and bitrate.
                        shoutcast = getString(
                                streamInfo.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + sep +
                                getString(R.string.metadata_current_listeners,
                                        streamInfo.currentListeners,
                                        streamInfo.uniqueListeners) + sep +
                                getString(R.string.metadata_peak_listeners,
                                        streamInfo.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners,
                                streamInfo.maxListeners) + sep +
                                getString(R.string.metadata_bitrate, streamInfo.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    // Artist, album and year are blanked for every info dialog built here, so
                    // onPrepareDialog hides those sections. Only the title, the stream block and
                    // the description can show.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts scrolled to the top. A non-zero value comes only from
                    // the bundle after recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) creates the dialog through onCreateDialog the first time and
                    // fills it in onPrepareDialog every time it is shown.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Builds the share text for an item. Details in brackets are joined with commas in the order
     * album, artist, year, skipping empty ones. Example: title T, album A, no artist, year Y gives
     * T (A, Y). A shareable uri follows after a space. Without a title the uri alone is used, and
     * with neither the inner text is empty. The result is always wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String newString = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && (album.length() > 0));
                boolean hasArtist = (artist != null && (artist.length() > 0));
                boolean hasYear = (year != null && (year.length() > 0));
                if (hasAlbum || hasArtist || hasYear) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                        }
                        if (hasYear) {
                            title = title + ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            title = title + artist;
                            if (hasYear) {
                                title = title + ", " + year;
                            }
                        } else if (hasYear) {
                            title = title + year;
                        }
                    }
                    title = title + ")";
                }
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    newString = title + item.uri;
                } else {
                    newString = title;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    newString = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, newString);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, with maxAge as the oldest
     * acceptable age in milliseconds. The outcome arrives later as PLAYLIST_LOADED, which installs
     * the playlist, or as PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.action.LOAD", null, this,
                Radio194788_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194788_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * the same object after adoption. It then stores the enum name under PLAYLIST_MODE, where
     * getShuffleMode looks first. commit writes synchronously before any toast. A null or empty
     * message, as the menu handlers pass, shows no toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaylistMode, for repeat. The service gets the mode through
     * setRepeatMode, the playlist field is set, and REPEAT_MODE is stored so PLAYLIST_LOADED can
     * reapply it on the next load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Rebuilds the playlist from resource arrays through the manager. A template playlist with
     * path, modes and owner is placed in the manager's static slot before the EXPAND intent with
     * the array ids is sent, and the intent also asks the manager to save afterwards. Repeat is
     * always OFF in the template. The refresh animation runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio194788_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio194788/radio_playlist_586937_236164_194788";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio194788_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio194788_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio194788_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio194788_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio194788_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio194788_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist. The adapter is created on first use; after that it is just given
     * the new playlist. The scroll position saved as listIndex is restored, and pending autoplay
     * is attempted if the service is already bound. Without a recyclerView nothing happens.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this, this, this.playlist, R.layout.audio_list_row_radio194788);
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences is this activity's own file, separate from the named file behind
        // getAudioPreferences.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int i = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(i);
            }
        }
        // Autoplay starts only when the service is stopped, or paused on a different playlist, so
        // a playing service is not restarted. Example: with the service playing another station,
        // isStopped and isPaused are both false, so nothing starts, but autoPlayTrack is still
        // reset to -1 and the request is dropped.
        if (!((playlist == null) || (audioService == null))) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) return;
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Modes go to a named shared file rather than the per-activity preferences, so they are kept
     * apart from listIndex and the playback state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: the saved PLAYLIST_MODE, then the activity playlist's mode, then the
     * service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String saved = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Nothing is saved before the layout manager exists. NO_POSITION, for example in an empty
     * list, is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row is stored so that refreshPlaylistView can scroll back to
            // it.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == RecyclerView.NO_POSITION) {
                idx = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", idx);
                    if (playlist != null) {
                        // The playback state is stored by enum name and the current track by
                        // index, and only when a playlist exists. listIndex is always written.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Play and pause are never visible together. Pause shows only when showPause is true and the
     * service is on this activity's playlist.
     */
    private void updateControlsVisibility(boolean showPause) {
        boolean isPlaying = (showPause) && (isPlayingPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Starts track i on this playlist. The index moves on the playlist first, then the item is
     * looked up through the adapter; with no item or no service, only the index moves. Otherwise
     * the playlist is handed to the service and a PLAY intent with TRACK_INDEX is sent with
     * startService.
     */
    private void playTrack(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(i);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing the cached title view makes updateNowPlaying reread the service's title. If
            // the service is not bound, the same intent is used to bind, and onServiceConnected
            // then refreshes the display.
            trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Refreshes the title, elapsed time and buttons from the service, but only while it holds this
     * playlist. The title is pulled only when trackTitleView is unresolved; later changes arrive
     * by broadcast. A position of -1 and a service without a current track both show 0:00.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int i = audioService.getPosition();
                if (i != -1) {
                    setTimeText(TimeFormatter.format(i));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Removing before posting keeps a single once-a-second progressUpdater chain,
                    // however often updateNowPlaying is called.
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updateControlsVisibility(audioService.isPlaying());
        }
    }

    /**
     * Shows the refresh item's action view as a progress indicator. If onCreateOptionsMenu has not
     * found the item yet, the request is kept in progressWhenReady and replayed there. The request
     * also survives recreation through the bundle.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Collapses the indicator and drops any pending request. onStop also calls it when no refresh
     * is running.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    // Carries the service's current track and state over to a freshly loaded playlist.
    private void syncWithService(Playlist loaded) {
        // Nothing happens unless both the service and the loaded playlist exist. When the service
        // has no playlist, loaded is simply handed over.
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service holds the activity's current playlist object itself, only the
                // playback state is copied. Otherwise the service's playlist must match loaded by
                // isSamePlaylist, or the method returns without handing loaded to the service.
                if (!servicePlaylist.isIdentical((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's current index is trusted only while it still points at the
                    // item the service is playing. Otherwise that item is looked up in loaded,
                    // first as an item and then by uri. Example: service index -1 while playing X,
                    // with X at position 6 in loaded, gives index 6.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = loaded.indexOf(current);
                            if (index == -1) {
                                index = loaded.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves loaded's own current index.
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The service's state is copied whenever it has a playlist and loaded was not
                // rejected above.
                loaded.playbackState = audioService.getState();
            }
            // playerType gets the same value 3 used wherever the playlist is handed over.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    /**
     * False whenever the cache service is unbound or the path is null or empty. Otherwise the name
     * is resolved through the cache service and checked on disk; CacheSyncTask calls this from
     * doInBackground.
     */
    private boolean cachedFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True when the service holds a playlist that matches this one by isSamePlaylist, whether or
     * not anything is playing. Service broadcasts and the prev and next buttons use it to decide
     * whether to drive the service or only the local list.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null)
                && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Lowercases the literal, giving radio_event.
     */
    private static String buildEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        playTrack(i);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. The group id names the action and the item id carries the track
     * position; onContextItemSelected reads both back. An invalid index adds no header and no
     * entries. A null item gets a generic header and no track info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if ((playlist != null) && playlist.isValidIndex(i)) {
            AudioItem item = playlist.getItem(i);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 opens track info; groups 1 to 3 set the ringtone, notification and alarm
                // sounds; group 4 shares.
                menu.add(6, i, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, i, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, i, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, i, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, i, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Request code 50 is the one requestSettingsPermission uses for the system write-settings
     * screen. If writing settings is now allowed and a request is pending, handleRingtoneRequest
     * resumes it and next checks storage permission. Otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    handleRingtoneRequest(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop are sent as start intents
     * and do nothing while audioService is null.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int j = v.getId();
        if (j == R.id.play) {
            if (audioService != null) {
                // The playlist is handed over first, so the PLAY intent's index refers to it. The
                // index is the playlist's current one, or 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                int i = 0;
                if (playlist != null) {
                    i = playlist.getCurrentIndex();
                }
                intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", i);
                intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (j == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (j == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (j == R.id.prev) {
            // When the service holds this playlist, the PREVIOUS action goes to the service.
            // Otherwise only the local current index moves and the rows are redrawn, with no
            // playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (j == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        } else if (j == R.id.indicator_shuffle) {
            // Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (j == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or a null mode
            // counts as OFF, so the first press gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles row menu actions. The item id is the track position, and -1 goes to the superclass.
     * The group id selects the action; unknown groups also go to the superclass. Every handled
     * group returns true, including ones that only showed an error toast.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            switch (menuItem.getGroupId()) {
                case 6:
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            item.type.isLiveStream();
                            // pendingItem must be set before showDialog(3): onPrepareDialog reads
                            // it to choose and start the info task, and removes the progress
                            // dialog when it is null.
                            pendingItem = item;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        // Groups 1 to 3 need the system write-settings permission first. When it
                        // is missing, requestSettingsPermission stores the request and the flow
                        // continues in onActivityResult.
                        if (canWriteSettings()) {
                            handleRingtoneRequest(1, position);
                            break;
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(2, position);
                            break;
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            handleRingtoneRequest(3, position);
                            break;
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                String textToShare = buildNowPlayingText(shareItem);
                                // buildNowPlayingText wraps even an empty inner text in
                                // listening_to, so the station-name fallback applies only when
                                // that wrapped text is itself empty.
                                if (textToShare.length() == 0) {
                                    textToShare = getString(R.string.listening_to,
                                            StationNames.getName(this, stationIndex));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            break;
                        } else {
                            return true;
                        }
                    }
                    break;
                case 11:
                    // Group 11 downloads a track and plays it when the download is done. Missing,
                    // non-downloadable and live stream items are ignored.
                    if (playlist != null) {
                        AudioItem playItem = playlist.getItem(position);
                        if (playItem == null || !playItem.isDownloadable() || playItem.type.isLiveStream()) {
                            return true;
                        }
                        // Each PendingIntent gets its own request code from IdGenerator. The
                        // system treats PendingIntents built from equal intents with the same
                        // request code as one, so distinct codes keep them apart.
                        int msgId = IdGenerator.next();
                        Playlist ownPlaylist = this.playlist;
                        String title = playItem.title;
                        Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if (ownPlaylist != null) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID",
                                    ownPlaylist.id);
                        }
                        String prefix = Radio194788_PlaylistManager.getPrefix();
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio194788_PlaylistManager.
                                createLoadIntent(this, "Radio194788_playlist.json");
                        // A nested PendingIntent that loads this playlist's JSON file travels
                        // inside the play intent, next to the playlist id and the manager prefix.
                        playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0));
                        // Flags 0 with a fresh request code. A null result is reported with the
                        // unable_to_start_audio_service toast.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, msgId,
                                playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same
                            // download goes through a start intent, with autoplay handled by
                            // playPendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(playItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD"
                                        , null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                        playItem.uri);
                                downloadIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                            break;
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Group 12 queues a download without autoplay: directly when the cache service
                    // is bound, otherwise through a DOWNLOAD intent with AUTOPLAY false.
                    if (playlist != null) {
                        AudioItem queueItem = playlist.getItem(position);
                        if (queueItem == null || !queueItem.isDownloadable() || queueItem.type.isLiveStream()) {
                            return true;
                        }
                        if (audioCacheService != null) {
                            audioCacheService.enqueueDownload(queueItem.uri);
                            break;
                        } else {
                            Intent queueIntent = new Intent(
                                    "com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            queueIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI",
                                    queueItem.uri);
                            queueIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(queueIntent);
                            break;
                        }
                    }
                    break;
                case 13:
                    // Group 13 cancels a download only while the cache service is bound; there is
                    // no intent fallback.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(position);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both simply play the track.
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Groups 16 and 17 pause or stop only when the service holds this playlist and
                    // the track is playable, so they never touch playback of another playlist.
                    if (audioService != null) {
                        if ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))
                                && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                            break;
                        }
                    }
                    break;
                case 17:
                    if (audioService != null) {
                        if ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isPlayable(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoStart(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                            break;
                        }
                    }
                    break;
                case 18:
                    // Group 18 resets a track's saved progress to 0. When the service holds this
                    // playlist and the track is playable, playback stops and progress is reset if
                    // the cache service is bound. Otherwise only the cache reset applies, again
                    // only with the cache service bound. The rows are redrawn whenever either
                    // branch ran.
                    if (audioService == null)  break;
                    if (playlist == null)  break;
                    boolean changed = false;
                    if ((playlist.isSamePlaylist(audioService.getPlaylist()))
                        && playlist.isPlayable(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                case 19:
                    // Group 19 deletes the cached file, directly through the bound cache service
                    // or otherwise through a DELETE intent.
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                                break;
                            } else {
                                Intent deleteIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", deleteItem.uri);
                                startService(deleteIntent);
                                break;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        } else {
            return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Sets up the views, restores dialog and refresh state, and obtains the playlist. recyclerView
     * and layoutManager must exist before the resource branch below calls refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio194788_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // The stub is replaced by the radio controls layout. NO_ID keeps the inflated root's
            // own id.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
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
        // recyclerView is used without a null check here and later, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean isd;
        // A station that is already set is kept; otherwise the default is taken.
        if (stationIndex == -1) {
            stationIndex = StationNames.getDefaultIndex(this);
        }
        if (bundle != null) {
            // isd ends up true when the info dialog was showing, or an info fetch was still
            // pending, at save time.
            isd = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isd;
            // The key spelling LastBad7Html must match onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isd = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            // The bundle restores these three here; on a fresh start the branches below set them.
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            isd = false;
        }
        Intent intent = getIntent();
        // Autoplay is read only on a fresh start, so recreation does not replay the track.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle, an expandable playlist is loaded asynchronously from its JSON
        // file; otherwise the playlist is built synchronously from the resource arrays and shown
        // at once. When the manager is busy, the activity waits for its broadcast: a fresh start
        // only recomputes the flags, and a running expansion restarts the refresh animation.
        if (!Radio194788_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio194788_track_types, R.array.Radio194788_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long delay;
                // The maximum age is one day, 86400000 ms, normally, and 0 while track info state
                // is being restored.
                if (!this.showingTrackInfo && !isd) {
                    delay = 86400000L;
                } else {
                    delay = 0L;
                }
                loadPlaylist(delay);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio194788/radio_playlist_586937_236164_194788";
                expander = expander.withResources(this, R.array.Radio194788_track_files,
                        R.array.Radio194788_track_titles, R.array.Radio194788_track_descriptions,
                        R.array.Radio194788_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                int playlistTypesId = R.array.Radio194788_track_types;
                int playlistFilesId = R.array.Radio194788_track_files;

                playlistExpandable = Playlist.isExpandable(this, playlistTypesId, playlistFilesId);
                refreshNeeded = playlistExpandable;
            }
            if (Radio194788_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarTheme resolve its colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Dialog 3 is the indeterminate progress shown while track info loads. Dialog 2 is the track
     * info view, kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the running task and clears
                        // pendingItem, so a late callback fails the identity check and shows
                        // nothing.
                        if (Radio194788.this.infoTask != null) {
                            Radio194788.this.infoTask.cancel(true);
                            Radio194788.this.infoTask = null;
                            Radio194788.this.pendingItem = null;
                            Radio194788.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both ways of closing clear showingTrackInfo, which onSaveInstanceState
                        // stores and onCreate reads back.
                        Radio194788.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio194788.this.showingTrackInfo = false;
                    }
                }).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * The share item is pinned to the toolbar with its icon when shareInMenu is set, and removed
     * otherwise. The refresh item is kept only when refreshNeeded, and any refresh animation
     * requested earlier starts now that refreshItem exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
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
        if (refreshNeeded) {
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
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancelling the task and clearing pendingItem stop late info callbacks from acting on this
     * activity.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled = true;
        switch (item.getItemId()) {
            // Always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                // Share text priority: first, the service's now playing text, unless it equals
                // no_track, plus the playing item's uri when shareable; second, the playlist's
                // current item through buildNowPlayingText; last, the station name. The service
                // branch is taken whenever the service has a current track, even on another
                // playlist.
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (!trackTitle.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + playingItem.uri;
                    }
                } else if (playlist != null) {
                    int i = playlist.getCurrentIndex();
                    if (i != -1) {
                        shareText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            StationNames.getName(this, stationIndex));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case R.id.refresh:
                // The scroll position and playback state are saved before the playlist is rebuilt
                // from resources.
                savePlaybackState();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                // The shuffle entries change the mode without a toast and still report unhandled,
                // so the superclass also sees the item.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                // Repeat entries need a playlist; without one the item goes to the superclass.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                } else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        // Unhandled items return whatever the superclass returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * The scroll position and state are stored each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Fills the info dialog from the trackInfo fields each time it is shown. Each section with
        // an empty value hides its heading, divider line and text together.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                final TextView titleText =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // A missing or empty title shows the track_has_no_title text.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0) {
                        titleText.setText(R.string.track_has_no_title);
                    } else {
                        titleText.setText(trackInfoTitle);
                    }
                }
                View artistHeading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                if (trackInfoArtist != null
                        && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(
                        R.id.album_heading);
                View albumLine = trackInfoView.findViewById(
                        R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null
                        && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(
                        R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null
                        && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(
                        R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(
                        R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null
                        && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(
                        R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(
                        R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null
                        && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the current layout pass has
                            // measured the new description text.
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
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingItem. With no pending item, the removal is
            // posted because the dialog is still being prepared.
            final AudioItem item = pendingItem;
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio194788.this.removeDialog(3);
                        }
                    });
                }
                return;
            }
            if (item.type.isLiveStream()) {
                // A live stream fetches StreamInfo by uri through StreamInfoTask. When
                // isNewBadHtml returns false, the title-only dialog is shown at once.
                if (isNewBadHtml(item.uri)) {
                    pendingItem = item;
                    // Both callbacks act only while item is still pending, so cancelled or
                    // replaced fetches are dropped. The error html is stored even for a stale
                    // task.
                    Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                        @Override
                        public void onResult(StreamInfo trackInfo) {
                            if (pendingItem == item) {
                                showTrackInfo(item, trackInfo);
                            }
                        }

                        @Override
                        public void onError(String html, int code) {
                            lastBadHtml = html;
                            if (pendingItem == item) {
                                showTrackInfo(item, StreamInfo.empty());
                            }
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(listener);
                    infoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, StreamInfo.empty());
                return;
            }
            // Other items go through a TrackInfoTask. Its callback shows the item's own title and
            // description and does not pass on the StreamInfo it receives.
            pendingItem = item;
            TrackInfoTask.Listener infoListener = new TrackInfoTask.Listener() {
                @Override
                public final void onTrackInfo(StreamInfo info) {
                    // Only the current request shows info, with the item that was clicked.
                    if (pendingItem == item) {
                        showTrackInfo(item, null);
                    }
                }
            };
            // Assets are opened under the playlist folder. Example: folder music and uri a.mp3
            // open music/a.mp3; a null or empty folder opens the uri unchanged.
            if (item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                infoTask = assetInfoTask;
                try {
                    String name = item.uri;

                    String folder = (playlist != null) ? playlist.folder : null;

                    if (folder != null && (!"".equals(folder))) {
                        name = folder + "/" + name;
                    }
                    AssetFileDescriptor assetfd = getAssets().openFd(name);

                    assetInfoTask.execute(new AssetFileDescriptor[]{assetfd});
                } catch (IOException e) {
                    // If the asset cannot be opened, the pending state is cleared and the dialog
                    // shows with no extra info. This is posted so it runs after onPrepareDialog
                    // returns.
                    e.printStackTrace();
                    infoTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(item, null);
                            }
                        });
                    }
                }
            } else {
                // Remote items pass their uri to RemoteInfoTask.
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                infoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the request kinds from handleRingtoneRequest and map to ringtone types
        // 1, 2 and 4. An empty result array, such as after an interrupted request, counts as denied.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestValue, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestValue, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRequestValue, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending state is cleared whatever the outcome, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Only managed playlists are refreshed on restart, along with the ads. The manager's status
     * picks the action: EXPANDED expands again from resources, SAVED reloads the JSON with a
     * one-day maximum age, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio194788_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The keys mirror those read in onCreate. The info dialog's scroll offset is captured only
     * while the dialog is showing; otherwise no TrackInfoScrollY is written and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A pending fetch is saved so that onCreate counts it as track info being restored.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if ((this.showingTrackInfo) && (trackInfoView != null)) {
            View rootView = trackInfoView.findViewById(R.id.scrollview);
            if (rootView != null) {
                trackInfoScrollY = rootView.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent carrying player type 3, unless it is bound or already
     * binding, and binds the cache service. It then registers the three local receivers and
     * refreshes the display from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START",
                    null, this, AudioService.class);
            startIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // Player broadcasts: state, now playing text, position, track change and error.
            IntentFilter intent = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            intent.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intent.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            intent.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            intent.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver!=null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intent);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intent = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            intent.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver!=null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intent);
            }
        }
        if (playlistManagerReceiver == null) {
            // Playlist manager broadcasts: load, failed load, save, expansion and error.
            IntentFilter intent = new IntentFilter("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addAction("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intent.addAction("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addAction("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addAction("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.broadcast.ERROR");
            intent.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver!=null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intent);
            }
        }
        updateNowPlaying();
    }

    /**
     * Releases everything onStart acquired. A managed playlist is saved first, unless the manager
     * is already saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio194788_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // Stops the progress chain and the blinker, and leaves the time view visible so a blink
        // cannot leave it hidden.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        if (blinker != null) {
            blinker.stop();
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
        // Collapses the refresh indicator and drops a pending start.
        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour, so the controls' background stays as it was. The text colour goes
     * to applyToolbarTheme either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(textColor);
    }

    @Override
    protected void onUserLeaveHint() {   }

    /**
     * Colours the controls. A textColor of -1 is resolved from the toolbar theme attribute; if
     * that attribute is missing, controlColor keeps its previous value. controlTintColor becomes
     * the theme's accent colour, with controlColor passed in as the fallback. The play, pause and
     * stop icons are tinted with SRC_IN, and the title and time text take controlColor.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                textColor = color;
                controlColor = color;
            }
        } else {
            controlColor = textColor;
        }
        controlTintColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTintColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Stores request kind i and position j, then explains why the write-settings permission is
     * needed. The positive button opens the system screen for this package with request code 50,
     * answered in onActivityResult. Every other outcome drops the pending request.
     */
    private void requestSettingsPermission(int i, int j) {
        pendingRequestCode = i;
        pendingRequestValue = j;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Radio194788.this.pendingRequestCode = -1;
                        Radio194788.this.pendingRequestValue = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        Radio194788.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio194788.this.pendingRequestCode = -1;
                        Radio194788.this.pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio194788.this.pendingRequestCode = -1;
                Radio194788.this.pendingRequestValue = -1;
            }
        });
    }

    /**
     * The class names of possible parent activities come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return getString(R.string.Radio194788_activity_title);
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Below API level M there is no runtime check, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE gives false,
     * which hides the ringtone entry and refuses ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager;
        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Applies the playlist manager's results to the activity when its local broadcasts arrive.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed before playlist is replaced. It is true when the service
                // has no playlist or one that matches the old one, and in that case the new
                // playlist is handed to the service afterwards.
                boolean wasPlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                String savedRepeat = getAudioPreferences().getString("REPEAT_MODE", null);
                // A saved name that is not a RepeatMode constant makes valueOf throw.
                Playlist.RepeatMode repeatMode = (savedRepeat != null) ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio194788_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // Repeat is the saved mode on every load (OFF when none is saved); shuffle
                    // comes from getShuffleMode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order is: sync with the service so the current index carries over, show
                    // the list, then save the loaded playlist back through the manager.
                    syncWithService(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // A player paused on this playlist starts the time blinking again.
                    if ((audioService != null) && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load rebuilds the playlist from resources.
                expandPlaylist();
            } else if ("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = ((audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || (audioService.getPlaylist().isSamePlaylist(playlist))));
                // Expansion always resets repeat to OFF, while loading reapplies the saved mode.
                // No save is requested here because the EXPAND intent already carries
                // SAVE_AFTER_EXPANDING.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Radio194788_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus. Only ERROR_EXPANDING needs action here,
                // ending the refresh animation; a missing status is ignored.
                String status = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (status == null) {
                    return;
                }
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }
            "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Updates the controls from player broadcasts, and ignores all of them while the service holds
     * a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // Paused shows play and starts the blinking. Playing and Preparing show pause and
                // stop the blinking; Preparing also resets progress and takes the title from the
                // service. Stopped resets progress, shows play, and blanks the title unless it
                // already reads no_track. The rows are redrawn for every state.
                switch (AudioService.PlaybackState.valueOf(stateStr)) {
                    case Paused:
                        updateControlsVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        updateNowPlaying();
                        updateControlsVisibility(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlsVisibility(true);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControlsVisibility(false);
                        if (blinker != null) {
                            if (timeCurrentView != null) {
                                blinker.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action)) {
                // The position goes to the seek bar unchanged, and TimeFormatter formats it for
                // the time text.
                int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)) {
                // TRACK_CHANGED broadcasts take no action here. An empty now playing text shows
                // no_track. Example: with the service stopped and the title Song, a new text Other
                // gives an empty title, as the Stopped state does.
                if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newText = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                    if (newText == null || newText.length() == 0) {
                        newText = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    newText = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(newText);
                } else if ("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action)) {
                    // A null error message leaves the title as it was.
                    String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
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
     * Error html from the last failed stream info fetch. volatile makes a write from another
     * thread visible to the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Track info dialog content. onSaveInstanceState saves it and onCreate restores it, so the
     * dialog can be refilled after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * The running info fetch, or null when there is none. onDestroy and the progress dialog's
     * cancel cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * The item whose info is awaited. Callbacks compare it by identity, so clearing or replacing
     * it discards their results.
     */
    AudioItem pendingItem;
    /**
     * Reposts itself every second while the service is playing: on the seek bar when one is known,
     * otherwise on the time view. It stops once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The playlist is placed in the manager's static slot before the SAVE intent is sent. The
     * resulting PLAYLIST_SAVED broadcast takes no action in this activity.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio194788.PlaylistManager.action.SAVE", null, this,
                Radio194788_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME",
                "Radio194788_playlist.json");
        Radio194788_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Reconciles the cache states of the playlist's items with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads and updates.
         */
        Radio194788 activity;

        /**
         * With the player bound, the item it is playing counts as current only when it plays this
         * playlist; otherwise AudioItem.empty() takes that place. The loop checks isCancelled
         * before each item and returns whether any cache entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int index;
                    int n = activity.playlist.size();
                    for (index = 0; (index < n) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            boolean sameAs = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // Pinned entries stay marked downloaded only with the file
                                // present; otherwise they are unmarked.
                                if (cacheItem.downloaded) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are re-enqueued only when downloads are allowed
                                // and the item is cacheable and not live.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.audioCacheService.enqueueDownload(
                                                    item.uri);
                                        }
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!samePlaylist || !sameAs) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's mark follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Each pass counts this as a
                            // change, even when the mark was already right. A stopped player
                            // leaves the mark unchanged.
                            if (samePlaylist && sameAs) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file checks run.
                    int index;
                    int n = activity.playlist.size();
                    for (index = 0; (index < n) && (!isCancelled()); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (!activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The rows are redrawn only when the task was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled()) {
                if (changed && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Creates one Toast and reuses it, replacing its text for each message. Null and empty
     * messages show nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

}
