/*
 * Shows a list of audio tracks and lets the user play, pause, stop and step through them, with
 * per-track actions such as track info, sharing, setting a ringtone, notification or alarm sound,
 * and cache downloads. Playback runs in a bound AudioService: the activity hands it the Playlist
 * and then mirrors the service's state back from local broadcasts received by
 * AudioServiceReceiver. Playlists are loaded, expanded and saved by a separate playlist manager
 * service, whose results arrive through PlaylistManagerReceiver and replace the playlist field
 * shared by the service, the list adapter and the menus. Service bindings and receiver
 * registrations are made in onStart and released in onStop, so most methods check the service
 * fields for null before using them.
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
 * Serves as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so every playback request from the screen ends up in onClick, onItemClick
 * or onContextItemSelected.
 */
public class Radio195594 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Group ids for context-menu entries. onContextItemSelected switches on the group id and reads
     * the track index from the item id, so each constant must stay distinct from the others and
     * from any group the base class handles through super.
     */
    private final static int AUDIO_CONTEXT_MENU_GROUP_RINGTONE = 1;
    private final static int AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private final static int AUDIO_CONTEXT_MENU_GROUP_SHARE = 4;
    private final static int AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private final static int AUDIO_CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
    private final static int AUDIO_CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 12;
    private final static int AUDIO_CONTEXT_MENU_GROUP_CACHE_STOP_DOWNLOAD = 13;
    private final static int AUDIO_CONTEXT_MENU_GROUP_CLICK_PLAY = 14;
    private final static int AUDIO_CONTEXT_MENU_GROUP_CLICK_DETAILS = 15;
    private final static int AUDIO_CONTEXT_MENU_GROUP_PAUSE = 16;
    private final static int AUDIO_CONTEXT_MENU_GROUP_STOP = 17;
    private final static int AUDIO_CONTEXT_MENU_GROUP_CACHE_STOP_PLAY_DOWNLOADED = 18;
    private final static int AUDIO_CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

    private static boolean enabled = true;
    /**
     * Shared across instances; isParentReachable asks it whether a parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker activityHelper = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set when audioConnection connects and cleared only in onDestroy, so after onStop it can
     * still refer to the service even though serviceBound is false.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart, unregistered and nulled in onStop; the null check in
     * onStart keeps it from being registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects; callers use its presence to choose between calling the
     * service directly and sending it a start intent.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and cleared in onStop, so any reconciliation pass still running stops when the
     * activity leaves the screen.
     */
    private CacheSyncTask cacheTask;
    /**
     * The view inflated for the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * The track info fields hold the contents of dialog 2. They are written when a metadata lookup
     * finishes, saved in onSaveInstanceState and restored in onCreate, so the dialog can be
     * rebuilt with the same text and scroll position after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched while progress dialog 3 is up; a non-null value is
     * saved as "GettingTrackInfo" and makes onCreate treat the activity as still fetching track
     * info.
     */
    AudioItem pendingTrackItem;
    /**
     * Holds whichever info task is running so that cancelling dialog 3 or destroying the activity
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewBadHtml compares a live stream's uri with this value, and an equal uri makes
     * onPrepareDialog skip the stream query and show empty stream info.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist comes from the playlist manager rather than being built from
     * resources; it decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first moment both the service and the playlist are available, track 0 is
     * played; it is cleared once that point is reached.
     */
    private boolean autoStartPending;
    /**
     * Set when the activity hands over a retained instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item, or null when the menu has not been built yet or has no refresh
     * action; updateRefreshAction uses it to show progress during expansion.
     */
    private MenuItem refreshItem;
    /**
     * Records that expansion progress should be shown once the menu exists, because expansion can
     * start before onCreateOptionsMenu runs; it is saved across recreation as
     * "StartProgressWhenActionReady".
     */
    private boolean showProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is showing; the dialog's OK and cancel handlers clear it, and onCreate
     * uses it to load the playlist with no age limit.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheSession;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Picked from StationNames' default in onCreate when still -1; share text falls back to that
     * station's name when no track text is available.
     */
    int stationIndex = -1;
    /**
     * -1 in both pendingRequestCode and pendingTrackIndex means no sound request is waiting for
     * a permission.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    /**
     * These starting colours are replaced by applyThemeColor, which onCreate calls.
     */
    private int textColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the audio connection; serviceStarting stops onStart or playTrack from
     * issuing a second bindService while one is already pending. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * These flags gate both adding the matching context-menu entries and acting on them; none of
     * them is reassigned in this class.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    private boolean blink = false;
    /**
     * Created with the activity, so runnables posted from task callbacks run on the activity's
     * thread where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it is consumed
     * once, either on service connect or in refreshPlaylistView, whichever first finds both the
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for the audio service. On connect the activity and service agree on one
     * playlist object before any automatic play is started.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service; the later null checks on audioService
            // cover the case where that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Refreshes title, time and buttons first so the screen shows what the service is
            // already doing before any playlist is swapped.
            refreshPlaybackState();
            // A service paused on this playlist makes the time text blink, matching what the
            // Paused broadcast would do.
            if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if (blinker != null)
                    blinker.start();
            }

            // When the service already holds a non-empty playlist that is not this one, neither
            // branch changes anything and the service keeps its own playlist.
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    // Pull the service state into the activity:
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        // The same player type value is written on every hand-over of this
                        // playlist to the service in this class.
                        audioService.playerType = 3;
                        // Auto-start is switched off here so that playback only begins through the
                        // explicit playTrack calls below.
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // Copy our state into the service:
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                }

                // A requested track wins over the generic auto-start; both flags are cleared so
                // neither fires again, and the early return skips the track 0 start.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                    return;
                }
                if (autoStartPending)
                {
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for the cache service. On connect it selects the shared cache file and
     * merges this activity's own cache file into it; on disconnect the cached session is dropped.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio195594_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            cacheSession = null;
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            // Each tick flips the time text between visible and invisible; the timer is started on
            // pause and stopped, with the view forced visible, on other states and in onStop.
            if (currentTimeView != null)
            {
                int visibility;
                if (blink)
                    visibility = View.VISIBLE;
                else
                    visibility = View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                blink = !blink;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing. It reposts itself only when
     * isPlaying is true, so the loop ends on its own after pause or stop and must be restarted by
     * refreshPlaybackState.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has no position yet, and the time text
                    // shows 0:00 instead.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Without a seek bar only the time text is updated.
                int position = audioService.getPosition();
                if (position != -1)
                    setTimeText(TimeFormatter.format(position));
                else
                    setTimeText("0:00");
                if (audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Builds the "listening to" text for one track. With a title, any of artist, album and year
     * are appended in brackets in that order, separated by commas; for example title "Song",
     * artist "Ana", no album and year "1999" give "Song (Ana, 1999)". A shareable uri is appended
     * after a space. Without a title the uri alone is used, and with neither (or a null item) the
     * track part is empty.
     */
    private String describeTrack(AudioItem audioItem)
    {
        String trackTitle = "";
        if (audioItem != null)
        {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    title += " (";
                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                            title += ", " + album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                            title += ", " + year;
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }
                    title += ")";
                }

                if (audioItem.hasShareableUri())
                    trackTitle = ((title.length() > 0) ? title + " " : title) + audioItem.uri;
                else
                    trackTitle = title;
            }
            else
            {
                if ((audioItem.uri != null) && (audioItem.uri.length() > 0))
                    trackTitle = audioItem.uri;
            }
        }
        // The result is always the formatted listening_to string, even when the track part is
        // empty.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Second step of setting a sound: the storage permission. pendingRequestCode and
     * pendingTrackIndex remember the request until the permission answer arrives, and -1 in both
     * means nothing is pending. Request codes 1, 2 and 3 stand for ringtone, notification and
     * alarm here, in onContextItemSelected and in onRequestPermissionsResult, and must stay in
     * step across all three.
     */
    private void requestStorageForRingtone(int requestCode, int itemIndex)
    {
        // The request is recorded before any dialog or permission prompt, because the answer
        // arrives later in onRequestPermissionsResult or in the dialog listeners.
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, the dialog explains it first; OK requests
            // the permission with the recorded code, while Cancel or dismissing the dialog clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showChoiceDialog
                (
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio195594.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                    return;
                                default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
                return;
            }
            // No rationale needed: the system prompt is shown directly and
            // onRequestPermissionsResult finishes the job.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }
        // Permission already held, so the sound is set at once and the pending request is cleared.
        switch (requestCode)
        {
            case 1:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, accepting it only if it is
     * younger than maxPlaylistAge milliseconds. The answer comes back as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand the playlist instead. Callers pass
     * 86400000, one day, or 0.
     */
    private void loadPlaylist(long maxPlaylistAge)
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.action.LOAD", null, this, Radio195594_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195594_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAge);
        startService(intent);
    }

    /**
     * Completion callback for a live-stream info query. The task fields are cleared at once, and
     * the dialog work is posted to the handler so it runs on the activity's thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamInfo info)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post
            (
                new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // Closes progress dialog 3 before dialog 2 opens, so the two never show
                        // together.
                        removeDialog(3);

                        String newLine = System.getProperty("line.separator");

                        String trackInfoShoutcastText;
                        // The StreamInfo.empty() instance marks "no stream info". In that case
                        // only the item title is set, and the stream section stays hidden because
                        // its text is empty.
                        if ((info != null) && (info != StreamInfo.empty()))
                        {
                            // The song title is placed two line breaks below the item title, so
                            // "Station" with song "Song" becomes "Station", a blank line, then
                            // "Song"; an empty song title leaves just the item title.
                            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + newLine + newLine + info.getSongTitle() : item.title;
                            // Five lines: online or offline status, current and unique listeners,
                            // peak listeners, maximum listeners and bitrate.
                            trackInfoShoutcastText =
                                getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, info.bitrate);
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                            trackInfoShoutcastText = "";
                        }
                        trackInfoShoutcast = trackInfoShoutcastText;
                        // Artist, album and year are blanked, so onPrepareDialog hides those
                        // sections for streams.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // The scroll offset restarts at the top for a newly fetched track.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);

                        isNewBadHtml(item.uri);
                    }
                }
            );
        }
    }

    /**
     * Applies the shuffle mode to both the activity's and the service's playlist objects, which
     * may be different instances, and stores it under PLAYLIST_MODE where getPlaylistOrder reads
     * it back. commit writes synchronously before the toast is shown.
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences appPreferences = getPlayerPreferences();
        if (appPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = appPreferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * Same pattern as setPlaylistOrder for repeat: the service is told through setRepeatMode and
     * the value is stored under REPEAT_MODE, which PLAYLIST_LOADED applies to every newly loaded
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences appPreferences = getPlayerPreferences();
        if (appPreferences != null)
        {
            SharedPreferences.Editor prefsEditor = appPreferences.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0))
            showToast(toastText);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; the cancel
     * listener covers dismissing with back or an outside touch.
     */
    private void showChoiceDialog(String title, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(title)
            .setPositiveButton(R.string.ok, onClickListener)
            .setNegativeButton(R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener)
            .create()
            .show();
    }

    /**
     * Shows Pause only when the service reports playing and holds this playlist; in every other
     * case Play is shown. Buttons are looked up lazily because the controls come from an inflated
     * stub.
     */
    private void updatePlaybackButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isServicePlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with the cache service bound, a non-empty file name, and a file at the path the
     * service gives for that name.
     */
    private boolean isCached(String fileName)
    {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * False for a null string and for a string equal to lastBadHtml, true otherwise.
     */
    private boolean isNewBadHtml(String html)
    {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * First step of setting a sound when the app may not change system settings. OK opens the
     * system write-settings screen for this package with request code 50; onActivityResult then
     * continues with the storage step if the permission is now held. Cancel or dismissal clears
     * the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = itemIndex;

        showChoiceDialog
        (
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.renbelix.narodnamuzika"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                        default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    // Hands the loaded playlist to the audio service, keeping the service's current track where the playlists match
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Nothing happens without a bound service or a playlist to hand over.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Callers assign the playlist field before calling, so this checks whether the
                // service already holds the new playlist itself; if so, only the playback state is
                // copied across.
                if (!servicePlaylist.isIdentical(playlist))
                {
                    // A service playing some other playlist is left untouched, and the new
                    // playlist is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Locates the service's current track in the new playlist. The service's index
                    // is kept if its item still matches the current item; otherwise the item is
                    // searched by identity and then by uri. For example, if index 4 now holds a
                    // different item, indexOf and then indexOfUri supply the position, and -1
                    // leaves the new playlist's index unchanged.
                    int newPosition = servicePlaylist.getCurrentIndex();
                    if ((newPosition == -1) || !AudioItem.areSame(servicePlaylist.getItem(newPosition), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            newPosition = newPlaylist.indexOf(item);
                            if (newPosition == -1)
                                newPosition = newPlaylist.indexOfUri(item.uri);
                        }
                        else
                            newPosition = -1;
                    }
                    if (newPlaylist.isValidIndex(newPosition))
                        newPlaylist.setCurrentIndex(newPosition);
                }
                // Carries the service's playback state over, so list rows and saved state reflect
                // what is actually playing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Every new playlist that reaches this point replaces the service's copy, including
            // when the service had no playlist at all.
            audioService.playerType = 3;
        }
    }

    /**
     * Empty or null text shows nothing; otherwise the single reused Toast is updated and shown.
     */
    private void showToast(String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A value of -1 means the text colour is taken from the toolbar theme; any other value is used
     * as it is. The play, pause and stop icons are tinted with the result and the title and time
     * text are coloured with it.
     */
    private void applyThemeColor(int textColorValue)
    {
        if (textColorValue == -1)
        {
            int resId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (resId != 0)
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
        }
        else
        {
            textColor = textColorValue;
        }

        secondaryColor = textColor;
        // The accent colour from the toolbar theme, falling back to the text colour when no theme
        // attribute resolves.
        int themeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0)
            secondaryColor = ThemeUtils.getAccentColor(ThemeUtils.getThemedContext(this, themeResId), textColor);

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(textColor);
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null)
            timeTextView.setTextColor(textColor);
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * names an item, that the item is not a live stream and, for ringtones only, that the device
     * has telephony. Each failure shows its own toast; success hands the item, its folder and the
     * type to SetRingtoneService, which reports back through the receiver registered in onStart.
     */
    private void setTrackAsRingtone(int itemIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent launchIntent = new Intent(this, SetRingtoneService.class);
                    launchIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_ITEM", item);
                    launchIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    launchIntent.putExtra("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(launchIntent);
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
     * Looks the time view up lazily and ignores the call when the layout has no such view.
     */
    private void setTimeText(String timeText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Plays the track at an adapter position. The playlist cursor is moved first, the service
     * receives the playlist and a play intent carrying the index, and if not yet bound the same
     * intent is used to bind, with the UI refreshed later by onServiceConnected. recyclerView must
     * already be set, which onCreate does.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter, so an index the adapter cannot resolve, or a
        // missing service, makes the call do nothing beyond moving the cursor.
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the cached title view makes refreshPlaybackState fetch the service's
            // now-playing text, since it only sets the title when this view is null.
            trackTitleView = null;
            if (!serviceBound)
            {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackState();
        }
    }

    /**
     * The text is also kept in statusText, which onSaveInstanceState stores so the title survives
     * recreation.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException, so callers must pass one of them.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int res;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                res = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                res = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                res = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(res);
    }

    /**
     * Returns "radio_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a fresh playlist description (resource path, automatic expansion, the saved shuffle
     * order, repeat off) and parks it in the playlist manager before sending the EXPAND request
     * with the resource array ids and the file to save to afterwards. The result arrives as
     * PLAYLIST_EXPANDED or ERROR, and refresh progress is shown until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio195594_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio195594/radio_playlist_586937_236164_195594";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio195594_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILES_RES_ID", R.array.Radio195594_track_files);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio195594_track_titles);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio195594_track_descriptions);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio195594_track_types);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195594_playlist.json");
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        updateRefreshAction();
    }

    /**
     * Points the list at the current playlist, creating the adapter on first use, scrolls back to
     * the row saved by savePlaybackState and then starts any pending automatic play. Pending play
     * only starts when the service is stopped, or paused on a different playlist; for example
     * autoPlayTrack 2 with the service paused on this playlist plays nothing, yet the request is
     * still cleared.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio195594));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int lastPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(lastPosition);
        }

        if ((playlist != null) && (audioService != null))
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            }
            else
            {
                // With no pending auto-start the flag is left alone and the method ends here.
                if (!autoStartPending)
                    return;
                boolean sameAsService = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameAsService))
                    playTrack(0);
            }
            autoStartPending = false;
        }
    }

    /**
     * The player preferences hold the shuffle and repeat modes under PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPlayerPreferences()
    {
        return getSharedPreferences("com.renbelix.narodnamuzika.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Chooses the shuffle order: a saved preference wins, then the activity's playlist, then the
     * service's, and SEQUENTIAL when none exists. A saved name that is not a ShuffleMode constant
     * makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistOrder()
    {
        SharedPreferences appPreferences = getPlayerPreferences();
        String savedMode = (appPreferences != null) ? appPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode result = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (result == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, in this activity's own
     * preferences, together with the playlist's state name and current index. Nothing is written
     * before the layout manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION)
                firstVisiblePosition = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null)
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
     * True when the service holds the same playlist as this activity, whether or not it is
     * producing sound right now.
     */
    private boolean isServicePlayingPlaylist()
    {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below Android 6.0 there is no runtime check for writing settings, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE reports
     * false.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh action view to show progress when the menu item exists; otherwise
     * showProgress records the request so onCreateOptionsMenu can apply it when the menu is built.
     */
    private void updateRefreshAction()
    {
        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
            pending = true;
        showProgress = pending;
    }

    /**
     * Collapses the refresh action and drops any deferred progress request.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        showProgress = false;
    }

    /**
     * Pulls title, position and button state from the service, but only while it holds this
     * playlist. The title is only set when the cached title view is null, and the progress loop is
     * removed before posting so it never runs twice.
     */
    private void refreshPlaybackState()
    {
        if ((audioService != null) && isServicePlayingPlaylist())
        {
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                setTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    currentTimeView.removeCallbacks(progressUpdater);
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
                setTimeText("0:00");
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is parked in the playlist manager before the SAVE intent is sent, since the
     * intent carries only the file name; success comes back as PLAYLIST_SAVED.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.action.SAVE", null, this, Radio195594_PlaylistManager.class);
        intent.putExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.FILENAME", "Radio195594_playlist.json");
        Radio195594_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        // Each entry's item id is the row index, which onContextItemSelected reads back; an
        // invalid index builds an empty menu.
        if ((playlist != null) && playlist.isValidIndex(index))
        {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // The ringtone entry additionally needs telephony, matching the check in
            // setTrackAsRingtone.
            if (ringtoneEnabled && hasTelephony())
                menu.add(AUDIO_CONTEXT_MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(AUDIO_CONTEXT_MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio195594_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed and a request is pending, the storage step runs; otherwise the
        // pending request is dropped.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                    requestStorageForRingtone(pendingRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v != null)
        {
            int id = v.getId();
            if (id == R.id.play)
            {
                // Play hands over the playlist and starts at its current index, or at 0 without a
                // playlist; nothing happens while the service is not bound.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, previous and next are sent to it;
                // otherwise only the local cursor moves and the list redraws, without starting
                // playback.
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between sequential and shuffle, with a toast naming the new mode.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF, so the first press selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The index of the selected AudioItem is stored in the item id:
        int index = item.getItemId();
        // Menu items with id -1 do not carry a row index and go to the base class.
        if (index == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case AUDIO_CONTEXT_MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // Showing dialog 3 triggers onPrepareDialog, which starts the lookup for
                        // this pending item.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_RINGTONE:
            {
                if (ringtoneEnabled)
                {
                    // Setting a sound is a two-step permission chain: write-settings permission
                    // first when missing, then storage permission, then setTrackAsRingtone. Codes
                    // 1, 2 and 3 travel with the request through every step.
                    if (canWriteSettings())
                        requestStorageForRingtone(1, index);
                    else
                        requestWriteSettingsPermission(1, index);
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestStorageForRingtone(2, index);
                    else
                        requestWriteSettingsPermission(2, index);
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_ALARM_SOUND:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestStorageForRingtone(3, index);
                    else
                        requestWriteSettingsPermission(3, index);
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_SHARE:
            {
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The station name is used when the track description has no length.
                            String shareText = describeTrack(audioItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, StationNames.getName(this, stationIndex));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }
            // Downloads a track and plays it when the download finishes. Live streams and items
            // that cannot be downloaded are skipped.
            case AUDIO_CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_PLAY:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(index);
                if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;

                // Each PendingIntent gets its own request code from IdGenerator; with flags 0, an
                // equivalent PendingIntent with the same code would be reused with its old extras,
                // so fresh codes keep every download's play request separate.
                int requestCode = IdGenerator.next();
                Playlist sourcePlaylist = playlist;
                String title = audioItem.title;

                // The play intent carries everything the audio service needs to rebuild the
                // context later: index, player type, playlist id, manager prefix, title, and a
                // PendingIntent that reloads the saved playlist file.
                Intent playIntent = new Intent("com.renbelix.narodnamuzika.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.TRACK_INDEX", index);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
                if (sourcePlaylist != null)
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_ID", sourcePlaylist.id);
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_MANAGER_PREFIX", Radio195594_PlaylistManager.getPrefix());
                if ((title != null) && !title.isEmpty())
                    playIntent.putExtra("com.renbelix.narodnamuzika.extra.TITLE", title);

                Intent loadIntent = Radio195594_PlaylistManager.createLoadIntent(this, "Radio195594_playlist.json");
                playIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent != null)
                {
                    // A bound cache service is called directly; otherwise a DOWNLOAD intent with
                    // the autoplay extras starts it.
                    if (cacheService != null)
                    {
                        cacheService.download(audioItem.uri, false, true, playPendingIntent);
                    }
                    else
                    {
                        Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", true);
                        serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY_INTENT", playPendingIntent);
                        startService(serviceIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                else
                {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(index);
                if ((audioItem == null) || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                    break;

                // A plain download is queued without any play request, through the bound service
                // or through a DOWNLOAD intent with autoplay off.
                if (cacheService != null)
                {
                    cacheService.enqueueDownload(audioItem.uri);
                }
                else
                {
                    Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_CACHE_STOP_DOWNLOAD:
            {
                // Cancelling needs the bound cache service; without it nothing is sent.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;
            }
            // Both the play and details groups simply play the row.
            case AUDIO_CONTEXT_MENU_GROUP_CLICK_PLAY:
            case AUDIO_CONTEXT_MENU_GROUP_CLICK_DETAILS:
            {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_PAUSE:
            {
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds; otherwise the selection is consumed without effect.
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_STOP:
            {
                if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            }
            // If the row is the track now playing, playback stops first; in both branches the
            // cached progress for the track's uri is reset to 0, and the list is redrawn only when
            // something changed.
            case AUDIO_CONTEXT_MENU_GROUP_CACHE_STOP_PLAY_DOWNLOADED:
            {
                if ((audioService == null) || (playlist == null))
                    break;

                boolean handled = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.playerType = 3;
                    audioService.setAutoStart(false);
                    audioService.stopPlayback();
                    if (cacheService != null)
                        cacheService.setProgress(playlist.getUri(index), 0);
                    handled = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setProgress(playlist.getUri(index), 0);
                    handled = true;
                }
                if (handled)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                break;
            }
            case AUDIO_CONTEXT_MENU_GROUP_CACHE_DELETE:
            {
                if (playlist == null)
                    break;

                AudioItem audioItem = playlist.getItem(index);
                if (audioItem == null)
                    break;

                // Deletion goes to the bound cache service or, failing that, through a DELETE
                // intent.
                if (cacheService != null)
                {
                    cacheService.deleteCachedFile(audioItem.uri);
                }
                else
                {
                    Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.FROM_URI", audioItem.uri);
                    startService(serviceIntent);
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Every handled group reports the selection as consumed, including cases that ended early
        // with nothing done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched before anything else because the receivers registered in onStart rely on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio195594_activity_title);

        // The music controls come from a ViewStub; once inflated the play, pause and stop buttons
        // exist and can get listeners. An inflation that returns null hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The layout must contain this RecyclerView, since later code calls it without a null
        // check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
            stationIndex = StationNames.getDefaultIndex(this);

        boolean gettingTrackInfo;
        // Restores dialog and title state. A restored pendingTrackItem means a lookup was in
        // progress, which counts as fetching track info for the load below.
        if (savedInstanceState != null)
        {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown right away instead of waiting for the service.
            if (statusText != null)
                setTrackTitle(statusText);
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            gettingTrackInfo = false;

        Intent startedAsIntent = getIntent();
        // Auto play is read only on a fresh start, so recreating the activity does not restart the
        // requested track.
        if (startedAsIntent != null && savedInstanceState == null)
        {
            autoPlayTrack = startedAsIntent.getIntExtra("AutoPlayTrack", -1);
            startedAsIntent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;
        // When the playlist manager is idle, an expandable playlist is loaded from the saved file,
        // while a fixed one is built here directly from the resource arrays and shown at once.
        if (!Radio195594_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Recomputed only when the manager is idle; otherwise the restored value from the
            // saved state is kept.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio195594_track_types, R.array.Radio195594_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Load the last saved playlist; it is reloaded fresh while track info is showing
                loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio195594/radio_playlist_586937_236164_195594";
                Playlist.PlaylistExpander resourceExpander = expander.withResources
                (
                    this,
                    R.array.Radio195594_track_files,
                    R.array.Radio195594_track_titles,
                    R.array.Radio195594_track_descriptions,
                    R.array.Radio195594_track_types
                );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // When the manager is busy, its result broadcast will deliver the playlist; the flags
            // are computed only on a fresh start and progress is shown if an expansion is under
            // way.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio195594_track_types, R.array.Radio195594_track_files);
            if (Radio195594_PlaylistManager.isExpanding(this))
                updateRefreshAction();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();

        // -1 makes the icons and text take their colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info and keeps its view in trackInfoView for onPrepareDialog;
        // dialog 3 is an indeterminate progress dialog. Closing dialog 2 either way clears
        // showingTrackInfo.
        switch (id)
        {
            case 2:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog cancels the running lookup and clears its
                        // fields, so its callback can no longer open dialog 2. With no task
                        // recorded, nothing is cleared.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown in the toolbar when visible.
        if (shareVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and any progress requested
        // before the menu existed is applied now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (showProgress)
                updateRefreshAction();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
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
        // The running lookup is cancelled and the service reference dropped when the activity is
        // destroyed.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId())
        {
            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position before expanding, since the new playlist rebuilds the list
            // and refreshPlaylistView scrolls back to the saved row.
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat items are consumed only when a playlist exists; otherwise the base class
            // gets them.
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // The share text is chosen in order: the service's now-playing text (unless it is the
            // no-track text) plus a shareable uri, then the playlist's current track, then the
            // station name when both give nothing.
            case R.id.share:
            {
                String shareText = "";
                if ((audioService != null) && audioService.hasCurrentTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, trackTitle);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.hasShareableUri())
                    {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                String text = (shareText.length() == 0) ? getString(R.string.listening_to, StationNames.getName(this, stationIndex)) : shareText;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The shuffle items leave handled false, so after the change they are also passed to
            // the base class.
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (!handled)
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving here keeps the list position and playback state current whenever the activity
        // leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Fills dialog 2 from the track info fields. Each of artist, album, year, stream info and
        // description has a heading, a line and a text view; all three are shown for a non-empty
        // value and hidden for an empty or null one.
        if (id == 2)
        {
            if (showingTrackInfo && (trackInfoView != null))
            {
                TextView t = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (t != null)
                    t.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                View header_artist = trackInfoView.findViewById(R.id.artist_heading);
                View line_artist = trackInfoView.findViewById(R.id.artist_line);
                TextView text_artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                {
                    if (header_artist != null)
                        header_artist.setVisibility(View.VISIBLE);
                    if (line_artist != null)
                        line_artist.setVisibility(View.VISIBLE);
                    if (text_artist != null)
                    {
                        text_artist.setText(trackInfoArtist);
                        text_artist.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header_artist != null)
                        header_artist.setVisibility(View.GONE);
                    if (line_artist != null)
                        line_artist.setVisibility(View.GONE);
                    if (text_artist != null)
                        text_artist.setVisibility(View.GONE);
                }

                View header_album = trackInfoView.findViewById(R.id.album_heading);
                View line_album = trackInfoView.findViewById(R.id.album_line);
                TextView text_album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (header_album != null)
                        header_album.setVisibility(View.VISIBLE);
                    if (line_album != null)
                        line_album.setVisibility(View.VISIBLE);
                    if (text_album != null)
                    {
                        text_album.setText(trackInfoAlbum);
                        text_album.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header_album != null)
                        header_album.setVisibility(View.GONE);
                    if (line_album != null)
                        line_album.setVisibility(View.GONE);
                    if (text_album != null)
                        text_album.setVisibility(View.GONE);
                }

                View header_year = trackInfoView.findViewById(R.id.year_heading);
                View line_year = trackInfoView.findViewById(R.id.year_line);
                TextView text_year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (header_year != null)
                        header_year.setVisibility(View.VISIBLE);
                    if (line_year != null)
                        line_year.setVisibility(View.VISIBLE);
                    if (text_year != null)
                    {
                        text_year.setText(trackInfoYear);
                        text_year.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header_year != null)
                        header_year.setVisibility(View.GONE);
                    if (line_year != null)
                        line_year.setVisibility(View.GONE);
                    if (text_year != null)
                        text_year.setVisibility(View.GONE);
                }

                View header_shoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
                View line_shoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView text_shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                {
                    if (header_shoutcast != null)
                        header_shoutcast.setVisibility(View.VISIBLE);
                    if (line_shoutcast != null)
                        line_shoutcast.setVisibility(View.VISIBLE);
                    if (text_shoutcast != null)
                    {
                        text_shoutcast.setText(trackInfoShoutcast);
                        text_shoutcast.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (header_shoutcast != null)
                        header_shoutcast.setVisibility(View.GONE);
                    if (line_shoutcast != null)
                        line_shoutcast.setVisibility(View.GONE);
                    if (text_shoutcast != null)
                        text_shoutcast.setVisibility(View.GONE);
                }

                View header_description = trackInfoView.findViewById(R.id.description_heading);
                View line_description = trackInfoView.findViewById(R.id.description_line);
                TextView text_description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (header_description != null)
                        header_description.setVisibility(View.VISIBLE);
                    if (line_description != null)
                        line_description.setVisibility(View.VISIBLE);
                    if (text_description != null)
                    {
                        text_description.setText(trackInfoDescription);
                        text_description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // dialog has laid out its content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (header_description != null)
                        header_description.setVisibility(View.GONE);
                    if (line_description != null)
                        line_description.setVisibility(View.GONE);
                    if (text_description != null)
                        text_description.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3)
        {
            // Dialog 3 starts a lookup for the pending item. Live streams use StreamInfoTask
            // unless their uri equals lastBadHtml; asset tracks read tags with AssetInfoTask;
            // other tracks use RemoteInfoTask. A null pending item simply closes the progress
            // dialog.
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onTrackInfo(StreamInfo info)
                            {
                                showTrackInfo(item, info);
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    // The empty StreamInfo leaves only the item title in dialog 2.
                    showTrackInfo(item, StreamInfo.empty());
                    return;
                }

                pendingTrackItem = item;
                TrackInfoCallback metadataListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(final TrackInfo info)
                    {
                        // A null info gives null for every field, so the dialog falls back to the
                        // item's title and hides the other sections.
                        final String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                                // The metadata title wins when non-empty; otherwise the playlist
                                // title is shown.
                                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                                trackInfoArtist = artist;
                                trackInfoAlbum = album;
                                trackInfoYear = year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetInfoTask;
                    try
                    {
                        String filename = item.uri;
                        String assetFolder = (playlist != null) ? playlist.folder : null;
                        // The asset path is the playlist folder and the file name joined by "/",
                        // for example "music" and "a.mp3" give "music/a.mp3"; an empty or null
                        // folder uses the file name alone.
                        String path = ((assetFolder != null) && !"".equals(assetFolder)) ? assetFolder + "/" + filename : filename;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // When the asset cannot be opened, the lookup is abandoned and the
                        // progress dialog closed without showing any info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteInfoTask = new RemoteInfoTask(metadataListener);
                trackInfoTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{item.uri});
                return;
            }
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1, 2 and 3 come from requestStorageForRingtone and set the matching sound type
        // with the recorded index; other codes go to the base class. The pending request is
        // cleared in every case.
        switch (requestCode)
        {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setTrackAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // On return to the screen an expandable playlist is refreshed from the manager's last
        // recorded status: EXPANDED re-runs the expansion, SAVED reloads the file with a one-day
        // age limit, and any other status leaves it alone.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio195594_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        // Marks that an instance is being retained; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is stored only when a lookup is running, so onCreate can restart it.
        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", showProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // The audio service is bound with a START intent unless bound or a bind is already
        // pending; playback only begins later through explicit play requests.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent serviceIntent = new Intent("com.renbelix.narodnamuzika.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent("com.renbelix.narodnamuzika.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent, so a repeated onStart never
        // registers a second copy; onStop unregisters them and sets them back to null.
        if (audioServiceReceiver == null)
        {
            IntentFilter mainIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED");
            mainIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED");
            mainIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED");
            mainIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED");
            mainIntentFilter.addAction("com.renbelix.narodnamuzika.broadcast.ERROR");
            mainIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, mainIntentFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter mainIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET");
            mainIntentFilter.addAction("com.renbelix.narodnamuzika.SetRingtoneService.ERROR");
            mainIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, mainIntentFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter mainIntentFilter = new IntentFilter("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.broadcast.PLAYLIST_LOADED");
            mainIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            mainIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.broadcast.PLAYLIST_SAVED");
            mainIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            mainIntentFilter.addAction("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.broadcast.ERROR");
            mainIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, mainIntentFilter);
        }

        // Brings title, time and buttons up to date with a service that may already be bound.
        refreshPlaybackState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved unless the manager is already saving or expanding, in which case
        // it will write the file itself.
        if (playlistExpandable && !Radio195594_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Polling and blinking stop while hidden, and the time text is left visible so it is not
        // stuck invisible on return.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressUpdater);

        // These view references are dropped and looked up again on the next use.
        trackTitleView = null;
        seekBar = null;
        if (blinker != null)
        {
            blinker.stop();
            if (currentTimeView != null)
                currentTimeView.setVisibility(View.VISIBLE);
        }
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColorValue, int secondaryColorValue)
    {
        // -1 means no toolbar colour was found, so the controls keep their background; the
        // secondary value is passed to applyThemeColor either way, where -1 falls back to the
        // theme.
        if (toolbarColorValue != -1)
        {
            toolbarColor = toolbarColorValue;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(secondaryColorValue);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts, registered in onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.renbelix.narodnamuzika.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.renbelix.narodnamuzika.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists replace the activity's
     * playlist, are synced to the service and shown in the list; a failed load falls back to
     * expansion, and an expansion error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service with the
                // old playlist: true when the service has none or holds the old one, and the new
                // playlist is then handed to it explicitly as well.
                boolean expandOnServiceConnect = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded playlist takes the saved repeat mode (OFF when none is saved), and
                // shuffle comes from getPlaylistOrder.
                SharedPreferences appPreferences = getPlayerPreferences();
                String savedRepeatMode = (appPreferences != null) ? appPreferences.getString("REPEAT_MODE", null) : null;
                // A saved name that is not a RepeatMode constant makes valueOf throw
                // IllegalArgumentException.
                Playlist.RepeatMode repeatMode = (savedRepeatMode != null) ? Playlist.RepeatMode.valueOf(savedRepeatMode) : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist loadedPlaylist = Radio195594_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Writing the loaded playlist back to the file refreshes the saved copy.
                    savePlaylist();

                    if (expandOnServiceConnect)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();
                    // A paused service on this playlist starts the blinking time text, as on
                    // service connect.
                    if ((audioService != null) && isServicePlayingPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinker != null)
                            blinker.start();
                    }
                }
                return;
            }
            if ("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from resources.
                expandPlaylist();
                return;
            }
            if ("com.renbelix.narodnamuzika.Radio195594.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean expandOnServiceConnect = (audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));

                // An expanded playlist always starts with repeat OFF, unlike a loaded one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();

                Playlist expandedPlaylist = Radio195594_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (expandOnServiceConnect)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Expansion is finished, so refresh progress is hidden whether or not a playlist
                // arrived.
                hideRefreshAction();
                return;
            }
            if (!"com.renbelix.narodnamuzika.Radio195594.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.renbelix.narodnamuzika.Radio195594.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The STATUS extra names a PlaylistStatus constant; only ERROR_EXPANDING changes
                // the screen, by hiding the refresh progress.
                String statusString = intent.getStringExtra("com.renbelix.narodnamuzika.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Declared receiver for cache service broadcasts; it is not registered in this class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Applies audio service broadcasts to the controls: state changes update buttons, blinking and
     * title, position changes update the time text, now-playing changes update the title, and
     * errors put the message in the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only pay attention if this is our playlist; a different playlist could be playing:
            if (!isServicePlayingPlaylist())
                return;

            if ("com.renbelix.narodnamuzika.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.renbelix.narodnamuzika.extra.STATE");
                intent.getIntExtra("com.renbelix.narodnamuzika.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; the list is redrawn after
                // every state change so row indicators follow the service.
                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                    // Preparing shows Pause right away and resets position and time to zero for
                    // the new track.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlaybackButtons(true);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped resets position and time, shows Play and clears the title unless it
                    // already shows the no-track text.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlaybackButtons(false);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Playing refreshes from the service, which also restarts the progress loop.
                    case Playing:
                        refreshPlaybackState();
                        updatePlaybackButtons(true);
                        if ((blinker != null) && (currentTimeView != null))
                        {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows Play and starts blinking the time text.
                    case Paused:
                        updatePlaybackButtons(false);
                        if (blinker != null)
                            blinker.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION extra counts as position 0.
                    int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("com.renbelix.narodnamuzika.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("com.renbelix.narodnamuzika.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String trackTitle = intent.getStringExtra("com.renbelix.narodnamuzika.extra.NOW_PLAYING_TEXT");
                // While the service is stopped, a non-empty text is blanked unless the title
                // currently shows the no-track text; an empty or missing text shows the no-track
                // text.
                if ((trackTitle != null) && (trackTitle.length() != 0))
                {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null) && !statusText.equals(getString(R.string.no_track)))
                        trackTitle = "";
                }
                else
                    trackTitle = getString(R.string.no_track);
                setTrackTitle(trackTitle);
                return;
            }
            if (!"com.renbelix.narodnamuzika.broadcast.TRACK_CHANGED".equals(action)
                    && "com.renbelix.narodnamuzika.broadcast.ERROR".equals(action))
            {
                // Only ERROR broadcasts with a message change the title; TRACK_CHANGED changes
                // nothing here.
                String errorMessage = intent.getStringExtra("com.renbelix.narodnamuzika.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Background pass that brings the cache service's records into line with the files on disk and
     * with the service's playback; its result tells whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, since doInBackground reads every field through this
         * reference.
         */
        Radio195594 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if ((currentPlaylist != null) && (activity.cacheService != null))
            {
                // Read once per pass, so queued items are re-enqueued only when downloads were
                // allowed at the start.
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                // With a running audio service the current track's play state is mirrored into the cache
                if (activity.audioService != null)
                {
                    boolean sameAsService = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, the empty item matches no row, so
                    // no row counts as current.
                    AudioItem currentItem = sameAsService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int totalCount = activity.playlist.size();
                    updated = false;
                    // The loop checks isCancelled on every item, so cancelling in onStop ends the
                    // pass early.
                    for (int i = 0; (i < totalCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                // The downloaded flag survives only with the file present on disk;
                                // otherwise it is cleared.
                                if (cacheItem.downloaded)
                                {
                                    if (!activity.isCached(cacheItem.fileName))
                                    {
                                        activity.cacheService.setDownloaded(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A DOWNLOADED state without the flag becomes flagged with the
                                    // file present. Otherwise the state is reset to NONE.
                                    if (activity.isCached(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED item is enqueued again only when downloads are allowed
                                // and it is downloadable and not a live stream; a PLAYING or
                                // STREAMING record for any row that is not the service's current
                                // track is set to STOPPED.
                                if (downloadAllowed && (state == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.cacheService.enqueueDownload(item.uri);
                                }
                                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && (!sameAsService || !isCurrentTrack))
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the service; when the service is neither playing nor paused
                            // the record is left unchanged and the loop moves to the next item.
                            if (sameAsService && isCurrentTrack)
                            {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else
                                    {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setStatus(url, newState);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the file checks run: flags are cleared when
                    // the file is gone, and DOWNLOADED records are flagged or reset to NONE.
                    int totalCount = activity.playlist.size();
                    updated = false;
                    for (int i = 0; (i < totalCount) && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.cacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(url);
                                if (cacheItem.downloaded)
                                {
                                    if (activity.isCached(cacheItem.fileName))
                                        continue;
                                    activity.cacheService.setDownloaded(url, false);
                                }
                                else
                                {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (activity.isCached(cacheItem.fileName))
                                        activity.cacheService.setDownloaded(url, true);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean boolValue = (Boolean) result;
            // The list is redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && boolValue && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
