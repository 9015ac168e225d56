/*
 * Shows one radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * with a bound AudioCacheService handling downloads and cached files. The playlist comes from one
 * of two places: it is built directly from resource arrays, or a playlist manager service loads,
 * expands and saves a JSON file and reports back through local broadcasts that
 * PlaylistManagerReceiver handles. onStart binds both services and registers the receivers, and
 * onStop undoes all of it and saves the playlist. The playlist field, the audioService reference
 * and the autoplay flags are shared state: whichever of the service connection or
 * refreshPlaylistAdapter runs once both playlist and service exist consumes the pending autoplay.
 * Ringtone actions pass through a write-settings step and a storage-permission step, and
 * pendingRequestCode and pendingPosition carry the request between those steps.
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
 * Passes itself to the PlaylistAdapter constructor three times, as context, item-click listener
 * and context-menu listener, so row taps and long presses come back to onItemClick and
 * onCreateItemContextMenu. View clicks on the transport buttons come back to onClick.
 */
public class Radio195575 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the managed dialogs. onCreateDialog builds each dialog once, and onPrepareDialog
     * refills it each time showDialog is called. The two values must stay distinct.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * One checker is shared by every instance of this activity. isParentReachable is the only code
     * that consults it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * -1 means no station has been chosen yet. onCreate swaps it for the default index, and both
     * share paths use it to build fallback text from the station name.
     */
    int stationIndex = -1;

    /**
     * Codes 1 to 3 serve both as internal action codes and as runtime-permission request codes, so
     * onRequestPermissionsResult can tell which sound to set. The switches map them to ringtone
     * types 1, 2 and 4.
     */
    private static final int REQUESTCODE_SET_RINGTONE = 1;
    private static final int REQUESTCODE_SET_NOTIFICATION = 2;
    private static final int REQUESTCODE_SET_ALARM = 3;
    /**
     * Used only as the request code for the system write-settings screen. onActivityResult watches
     * for it, so it must not collide with codes 1 to 3.
     */
    private static final int REQUESTCODE_WRITE_SETTINGS = 50;
    /**
     * Holds a ringtone request while a permission prompt is open. -1 in either field means nothing
     * is pending. Declining, cancelling or finishing the request resets both fields to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * onStart overwrites this with the saved player-type preference each time the activity becomes
     * visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast is created lazily and then reused, so a new message replaces the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Holds the last title passed to setTrackTitle, even when no view was available. It is saved
     * in the instance state and compared against the no_track string to decide whether to blank
     * the title.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Defaults are white with 0xdf alpha (223 of 255, about 87% opaque). applyThemeColors keeps
     * the text colour unchanged when the toolbar theme attribute does not resolve.
     */
    private int toolbarTextColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;

    /**
     * serviceBinding is set as soon as bindService is requested, so a second bind is not started
     * before onServiceConnected sets serviceBound. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean cacheBound = false;

    /**
     * Feature switches for the context menu. With the first three false, onCreateItemContextMenu
     * adds no ringtone, notification or alarm entries, and onContextItemSelected ignores those
     * groups.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The Handler is created during construction on the main thread, so work posted to it, such as
     * showTrackInfo's dialog update, runs on the UI thread even when the caller is a task
     * callback.
     */
    private final Handler handler = new Handler();

    /**
     * Flipped on every blinker tick to alternate the visibility of the time text.
     */
    private boolean blinkVisible = false;

    /**
     * The display rotation as read in onCreate. It stays -1 if no display is available.
     */
    private int rotation = -1;

    /**
     * Inflated by onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog. These are saved and restored across recreation so the
     * dialog can be refilled identically. trackInfoShoutcast carries the stream metadata lines.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem is the item whose info is being fetched, and infoTask is the running fetch. Both
     * are cleared when results arrive, when the fetch is cancelled, or when the activity is
     * destroyed.
     */
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * Compared against an item's uri by isNewHtml. It is volatile because task threads and the UI
     * thread may both touch it.
     */
    volatile String lastBadHtml;

    /**
     * playlistExpandable decides whether the playlist goes through the manager service (load,
     * expand, save) or is built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * autoPlayTrack is a track index from the launching intent, with -1 meaning none. It and
     * autoPlayPending are consumed by whichever of onServiceConnected or refreshPlaylistAdapter
     * runs with both a playlist and a service.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending = false;
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * progressRunning records that the refresh progress should appear but the menu item did not
     * yet exist. onCreateOptionsMenu expands the item later when this flag is set.
     */
    private MenuItem refreshMenuItem;
    /**
     * needRefreshAction decides whether the refresh menu item is kept at all. It is saved across
     * recreation together with progressRunning.
     */
    private boolean progressRunning;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader pendingTask;
    private CacheSyncTask cacheTask;

    /**
     * These views are looked up lazily and re-fetched after onStop clears them. seekBar is looked
     * up only when a Stopped broadcast arrives, so it can stay null and the code takes the
     * time-only branches.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Runs when the AudioService binding completes. It syncs the playlist with the service and
     * then performs any deferred autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            // The service instance is reached through the binder's reference. The result can be
            // null, and the later null checks allow for that.
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioService = (AudioService)(binder.serviceRef.get());
            serviceBound = true;

            // Refreshes the title, time and play/pause buttons. The call has no effect unless the
            // service is already playing this activity's playlist.
            updatePlaybackUi();

            if(audioService != null)
            {
                // onStop stops the blinker, so a paused session has its blinking time restored
                // here after rebinding.
                if(isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if(blinker != null) blinker.start();
                }
            }

            if(playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // The service has no playlist yet, so it is given this one without starting
                // playback (autoStart false).
                if(servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }
                else
                {
                    // If the service already holds the same playlist, the activity adopts the
                    // service's instance so the list reflects its current index and state. A
                    // different playlist in the service is left untouched.
                    if(playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(playlistAdapter != null) playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit autoplay track takes priority over the generic pending flag, which
                // would start track 0. Both are reset afterwards so the autoplay happens once.
                if(autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared. The audioService reference stays until onDestroy, so
        // code that checks audioService for null can still reach the old instance.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service that holds download state and cached files, which the context-menu
     * cache actions and CacheSyncTask use.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder serviceBinder)
        {
            ServiceBinder binder = (ServiceBinder)serviceBinder;
            audioCacheService = (AudioCacheService)(binder.serviceRef.get());
            cacheBound = true;

            // Selects the shared cache file before the call that merges in and deletes the
            // activity-specific cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio195575_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;

            // Drops the pending cache loader together with the binding, because it relied on the
            // service.
            pendingTask = null;
        }
    };

    // Makes the time display blink while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // On each tick the current flag sets the visibility and then flips. Starting from
            // false, the first tick hides the time, the next shows it, and so on.
            if(timeView != null)
            {
                if(blinkVisible) timeView.setVisibility(View.VISIBLE);
                else timeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the bound service once a second for the playback position. It reschedules itself only
     * while isPlaying is true, so the chain ends by itself on pause or stop.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public final void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means the service has none, and the time is shown as 0:00.
                    if(seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // The next tick is posted on the seek bar when it exists and otherwise on the
                    // time view. updatePlaybackUi and onStop remove callbacks from timeView.
                    if(audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
                else
                {
                    int seekPosition = audioService.getPosition();
                    if(seekPosition != -1)
                    {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        setTimeText("0:00");
                    }

                    // Without a seek bar, timeView is the view that setTimeText just looked up.
                    // The chain stops when playback does.
                    if(audioService.isPlaying()) timeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. If the item has a title, its non-empty album, artist and
     * year are appended in parentheses. For example, title "Song", no album, artist "A" and year
     * "1999" give "Song (A, 1999)", and a shareable uri is added after a space. Without a title
     * the uri alone is used. The result is always wrapped in the listening_to format, even when
     * the inner text is empty.
     */
    private String buildListeningText(AudioItem item)
    {
        String trackTitle = "";

        if(item != null)
        {
            String songTitle = item.title;
            if(songTitle != null && songTitle.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                // This local is named shoutcast but holds the item's year field.
                String shoutcast = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);

                trackTitle = songTitle;

                if(hasAlbum || hasArtist || hasShoutcast)
                {
                    trackTitle += " (";
                    if(hasAlbum)
                    {
                        trackTitle += album;
                        if(hasArtist) trackTitle += ", " + artist;
                        if(hasShoutcast) trackTitle += ", " + shoutcast;
                    }
                    else if(hasArtist)
                    {
                        trackTitle += artist;
                        if(hasShoutcast) trackTitle += ", " + shoutcast;
                    }
                    else if(hasShoutcast)
                    {
                        trackTitle += shoutcast;
                    }
                    trackTitle += ")";
                }

                // Appends the uri only for items that report a shareable uri.
                if(item.hasShareableUri()) trackTitle += (trackTitle.length() > 0 ? " " : "") + item.uri;
            }
            else
            {
                String url = item.uri;
                if(url != null && url.length() > 0) trackTitle = item.uri;
            }
        }

        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Stores the request code and position first, so a later permission callback can carry out the
     * request. It then shows a rationale dialog, asks for storage permission directly, or, when
     * permission is already granted, sets the sound at once and clears the pending pair.
     */
    private void setRingtoneWithPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String showRationalePrompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(showRationalePrompt, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch(which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The permission request reuses the action code as its request code,
                            // so onRequestPermissionsResult can map the answer back to ringtone,
                            // notification or alarm.
                            ActivityCompat.requestPermissions(Radio195575.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining the rationale abandons the request, so the pending pair is
                            // cleared and nothing will act on it.
                            pendingRequestCode = -1;
                            pendingPosition = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Back or a touch outside the dialog counts as declining.
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }

            // Returns with the pending pair still set. onRequestPermissionsResult uses it when the
            // user answers and then clears it.
            return;
        }

        // Maps the action codes to ringtone types: 1 to 1, 2 to 2 and 3 to 4.
        switch(requestCode)
        {
        case REQUESTCODE_SET_RINGTONE:
            setRingtoneFromItem(position, 1);
            break;
        case REQUESTCODE_SET_NOTIFICATION:
            setRingtoneFromItem(position, 2);
            break;
        case REQUESTCODE_SET_ALARM:
            setRingtoneFromItem(position, 4);
            break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * The result does not come back here. The manager broadcasts PLAYLIST_LOADED, or
     * PLAYLIST_NOT_LOADED, which starts an expansion. maxAgeMillisecs is sent so the manager can
     * reject a saved file older than that. onCreate passes 0 when a track-info dialog is involved
     * and 86,400,000 (one day) otherwise.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        // Start the playlist manager service, which will try to load the playlist from the previously-saved file.
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.action.LOAD", null,
                this, Radio195575_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195575_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Can be called from a fetch task's callback, so it clears the task references at once and
     * posts the dialog work to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        infoTask = null;
        pendingItem = null;

        if(handler != null) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_PROGRESS);

                String strMetadata;
                // Missing or empty info shows only the item title and leaves the metadata blank.
                if(info == null || info == StreamInfo.empty())
                {
                    trackInfoTitle = item.title;
                    strMetadata = "";
                }
                else
                {
                    final String nl = System.getProperty("line.separator");

                    // If the stream reports a song title, it goes below the item title after two
                    // line breaks, for example "Station", blank line, "Current Song".
                    trackInfoTitle = info.getSongTitle().length() > 0 ? (item.title + nl + nl + info.getSongTitle()) : item.title;
                    // Five lines of metadata: online or offline (any non-zero status counts as
                    // online), current and unique listeners, peak listeners, maximum listeners,
                    // and bitrate.
                    strMetadata =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);
                }

                // trackInfoTitle is set above.
                trackInfoAlbum = "";
                trackInfoArtist = "";
                trackInfoYear = "";
                trackInfoShoutcast = strMetadata;
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                // showDialog leads to onPrepareDialog, which reads these fields and checks
                // showingTrackInfo, so everything above must be set first.
                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * The mode is written to both the activity's playlist and the service's playlist, which may be
     * different objects. It is then stored under PLAYLIST_MODE, which getShuffleMode reads before
     * anything else. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if(playlist != null) playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if(servicePlaylist != null) servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAppPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and stay silent, while the on-screen toggle passes a message
        // to show.
        if(message != null && message.length() > 0) showToast(message);
    }

    /**
     * The service gets the mode through its setter, and the activity's playlist field is set
     * directly. The value saved under REPEAT_MODE is reapplied when the playlist manager reports a
     * loaded playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if(audioService != null) audioService.setRepeatMode(repeatMode);
        if(playlist != null) playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAppPreferences();
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) showToast(message);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument. The
     * cancel listener covers dismissal without a button press.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(R.string.ok, listener)
                .setNegativeButton(R.string.cancel, listener)
                .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * The pause button is shown only when pause is asked for and the service is playing this
     * playlist. In every other case the play button is shown. The two are toggled together, so
     * exactly one of them is visible when both views exist.
     */
    private void updatePlayPauseButtons(boolean selectPause)
    {
        boolean currentTrack = selectPause && isPlayingCurrentPlaylist();

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setVisibility(currentTrack ? View.GONE : View.VISIBLE);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setVisibility(currentTrack ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when the cache service is unbound or the name is empty, so callers treat those
     * cases as a missing file. CacheSyncTask calls this from a background thread.
     */
    private boolean cachedFileExists(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null uri never counts as new. Any other value counts as new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Writing system sounds on newer platforms needs the write-settings grant, which only the
     * system settings screen can give. The request is parked in the pending pair, and
     * onActivityResult resumes it under code 50.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt, new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which)
            {
                switch(which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri opens the settings screen for this app in particular
                        // rather than the general list.
                        intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                        startActivityForResult(intent, REQUESTCODE_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    // Hands the new playlist to the audio service, keeping the current track if it plays the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if(audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null)
            {
                // Everything below runs only when the service already has a playlist. With no
                // service playlist, the new one is handed over directly.
                Playlist.prepare();
                // isIdentical is checked against the activity's playlist field. Callers assign the
                // new playlist to that field first, so this compares the service's list with the
                // incoming one.
                if(!servicePlaylist.isIdentical(playlist))
                {
                    // A different playlist in the service is left alone, and the method returns
                    // without handing over the new one.
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) return;

                    // The service's index is reused in the new playlist as is, which relies on
                    // both lists sharing item order. If the index does not point at the item the
                    // service is playing, the item is searched for in the new list, first by item
                    // and then by uri.
                    int index = servicePlaylist.getCurrentIndex();
                    if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1) index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // If we found the item in the new playlist, set the index to it.
                    if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }

                // Copies the service's playback state so the newly adopted list shows the right
                // state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Tell the audio service to use the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Empty messages are ignored. Otherwise the single reused Toast shows the text, replacing any
     * earlier message.
     */
    private void showToast(String message)
    {
        if(message != null && message.length() > 0)
        {
            if(toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A textColor of -1 means the colour is taken from the toolbar theme attribute. If that
     * attribute does not resolve, the previous colour, initially 0xdfffffff, stays. The colour
     * then tints the play, pause and stop icons with SRC_IN and colours the title and time text.
     */
    private void applyThemeColors(int textColor)
    {
        int color;

        if(textColor == -1)
        {
            int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if(currentTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, currentTheme));
                toolbarTextColor = color;
            }
        }
        else
        {
            toolbarTextColor = textColor;
        }

        toolbarAccentColor = toolbarTextColor;
        int currentTheme = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if(currentTheme != 0)
        {
            // The accent colour is derived from the themed context, falling back to the text
            // colour.
            toolbarAccentColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, currentTheme), toolbarTextColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if(playImage != null) playImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if(pauseImage != null) pauseImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if(titleTextView != null) titleTextView.setTextColor(toolbarTextColor);

        TextView timeTextView = (TextView)findViewById(R.id.time_current);
        if(timeTextView != null) timeTextView.setTextColor(toolbarTextColor);

        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if(stopImage != null) stopImage.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the position
     * is valid, that the item is not a live stream, and, for the ringtone type only, that the
     * device has telephony. Each failure shows its own toast. Otherwise the item, its folder and
     * the type are handed to SetRingtoneService.
     */
    private void setRingtoneFromItem(int position, int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if(playlist != null)
            {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(item != null)
                {
                    if(item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else if(!hasTelephony() && ringtoneType == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the view up lazily, so this works before or after onStop has cleared the view fields,
     * and does nothing if the layout has no time view.
     */
    private void setTimeText(String timeText)
    {
        if(timeView == null) timeView = (TextView)findViewById(R.id.time_current);
        if(timeView != null) timeView.setText(timeText);
    }

    /**
     * The current index is set on the playlist before the item is checked, so an out-of-range
     * index still moves the cursor. Nothing plays unless the service is bound.
     */
    private void playTrack(int index)
    {
        if(playlist != null) playlist.setCurrentIndex(index);

        // The item comes from the adapter, so playTrack needs recyclerView to exist.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if(item == null) return;

        if(audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);

            // Playback itself is started by a service intent carrying TRACK_INDEX.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing titleView makes updatePlaybackUi fetch the view again and set the
            // now-playing text, because it writes the title only when the view field is null.
            titleView = null;

            // If the service is not bound yet, the same intent is used to bind, and
            // onServiceConnected refreshes the UI. Otherwise the UI is refreshed now.
            if(!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

    private void setTrackTitle(String title)
    {
        // statusText is stored even when the view is missing, so it survives in the instance state
        // and is restored in onCreate.
        statusText = title;
        if(titleView == null) titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null) titleView.setText(title);
    }

    /**
     * Gives the display name for ringtone type 1, 2 or 4. Any other value throws
     * IllegalArgumentException, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int nameId;
        switch(ringtoneType)
        {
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

    private static String eventName()
    {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager service to rebuild the playlist from the four parallel resource arrays
     * (files, titles, descriptions, types) and save it to the JSON file afterwards. The descriptor
     * built here is handed over through the manager's static setter before the service starts. The
     * result arrives as a PLAYLIST_EXPANDED broadcast, which hides the refresh progress again.
     */
    private void startPlaylistExpand()
    {
        Intent intent;
        Playlist.PlaylistExpander playlistExpander;

        intent = new Intent("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195575_PlaylistManager.class);
        playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Radio195575/radio_playlist_586937_236164_195575";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The expanded list keeps the saved shuffle mode but always starts with repeat off.
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        Radio195575_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195575_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195575_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195575_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195575_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195575_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress action view.
        showRefreshAction();
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist. It then restores the scroll
     * position saved by savePlaybackPosition and performs any deferred autoplay, provided the
     * service is bound.
     */
    private void refreshPlaylistAdapter()
    {
        if(recyclerView == null) return;

        if(recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio195575);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null)
        {
            // listIndex comes from the per-activity preferences and defaults to 0 (the top) when
            // nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if(layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }

        if(playlist != null && audioService != null)
        {
            if(autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Precedence makes this "stopped, or paused on a different playlist". A playing
                // service, or one paused on this same playlist, is not interrupted. autoPlayTrack
                // is cleared either way.
                if(audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else
            {
                // With no track requested and nothing pending, the method returns here and the
                // flag is left as it is.
                if(!autoPlayPending) return;

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !sameList) playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Shared, named preferences for playback modes. The list position uses the per-activity
     * getPreferences(Context.MODE_PRIVATE) instead.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The saved PLAYLIST_MODE comes first. Without it, the mode comes from the activity's
     * playlist, then the service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the
     * saved name no longer matches an enum constant.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        String savedMode = getAppPreferences().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if(shuffleMode == null)
        {
            if(playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if(audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (NO_POSITION becomes 0) so refreshPlaylistAdapter can
     * scroll back there, along with the playlist's state and current index. Nothing is saved
     * before the layout manager exists.
     */
    private void savePlaybackPosition()
    {
        if(layoutManager != null)
        {
            int newIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(newIndex == RecyclerView.NO_POSITION) newIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", newIndex);

                    if(playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Gate used by the receivers and the UI updates: true only when the bound service holds a
     * playlist that isSamePlaylist matches with this activity's.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 no separate grant exists, so the method returns true.
     */
    private boolean canWriteSystemSettings()
    {
        boolean canWrite = true;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Context context = this;
            canWrite = Settings.System.canWrite(context);
        }

        return canWrite;
    }

    /**
     * Counts the device as having telephony unless the manager reports PHONE_TYPE_NONE. A missing
     * TelephonyManager therefore counts as telephony.
     */
    private boolean hasTelephony()
    {
        boolean canTelephony = true;

        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) canTelephony = false;

        return canTelephony;
    }

    /**
     * If the menu item exists, it is expanded at once and progressRunning becomes false. If not,
     * progressRunning becomes true so onCreateOptionsMenu expands it once the item is created.
     */
    private void showRefreshAction()
    {
        if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        progressRunning = refreshMenuItem == null;
    }

    private void hideRefreshAction()
    {
        if(refreshMenuItem != null) android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressRunning = false;
    }

    private void updatePlaybackUi()
    {
        // The whole update is skipped unless the service is playing this activity's playlist.
        if(audioService != null && isPlayingCurrentPlaylist())
        {
            if(audioService.hasCurrentTrack())
            {
                // The title is written only when the view field is null. playTrack and onStop
                // clear it to force a refresh.
                if(titleView == null) setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                String timeString = "0:00";
                if(seekPosition != -1) timeString = TimeFormatter.format(seekPosition);
                setTimeText(timeString);

                // Existing callbacks are removed before posting, so repeated calls do not start
                // several polling chains.
                if(timeView != null) timeView.removeCallbacks(progressRunnable);
                if(audioService.isPlaying() && timeView != null) timeView.postDelayed(progressRunnable, 1000);
            }
            else
            {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before the service starts,
     * because the intent carries only the file name. The manager reports back with PLAYLIST_SAVED.
     */
    private void savePlaylistFile()
    {
        // Start the playlist manager service, which will save the playlist to a file
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.action.SAVE", null,
            this, Radio195575_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195575_playlist.json");
        Radio195575_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Each context entry is added with the playlist position as its item id and an action code as
     * its group, so the group picks the action and the id picks the track. Every handled group
     * returns true, even when its feature flag is off and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // An id of -1 carries no track position, so the item goes to the default handling.
        if(id == -1)
        {
            return super.onContextItemSelected(item);
        }

        int contextGroupId = item.getGroupId();
        switch(contextGroupId)
        {
            case 1:
                if(ringtoneEnabled)
                {
                    // Writing system settings is checked first. Only when that is granted does
                    // setRingtoneWithPermission go on to check storage permission.
                    if(canWriteSystemSettings())
                    {
                        setRingtoneWithPermission(REQUESTCODE_SET_RINGTONE, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUESTCODE_SET_RINGTONE, id);
                    }
                }
            return true;
            case 2:
                if(notificationEnabled)
                {
                    if(canWriteSystemSettings())
                    {
                        setRingtoneWithPermission(REQUESTCODE_SET_NOTIFICATION, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUESTCODE_SET_NOTIFICATION, id);
                    }
                }
            return true;
            case 3:
                if(alarmEnabled)
                {
                    if(canWriteSystemSettings())
                    {
                        setRingtoneWithPermission(REQUESTCODE_SET_ALARM, id);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUESTCODE_SET_ALARM, id);
                    }
                }
            return true;
            case 4:
                if(shareEnabled)
                {
                    Intent intent = null;
                    if(playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            String sharedText = buildListeningText(audioItem);

                            // Falls back to the station name if the built share text is empty.
                            if (sharedText.length() == 0) {
                                sharedText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if(intent != null) startActivity(intent);
                }
            return true;
            case 6:
                // Track info.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        // pendingItem must be set before showDialog, because onPrepareDialog for
                        // DIALOG_PROGRESS reads it to choose and start the fetch task.
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            return true;
            case 14:
            case 15:
                // Switch to this track.
                playTrack(id);

                eventName();
                getActivityTitleForAnalytics();
            return true;
            // Queues a download of a downloadable, non-live item. This goes through the bound
            // cache service if there is one, and otherwise through a DOWNLOAD intent with autoplay
            // off.
            case 12:
                // Add to cache.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        if(audioCacheService != null)
                        {
                            audioCacheService.enqueueDownload(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            return true;
            case 13:
                // Cancel download
                if(playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            return true;
            // Downloads the item and plays it once the download finishes. A PendingIntent for the
            // play action carries the track index, player type, playlist id, manager prefix and
            // title, and a nested PendingIntent reloads the playlist file first. IdGenerator gives
            // each PendingIntent its own request code, so earlier ones are not overwritten.
            case 11:
                // Play track when downloaded.
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        int requestCode = IdGenerator.next();

                        Playlist currentPlaylist = playlist;
                        String name = audioItem.title;
                        Intent doPlayIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null,
                            this, AudioService.class);
                        doPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", id);
                        doPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                        if(currentPlaylist != null) doPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", currentPlaylist.id);
                        doPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195575_PlaylistManager.getPrefix());
                        if(name != null && !name.isEmpty()) doPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", name);

                        Intent playlistIntent = Radio195575_PlaylistManager.createLoadIntent(this, "Radio195575_playlist.json");
                        PendingIntent playlistPendingIntent = PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0);
                        doPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", playlistPendingIntent);

                        PendingIntent pending = PendingIntent.getService(this, requestCode, doPlayIntent, 0);
                        // If the PendingIntent could not be created, an error toast is shown and
                        // the method returns before the analytics calls.
                        if(pending != null)
                        {
                            if(audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, pending);
                            }
                            else
                            {
                                Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                                intent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track. Otherwise the menu choice does nothing.
            case 16:
                // Pause
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                return true;
            case 17:
                // Stop
                if(audioService != null && playlist != null)
                {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                return true;
            // On the current track the service stops and the stored progress resets to 0. On any
            // other track only the stored progress resets, which needs the cache service. The list
            // is redrawn only if something changed.
            case 18:
                // Reset
                if(audioService != null && playlist != null)
                {
                    boolean doNotify = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoStart(false);
                        audioService.stopPlayback();
                        doNotify = true;

                        if(audioCacheService != null) audioCacheService.setProgress(playlist.getUri(id), 0);
                    }
                    else if(audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(id), 0);
                        doNotify = true;
                    }

                    if(doNotify)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                return true;
            // Deletes the cached file through the bound service if there is one, and otherwise
            // with a DELETE intent to the cache service.
            case 19:
                // Delete from cache
                if(playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if(audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195575_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only the write-settings return is handled here. The grant is checked again directly rather
     * than read from resultCode. When it is granted and a request is pending,
     * setRingtoneWithPermission runs next and may still ask for storage permission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUESTCODE_WRITE_SETTINGS)
        {
            if(canWriteSystemSettings())
            {
                if(pendingRequestCode != -1 && pendingPosition != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingPosition);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Set up initial state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Set when the saved state shows a track-info fetch was in progress. It makes the playlist
        // load bypass the one-day age limit.
        boolean pendingAction = false;
        Intent intent;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195575_activity_title);

        // Replaces the stub with the radio control bar. NO_ID lets the inflated root keep the id
        // from its own layout.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if(view == null) stub.setVisibility(View.GONE);
        }

        if(playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) playButton.setOnClickListener(this);
        if(pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null) pauseButton.setOnClickListener(this);
        if(stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if(stopButton != null) stopButton.setOnClickListener(this);

        // The recycler view is used without a null check, so the layout must contain it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(stationIndex == -1) stationIndex = StationNames.getDefaultIndex(this);

        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState, including the spelling
            // "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            pendingAction = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Restores the title text that was on screen before recreation.
            if(statusText != null) setTrackTitle(statusText);
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = this.getIntent();
        // The autoplay track is read only on a fresh start, so a configuration change does not
        // start the track again.
        if(intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded from the saved file (the result
        // arrives by broadcast), and any other playlist is built here from resources and shown at
        // once. If the manager is busy, the activity waits for its broadcast and shows progress
        // only while it is expanding.
        if(!Radio195575_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio195575_track_types, R.array.Radio195575_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                // 0 makes the manager treat any saved file as too old. The other value is
                // 24*60*60*1000 = 86,400,000 ms, one day.
                loadPlaylist(showingTrackInfo || pendingAction ? 0 : 24*60*60*1000);
            }
            else
            {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Radio195575/radio_playlist_586937_236164_195575";
                Playlist.PlaylistExpander trackExpander = playlistExpander.withResources(this, R.array.Radio195575_track_files, R.array.Radio195575_track_titles,
                        R.array.Radio195575_track_descriptions, R.array.Radio195575_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = getShuffleMode();
                trackExpander.repeatMode = Playlist.RepeatMode.OFF;
                trackExpander.ownerClassName = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistAdapter();
            }

        }
        else
        {
            // After recreation the restored flags are kept. They are recomputed only on a fresh
            // start.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio195575_track_types, R.array.Radio195575_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Radio195575_PlaylistManager.isExpanding(this)) showRefreshAction();
        }

        // Set the activity to control the application audio volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set the contentAdLayout LinearLayout object that will be used to display ads.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null) rotation = display.getRotation();

        // -1 makes the colours come from the toolbar theme until onToolbarSwatchReady supplies
        // real ones.
        applyThemeColors(-1);
    }

    /**
     * Built once per id until removeDialog discards the dialog. onPrepareDialog runs on every
     * show, and for DIALOG_PROGRESS that is where the fetch starts.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch(id)
        {
            case DIALOG_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog builds a fresh one and starts a new fetch. If no
                        // task is running, the dialog is only dismissed.
                        if(infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            return dialog;
            case DIALOG_TRACK_INFO:
                // Stored in a field so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Clearing the flag stops onPrepareDialog from refilling the
                                // dialog and is saved with the instance state.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Shows the share item on the bar with its icon, or removes it when sharing is hidden.
        if(shareMenuVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. If showRefreshAction ran before
        // the menu existed, the progress view is expanded now.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressRunning) showRefreshAction();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Cancels any running fetch so its callback does not post dialog work for a destroyed
        // activity. Unbinding and unregistering happen in onStop.
        if(infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch(item.getItemId())
        {
            // Repeat-mode items count as handled only when a playlist exists. Otherwise they go on
            // to the base class.
            case R.id.repeat_mode_off:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);

                    handled = true;
                }
            break;

            case R.id.repeat_mode_single:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

                    handled = true;
                }
            break;

            case R.id.repeat_mode_all:
                if(playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

                    handled = true;
                }
            break;

            // The shuffle items leave handled false, so the base class also receives them after
            // the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

            // Share text comes from the service's now-playing text when there is a current track
            // (the no_track placeholder is skipped), with a shareable uri appended. Otherwise it
            // comes from the playlist's current item, and if still empty, from the station name.
            case R.id.share:
                String sharedText = "";

                if(audioService != null && audioService.hasCurrentTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                    {
                        sharedText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (sharedText.length() > 0) sharedText += " ";
                        sharedText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    sharedText = buildListeningText(playlist.getCurrentItem());
                }

                if (sharedText.length() == 0) {
                    sharedText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, sharedText);
                startActivity(intent);

                handled = true;
            break;

            case R.id.stop:
                if(audioService != null)
                {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
            break;

            // The scroll position is saved before expanding, so refreshPlaylistAdapter restores it
            // when the expanded list arrives.
            case R.id.refresh:
                savePlaybackPosition();

                startPlaylistExpand();

                eventName();
                getActivityTitleForAnalytics();
                handled = true;
            break;

            default:
            break;
        }

        if(!handled)
        {
            if(super.onOptionsItemSelected(item))
            {
                return true;
            }
            else
            {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saves the list position and playback state whenever the activity leaves the foreground.
        savePlaybackPosition();
        retainingInstance = false;
    }

    /**
     * DIALOG_TRACK_INFO fills five rows (title, artist, album, year and the metadata row). Each
     * optional row's heading, divider and text are shown only when its field is non-empty.
     * DIALOG_PROGRESS starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch(id)
        {
            case DIALOG_TRACK_INFO:
                if(showingTrackInfo && trackInfoView != null)
                {
                    View view = null;
                    TextView textView = null;

                    // An empty title falls back to the track_has_no_title text.
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                    view = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if(view != null) view.setVisibility(View.VISIBLE);
                        if(artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(view != null) view.setVisibility(View.GONE);
                        if(artistLine != null) artistLine.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if(view != null) view.setVisibility(View.VISIBLE);
                        if(albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(view != null) view.setVisibility(View.GONE);
                        if(albumLine != null) albumLine.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if(trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if(view != null) view.setVisibility(View.VISIBLE);
                        if(yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(view != null) view.setVisibility(View.GONE);
                        if(yearLine != null) yearLine.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if(view != null) view.setVisibility(View.VISIBLE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(view != null) view.setVisibility(View.GONE);
                        if(shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    view = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if(view != null) view.setVisibility(View.VISIBLE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Scrolling is posted so it runs after layout, when the description
                            // has its full height. Without that, the restored offset would be
                            // clipped.
                            final ScrollView sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(sv != null) sv.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });

                        }
                    }
                    else
                    {
                        if(view != null) view.setVisibility(View.GONE);
                        if(descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                }
            return;
            case DIALOG_PROGRESS:
                if(pendingItem != null)
                {
                    final AudioItem item = pendingItem;

                    // For a live stream whose uri equals lastBadHtml, empty info is shown at once.
                    // Any other stream is fetched with StreamInfoTask.
                    if(item.type.isLiveStream())
                    {
                        if(!isNewHtml(item.uri))
                        {
                            showTrackInfo(item, StreamInfo.empty());
                        }
                        else
                        {
                            pendingItem = item;

                            TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                            {
                                @Override
                                public final void onTrackInfo(StreamInfo info)
                                {
                                    showTrackInfo(item, info);
                                }
                            };

                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            streamTask.execute(new String[] { item.uri });
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        TrackInfoTask.Listener callback = new TrackInfoTask.Listener()
                        {
                            @Override
                            public final void onTrackInfo(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        };

                        // Bundled assets are opened by file descriptor under the playlist folder.
                        // For example, folder "music" and uri "a.mp3" open "music/a.mp3". Any
                        // other item is fetched remotely.
                        if(item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            infoTask = assetTask;

                            try
                            {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder != null && !"".equals(folder)) path = folder + "/" + path;
                                assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            }
                            catch(IOException e)
                            {
                                // If the asset cannot be opened, the task references are cleared
                                // and an empty result is posted, so the dialog still appears with
                                // only the title.
                                e.printStackTrace();

                                infoTask = null;
                                pendingItem = null;

                                if(handler != null) handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, StreamInfo.empty());
                                    }
                                });
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // If we don't have an item, dismiss DIALOG_PROGRESS.
                    if(handler != null) handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                        }
                    });
                }
            return;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Carries out the parked request only if the permission was granted, using pendingPosition.
     * Unknown codes go to the base class. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch(requestCode)
        {
            case REQUESTCODE_SET_RINGTONE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPosition, 1);
                }
            break;
            case REQUESTCODE_SET_NOTIFICATION:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPosition, 2);
                }
            break;
            case REQUESTCODE_SET_ALARM:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingPosition, 4);
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable playlists are refreshed. An EXPANDED status expands again, a SAVED status
     * reloads the file with the one-day age limit, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if(playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Radio195575_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if(status == PlaylistStatus.SAVED)
            {
                loadPlaylist(24*60*60*1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when the activity is kept across a configuration change. onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service (with the START action and player type 3) and the cache service,
     * then registers the three local receivers. The null checks keep repeated calls from
     * double-registering, and onStop nulls the receivers so the next onStart registers them again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if(!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null,
                this, AudioService.class);
            playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
        {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if(ringtoneReceiver == null)
        {
            IntentFilter rtFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            rtFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            rtFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, rtFilter);
        }

        if(playlistReceiver == null)
        {
            IntentFilter plFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, plFilter);
        }

        // If the audio service and UI is already running, update the UI.
        updatePlaybackUi();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no background colour was found, so the control bar background is left
        // unchanged. The text colour is applied either way.
        if(color != -1)
        {
            toolbarColor = color;

            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if(layout != null) layout.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(textColor);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Play starts the playlist's current index, or 0 when there is no playlist. Prev and next go
     * to the service when it plays this playlist, and otherwise only move the local cursor and
     * redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        int id;

        if(view == null) return;
        id = view.getId();
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Start playing the queued or currently playing track.
                Intent doPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                doPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                doPlayIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                startService(doPlayIntent);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            if(isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else
            {
                if(playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else
            {
                if(playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE, using the same precedence as
            // getShuffleMode to read the current mode.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, and shows a
            // toast for each step. With no playlist it starts from OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch(repeatMode)
            {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handle the item click.
     */
    @Override
    public final void onItemClick(int position)
    {
        // A negative position, such as RecyclerView.NO_POSITION (-1), means the row is no longer
        // bound and is ignored.
        if(position < 0) return;

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        // Each entry uses the row position as its item id. Its group number selects the action in
        // onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share.
        if(playlist != null && playlist.isValidIndex(position))
        {
            // Get the item name for the context menu title. If the item name is null, just give the context menu a generic title.
            AudioItem item = playlist.getItem(position);
            if(item != null)
            {
                menu.setHeaderTitle(item.title);

                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires telephony, matching the check setRingtoneFromItem
            // makes.
            if(ringtoneEnabled && hasTelephony())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if(notificationEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if(alarmEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        final int id = R.id.scrollview;

        if(pendingItem != null) outState.putParcelable("GettingTrackInfo", pendingItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing. Otherwise the
        // key is left out, and onCreate restores 0.
        if(showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(id);
            if(sv != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the playlist unless the manager is already saving or expanding it.
        if(playlistExpandable && !Radio195575_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylistFile();
        }

        if(cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds and resets both audio flags so onStart binds again. The cache binding and the
        // receivers are released the same way.
        if(serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if(audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if(ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Stops position polling. onStart's updatePlaybackUi restarts it if playback continues.
        if(timeView != null) timeView.removeCallbacks(progressRunnable);

        // Views are dropped so they are looked up again after the activity returns.
        titleView = null;

        seekBar = null;
        // onServiceConnected restarts the blink if playback is still paused.
        if(blinker != null)
        {
            // The time is made visible again so it is not left hidden halfway through a blink.
            blinker.stop();
            if(timeView != null) timeView.setVisibility(View.VISIBLE);
        }

        // Collapses any refresh progress and clears progressRunning.
        hideRefreshAction();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Registered in onStart for the audio service's state, text, position, track and error
     * broadcasts. Every broadcast is ignored unless the bound service plays this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist()) return;

            if("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or unknown, so the service must
                // send a PlaybackState name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);

                switch(playbackState)
                {
                    // Playing, Stopped and Preparing stop the blink and show the time. Paused
                    // starts the blink. Stopped and Preparing also reset the seek bar and time to
                    // zero.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if(blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        if(seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if(blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        // A stop clears the title unless it already shows the no_track
                        // placeholder.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if(blinker != null && timeView != null)
                        {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        if(seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinker != null) blinker.start();
                        break;
                }

                // The list is redrawn after every state change so rows show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
            else if("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String text = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. While stopped, any other text is
                // blanked unless the title already shows that placeholder.
                if(text == null || text.length() == 0) text = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null && !statusText.equals(getString(R.string.no_track))) text = "";
                setTrackTitle(text);
            }
            else if("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if("com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if(errorMessage != null) setTrackTitle(errorMessage);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if("com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded file, a missing file (which starts an
     * expansion), a finished expansion and errors. Loaded and expanded lists become the activity's
     * playlist, get their modes set, and are synced to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            boolean playlistLoaded = "com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            if(playlistLoaded)
            {
                // playNow is computed against the old playlist, before it is replaced. It holds
                // when the service has no playlist or already holds the same one.
                boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                String savedRepeat = getAppPreferences().getString("REPEAT_MODE", null);
                // Loaded lists get back the saved repeat mode (OFF if none was saved). valueOf
                // throws if the stored name is unknown.
                Playlist.RepeatMode repeatMode = savedRepeat != null ? Playlist.RepeatMode.valueOf(savedRepeat) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio195575_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    // Saves the loaded list again right away. The save goes through the manager
                    // service.
                    savePlaylistFile();

                    if(playNow && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restarts the blink if the service is paused on the newly adopted playlist.
                    if(audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if(blinker != null) blinker.start();
                    }
                }
            }
            else if("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Expanded lists always start with repeat off. No save is started here, because
                // the expand intent already asked the manager to save afterwards.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio195575_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    if(playNow && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The progress is hidden even when no playlist came back.
                hideRefreshAction();
            }
            else if("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if("com.renbelix.narodnamuzika.Radio195575.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // Only an expansion error hides the refresh progress. Load and save errors
                    // change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                        break;
                    }
                }
            }
        }
    }

    /**
     * Brings the cache service's records for every playlist item into line with the files on disk
     * and, when the service is bound, with what the player is doing. It runs off the UI thread and
     * reads the activity through the activity field, which must be set before execute. It returns
     * whether anything changed, so onPostExecute knows to redraw the list.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio195575 activity;

        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean changed = false;

            if(activity.playlist != null && activity.audioCacheService != null)
            {
                // Read once per run, so queued downloads restart only if the network allowed
                // downloads when the task began.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if(activity.audioService != null)
                {
                    boolean playerIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the player is on another playlist, an empty placeholder item stands in,
                    // so the comparisons below still have an item to compare against.
                    AudioItem playerItem = playerIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();

                    // The loop checks isCancelled on every item, so cancelling in onStop ends it
                    // early.
                    for(int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            boolean itemIsCurrent = item.isSameAs(playerItem);
                            if(activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                // A downloaded flag is kept only while the
                                // cached file still exists on disk. In every other case the flag
                                // is cleared.
                                if(cacheItem.downloaded)
                                {
                                    boolean resetItem = !activity.cachedFileExists(cacheItem.fileName);

                                    if(resetItem)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean markCached = activity.cachedFileExists(cacheItem.fileName);

                                    if(markCached)
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                if(downloadAllowed && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    // Restart downloads that were queued.
                                    if(item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.enqueueDownload(item.uri);
                                    }
                                }
                                else if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    boolean cancel = !playerIsCurrent || !itemIsCurrent;
                                    if(cancel)
                                    {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current item's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if(playerIsCurrent && itemIsCurrent)
                            {
                                CacheItem.CacheState playingCacheState;

                                if(activity.audioService.isPlaying())
                                {
                                    playingCacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else if(activity.audioService.isPaused())
                                {
                                    playingCacheState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    playingCacheState = null;
                                }

                                if(playingCacheState != null)
                                {
                                    activity.audioCacheService.setStatus(url, playingCacheState);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    int itemCount = activity.playlist.size();
                    for(int i = 0; i < itemCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);

                                if (cacheItem.downloaded)
                                {
                                    boolean resetItem = !activity.cachedFileExists(cacheItem.fileName);

                                    if(resetItem)
                                    {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean markCached = activity.cachedFileExists(cacheItem.fileName);

                                    if(markCached)
                                    {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    }
                                    else
                                    {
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
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;

            // The list is redrawn only if the run was not cancelled, something changed and the
            // view still exists.
            if(!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }
}
